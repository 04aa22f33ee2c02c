/*
 * Base activity for the VoIP screens. On create it prepares a spinner progress dialog, registers a
 * receiver whose "accessComplete" broadcast triggers callPhoneConnected, and binds a
 * VoipServiceConnection whose handler passes service messages to the subclass's messageHandler.
 * Calls reach the service as numbered messages: call checks the registration state, then makecall
 * answers a ringing incoming call, resumes a connected one or dials a new number. The receiver,
 * the connection and the init flags are static, so each new instance replaces the receiver and
 * connection of the one before, and the flags keep product registration and the USB camera notice
 * from repeating.
 */
package com.mb.gui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.ViewGroup;

import com.mb.api.VTCall;
import com.mb.api.VTCallsManager;
import com.mb.api.VideoPhone;
import com.mb.api.VoipState;
import com.mb.item.VoipServiceConnection;
import com.mb.mediaengine.MELog;
import com.mb.voipclient.VoipService;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.ABVApplication;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.common.util.DisplayUtil;
import jp.ralnovio.abook.abv.ui.common.vo.Size;
import jp.ralnovio.abook.abv.ui.see.helper.SeeModeManager;

public abstract class VoipActivity extends ActionBarActivity {
	protected static final String LOG_TAG = VoipActivity.class.getName();
	
	/**
	 * call compares type only with VIDEOCALL, so any other value places a voice call.
	 */
	private final static int VOICECALL = 2;
	private final static int VIDEOCALL = 1;
	
	/**
	 * Static so they outlive one activity instance; onCreate sets true and 1 after full setup, and
	 * a mainViewSign of 0 also skips setup, which the log calls a connected call.
	 */
	static public boolean	bDialerInit = false;
	public static int			mainViewSign = 1;
	/**
	 * Only one receiver exists at a time; onCreate unregisters any receiver left by an earlier
	 * instance before registering its own.
	 */
	static PhoneAccessCompleteReceiver phoneAccessCompleteReceiver;
	protected ProgressDialog progressDialog;
	/**
	 * Static so the static drop and dropcall methods can reach the service; each onCreate replaces
	 * it with a connection bound by the newest activity.
	 */
	static VoipServiceConnection serviceManager;	// for start and stop service
	protected SeeModeManager seeModeManager = SeeModeManager.getInstance();

	protected abstract void messageHandler(Message msg); // handler for service
	protected abstract void callPhoneConnected();

	protected void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        
        // unregister calls unregisterReceiver on the activity that registered this receiver, which
        // may be an earlier instance, and also clears the static field.
        if (phoneAccessCompleteReceiver != null) {
	        phoneAccessCompleteReceiver.unregister();
        }
        if (progressDialog.getWindow() != null) {
			progressDialog.getWindow().setLayout(
			        ViewGroup.LayoutParams.WRAP_CONTENT,
			        ViewGroup.LayoutParams.WRAP_CONTENT);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.getWindow().setFormat(PixelFormat.TRANSPARENT);
			progressDialog.getWindow().setGravity(Gravity.CENTER);
        }

        phoneAccessCompleteReceiver = new PhoneAccessCompleteReceiver();
        phoneAccessCompleteReceiver.register();
		try {
			// initialize connection to service
			Handler mHandler = new Handler() {
				// Messages that arrive once the activity is finishing are dropped, so the subclass
				// never acts on a closing screen.
				public void handleMessage(Message msg) {
					if(!isFinishing())
						messageHandler(msg);
				}
			};
			serviceManager = new VoipServiceConnection(mHandler);
			serviceManager.bindService(VoipActivity.this);
		} catch (Exception e) {
			// A failure to create or bind the connection is only logged, and onCreate goes on.
			MELog.LogE(VoipActivity.LOG_TAG, "service create issue");
		}

		// Worked case: the first launch sees false and 1, so setup runs; a later instance sees
		// true and 1 and returns; a mainViewSign of 0 returns whatever the first flag is. Both
		// returns also skip the USB camera notice.
		if (bDialerInit && mainViewSign == 1) {
			MELog.LogW(LOG_TAG, "voip client had been initilized!");
			return;
		}
		else if(mainViewSign == 0){
			MELog.LogW(LOG_TAG, "voip client in calling connected!");
			return;
		}
		bDialerInit = true;
		mainViewSign = 1;		
		// register device which is identified by Manufacture, product, device
		// and version
		VideoPhone.setProductInfo(Build.MANUFACTURER, Build.PRODUCT,
				Build.DEVICE, Build.VERSION.INCREMENTAL);
		showNoticeToUseUSBCamera();
	}
	
	private void showNoticeToUseUSBCamera() {
		// Shown on each full setup until the user taps OK, which stores the hide flag.
		if (SeePreferenceHelper.getInstance().isShowNoticeToUseUSBCamera() == true) {
			ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, R.string.app_name, R.string.notice_to_use_usb_camera);
			dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SeePreferenceHelper.getInstance().setHideNoticeToUseUSBCamera();
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}
	
	private void restartImageQuality() throws RemoteException {
		// Sends message 122 once per quality change and clears the flag, so later video calls do
		// not resend it.
		if (SeePreferenceHelper.getInstance().isImageQualityChange() == true) {
			VoipActivity.serviceManager.sendMessageToService(122,0,0,null);
			SeePreferenceHelper.getInstance().setImageQualityChange(false);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	    // isOwnedBy keeps an older instance, destroyed after a newer one started, from
	    // unregistering the receiver the newer one registered.
	    if (phoneAccessCompleteReceiver != null && phoneAccessCompleteReceiver.isOwnedBy(this)) {
	        phoneAccessCompleteReceiver.unregister();
	        phoneAccessCompleteReceiver = null;
	    }

	    VoipServiceConnection.stopService();
	}

	protected void setWidth(int percentage) {
		android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
		Size size = DisplayUtil.getDisplaySize2(this);
		// Using the shorter side gives the same width in portrait and landscape; for example,
		// 720x1280 at 80 percent gives 720*80/100 = 576 pixels, and multiplying before dividing
		// keeps integer precision.
		params.width = Math.min(size.width, size.height) * percentage / 100;
		getWindow().setAttributes(params);
	}

	public boolean isNormalSize()
	{
	Configuration cfg = getResources().getConfiguration();
       // Masks the size bits of screenLayout; only the NORMAL class returns true, so small, large
       // and xlarge screens return false.
       int size = (cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
       if (size == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
           return true;
       } else {
           return false;
       }
	}

	//dial a number to the given dialer (phone number)
	public void dial(String Callnumber, int type) throws RemoteException {
		Bundle data = new Bundle();
		data.putString("dialnumber", Callnumber);
		// Message 104 asks the service to dial, with the call type in the first argument and the
		// number in the bundle under "dialnumber".
		serviceManager.sendMessageToService(104, type, 0, data);
		MELog.LogI(VoipActivity.LOG_TAG, "dial Callnumber : "+Callnumber);
	}

	/**
	 * dial the number from view according to the state of calls
	 */
	protected void call(String callnumber, int type) 
	{ 
		//the dialer is dialing or ringing so can't make new call
		if(
				VoipService.phoneState == VoipState.RegistrationFailed ||
				VoipService.phoneState == VoipState.Disconnected ||
				VoipService.phoneState == VoipState.Registration ||
				VoipService.phoneState == VoipState.Unregistration
				)
		{							
			// A call is placed only in one of these four phone states; in any other state the
			// request does nothing.
			try
			{
				if(type == VIDEOCALL){
					// Image quality is refreshed only for video calls, before the call is placed.
					restartImageQuality();
					makecall(callnumber,1);
				}
				else
					makecall(callnumber,2);
			}
			catch (RemoteException e) {
				Logger.e(LOG_TAG, e);
				// The progress dialog is closed so a failed call does not leave the spinner
				// showing.
				closeProgress();
			}			
		}
	}

	protected String getSessionKey() throws Exception {
		// A stored key is kept unless refreshSkeyIfInvalid returns a different one, and with no
		// stored key a new one is requested; either result is saved as the meeting's session key,
		// and exceptions reach the caller.
		String skey = PreferenceUtil.getUserPref(this, "skey", null);
		if (skey == null) {
			skey = seeModeManager.getSessionKey(true);
		} else {
			String refreshedSkey = seeModeManager.refreshSkeyIfInvalid(skey);
			if (!skey.equals(refreshedSkey)) {
				Logger.i(LOG_TAG, "[getSessionKey]: refresh skey");
				skey = refreshedSkey;
			}
		}
		seeModeManager.saveMeetingInfo(skey, null, null, null);
		return skey;
	}

	protected void joinMeeting(int meetingId, String sessionKey, String password, boolean isHost) {
		try {
			// Join failures are only logged, and the caller is not told.
			seeModeManager.join(meetingId, sessionKey, password, isHost);
		} catch (Exception e) {
			Logger.e(LOG_TAG, "joinMeeting failed. ", e);
		}
	}

	protected void showProgress(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Posted to the UI thread so any thread can call it; a finishing activity is
				// skipped, and so is a dialog already showing, which keeps the first message on
				// screen.
				if (!isFinishing() && progressDialog != null && !progressDialog.isShowing()) {
					progressDialog.setMessage(message);
					progressDialog.show();
				}
			}
		});
	}

	protected void closeProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}

	public void showWarningDialog(final int titleId, final int messageId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(VoipActivity.this, titleId, messageId);
				dialog.setPositiveButton(R.string.ok, null);
				dialog.show();
			}
		});
	}

	/**
	 * Kept on the application object so the room number, member info and push flag outlive this
	 * activity.
	 */
	protected void saveSeeRoomInfor(long roomNumber, int memberInfo, boolean sendPushMessage) {
		((ABVApplication) getApplication()).setSeeRoomNumber(roomNumber);
		((ABVApplication) getApplication()).setSeeRoomMemberInfo(memberInfo);
		((ABVApplication) getApplication()).setSendPushMesseger(sendPushMessage);
	}
	
	public static void drop(int callid) throws RemoteException {
		Bundle data = new Bundle();
		// Message 129 drops the call whose id is the first argument; the bundle is empty.
		serviceManager.sendMessageToService(129, callid, 0, data);
 	}

	protected void makecall(String callnumber, int type) throws RemoteException
	{
		List<VTCall> calls = VTCallsManager.getCallList();
		VTCall ringingCall = null;
		VTCall holdingCall = null;
		// Every call is scanned, and when several match, the last one in the list fills each slot.
		for(int i=0;i<calls.size();i++)
		{
			VTCall call = calls.get(i);
			if(call==null){
				continue;
			}
			// incoming and ringing
			if(call.type==VTCall.CallType.Incoming && call.state == VoipState.Offering){
				ringingCall = call;
			}
			// on hold
			if(call.state == VoipState.Connected){
				holdingCall = call;
			}
		}
		// Priority: a ringing incoming call is answered with message 105 and the Answer command,
		// otherwise a connected call is resumed with 127 unless the app is already calling,
		// otherwise the number is dialed; with a connected call and the app calling, nothing is
		// sent.
		if(ringingCall!=null){			
			Bundle data = new Bundle();
			// answer incoming call
			data.putString("Command", "Answer");
			serviceManager.sendMessageToService(105, ringingCall.callid, 0, data);
		}
		else if(holdingCall!=null){
			// retrieve hold call
			if(false == ((ABVApplication) getApplication()).getABVUIDataCache().isCalling())
				serviceManager.sendMessageToService(127, holdingCall.callid, 0, null);
		}
		else
		{
			dial(callnumber,type);
		}

		
	}

	public static void dropcall(boolean isCallChange)
	{
		List<VTCall> calls = VTCallsManager.getCallList();
		// With isCallChange false the loop returns after the first non-null call, so only that
		// call is dropped; with true every call is dropped, and a failed drop is logged before the
		// loop moves on.
		for(int i=0;i<calls.size();i++)
		{
			VTCall call = calls.get(i);
			if(call==null)	continue;
			try {
				drop(call.callid);
			} catch (RemoteException e) {
				Logger.e(LOG_TAG, e);
			}
			if(! isCallChange) return;

		}

	}

	public class PhoneAccessCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// Every "accessComplete" broadcast is handed to the subclass.
			callPhoneConnected();
		}

		public void unregister() {
			unregisterReceiver(this);
	        // Clears the static field even when this receiver came from an earlier instance.
	        phoneAccessCompleteReceiver = null;
		}

		private boolean isOwnedBy(VoipActivity activity) {
			// Compares the activity instance this inner receiver was created in with the one
			// given.
			return VoipActivity.this == activity;
		}

		public void register() {
			IntentFilter localIntentFilter = new IntentFilter();
			localIntentFilter.addAction("accessComplete");
			registerReceiver(this, localIntentFilter);
		}
	}
}

/*
 * Voice-call counterpart of the video screen: it binds CallVoiceService through its local binder,
 * forwards the service's end-call callbacks to the activity, resets the layout on resume while the
 * phone screen is showing, and unbinds when destroyed.
 */
package com.mb.gui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;

public class VoiceCallActivity extends CallActivity {
	private CallVoiceService mCallVoiceService;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast assumes the binder comes from CallVoiceService, which bindService below
			// ensures.
			mCallVoiceService = ((CallVoiceService.MyServiceLocalBinder) service).getService();
			
			mCallVoiceService.setCallingActionListenner(new CallService.CallingActionListenner() {
				@Override
				public void endCall() {
					getSeeModeManager().setEndPhoneCall(true);
					endCallKickAction();
				}
				
				@Override
				public void closeSeeRoomFailed() {
					sendEndCallRequest();
				}
				
				@Override
				public void controlCenterEndCall() {
					sendEndCallRequest();
				}
			});
		}

		public void onServiceDisconnected(ComponentName className) {
			// A lost service connection ends the call on screen and clears the field, so
			// getCurrentService then returns null.
			endCallKickAction();
			mCallVoiceService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public CallService getCurrentService() {
		return mCallVoiceService;
	}

	@Override
	public void bindService() {
		bindService(new Intent(this, CallVoiceService.class), mConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Skipped until the connection callback has set the service.
		if (mCallVoiceService != null && SeePreferenceHelper.getInstance().isPhoneShowing()) {
			mCallVoiceService.resetLayout();
		}
	}
	
	public void doUnbinService() {
        // Unbinding only while bound avoids the IllegalArgumentException that unbindService throws
        // for a connection that is not bound.
        if (isBound) {
            unbindService(mConnection);
            isBound = false;
        }
    }
	
	@Override
	protected void onDestroy() {
		doUnbinService();
		super.onDestroy();
		// No disconnect callback arrives after an explicit unbind, so the field is cleared here.
		mCallVoiceService = null;
	}
}

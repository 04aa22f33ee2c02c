/*
 * Started service that receives USB action intents and hands each action type to a static
 * listener, or launches UsbActionActivity for it when no listener is registered. Launching posts a
 * delayed message on a static handler, and further launches are ignored while that message is
 * pending. Registering a listener, which the launched activity does in onCreate, cancels the
 * message. If nobody registers within the timeout, the handler stops the service through the
 * static instance that onCreate sets and onDestroy clears.
 */
package com.mb.usbcamera;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.mb.usb.binterface.ALOG;
import com.mb.usb.binterface.CommonDefine;
import com.mb.usbcamera.ui.UsbActionActivity;

public class UsbActionReceiveService extends Service {
	private static final String LOG_TAG = UsbActionReceiveService.class.getSimpleName();
	private static UsbActionReceiveService me;
	public static final String ACTION_ACTIVITY_CREATED = "activity_created";
	private static OnCameraButtonClickListener mButtonClickListener;
	public final int START_ACTIVITY_MESSAGE = 10;
	private final int TIMEOUT_MILLISECOND = 10000;
	private PendingIntent mPendingIntent;


	/**
	 * Clears any pending launch timeout before swapping the listener; passing null clears it as
	 * well.
	 */
	public static void setOnCameraButtonClickListener(OnCameraButtonClickListener listener) {
		synchronized (mTimeoutHandler) {
			mTimeoutHandler.removeCallbacksAndMessages(null);
		}
		mButtonClickListener = listener;
	}

	public static OnCameraButtonClickListener getOnCameraButtonClickListener() {
		return mButtonClickListener;
	}

	/**
	 * Created at class load with the no-argument Handler constructor, so it is bound to the looper
	 * of the thread that first loads this class.
	 */
	private static Handler mTimeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ALOG.DEBUG_TRACE(LOG_TAG, UsbActionActivity.class.getSimpleName() + " Timeouted ");
			if (me != null) {
				me.stopSelf();
			}
		}
	};

	/**
	 * A pending START_ACTIVITY_MESSAGE serves as a launch-in-progress flag. Two clicks within
	 * 10000 ms before the activity registers start the activity only once.
	 */
	private void runActionActivity(int action_type) {
		synchronized (mTimeoutHandler) {
			if (mTimeoutHandler.hasMessages(START_ACTIVITY_MESSAGE)) {
				ALOG.DEBUG_TRACE(LOG_TAG, UsbActionActivity.class.getSimpleName() + " Starting.... ignore button event");
				return;
			}
		}

		Intent intent = new Intent(this, UsbActionActivity.class);
		intent.putExtra("action_type", action_type);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and replaces its
		// action_type extra.
		mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			mPendingIntent.send();
			// The timeout starts only once send has succeeded.
			mTimeoutHandler.sendEmptyMessageDelayed(START_ACTIVITY_MESSAGE, TIMEOUT_MILLISECOND);
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		me = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as on a sticky restart, or an intent without an action is ignored.
		if (intent == null || intent.getAction() == null)
			return START_STICKY;

		ALOG.DEBUG_TRACE(LOG_TAG, " onStartCommand " + intent.getAction());
		if (intent.getAction().equals("com.mb.voipclient.service.ACTION_USB_ACTION")) {

			Bundle b = intent.getExtras();
			// Assumes the intent carries extras; a missing action_type reads as 0.
			int action_type = b.getInt("action_type");
			if (mButtonClickListener != null) {
				if (!mButtonClickListener.onCameraButtonClicked(action_type))
					return super.onStartCommand(intent, flags, startId);
			} else {
				switch (action_type) {
				// Without a listener, device-opened and long-click events do nothing.
				case CommonDefine.IUsbActionTypes.USB_DEVICE_OPENED:
				case CommonDefine.IUsbActionTypes.USB_BUTTON_LONGCLICK:
					break;
				case CommonDefine.IUsbActionTypes.USB_DEVICE_CLOSED:
					// A closed device cancels any pending launch timeout, so the handler will not
					// stop the service for it.
					synchronized (mTimeoutHandler) {
						mTimeoutHandler.removeCallbacksAndMessages(null);
					}
					if(mButtonClickListener != null) {
						mButtonClickListener.onCameraButtonClicked(action_type);
					}
					break;
				default:
					runActionActivity(action_type);
					break;
				}
			}

		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancels the timeout and the launch PendingIntent before dropping the static instance
		// reference.
		synchronized (mTimeoutHandler) {
			mTimeoutHandler.removeCallbacksAndMessages(null);
		}
		if(mPendingIntent != null){
			mPendingIntent.cancel();
			mPendingIntent = null;
		}
		super.onDestroy();
		me = null;
	}


	public interface OnCameraButtonClickListener {
		 boolean onCameraButtonClicked(int btnType);
	}
}

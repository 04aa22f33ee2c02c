/*
 * Binds the video-call screen to CallVideoService through a local binder and routes the service's
 * end-call callbacks back into the activity. A normal end marks the phone call as ended and runs
 * the end-call kick action, while a failed room close or an end from the control center sends an
 * end-call request. On one device model the volume and zoom keys drive the camera zoom instead of
 * their usual action.
 */
package com.mb.gui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.mb.usbcamera.MBCamera;

import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;

public class VideoCallActivity extends CallActivity {
	private CallVideoService mCallVideoService;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast holds only for the binder CallVideoService returns, which is why
			// bindService below binds that class with this connection.
			mCallVideoService = ((CallVideoService.MyServiceLocalBinder) service).getService();

			mCallVideoService.setCallingActionListenner(new CallService.CallingActionListenner() {
				@Override
				public void endCall() {
					// Setting the end flag first means it is already recorded when the end-call
					// kick action runs.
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
			// A lost connection is handled like the end of the call, and clearing the field makes
			// getCurrentService return null afterwards.
			endCallKickAction();
			mCallVideoService = null;
		}
	};
	public void doUnbinService() {
        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // flag guards it and is reset to make a second call a no-op.
        if (isBound) {
            unbindService(mConnection);
            isBound = false;
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The service is still null until onServiceConnected has run, so the layout reset is
		// skipped on a resume before binding completes.
		if (mCallVideoService != null && SeePreferenceHelper.getInstance().isPhoneShowing()) {
			// force update
			mCallVideoService.resetLayout();
		}
	}
	
	@Override
	protected void onDestroy() {
		doUnbinService();
		super.onDestroy();
		// onServiceDisconnected is not called for an explicit unbind, so the field is cleared
		// here.
		mCallVideoService = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// indexOf returns -1 when the model string lacks the text, so every other device keeps the
		// default key handling.
		if (Build.MODEL.indexOf("SM-C115") == -1)
			return super.onKeyDown(keyCode, event);

		switch(keyCode)
		{	
		// Returning true consumes the key, so on this model the volume keys zoom the camera
		// instead of changing the volume.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_ZOOM_IN: // "SM-C115"
			MBCamera.sendMessage(MBCamera.CameraAction.increaseZoom);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_ZOOM_OUT: // "SM-C115"
			MBCamera.sendMessage(MBCamera.CameraAction.decreaseZoom);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (Build.MODEL.indexOf("SM-C115") == -1)
			return super.onKeyUp(keyCode, event);

		switch(keyCode)
		{	
		// Releasing any of the four keys stops the zoom that onKeyDown started.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_ZOOM_IN: // "SM-C115"
		case KeyEvent.KEYCODE_ZOOM_OUT: // "SM-C115"
			MBCamera.sendMessage(MBCamera.CameraAction.stopZoom);
			return true;
		default:
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public CallService getCurrentService() {
		return this.mCallVideoService;
	}

	@Override
	public void bindService() {
		// BIND_AUTO_CREATE starts the service if needed, and the binder arrives later through
		// mConnection.
		bindService(new Intent(this, CallVideoService.class), mConnection, Context.BIND_AUTO_CREATE);
	}
}

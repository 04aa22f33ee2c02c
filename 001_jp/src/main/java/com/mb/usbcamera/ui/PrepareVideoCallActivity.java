/*
 * Keeps a full-screen window awake and shown over the lock screen while a video call is prepared.
 * It listens for camera button events from UsbActionReceiveService and for call state changes from
 * VoipService. Any camera button event closes the screen and drops the call, and a Disconnected
 * state only closes it.
 */
package com.mb.usbcamera.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.mb.api.VideoPhone;
import com.mb.api.VoipState;
import com.mb.gui.VoipActivity;
import com.mb.usbcamera.UsbActionReceiveService;
import com.mb.voipclient.VoipService;

public class PrepareVideoCallActivity extends Activity implements
		UsbActionReceiveService.OnCameraButtonClickListener,
		VideoPhone.OnVTCallStateListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		// Registering cancels the service's launch timeout. Both listeners are unregistered in
		// onDestroy so the static references do not outlive this activity; a camera button listener
		// registered since by another screen stays.
		UsbActionReceiveService.setOnCameraButtonClickListener(this);
		VoipService.setOnVTCallStateListener(this);
	}

	@Override
	protected void onDestroy() {
		if (UsbActionReceiveService.getOnCameraButtonClickListener() == this)
			UsbActionReceiveService.setOnCameraButtonClickListener(null);
		VoipService.setOnVTCallStateListener(null);
		super.onDestroy();
	}

	@Override
	public boolean onCameraButtonClicked(int btnType) {
		finish();
		VoipActivity.dropcall(true);
		return true;
	}

	@Override
	public void onVTCallStateChanged(int callid, int laststate) {
		switch (laststate) {
        case VoipState.Disconnected:
        	finish();
            break;
        }
	}
}

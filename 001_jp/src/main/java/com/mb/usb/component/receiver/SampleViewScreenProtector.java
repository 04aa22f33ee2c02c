package com.mb.usb.component.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mb.usb.binterface.ALOG;
import com.mb.usb.binterface.LockScreenManager;

/**
 * Follows the screen state for a USB camera screen. While the screen is turned off the screen's
 * activity stops but must not close: isTurnOn() then reports false. Registered on the activity
 * until destroy().
 */
public class SampleViewScreenProtector extends BroadcastReceiver {
	private final String LOG_TAG = SampleViewScreenProtector.class.getSimpleName();
	private Activity mActivity;
	private boolean mTurnOn;

	public SampleViewScreenProtector(Activity activity) {
		mActivity = activity;
		mTurnOn = LockScreenManager.isScreenOn(activity);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		mActivity.registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			mTurnOn = false;
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			mTurnOn = true;
		}
		ALOG.DEBUG_TRACE(LOG_TAG, "screen " + (mTurnOn ? "on" : "off"));
	}

	/**
	 * True while the screen is on.
	 */
	public boolean isTurnOn() {
		return mTurnOn;
	}

	public void destroy() {
		if (mActivity != null) {
			mActivity.unregisterReceiver(this);
			mActivity = null;
		}
	}
}

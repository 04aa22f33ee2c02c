/*
 * Shows the USB-camera settings from pref_usb, stored in the Option.PREF_FILE_NAME file, and
 * registers itself as change listener for four entries: guide display, preview resolution, picture
 * shooting and video-record alarm. A change to the preview resolution also sets the result code
 * CHANGE_RESOLUTIONS for the caller. The picture and alarm settings are validated as strings, and
 * the guide switch is accepted. Once the activity stops, a handler finishes it 300 ms later, so
 * the screen does not stay open after the user leaves it.
 */
package com.mb.gui.pref;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;

import com.mb.gui.SeePreference;
import com.mb.voipclient.Option;

import jp.ralnovio.abook.abv.abooksee.R;

public class Preferences_Usb extends SeePreference implements Preference.OnPreferenceChangeListener{

	/**
	 * Result code passed to setResult when the preview resolution is edited, so the starting
	 * activity can tell that value was touched.
	 */
	public static final int CHANGE_RESOLUTIONS = 10;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// SharedPreference Name 설정
		this.getPreferenceManager().setSharedPreferencesName(
				Option.PREF_FILE_NAME);
		// SharedPreference 추가
		addPreferencesFromResource(R.xml.pref_usb);
		for (int i = 0; i < this.getPreferenceScreen().getPreferenceCount(); i++) {
			initSummary(this.getPreferenceScreen().getPreference(i));
		}

		// The guide switch is registered too, but no branch in onPreferenceChange matches its key,
		// so its changes always return true.
		findPreference(getResources().getString(R.string.key_show_guide_enable)).setOnPreferenceChangeListener(this);
		findPreference(getResources().getString(R.string.key_preview_resolution)).setOnPreferenceChangeListener(this);
		findPreference(getResources().getString(R.string.key_picture_shooting)).setOnPreferenceChangeListener(this);
		findPreference(getResources().getString(R.string.key_video_record_alarm)).setOnPreferenceChangeListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing is deferred by 300 ms through the handler instead of being done inside onStop.
		finishHandler.sendEmptyMessageDelayed(0, 300);
	}

	/**
	 * Created with the no-argument Handler constructor while the activity is built, so it runs on
	 * that thread's looper; any message, whatever its content, finishes the activity.
	 */
	private Handler finishHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			finish();
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if(preference.getKey().contentEquals(getResources().getString(R.string.key_preview_resolution)) ||
				preference.getKey().contentEquals(getResources().getString(R.string.key_preview_resolution)) ) {
			// The result is set before validation, so the caller gets CHANGE_RESOLUTIONS even when
			// the new value is rejected.
			setResult(CHANGE_RESOLUTIONS);
			return isStringValueOk(preference, newValue);
		} else if( preference.getKey().contentEquals(getResources().getString(R.string.key_picture_shooting)) ||
				preference.getKey().contentEquals(getResources().getString(R.string.key_picture_shooting))) {
			return isStringValueOk(preference, newValue);
		} else if( preference.getKey().contentEquals(getResources().getString(R.string.key_video_record_alarm)) ||
				preference.getKey().contentEquals(getResources().getString(R.string.key_video_record_alarm))) {
			return isStringValueOk(preference, newValue);
		}
		
		// Any other key, the guide switch included, is accepted without a check.
		return true;
	}
}

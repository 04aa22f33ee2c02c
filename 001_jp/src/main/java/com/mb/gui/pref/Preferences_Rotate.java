/*
 * Shows the camera-rotation settings from pref_rotate, kept in the Option.PREF_FILE_NAME
 * preferences file, and checks edits before they are stored. Eight orientation keys, front and
 * back camera each in portrait, landscape and both reversed forms, are validated through the
 * inherited isIntValueOk. Any other key is accepted as is.
 */
package com.mb.gui.pref;

import android.os.Bundle;
import android.preference.Preference;

import com.mb.gui.SeePreference;
import com.mb.mediaengine.MELog;
import com.mb.voipclient.Option;

import jp.ralnovio.abook.abv.launcher.android.R;

public class Preferences_Rotate extends SeePreference{

	private static final String TAG = "Preferences_Rotate";
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//SharedPreference Name 설정 
		this.getPreferenceManager().setSharedPreferencesName(Option.PREF_FILE_NAME);
		//SharedPreference 추가 
		addPreferencesFromResource(R.xml.pref_rotate);
        for(int i=0 ;i<this.getPreferenceScreen().getPreferenceCount() ;i++){
        	initSummary(this.getPreferenceScreen().getPreference(i));
        }    
	}
	
	/**
	 * Returning false from this listener rejects the edit, and the stored value stays as it was.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		MELog.LogI(TAG, "pref key->"+preference.getKey()+", newValue->"+newValue.toString());
		
		if(preference.getKey().contentEquals(getResources().getString(R.string.key_front_portrait))
				|| preference.getKey().contentEquals(getResources().getString(R.string.key_front_landscape))
				|| preference.getKey().contentEquals(getResources().getString(R.string.key_front_landscape_reverse))
				|| preference.getKey().contentEquals(getResources().getString(R.string.key_front_portrait_reverse))
				|| preference.getKey().contentEquals(getResources().getString(R.string.key_back_portrait))
				|| preference.getKey().contentEquals(getResources().getString(R.string.key_back_landscape))
				|| preference.getKey().contentEquals(getResources().getString(R.string.key_back_landscape_reverse))
				|| preference.getKey().contentEquals(getResources().getString(R.string.key_back_portrait_reverse))){
			
			// The integer check's result is the verdict for all eight orientation keys alike.
			return isIntValueOk(preference, newValue);
        }
		
		return true;
	}
	
}

/*
 * Shows the SIP account settings from pref_sip, stored in the Option.PREF_FILE_NAME preferences
 * file, and validates edits by key. Display name, domain, user name, password and registrar
 * address go through the inherited string check. Local and registrar ports go through the integer
 * check, and all other keys are accepted.
 */
package com.mb.gui.pref;

import android.os.Bundle;
import android.preference.Preference;

import com.mb.gui.SeePreference;
import com.mb.mediaengine.MELog;
import com.mb.voipclient.Option;

import jp.ralnovio.abook.abv.launcher.android.R;

public class Preferences_Sip extends SeePreference {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//SharedPreference Name 설정 
		this.getPreferenceManager().setSharedPreferencesName(Option.PREF_FILE_NAME);
		//SharedPreference 추가 
		addPreferencesFromResource(R.xml.pref_sip);
        for(int i=0 ;i<this.getPreferenceScreen().getPreferenceCount() ;i++){
        	initSummary(this.getPreferenceScreen().getPreference(i));
        }
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The password's new value is logged as four asterisks, while every other key logs its
		// value in full.
		MELog.LogI(LOG_TAG, "pref key->"+preference.getKey()+", newValue->"+(preference.getKey().contentEquals(getResources().getString(R.string.key_password)) ? "****" : newValue.toString()));
		
		if(preference.getKey().contentEquals(getResources().getString(R.string.key_display_name))
				|| preference.getKey().contentEquals(getResources().getString(R.string.key_domain_name))
				|| preference.getKey().contentEquals(getResources().getString(R.string.key_user_name))
				|| preference.getKey().contentEquals(getResources().getString(R.string.key_password))
				|| preference.getKey().contentEquals(getResources().getString(R.string.key_registrar_ip))){
			
			// The helper's verdict is returned directly, so a false result keeps the previous
			// value.
			return isStringValueOk(preference, newValue);
        }else if(preference.getKey().contentEquals(getResources().getString(R.string.key_local_port))
        		|| preference.getKey().contentEquals(getResources().getString(R.string.key_registrar_port))){
        	
			return isIntValueOk(preference, newValue);
        }

		// Keys outside both groups are stored without any check.
		return true;
	}
}

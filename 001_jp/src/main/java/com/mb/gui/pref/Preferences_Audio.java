package com.mb.gui.pref;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.mb.api.VideoPhone;
import com.mb.config.VoipConfig;
import com.mb.gui.SeePreference;
import com.mb.mediaengine.MELog;
import com.mb.voipclient.Option;

import jp.ralnovio.abook.abv.launcher.android.R;

/**
 * Audio settings screen. Values go to the shared preference file named by Option.PREF_FILE_NAME,
 * and the sound setting item opens Preferences_Sound.
 */
public class Preferences_Audio extends SeePreference implements Preference.OnPreferenceClickListener{

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//SharedPreference Name 설정 
		this.getPreferenceManager().setSharedPreferencesName(Option.PREF_FILE_NAME);
		//SharedPreference 추가 
		addPreferencesFromResource(R.xml.pref_audio);
        // Runs after the XML is added, so every top-level preference exists before its summary is
        // set.
        for(int i=0 ;i<this.getPreferenceScreen().getPreferenceCount() ;i++){
        	initSummary(this.getPreferenceScreen().getPreference(i));
        }    
        //Sound Setting
        findPreference(getResources().getString(R.string.key_sound_setting)).setOnPreferenceClickListener(this);
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
		MELog.LogI(LOG_TAG, "pref key->"+preference.getKey()+", newValue->"+newValue.toString());
		
		// The stored flag means "enabled" but the engine parameter means "not used", so the value
		// sent is the inverse: of the chosen value when accepted, of the unchanged one when rejected.
		if(preference.getKey().contentEquals(getResources().getString(R.string.key_audio_resource_enable))){
			boolean nRet = isBooleanValueOk(newValue);
			
			if(nRet){
				VideoPhone.MbSetVoipConfigParam(VoipConfig.GroupTypeAudio, "non_use_any_audio_resource", !(Boolean) newValue + "");
			}else{
				VideoPhone.MbSetVoipConfigParam(VoipConfig.GroupTypeAudio, "non_use_any_audio_resource", !((CheckBoxPreference) preference).isChecked() + "");
			}
			
			// Returning false leaves the stored preference unchanged, as the engine was told above.
			return nRet;
		}
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if(preference.getKey().contentEquals(getResources().getString(R.string.key_sound_setting))){
			Intent i = new Intent(Preferences_Audio.this, Preferences_Sound.class);
			startActivity(i);
		}
		
		return false;
	}
}

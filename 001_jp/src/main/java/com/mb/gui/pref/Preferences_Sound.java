/*
 * Shows the sound tuning settings from pref_sound in the Option.PREF_FILE_NAME preferences file;
 * the audio screen opens it from its sound-setting entry. Edits are split by key into two groups.
 * Record and track buffers, delay, audio mode, sample rate and the AGC, AEC and NR keys are
 * checked as integers. The mic gain and speaker volume keys, including their _for_sp_mode
 * variants, are checked as doubles, and anything else is accepted.
 */
package com.mb.gui.pref;

import android.os.Bundle;
import android.preference.Preference;

import com.mb.gui.SeePreference;
import com.mb.mediaengine.MELog;
import com.mb.voipclient.Option;

import jp.ralnovio.abook.abv.launcher.android.R;

public class Preferences_Sound extends SeePreference{

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//SharedPreference Name 설정 
		this.getPreferenceManager().setSharedPreferencesName(Option.PREF_FILE_NAME);
		//SharedPreference 추가 
		addPreferencesFromResource(R.xml.pref_sound);
        for(int i=0 ;i<this.getPreferenceScreen().getPreferenceCount() ;i++){
        	initSummary(this.getPreferenceScreen().getPreference(i));
        }
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Every change is logged with its key and value before validation, whether or not it is
		// then accepted.
		MELog.LogI(LOG_TAG, "pref key->"+preference.getKey()+", newValue->"+newValue.toString());
		
		if(preference.getKey().contentEquals(getResources().getString(R.string.key_record_buffer))
				|| preference.getKey().contentEquals(getResources().getString(R.string.key_track_buffer))
				|| preference.getKey().contentEquals(getResources().getString(R.string.key_audio_delay))
				|| preference.getKey().contentEquals(getResources().getString(R.string.key_audio_mode))
				|| preference.getKey().contentEquals(getResources().getString(R.string.key_audio_sample_rate))
				|| preference.getKey().contentEquals(getResources().getString(R.string.key_agc))
				|| preference.getKey().contentEquals(getResources().getString(R.string.key_aec))
				|| preference.getKey().contentEquals(getResources().getString(R.string.key_nr))){
			// For the eight integer keys, isIntValueOk's result decides whether the edit is
			// stored.
			return isIntValueOk(preference, newValue);
        }else if(preference.getKey().contentEquals(getResources().getString(R.string.key_mic_gain_before_volume))
        		|| preference.getKey().contentEquals(getResources().getString(R.string.key_mic_gain_after_volume))
        		|| preference.getKey().contentEquals(getResources().getString(R.string.key_speaker_volume))
        		|| preference.getKey().contentEquals(getResources().getString(R.string.key_mic_gain_before_volume_for_sp_mode))
        		|| preference.getKey().contentEquals(getResources().getString(R.string.key_mic_gain_after_volume_for_sp_mode))
        		|| preference.getKey().contentEquals(getResources().getString(R.string.key_speaker_volume_for_sp_mode))){
			// The six gain and volume keys use isDoubleValueOk instead of the integer check, and
			// its result is the edit's verdict.
			return isDoubleValueOk(preference, newValue);
        }
		// Keys in neither group are stored unchecked.
		return true;
	}

}

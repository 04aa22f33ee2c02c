/*
 * Builds the top settings screen from pref_main, stored in the shared preferences file named by
 * Option.PREF_FILE_NAME, and routes clicks on its four entries. Three entries open the SIP, audio
 * and video sub-screens as new activities. The device-information entry instead shows a dialog
 * with build fields and the local IP address. The file name is set before the XML is inflated so
 * that the entries read and write that file.
 */
package com.mb.gui.pref;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;

import com.mb.gui.SeePreference;
import com.mb.voipclient.Option;

import jp.ralnovio.abook.abv.launcher.android.R;

public class Preferences_Main extends SeePreference implements Preference.OnPreferenceClickListener {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//SharedPreference Name 설정 
		this.getPreferenceManager().setSharedPreferencesName(Option.PREF_FILE_NAME);
		//SharedPreference 추가 
		addPreferencesFromResource(R.xml.pref_main);
        // Walks the direct children of the screen once, after inflation, and hands each to the
        // inherited initSummary.
        for(int i=0 ;i<this.getPreferenceScreen().getPreferenceCount() ;i++){
        	initSummary(this.getPreferenceScreen().getPreference(i));
        }    
        //sip Setting
        findPreference(getResources().getString(R.string.key_sip_setting)).setOnPreferenceClickListener(this);
        //audio Setting
        findPreference(getResources().getString(R.string.key_audio_setting)).setOnPreferenceClickListener(this);
        //video Setting
        findPreference(getResources().getString(R.string.key_video_setting)).setOnPreferenceClickListener(this);
        //device info
        findPreference(getResources().getString(R.string.key_device_infomation)).setOnPreferenceClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Only the four preferences registered in onCreate reach here, and each branch matches one
		// of their keys.
		if(preference.getKey().contentEquals(getResources().getString(R.string.key_sip_setting))){
			Intent i = new Intent(Preferences_Main.this, Preferences_Sip.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}else if(preference.getKey().contentEquals(getResources().getString(R.string.key_audio_setting))){
			Intent i = new Intent(Preferences_Main.this, Preferences_Audio.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}else if(preference.getKey().contentEquals(getResources().getString(R.string.key_video_setting))){
			Intent i = new Intent(Preferences_Main.this, Preferences_Video.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}else if(preference.getKey().contentEquals(getResources().getString(R.string.key_device_infomation))){
			// The dialog body is plain text joined with newlines, with a blank line before the IP
			// address.
			String info 
				= "MANUFACTURER : "			+ Build.MANUFACTURER
			    + "\nPRODUCT : "			+ Build.PRODUCT
			    + "\nMODEL : "			+ Build.MODEL
			    + "\nID : "				+ Build.ID
			    + "\nRELEASE : "			+ Build.VERSION.RELEASE+"("+Build.VERSION.SDK_INT+")"
			    + "\nINCREMENTAL : "		+ Build.VERSION.INCREMENTAL
			    + "\n\nLOCAL IP ADDRESS : "	+ Option.getMyIp();
			
			// No buttons are set; show builds and displays the dialog in one step.
			AlertDialog.Builder dialog = new AlertDialog.Builder(Preferences_Main.this, AlertDialog.THEME_HOLO_DARK);
			 
            dialog.setTitle(getResources().getString(R.string.key_device_infomation))
                    .setIcon(R.drawable.icon)
                    .setMessage(info)
                    .show();
		}
		// Every click is reported as handled, whichever branch ran.
		return true;
	}
	
	
}

/*
 * Stores and reads USB camera settings in the app's private preference file named by
 * Option.PREF_FILE_NAME, with keys and fallback values taken from string resources. Every accessor
 * goes through getSharedPreference, which also calls PreferenceManager.setDefaultValues for
 * pref_usb; because readAgain is false, that call applies the XML defaults only the first time.
 * Numeric settings are stored as strings and parsed on read.
 */
package com.mb.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mb.usb.binterface.CommonDefine;
import com.mb.voipclient.Option;

import jp.ralnovio.abook.abv.abooksee.R;

public class MBUsbGlobalDB {
	private static SharedPreferences getSharedPreference(Context context) {
		SharedPreferences peferences    = context.getSharedPreferences(Option.PREF_FILE_NAME, Context.MODE_PRIVATE);
    	PreferenceManager.setDefaultValues(context, R.xml.pref_usb, false);
		return peferences;
	}
	
	public static void setPreviewResolution(Context context,String resolution){
    	SharedPreferences preference    = getSharedPreference(context);
		SharedPreferences.Editor edt    = preference.edit();
		edt.putString(context.getResources().getString(R.string.key_preview_resolution), resolution);
		// commit writes synchronously, so a read right after this call sees the new resolution.
		edt.commit();
	}

	public static int[] getExternalResolution(Context context)
	{
		String preview_size = getSharedPreference(context)
				.getString(context.getResources().getString(R.string.key_preview_resolution),
						context.getResources().getString(R.string.value_preview_hd));

		// Only the first two slots are filled and the third stays 0. HD is preset, so any stored
		// string other than the WVGA value falls back to HD.
		int[] videoSize = new int[3];
		videoSize[0] = CommonDefine.HD_RESOLUTION.x;
		videoSize[1] = CommonDefine.HD_RESOLUTION.y;

		if(preview_size.equals(context.getResources().getString(R.string.value_preview_wvga)))
		{
			videoSize[0] = CommonDefine.WVGA_RESOLUTION.x;
			videoSize[1] = CommonDefine.WVGA_RESOLUTION.y;
		}
		else if(preview_size.equals(context.getResources().getString(R.string.value_preview_hd)))
		{
			videoSize[0] = CommonDefine.HD_RESOLUTION.x;
			videoSize[1] = CommonDefine.HD_RESOLUTION.y;
		}
		return videoSize;
	}

	public static int getPictureShooting(Context context){
		// Integer.parseInt throws NumberFormatException if the stored string is not numeric.
		return Integer.parseInt(getSharedPreference(context).getString(
				context.getResources().getString(R.string.key_picture_shooting), context.getString(R.string.default_picture_shooting)));
	}

	public static int getVideoRecordAlarm(Context context){
		int recordTime = Integer.parseInt(getSharedPreference(context).getString(
				context.getResources().getString(R.string.key_video_record_alarm), context.getString(R.string.default_record_alarm)));
		// The stored number is multiplied by 1000, e.g. a stored "30" returns 30000.
		return recordTime * 1000;
	}

	public static void setShowGuideCheckValue(Context context, boolean value)  {
		SharedPreferences preference    = getSharedPreference(context);
		SharedPreferences.Editor edt    = preference.edit();
		edt.putBoolean(context.getResources().getString(R.string.key_show_guide_enable), value);
		edt.commit();
	}

	public static boolean getShowGuideCheckValue(Context context)  {
		return true;
	}
}

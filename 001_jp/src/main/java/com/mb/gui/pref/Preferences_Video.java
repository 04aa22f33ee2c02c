package com.mb.gui.pref;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.mb.gui.SeePreference;
import com.mb.item.ResolutionMap;
import com.mb.mediaengine.MELog;
import com.mb.voipclient.Option;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.ralnovio.abook.abv.launcher.android.R;

/**
 * Shows the video settings from pref_video in the Option.PREF_FILE_NAME file and narrows the
 * resolution list to sizes that every camera on the device can preview. During creation each
 * camera is opened in turn. Its supported preview sizes are matched against the list's entry names
 * through ResolutionMap. The per-camera lists are then intersected and replace the list's entries
 * and values. Edits to bitrate, frame rate and the I-frame settings are checked as integers,
 * resolution and H.264 profile as strings, and the rotate entry opens the rotation screen.
 */
public class Preferences_Video extends SeePreference implements Preference.OnPreferenceClickListener{

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//SharedPreference Name 설정 
		this.getPreferenceManager().setSharedPreferencesName(Option.PREF_FILE_NAME);
		//SharedPreference 추가 
		addPreferencesFromResource(R.xml.pref_video);
        for(int i=0 ;i<this.getPreferenceScreen().getPreferenceCount() ;i++){
        	initSummary(this.getPreferenceScreen().getPreference(i));
        }
        //camera rotate setting
        findPreference(getResources().getString(R.string.key_camera_rotate_setting)).setOnPreferenceClickListener(this);
        
        // Runs once per creation, so the list reflects the cameras and sizes present at that
        // moment.
        configCameraResoltion(findPreference(getResources().getString(R.string.key_resolution)));
	}
	
	//configure the camera resolution available in UI for every camera
	private void configCameraResoltion(Preference resPref) {
		// The resolution preference has to be a ListPreference, or this cast throws
		// ClassCastException; its entry names from pref_video are the candidates.
		ListPreference lp = (ListPreference) resPref;
		CharSequence[] resolutionNames = lp.getEntries();
		// first, create a list of resolution list of supported resolution for
		// every camera
		List<List<String>> resolutionForCameras = new ArrayList<List<String>>();
		// Each camera is opened, queried and released before the next one, so only one is held at
		// a time; Camera.open throws a RuntimeException if a camera cannot be opened, which would
		// abort onCreate.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			List<String> enabledResInUI = null;
			enabledResInUI = new ArrayList<String>();

			Camera camera = Camera.open(i);
			List<Camera.Size> sizes = camera.getParameters()
					.getSupportedPreviewSizes();

			// A name is kept for this camera when at least one of its preview sizes matches it.
			for (int i1 = 0; i1 < resolutionNames.length; i1++) {
				if (isSupportedCameraSize(sizes,
						resolutionNames[i1].toString())) {
					enabledResInUI.add(resolutionNames[i1].toString());
				}
			}
			resolutionForCameras.add(enabledResInUI);

			// The release is needed so the camera can be opened again, here or by the video call.
			camera.release();
		}

		// Entry values are set to the names themselves, so the stored preference value is the
		// resolution name the user sees.
		String[] enabledRes = intersectionResolution(resolutionForCameras);
		lp.setEntries(enabledRes);
		lp.setEntryValues(enabledRes);
	}
	//return the common camera resolution
	private String[] intersectionResolution(List<List<String>> resolutionForCameras) {
		List<String> commonRes = new ArrayList<String>();		
		Iterator<List<String>> camera_it = resolutionForCameras.iterator();
		// The first camera's list becomes the running result and retainAll narrows it in place.
		// For example, if camera 0 allows A, B and C and camera 1 allows B, C and D, the result is
		// B and C in camera 0's order. With no cameras the result stays empty and the list shows
		// no entries.
		if(camera_it.hasNext()) {
			commonRes = camera_it.next();
			while(camera_it.hasNext()) {
				List<String> res_i = camera_it.next();
				commonRes.retainAll(res_i);
			}
		}
		
		String[] common_res_i = new String[commonRes.size()];
		
		commonRes.toArray(common_res_i);
		return common_res_i;
	}
	
	private boolean isSupportedCameraSize(List<Camera.Size> sizes, String resolution) {
		Iterator<Camera.Size> it = sizes.iterator();
		
		// A name that ResolutionMap does not know gives null; then no size can match and the
		// method returns false.
		ResolutionMap.RESOLTION_TYPE_MAPPER supportedRes = ResolutionMap.RESOLTION_TYPE_MAPPER.getValue(resolution);
		while(it.hasNext()) {
			Camera.Size size = it.next();
			if(null != supportedRes && supportedRes.isSupportedSize(size))
				return true;
		}
		return false;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		MELog.LogI(LOG_TAG, "pref key->"+preference.getKey()+", newValue->"+newValue.toString());
		
		if(preference.getKey().contentEquals(getResources().getString(R.string.key_bitrate))
				|| preference.getKey().contentEquals(getResources().getString(R.string.key_framerate))
				|| preference.getKey().contentEquals(getResources().getString(R.string.key_iframe_request))
				|| preference.getKey().contentEquals(getResources().getString(R.string.key_iframe_interval))){
			
			// The integer check's result decides bitrate, frame rate and both I-frame settings.
			return isIntValueOk(preference, newValue);
        }else if(preference.getKey().contentEquals(getResources().getString(R.string.key_resolution))
        		|| preference.getKey().contentEquals(getResources().getString(R.string.key_h264_profile))){
			// Resolution and H.264 profile go through the string check instead.
			return isStringValueOk(preference, newValue);
        }
		
		return true;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if(preference.getKey().contentEquals(getResources().getString(R.string.key_camera_rotate_setting))){
			Intent i = new Intent(Preferences_Video.this, Preferences_Rotate.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
		// Returns false even after the rotation screen has been started.
		return false;
	}
}

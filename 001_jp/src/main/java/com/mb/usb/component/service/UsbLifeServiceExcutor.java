/*
 * Starts or stops an external USB service in another package, depending on whether it is already
 * running. doStartService reads the UsbDevice from the incoming intent's "device" extra and
 * forwards it in an explicit intent. If a running service with the matching class name is found,
 * the user gets a toast and a failure sound, and that service is stopped instead of started, so a
 * second call turns it off.
 */
package com.mb.usb.component.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.widget.Toast;

import com.mb.usb.binterface.ALOG;
import com.mb.usb.binterface.RingOnce;

import jp.ralnovio.abook.abv.abooksee.R;

public class UsbLifeServiceExcutor {
	private final static String LOG_TAG = UsbLifeServiceExcutor.class.getSimpleName();
	public static void doStartService(Context request, Intent intent){
		// May be null when the intent carries no "device" extra; it is passed on unchanged in both
		// branches.
		UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
		Context context = request.getApplicationContext();
		// is already run USBLifeService service?;
		if (isMyServiceRunning(context)) {
			ALOG.DEBUG_TRACE(LOG_TAG, "Already running USBLiftService, stop the service");
			Toast.makeText(context, context.getString(R.string.usb_str_already_exist), Toast.LENGTH_SHORT).show();
			RingOnce.playOnce(context, R.raw.reco_fail);
			// stop process
			Intent intentClose = new Intent("com.mb.voipclient.service.ACTION_USB_CLOSE");
			intentClose.putExtra("device", device);
			intentClose.setComponent(new ComponentName("com.mb.voipclient.service","com.mb.services.USBLifeService"));
			context.stopService(intentClose);
			return;
		}
		ALOG.DEBUG_TRACE(LOG_TAG, "start the service");
		Intent intentOpen = new Intent("com.mb.voipclient.service.ACTION_USB_OPEN_PERMISSION");
		intentOpen.putExtra("device", device);
		intentOpen.setComponent(new ComponentName("com.mb.voipclient.service","com.mb.services.USBLifeService"));
		context.startService(intentOpen);
	}
	private static boolean isMyServiceRunning(Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Matches on class name only, across every running service the system reports;
	    // Integer.MAX_VALUE asks for no limit on the list's length.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("com.mb.services.USBLifeService".equals(service.service.getClassName()))
	            return true;
	    }
	    return false;
	}
}

/*
 * Restarts background work after the device boots or the app package is replaced; any other
 * broadcast action returns immediately. On a reader environment with Bluetooth LE support on API
 * 18 or later, it starts the beacon service, as a foreground service from Android O on. Then, if
 * the download_service_check resource is 1, it registers a repeating alarm that launches
 * AutoDownloadService. Alarms do not survive a reboot, which is why they are registered again
 * here.
 */
package jp.ralnovio.abook.abv.launcher.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import java.util.Calendar;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.cl.beacon.BeaconPeriodicService;

public class OnBootReceiver extends BroadcastReceiver{
	/**
	 * Using the same request code each time makes every registration target the same
	 * PendingIntent, which FLAG_CANCEL_CURRENT then replaces instead of adding a second one.
	 */
	private static final int REQUEST_CODE_NEW_DATA_CHECK = -1;

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) == false &&
				intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) == false &&
                intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED) == false) {
			return;
		}

		// Retrieve the Environment object.
		ABVEnvironment environment = ABVEnvironment.getInstance();
		if(environment.isReader &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
				context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			// 端末起動時にBeacon用のService機動
			// Android O以降のバージョンはForegroundServiceとして、機動
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, BeaconPeriodicService.class));
            } else {
				context.startService(new Intent(context, BeaconPeriodicService.class));
            }
		}

		/*
		 * 端末起動時にAlarm(自動DL)をセット
		 */
		Resources resources = context.getResources();
		if(resources.getInteger(R.integer.download_service_check) == 1){
			Calendar calendar = Calendar.getInstance();
			// The string must hold two numeric parts around a colon: "9:30" splits into "9" and
			// "30", so the calendar is set to 09:30 today while its seconds and milliseconds keep
			// the current values.
			String startTime = resources.getString(R.string.download_service_start_time);	// H:m のフォーマット
			String[] startTimeArray = startTime.split(":");
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTimeArray[0]));
			calendar.set(Calendar.MINUTE, Integer.parseInt(startTimeArray[1]));

			// Alarmで伝達する情報を所有するintentを作成
			long now = calendar.getTimeInMillis();
			Intent autoDownloadServiceIntent = new Intent(context.getApplicationContext(), AutoDownloadService.class);
			// The configured time is only passed along as an extra; it has no effect on when the
			// alarm fires.
			autoDownloadServiceIntent.putExtra("AUTO_DOWNLOAD_START_TIME", now);
			PendingIntent autoDownloadPendingIntent = PendingIntent.getService(
					context.getApplicationContext(), REQUEST_CODE_NEW_DATA_CHECK,
					autoDownloadServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			 // Alarmの再登録
			AlarmManager alarmManager = (AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			// The first trigger is the current moment, and 300000 ms makes it repeat about every
			// five minutes; inexact repeating lets the system batch the alarm, and RTC_WAKEUP
			// wakes the device for it.
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
			         System.currentTimeMillis(), 300000L, autoDownloadPendingIntent);

			Logger.d("OnBootReceiver onReceive Alarm register");
		}
	}
}

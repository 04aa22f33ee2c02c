/*
 * Schedules the automatic-download service on a repeating alarm from a configured hour and minute.
 * It uses the "DOWNLOADED" preferences to decide whether the start should be today at that time,
 * just about now, or tomorrow. cancelService builds a matching PendingIntent so the same alarm can
 * be removed.
 */
package jp.ralnovio.abook.abv.launcher.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

public class AlarmService {
	//設定画面で指定された自動ダウンロードの時間を受け取り,Alarmをセットする

	private Context c;
	
	private SharedPreferences pref;

	public AlarmService(Context c) {
		this.c = c;
	}

	public void setTimeDownload(int downloadHour, int downloadMinute) {
		
		pref = c.getSharedPreferences("DOWNLOADED", Context.MODE_PRIVATE);
		boolean downloaded = pref.getBoolean("downloaded", false);
		
		// Holds the stored completion time; it defaults to now when none has been saved.
		long dateTime = pref.getLong("DateTime", System.currentTimeMillis());

		Calendar calendar = Calendar.getInstance();
		// Set date and time for scheduler
		calendar.set(Calendar.HOUR_OF_DAY, downloadHour);
		calendar.set(Calendar.MINUTE, downloadMinute);
		
		// 設定された時間をミリ秒に変換
		long downloadSettingTime =  calendar.getTimeInMillis();

		// 現在時刻の秒を2に設定した時刻を生成
		Calendar calendar2 = Calendar.getInstance();
		calendar2.set(Calendar.SECOND, 2);
		// This is the current minute at second 2, so it can be up to about a minute before now or
		// two seconds after it.
		long two_seconds_later =  calendar2.getTimeInMillis();

		// 設定時間が基準時刻以降の場合は設定時間を使用
		if (downloadSettingTime >= two_seconds_later) {
			scheduleService(downloadSettingTime);
		}else{
			// downloadedフラグがたってる場合はすでに自動ダウンロード済み
			if(downloaded){
				// 設定時間がダウンロード完了時間より前かを判断
				if(downloadSettingTime < dateTime){
					// 翌日に設定
					calendar.add(Calendar.DATE, 1);
					long time = calendar.getTimeInMillis();
					scheduleService(time);
					// フラグをfalseに戻して翌日へ
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("downloaded", false);
					editor.commit();
					
				}else{
					scheduleService(two_seconds_later);
				}
				
			}else{
				scheduleService(two_seconds_later);
			}

		}
		

	}
	

	public void scheduleService(long time) {
		Intent intent = new Intent(c, AutoDownloadService.class);

		// The fixed request code with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for
		// this intent, so rescheduling does not add a second alarm.
		PendingIntent pIntent = PendingIntent.getService(c, -1, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

		// 15分間隔で繰り返す
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pIntent);

	}

	// 同じIntentで特定したPendingIntentのAlarmをキャンセルする
	public void cancelService() {

		Intent intent = new Intent(c, AutoDownloadService.class);
		// Intent matching ignores flags, so the same component and request code find the
		// PendingIntent made by scheduleService.
		PendingIntent pIntent = PendingIntent.getService(c, -1, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) c
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pIntent);

	}



}

/*
 * Keeps background SIP registration going with a self-rescheduling alarm: every broadcast
 * received, whether boot, screen on/off or its own alarm, sets a new alarm 15 s later. Boot and
 * screen-off take a wake lock that screen-on releases. On an alarm with background SIP enabled, a
 * running service is re-registered unless the screen is on, and a stopped one is bound.
 */
package com.mb.voipclient;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mb.config.MBVoipGlobalDB;
import com.mb.item.VoipServiceConnection;
import com.mb.item.WakeLockManager;

import jp.ralnovio.abook.abv.bl.common.log.Logger;

public class VoipclientBroadcastReceiver extends BroadcastReceiver {
	static final String LOG_TAG = VoipclientBroadcastReceiver.class.getSimpleName();
	static final long TIME = 1000 * 15;
	static final String ALARM = VoipclientBroadcastReceiver.class.getSimpleName()+".action.alarm";
	
	enum State {
		BootOn,
		ScreenOn,
		ScreenOff
	}
	
	/**
	 * Static so every instance shares it, including the one VoipService registers; BootOn counts
	 * as not ScreenOn.
	 */
	static State STATE = State.BootOn;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Initialised here if needed because getBackgroundSIP is read below.
		if (MBVoipGlobalDB.isInit() == false) {
    		MBVoipGlobalDB.init(context);
		}
		
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			WakeLockManager.acquire(context);
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			WakeLockManager.acquire(context);
			STATE = State.ScreenOff;
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			WakeLockManager.release();
			STATE = State.ScreenOn;
		} else if (action.equals(ALARM)) {
			if (MBVoipGlobalDB.getBackgroundSIP()) {
				if (VoipServiceConnection.isRunning()) {
					if (STATE != State.ScreenOn) {
						VoipServiceConnection.register();
					}
				} else {
					Logger.i(LOG_TAG, "[onReceive]: VoipServiceConnection:bindService");
					VoipServiceConnection	connection = new VoipServiceConnection();
					connection.bindService(context);
				}
			}
		}
		
		// schedule the next alarm
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent register = new Intent(context, getClass());
		register.setAction(ALARM);
		// RTC does not wake the device, so a due alarm is delivered once the device is awake.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, register, PendingIntent.FLAG_ONE_SHOT);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + TIME, alarmIntent);
	}
}

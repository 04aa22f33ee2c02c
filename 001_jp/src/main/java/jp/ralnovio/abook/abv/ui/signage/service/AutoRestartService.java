/*
 * Runs as a started, non-bindable service whose only job is to keep itself in the foreground. On
 * Android 8.0 and later, each start command creates a silent notification channel and posts a
 * foreground notification that opens an activity when tapped. On older releases it only logs. The
 * base class result is returned, so the system may recreate the service after it is killed.
 */
package jp.ralnovio.abook.abv.ui.signage.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.SplashScreenActivity;

public class AutoRestartService extends Service {
    private static final String TAG = "AutoRestartService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Logger.i(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.i(TAG, "onStartCommand");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // The package name doubles as the channel id, so repeated starts reuse the same
                // channel instead of adding new ones.
                String NOTIFICATION_CHANNEL_ID = getApplicationContext().getPackageName();
                String channelName = getString(R.string.app_name);
                NotificationChannel chan = new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
                chan.enableVibration(false);
                chan.enableLights(false);
                chan.setShowBadge(false);
                manager.createNotificationChannel(chan);

                // The current time, truncated to an int, serves both as the PendingIntent request
                // code and as the foreground notification id.
                final int REQUEST_CODE = (int) System.currentTimeMillis();
                // A null intent arrives when the system recreates the service after killing it.
                // The notification then opens SplashScreenActivity, with the activities above it
                // cleared.
                if (intent == null) {
                    intent = new Intent();
                    intent.setClassName(getApplicationContext(), SplashScreenActivity.class.getName());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.icon)
                        .setAutoCancel(true)
                        .setContentTitle(getString(R.string.backgroud_service_running_samrtlink))
                        .setContentIntent(pendingIntent)
                        .setChannelId(NOTIFICATION_CHANNEL_ID);
                startForeground(REQUEST_CODE, builder.build());
            }
        }

        // Service's default result asks the system to recreate the service after it is killed,
        // which is how the null intent handled above can reach this method.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Logger.i(TAG, "onDestroy");
        super.onDestroy();
    }
}

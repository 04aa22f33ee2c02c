/*
 * Turns a beacon's major and minor into a system notification whose tap opens a view URI that
 * carries a download URL built from them. onHandleIntent runs on the IntentService worker thread,
 * reads the extras, builds and posts the notification, then releases the wake lock taken by the
 * receiver. Notification IDs come from a static counter shared by all instances.
 */
package jp.ralnovio.abook.abv.cl.beacon;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import jp.ralnovio.abook.abv.launcher.android.R;

public class BeaconIntentService extends IntentService {
	private static int mNotificationConnect = 0;

	NotificationCompat.Builder builder;

	public BeaconIntentService() {
		super(BeaconIntentService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// The wake lock is released below whether or not a notification was sent.
		if (!extras.isEmpty()) {
			String major = extras.getString("major");
			String minor = extras.getString("minor");
			sendNotification(major, minor);
		}

		/* ウェイクロックを解放する */
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}

	private NotificationManager mNotificationManager;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void sendNotification(String major, String minor) {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder builder;
		// Android O and later need a channel; creating an existing channel id again keeps the
		// existing channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "beacon";
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			mNotificationManager.createNotificationChannel(channel);
			builder = new Notification.Builder(this, channelId);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setSmallIcon(R.drawable.icon);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);

		Intent mIntent = new Intent(Intent.ACTION_VIEW);
		String downloadURL = getDownloadUrl(major, minor);

		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme(getString(R.string.scheme_url));
		uriBuilder.authority("abook");
		uriBuilder.appendQueryParameter("url", downloadURL);
		uriBuilder.appendQueryParameter("password", "0");

		mIntent.setData(uriBuilder.build());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mIntent, 0);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(getString(R.string.receive_message) + "(" + major + minor + ")");
		builder.setContentIntent(contentIntent);
		Notification notification;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			notification = builder.getNotification();
		} else {
			notification = builder.build();
		}
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		// Cycles the ID through 1, 2, ..., 999, 0 and then 1 again, so 1000 notifications stay
		// distinct before a new one replaces an older one with the same ID.
		mNotificationConnect = (mNotificationConnect + 1) % 1000;
		mNotificationManager.notify(mNotificationConnect, notification);
	}

	private String getDownloadUrl(String major, String minor) {
		// Appends major and minor with no separator, e.g. major 0001 and minor 00A2 give
		// .../000100A2.
		return "http://" + getString(R.string.repository_fqdn) + "/" + major + minor;
	}

}

/*
 * Routes each beacon broadcast: while the app is in the foreground it re-broadcasts major and
 * minor under an in-app action, otherwise it hands the intent to the notification service.
 */
package jp.ralnovio.abook.abv.cl.beacon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import jp.ralnovio.abook.abv.cl.util.AppUtil;

/*
 *
 * Beacon受信時のブロードキャストを受けるレシーバーです。
 *
 */
public class BeaconBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppUtil.isAppForground(context)) {
			Intent mIntent = new Intent("jp.ralnovio.abook.action.Receive_Message");
			mIntent.putExtra("major", intent.getStringExtra("major"));
			mIntent.putExtra("minor", intent.getStringExtra("minor"));
			context.sendBroadcast(mIntent);

		} else {
			/* サービスを開始する */
			ComponentName comp = new ComponentName(context.getPackageName(), BeaconIntentService.class.getName());
			// Reuses the incoming intent with its extras; startWakefulService holds a wake lock
			// until BeaconIntentService calls completeWakefulIntent.
			startWakefulService(context, (intent.setComponent(comp)));
		}
	}
}

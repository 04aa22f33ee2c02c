/*
 * On a received broadcast, it makes sure PreferenceHelper has a context and then, if the
 * auto-restart preference is on, opens the splash screen.
 */
package jp.ralnovio.abook.abv.launcher.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.cl.helper.PreferenceHelper;
import jp.ralnovio.abook.abv.ui.home.activity.SplashScreenActivity;

public class BootUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		PreferenceHelper ph = PreferenceHelper.getInstance();
		if (!ph.hasContext()) {
			ph.init(context);
		}
		
		// 端末再起動後の自動起動
		if (ph.isAutoRestart()) {
			Logger.i("BootUpReceiver", "isAutoRestart true");
			Intent newIntent = new Intent(context, SplashScreenActivity.class);
			// A receiver context is not an activity, so the activity must be started in a new
			// task.
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(newIntent);
		}		
	}

}

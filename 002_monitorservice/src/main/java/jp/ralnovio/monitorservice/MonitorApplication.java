/*
 * When the app process is created, restarts MonitorService if the persisted monitoring flag is
 * true, so monitoring resumes without the user pressing start again.
 */
package jp.ralnovio.monitorservice;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

/**
 *
 * アプリケーション起動時にサービスを起動<br>
 * <br>
 */
public class MonitorApplication extends Application {
    /** デバッグ用タグ  */
	private static final String TAG = "MonitorApplication";

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		super.onCreate();

		// 監視フラグがtrueの場合、サービスを起動する
		if (MonitorPreferenceUtil.isStartMonitoringService(getApplicationContext())) {
			Log.i(TAG, "start Service");
			startService(new Intent(this, MonitorService.class));
		}
	}
}

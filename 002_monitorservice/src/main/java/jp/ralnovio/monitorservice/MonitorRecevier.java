/*
 * Stores the target app's foreground state from each broadcast it receives. An action ending in
 * ".on" stores true and any other action stores false; MonitorService reads this flag on every
 * timer tick.
 */
package jp.ralnovio.monitorservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 *
 * アプリの前面化、背景化の切り替えの受信<br>
 * 各アプリの終了時にbroadcastを送信<br>
 * <br>
 */
public class MonitorRecevier extends BroadcastReceiver {
    /** デバッグ用タグ */
    private static final String TAG = "MonitorRecevier";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "[onReceive]:" + intent.getAction());
        //フラグ保存
        MonitorPreferenceUtil.setTargetAppStatus(context.getApplicationContext(), intent.getAction().endsWith(".on"));
    }
}

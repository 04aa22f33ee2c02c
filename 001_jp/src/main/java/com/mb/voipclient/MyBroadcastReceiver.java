/*
 * Declares a broadcast receiver whose onReceive ignores every intent, plus a log tag and an action
 * name built from the class's own package.
 */
package com.mb.voipclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBroadcastReceiver extends BroadcastReceiver {
    public static final String LOG_TAG = "MyBroadcastReceiver";
    public static final String ACTION_NETWORK_EXCEPTION = MyBroadcastReceiver.class.getPackage().getName() + ".network.exception";

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

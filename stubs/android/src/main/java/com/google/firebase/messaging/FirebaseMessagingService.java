/*
 * Stand-in for the push host's service class (com.google.firebase.messaging), whose artifacts need
 * the maker's servers. The host (here the device stand-in, or anything else) delivers a push by
 * starting the app's subclass with the action ACTION_MESSAGING_EVENT and the message's data as
 * string extras; a new token comes with ACTION_NEW_TOKEN and the extra EXTRA_TOKEN. Each intent is
 * handled on the thread that starts the service, then the service stops itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                onMessageReceived(new RemoteMessage(toData(intent.getExtras())));
            } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra(EXTRA_TOKEN));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Called for each push message. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Called when the host gives the app a new token. */
    public void onNewToken(String token) {
    }

    private static Map<String, String> toData(Bundle extras) {
        Map<String, String> data = new HashMap<String, String>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value != null) {
                    data.put(key, String.valueOf(value));
                }
            }
        }
        return data;
    }
}

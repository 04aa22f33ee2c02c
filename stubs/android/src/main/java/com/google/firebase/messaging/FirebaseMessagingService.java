/*
 * Stand-in for the push host's service class (com.google.firebase.messaging), whose artifacts need
 * the maker's servers. The host (here the device stand-in, or anything else) delivers a push by
 * starting the app's subclass with the action ACTION_MESSAGING_EVENT and the message's data as
 * string extras. Each intent is handled on the thread that starts the service, then the service
 * stops itself.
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

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(toData(intent.getExtras())));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Called for each push message. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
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

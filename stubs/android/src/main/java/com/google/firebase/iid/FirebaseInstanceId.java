/*
 * Stand-in for the push host's instance id (com.google.firebase.iid), whose artifacts need the
 * maker's servers: the push token of this app install, generated at random on first use and kept
 * in the app's private preferences, so it stays the same until the app's data is cleared.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String PREFS_NAME = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId sInstance;

    private final SecureRandom mRandom = new SecureRandom();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    /** The token, or null while no application is running to keep it in. */
    public synchronized String getToken() {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            return null;
        }
        SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            // "<instance id>:<secret>", both random and URL-safe.
            token = randomString(8) + ":" + randomString(105);
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    private String randomString(int byteCount) {
        byte[] bytes = new byte[byteCount];
        mRandom.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}

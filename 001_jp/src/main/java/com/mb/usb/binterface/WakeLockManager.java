/*
 * Holds at most one partial wake lock in a static field, so the CPU keeps running while the screen
 * may turn off, until release is called.
 */
package com.mb.usb.binterface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

public class WakeLockManager {
    static final String LOG_TAG = "WakeLockManager";
    static PowerManager powerManager;
    static PowerManager.WakeLock lock;

    @SuppressLint("Wakelock")
    public static void acquire(Context ctx) {

        // Any lock already held is released before a new one is created, so repeated acquire calls
        // never stack locks.
        if (lock != null) lock.release();

        powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
        lock.acquire();

    }

    public static void release() {
        if (lock != null) lock.release();
        // Clearing the field makes a second release call do nothing.
        lock = null;
    }
}

/*
 * Holds at most one static partial wake lock, which keeps the CPU running while the screen may
 * turn off.
 */
package com.mb.item;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

public class WakeLockManager
{
    static final String LOG_TAG = "WakeLockManager";

    static PowerManager.WakeLock lock;
    static PowerManager powerManager;

    @SuppressLint("Wakelock")
	public static void acquire(Context context)
    {
    	// Releasing the previous lock first keeps repeated acquire calls from holding more than
    	// one lock.
    	if (lock != null)
            lock.release();

    	powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    	lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
        lock.acquire();
    }

    public static void release()
    {
        if (lock != null)
            lock.release();

        lock = null;
    }
}

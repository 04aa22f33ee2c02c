/*
 * Stand-in for the thread helper of the Crosswalk web runtime's Chromium base (org.chromium.base),
 * which no registry here serves: runs work on the main (UI) thread.
 */
package org.chromium.base;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    private static Handler sUiThreadHandler;

    private ThreadUtils() {
    }

    /** Runs r now when called on the UI thread, else posts it to the UI thread. */
    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            getUiThreadHandler().post(r);
        }
    }

    private static synchronized Handler getUiThreadHandler() {
        if (sUiThreadHandler == null) {
            sUiThreadHandler = new Handler(Looper.getMainLooper());
        }
        return sUiThreadHandler;
    }
}

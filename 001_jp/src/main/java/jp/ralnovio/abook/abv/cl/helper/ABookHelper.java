/*
 * Lets any Context reach the app-wide ABVApplication and its UI data cache by casting the
 * application context.
 */
package jp.ralnovio.abook.abv.cl.helper;

import android.content.Context;

import jp.ralnovio.abook.abv.launcher.android.ABVApplication;
import jp.ralnovio.abook.abv.launcher.android.ABVUIDataCache;

public class ABookHelper {
    public static final ABVApplication getABVApplication(Context context) {
        // The cast throws ClassCastException if the application class is not ABVApplication.
        return (ABVApplication) context.getApplicationContext();
    }

    public static final ABVUIDataCache getABVUIDataCache(Context context) {
        return getABVApplication(context).getABVUIDataCache();
    }
}

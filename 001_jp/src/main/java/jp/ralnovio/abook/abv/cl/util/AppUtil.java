/*
 * Reports whether the app is in the foreground by scanning the running processes for one whose
 * name equals the package name and whose importance is foreground.
 */
package jp.ralnovio.abook.abv.cl.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * アプリの状態
 */
public class AppUtil {

    /**
     * このアプリのプロセスが前面（表示中）にあるかどうかを返します。
     */
    public static boolean isAppForground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A null process list is treated as not in the foreground.
        if (processes == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && packageName.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }
}

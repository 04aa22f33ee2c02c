/*
 * Shows a toast right away when called on the main thread and otherwise posts it to a main-looper
 * handler. A null text or a disabled toast flag drops the call before either path is taken.
 */
package jp.ralnovio.abook.abv.ui.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;

/**
 * トースト表示。どのスレッドから呼んでもメインスレッドで表示します。
 * ABVEnvironment.enableToastMessage が false の間（サイネージ再生中など）は表示しません。
 */
public class ABVToastUtil {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void showMakeText(Context context, int resId, int duration) {
        showMakeText(context, context.getString(resId), duration);
    }

    public static void showMakeText(final Context context, final CharSequence text, final int duration) {
        // The flag is read on the calling thread at call time, so a toast already posted still
        // shows even if the flag turns off before it runs.
        if (text == null || !ABVEnvironment.getInstance().enableToastMessage) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }
}

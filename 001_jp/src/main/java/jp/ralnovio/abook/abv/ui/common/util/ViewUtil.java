/*
 * Static view helpers: one sets immersive full-screen flags on a view, and the other is a
 * process-wide tap debounce shared by every caller through one static timestamp.
 */
package jp.ralnovio.abook.abv.ui.common.util;

import android.os.SystemClock;
import android.view.View;

/**
 * View の共通処理
 */
public class ViewUtil {

    /**
     * 連続タップとみなす間隔（ミリ秒）
     */
    private static final long TOUCH_LOCK_INTERVAL = 1000;

    /**
     * Zero means no tap has been let through yet, and the value changes only when a call returns
     * false.
     */
    private static long lastTouchTime = 0;

    /**
     * ステータスバーとナビゲーションバーを隠して全画面表示にします。
     */
    public static void configureFullScreen(View view) {
        if (view == null) {
            return;
        }
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * 連続タップを防ぎます。前回の呼び出しから一定時間内ならtrue（ロック中）を返し、
     * そうでなければ呼び出し時刻を記録してfalseを返します。
     */
    public static synchronized boolean isTouchLock() {
        long now = SystemClock.elapsedRealtime();
        // Example: a call at 5000 ms records 5000; a call at 5800 is locked (800 < 1000) and
        // leaves the timestamp alone; a call at 6000 passes (1000 is not < 1000).
        if (lastTouchTime != 0 && now - lastTouchTime < TOUCH_LOCK_INTERVAL) {
            return true;
        }
        lastTouchTime = now;
        return false;
    }
}

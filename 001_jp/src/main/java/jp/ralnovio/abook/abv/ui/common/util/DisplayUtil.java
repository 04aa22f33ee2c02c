/*
 * Reads the window manager's default display. getDisplaySize fills a Point through
 * Display.getSize, while getDisplaySize2 copies widthPixels and heightPixels from
 * Display.getMetrics into a Size.
 */
package jp.ralnovio.abook.abv.ui.common.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import jp.ralnovio.abook.abv.ui.common.vo.Size;

/**
 * 画面サイズの取得
 */
public class DisplayUtil {

    /**
     * アプリが使える表示領域のサイズ（ピクセル）を返します。
     */
    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        getDisplay(context).getSize(size);
        return size;
    }

    /**
     * 表示領域のサイズ（ピクセル）を Size で返します。
     */
    public static Size getDisplaySize2(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        getDisplay(context).getMetrics(metrics);
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }

    private static Display getDisplay(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Both public methods go through this, so the display is looked up again on every call
        // rather than cached.
        return wm.getDefaultDisplay();
    }
}

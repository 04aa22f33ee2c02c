/*
 * Base dialog that ignores touches outside it and sets its window width each time it starts. The
 * width is the full screen when the normal-size flag is set, and 60 percent of the display width
 * otherwise.
 */
package jp.ralnovio.abook.abv.ui.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.view.Window;

/**
 * アプリ共通のダイアログの基底クラスです。外側をタッチしても閉じません。
 * 通常サイズの画面（スマートフォン）では画面の幅いっぱいに、大きい画面では幅の6割で表示します。
 */
public class ABVDialog extends Dialog {

    private static final float LARGE_SCREEN_WIDTH_RATE = 0.6f;

    /**
     * Defaults to true, so a dialog whose flag is never set fills the screen width.
     */
    private boolean normalSize = true;

    public ABVDialog(Context context) {
        super(context);
        // Both constructors apply the same rule, so neither leaves outside touches able to cancel
        // the dialog.
        setCanceledOnTouchOutside(false);
    }

    public ABVDialog(Context context, int theme) {
        super(context, theme);
        setCanceledOnTouchOutside(false);
    }

    /**
     * ダイアログのコンテキストのリソースを返します。
     */
    public Resources getResources() {
        return getContext().getResources();
    }

    /**
     * 表示する画面が通常サイズかどうかを設定します（show の前に呼びます）。
     */
    public void setNormalSizeFlag(boolean normalSize) {
        this.normalSize = normalSize;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            // The layout is applied in onStart, once the window exists. Example: a 1200-pixel-wide
            // display with the flag false gives 720 pixels, and the height follows the content.
            int width = normalSize ? ViewGroup.LayoutParams.MATCH_PARENT
                    : (int) (getResources().getDisplayMetrics().widthPixels * LARGE_SCREEN_WIDTH_RATE);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}

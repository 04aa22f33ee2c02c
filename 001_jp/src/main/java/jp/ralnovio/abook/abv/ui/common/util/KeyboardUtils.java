/*
 * Shows or hides the soft keyboard through InputMethodManager. show focuses the view before asking
 * for the keyboard, and hide uses the view's window token. Both return early for a null view.
 */
package jp.ralnovio.abook.abv.ui.common.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * ソフトキーボードの表示・非表示
 */
public class KeyboardUtils {

    /**
     * 入力欄にフォーカスを当ててキーボードを表示します。
     */
    public static void show(Context context, View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * 入力欄のキーボードを閉じます。
     */
    public static void hide(Context context, View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags of 0 close the keyboard whether it was opened implicitly or explicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}

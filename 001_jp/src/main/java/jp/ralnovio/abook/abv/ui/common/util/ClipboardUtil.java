/*
 * Puts text on the system clipboard as a plain-text clip labeled "text", replacing the current
 * primary clip; does nothing when no clipboard service is returned.
 */
package jp.ralnovio.abook.abv.ui.common.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * クリップボードへのコピー
 */
public class ClipboardUtil {

    /**
     * テキストをクリップボードに設定します。空文字を渡すとクリップボードを空にします。
     */
    public static void setText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }
}

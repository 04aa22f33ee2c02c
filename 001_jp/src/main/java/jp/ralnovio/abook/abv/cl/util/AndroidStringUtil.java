/*
 * Fills a format string resource either with the text of other string resources or with given
 * strings.
 */
package jp.ralnovio.abook.abv.cl.util;

import android.content.Context;

/**
 * 文字列リソースの書式化
 */
public class AndroidStringUtil {

    /**
     * 書式の文字列リソースに、引数の文字列リソースを埋め込みます。
     * 例: complete_state「%1$sが完了しました」と R.string.copy「コピー」から「コピーが完了しました」。
     */
    public static String format(Context context, int formatResId, int... argResIds) {
        Object[] args = new Object[argResIds.length];
        for (int i = 0; i < argResIds.length; i++) {
            // The ids are resolved in order, so the first id fills %1$s and the second fills %2$s.
            args[i] = context.getString(argResIds[i]);
        }
        return context.getString(formatResId, args);
    }

    /**
     * 書式の文字列リソースに文字列を埋め込みます。
     */
    public static String format(Context context, int formatResId, String... args) {
        // The cast passes the array as the varargs list instead of as one argument.
        return context.getString(formatResId, (Object[]) args);
    }
}

/*
 * Factory methods that build ABookAlertDialog instances without showing them. The title-only
 * overloads create the dialog, and the title-and-message overloads reuse them before adding the
 * message. Buttons and show() are left to the caller. The delete helpers fix the title to the
 * content-delete string, and the scrollable helper puts plain text in a ScrollView as the dialog's
 * custom view.
 */
package jp.ralnovio.abook.abv.ui.common.util;

import android.content.Context;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;

/**
 * アプリ共通のアラートダイアログ（ABookAlertDialog）の作成
 */
public class AlertDialogUtil {

    /**
     * タイトルもメッセージもないダイアログ
     */
    public static ABookAlertDialog createABookAlertDialog(Context context) {
        return new ABookAlertDialog(context);
    }

    public static ABookAlertDialog createAlertDialog(Context context, int titleResId) {
        ABookAlertDialog dialog = new ABookAlertDialog(context);
        dialog.setTitle(titleResId);
        return dialog;
    }

    public static ABookAlertDialog createAlertDialog(Context context, String title) {
        ABookAlertDialog dialog = new ABookAlertDialog(context);
        dialog.setTitle(title);
        return dialog;
    }

    public static ABookAlertDialog createAlertDialog(Context context, int titleResId, int messageResId) {
        // Built on the title-only overload, so title handling stays in one place.
        ABookAlertDialog dialog = createAlertDialog(context, titleResId);
        dialog.setMessage(messageResId);
        return dialog;
    }

    public static ABookAlertDialog createAlertDialog(Context context, String title, String message) {
        ABookAlertDialog dialog = createAlertDialog(context, title);
        dialog.setMessage(message);
        return dialog;
    }

    /**
     * コンテンツ削除の確認ダイアログ（ボタンは呼び出し側で設定します）
     */
    public static ABookAlertDialog deleteContentAlertDialog(Context context) {
        // Uses the standard delete-content message; the two-argument form keeps the same title and
        // changes only the text.
        return deleteContentAlertDialog(context, R.string.message_delete_content);
    }

    public static ABookAlertDialog deleteContentAlertDialog(Context context, int messageResId) {
        return createAlertDialog(context, R.string.content_delete, messageResId);
    }

    /**
     * 長い文章（ライセンスなど）をスクロールして読めるダイアログ
     */
    public static ABookAlertDialog scrollableAlertDialog(Context context, int titleResId, String message) {
        ABookAlertDialog dialog = createAlertDialog(context, titleResId);
        ScrollView scrollView = new ScrollView(context);
        TextView textView = new TextView(context);
        // 16 dp converted to pixels: a density of 2.0 gives 32 px and 1.5 gives 24 px, and the
        // cast drops any fraction.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(message);
        scrollView.addView(textView);
        dialog.setView(scrollView);
        return dialog;
    }
}

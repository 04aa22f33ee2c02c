/*
 * Template for the step that follows a Reader content fetch. goToNext switches to the UI thread
 * and then either calls the subclass's next() at once or shows a non-cancelable confirmation
 * dialog whose OK button calls next(). Subclasses fix the action by implementing next(), and may
 * remove the cancel button by overriding hasCancel(). The navigation and activity fields are set
 * once in the constructor and then used from the UI thread.
 */
package jp.ralnovio.abook.abv.ui.common.helper;

import android.app.Activity;
import android.content.DialogInterface;

import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;

/**
 * Reader のコンテンツ入手（共有キー・QRコード・push メッセージ）の次の画面遷移です。
 * goToNext はワーカースレッドから呼べます。presideDialogId が 0 ならすぐに次の処理を、
 * それ以外なら確認ダイアログ（はい：次の処理、キャンセル：push メッセージ画面を閉じる）を表示します。
 */
public abstract class NavigationContentDownloadForReader {

    /**
     * 遷移先の処理を行う画面
     */
    public interface NavigationForReaderInterface {
        void showPassInput(String fqdn, String shareKey);

        void openContent(long contentId);

        void downloadContent();

        void UpdateContent(String fqdn, String shareKey);

        void onFinishPushActivity();
    }

    protected final NavigationForReaderInterface navigation;
    protected final Activity activity;

    protected NavigationContentDownloadForReader(NavigationForReaderInterface navigation, Activity activity) {
        this.navigation = navigation;
        this.activity = activity;
    }

    /**
     * @param presideDialogId 0: 確認せずに次へ、それ以外: 確認ダイアログを出す
     * @param title ダイアログのタイトル
     * @param message ダイアログのメッセージ
     */
    public void goToNext(final int presideDialogId, final String title, final String message) {
        // Going through runOnUiThread lets worker threads call goToNext, while next() and the
        // dialog still always run on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (presideDialogId == 0) {
                    next();
                } else if (!activity.isFinishing()) {
                    showDialog(title, message);
                }
            }
        });
    }

    private void showDialog(String title, String message) {
        ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(activity, title, message);
        // Not cancelable, so the back key cannot close it; the user must press one of the buttons.
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                next();
            }
        });
        if (hasCancel()) {
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    navigation.onFinishPushActivity();
                }
            });
        }
        dialog.show();
    }

    /**
     * 確認ダイアログにキャンセルボタンを付ける場合true
     */
    protected boolean hasCancel() {
        return true;
    }

    /**
     * 次の処理
     */
    protected abstract void next();
}

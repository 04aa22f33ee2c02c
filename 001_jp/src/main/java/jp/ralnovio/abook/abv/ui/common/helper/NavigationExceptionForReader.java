/*
 * Error step: the dialog from goToNext has only an OK button, and pressing it, or passing a zero
 * dialog id, closes the push message screen through next().
 */
package jp.ralnovio.abook.abv.ui.common.helper;

import android.app.Activity;

/**
 * Reader のコンテンツ入手の遷移: エラーを表示し、閉じたら push メッセージ画面を閉じます。
 */
public class NavigationExceptionForReader extends NavigationContentDownloadForReader {

    public NavigationExceptionForReader(NavigationForReaderInterface navigation, Activity activity) {
        super(navigation, activity);
    }

    @Override
    protected boolean hasCancel() {
        return false;
    }

    @Override
    protected void next() {
        navigation.onFinishPushActivity();
    }
}

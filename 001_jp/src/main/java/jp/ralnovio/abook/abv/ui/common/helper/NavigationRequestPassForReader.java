/*
 * Password step: stores the server FQDN and share key given to the constructor and hands both
 * unchanged to showPassInput when next() runs, either at once or after the user confirms the
 * dialog.
 */
package jp.ralnovio.abook.abv.ui.common.helper;

import android.app.Activity;

/**
 * Reader のコンテンツ入手の遷移: パスワードを入力してもらいます。
 */
public class NavigationRequestPassForReader extends NavigationContentDownloadForReader {

    private final String fqdn;
    private final String shareKey;

    public NavigationRequestPassForReader(NavigationForReaderInterface navigation, String fqdn, String shareKey, Activity activity) {
        super(navigation, activity);
        this.fqdn = fqdn;
        this.shareKey = shareKey;
    }

    @Override
    protected void next() {
        navigation.showPassInput(fqdn, shareKey);
    }
}

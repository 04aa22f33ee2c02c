/*
 * Update step: stores the FQDN and share key given to the constructor and passes them to
 * UpdateContent when next() runs, either at once or after the user confirms the dialog from
 * goToNext.
 */
package jp.ralnovio.abook.abv.ui.common.helper;

import android.app.Activity;

/**
 * Reader のコンテンツ入手の遷移: 新しい版のコンテンツで上書きダウンロードします。
 */
public class NavigationUpdateForReader extends NavigationContentDownloadForReader {

    private final String fqdn;
    private final String shareKey;

    public NavigationUpdateForReader(NavigationForReaderInterface navigation, String fqdn, String shareKey, long contentId, Activity activity) {
        super(navigation, activity);
        this.fqdn = fqdn;
        this.shareKey = shareKey;
    }

    @Override
    protected void next() {
        navigation.UpdateContent(fqdn, shareKey);
    }
}

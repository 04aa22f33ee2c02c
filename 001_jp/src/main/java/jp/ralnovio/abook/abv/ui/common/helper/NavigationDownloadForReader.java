/*
 * Concrete step whose next() asks the navigation screen to download the content, either at once or
 * after the confirmation dialog from goToNext.
 */
package jp.ralnovio.abook.abv.ui.common.helper;

import android.app.Activity;

/**
 * Reader のコンテンツ入手の遷移: コンテンツをダウンロードします。
 */
public class NavigationDownloadForReader extends NavigationContentDownloadForReader {

    public NavigationDownloadForReader(NavigationForReaderInterface navigation, Activity activity) {
        super(navigation, activity);
    }

    @Override
    protected void next() {
        navigation.downloadContent();
    }
}

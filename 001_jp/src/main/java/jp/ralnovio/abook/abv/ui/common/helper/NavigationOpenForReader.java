/*
 * Open step: keeps the content id given to the constructor and passes it to openContent when
 * next() runs, either immediately or after the confirmation dialog.
 */
package jp.ralnovio.abook.abv.ui.common.helper;

import android.app.Activity;

/**
 * Reader のコンテンツ入手の遷移: ダウンロード済みのコンテンツを開きます。
 */
public class NavigationOpenForReader extends NavigationContentDownloadForReader {

    private final long contentId;

    public NavigationOpenForReader(NavigationForReaderInterface navigation, long contentId, Activity activity) {
        super(navigation, activity);
        this.contentId = contentId;
    }

    @Override
    protected void next() {
        navigation.openContent(contentId);
    }
}

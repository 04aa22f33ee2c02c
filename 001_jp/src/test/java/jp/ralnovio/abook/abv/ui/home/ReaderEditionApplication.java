package jp.ralnovio.abook.abv.ui.home;

import android.content.res.Resources;

import jp.ralnovio.abook.abv.launcher.android.ABVApplication;
import jp.ralnovio.abook.abv.launcher.android.R;

/**
 * Test helper: the app as the reader edition builds it (its overlay sets R.bool.reader_mode), for
 * the tests of the reader jobs; the test resources are the normal edition's.
 */
public class ReaderEditionApplication extends ABVApplication {

    private Resources readerResources;

    @Override
    public Resources getResources() {
        if (readerResources == null) {
            final Resources base = super.getResources();
            readerResources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    return id == R.bool.reader_mode || super.getBoolean(id);
                }
            };
        }
        return readerResources;
    }
}

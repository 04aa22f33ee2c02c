/*
 * Holds one lazily created, process-wide instance that reads and writes app settings through
 * PreferenceUtil using the Context passed to init. Every getter and setter uses mContext, so init
 * must be called first; hasContext reports whether that has happened. Defaults come from app
 * resources or from the caller.
 */
package jp.ralnovio.abook.abv.cl.helper;

import android.content.Context;

import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.vo.Size;
import jp.ralnovio.adf.util.NumericUtil;

public class PreferenceHelper {
    private static final String TAG = "PreferenceHelper";

    private static PreferenceHelper instance;

    private Context mContext;

    public static PreferenceHelper getInstance() {
        // The null check is repeated inside the lock so that two threads racing past the first
        // check cannot both create an instance.
        if (instance == null) {
            synchronized (PreferenceHelper.class) {
                if (instance == null) {
                    instance = new PreferenceHelper();
                }
            }
        }

        return instance;
    }

    private PreferenceHelper() {}

    public void init(Context context) {
        // The context is stored exactly as given, and a later call replaces it for all users of
        // the singleton.
        mContext = context;
    }

    public boolean hasContext() {
        return mContext != null;
    }

    public boolean isExtMonitor() {
        boolean defaultValue = mContext.getResources().getBoolean(R.bool.ext_monitor);
        final boolean extMonitor = PreferenceUtil.get(mContext, "extMonitor", defaultValue);

        return extMonitor;
    }

    public boolean isAutoRestart() {
        boolean defaultValue = mContext.getResources().getBoolean(R.bool.auto_restart);
        final boolean autoRestart = PreferenceUtil.get(mContext, "autoRestart", defaultValue);
        return autoRestart;
    }

    public int getFixOrientation() {
        int defaultValue = mContext.getResources().getInteger(R.integer.fix_orientation_default);
        // The resource default is passed to getInt as a string.
        final int fixOrientation = PreferenceUtil.getInt(mContext, "fixOrientation", "" + defaultValue);
        return fixOrientation;
    }

    public Size getPdfImageSize(Size defaultSize) {
        final String PDF_IMAGE_SIZE = "pdfImageSize";

        Size size;

        // The value is expected as "WIDTHxHEIGHT". For example, "1024x768" gives Size(1024, 768).
        // A missing key or a value without "x" returns defaultSize.
        if (PreferenceUtil.userPrefContains(mContext, PDF_IMAGE_SIZE)) {
            String value = PreferenceUtil.getUserPref(mContext, PDF_IMAGE_SIZE, "");

            if (value.contains("x")) {
                // Width comes from the text before the first "x" and height from the text after
                // it.
                int width = NumericUtil.parseInt(value.substring(0, value.indexOf("x")));
                int height = NumericUtil.parseInt(value.substring(value.indexOf("x") + 1));
                size = new Size(width, height);
            } else {
                size = defaultSize;
            }
        } else {
            size = defaultSize;
        }

        return size;
    }

    public void setDisplaySizeForSignage(Size size) {
        // The size is stored as two ints under "sh" and "sw", which getDisplaySizeForSignage reads
        // back.
        PreferenceUtil.put(mContext, "sh", size.height);
        PreferenceUtil.put(mContext, "sw", size.width);
    }

    public Size getDisplaySizeForSignage(Size screenSize) {
        // When nothing is stored, the screen's own size is used as the default.
        int height = PreferenceUtil.get(mContext, "sh", screenSize.height);
        int width = PreferenceUtil.get(mContext, "sw", screenSize.width);

        Size size;

        // The stored size is turned to match the screen's orientation. For example, screen
        // 1080x1920 with stored sw=1920, sh=1080 gives Size(1080, 1920). A square screen or square
        // stored size always takes the swapped branch.
        if ((screenSize.width > screenSize.height && width > height) || (screenSize.width < screenSize.height && width < height)) {
            size = new Size(width, height);
        } else {
            size = new Size(height, width);
        }

        return size;
    }

    public boolean isAppVersionUpProcessing() {
        // Defaults to false when the flag has never been written.
        return PreferenceUtil.get(mContext, "appVersionProcessingFlag", false);
    }
}

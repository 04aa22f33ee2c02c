/*
 * A Crosswalk web view for signage with scripts, DOM storage, zoom and multiple windows on,
 * caching off, and a play flag that callers set and read.
 */
package jp.ralnovio.abook.abv.ui.viewer.view;

import android.content.Context;
import android.util.AttributeSet;

import jp.ralnovio.abook.abv.bl.common.log.Logger;

import org.xwalk.core.XWalkView;

public class SignageXWalkWebView extends XWalkView {

    private static final String TAG = "SignageXWalkView";
    private boolean playingFlg = false;
    /**
     * Only the one-argument constructor stores the context; with the attribute constructor it
     * stays null.
     */
    private Context mContext;

    public SignageXWalkWebView(Context context) {
        super(context);
        this.mContext = context;
        initSetting();
    }

    public SignageXWalkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSetting();
    }

    private void initSetting() {
        getSettings().setSupportMultipleWindows(true);
        getSettings().setLoadsImagesAutomatically(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setSupportZoom(true);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setDomStorageEnabled(true);
        // 2: LOAD_NO_CACHE
        getSettings().setCacheMode(2);
    }

    /**
     * Only stores and logs the flag; nothing here starts or stops playback.
     */
    public void setPlayFlg(boolean playFlg){
        Logger.i(TAG, "[SignageXWalkView] playflg =%s ",playFlg);
        playingFlg = playFlg ;
    }

    public boolean isPlaying(){
        return playingFlg ;
    }
    
}

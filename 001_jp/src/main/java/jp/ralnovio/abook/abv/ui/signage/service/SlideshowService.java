/*
 * Hosts a slideshow on a secondary display through the cwac-preso PresentationService, which asks
 * this class for a theme and for a view to show on that display. Each build finishes any earlier
 * SlideShowView. It then creates a new one sized to the display's real pixel size and registers it
 * with the application. Destroying the service finishes the current one.
 */
package jp.ralnovio.abook.abv.ui.signage.service;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;

import com.commonsware.cwac.preso.PresentationService;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.launcher.android.ABVApplication;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.vo.Size;
import jp.ralnovio.abook.abv.ui.signage.view.SlideShowView;

public class SlideshowService extends PresentationService {
    private static final String TAG = "SlideshowService";

    /**
     * Holds the live slideshow so that a later rebuild or onDestroy can finish it.
     */
    private SlideShowView slideShowView;

    @Override
    public void onCreate() {
        Logger.i(TAG, "onCreate() called.");
        super.onCreate();
    }

    @Override
    protected int getThemeId() {
        return R.style.AppTheme;
    }

    @Override
    protected View buildPresoView(Context context,LayoutInflater inflater, final Display display) {
        Logger.i(TAG, "buildPresoView() called.");
        // finish the previous view if one is already running
        if(slideShowView != null){
            slideShowView.finish();
        }

        Point point = new Point();
        // getRealSize gives the full panel resolution without subtracting system decorations.
        display.getRealSize(point);
        Size resolution = new Size(point.x,point.y);
        Logger.i(TAG, "Display size x=%s, y=%s", point.x, point.y);
        slideShowView = new SlideShowView((ABVApplication) getApplication(), -1, resolution,true);
        ((ABVApplication) getApplication()).setSlideShowView(slideShowView);
        return slideShowView.getRootLayout();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //stop slideshow.
        if(slideShowView != null){
            slideShowView.finish();
        }
    }
}

/*
 * Stand-in for the presentation service of the cwac-presentation library
 * (com.commonsware.cwac.preso), which no registry here serves: only the members the app calls.
 * When created, the service looks for a secondary display (a presentation display first, else any
 * display but the default one); on one, it has the subclass build a view with a context of that
 * display in the subclass's theme and shows it there in an overlay window until the service is
 * destroyed. Without a secondary display it shows nothing. The overlay needs the app to hold
 * android.permission.SYSTEM_ALERT_WINDOW.
 */
package com.commonsware.cwac.preso;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public abstract class PresentationService extends Service {

    private WindowManager mWindowManager;
    private View mPresoView;

    /** The theme of the view built for the display. */
    protected abstract int getThemeId();

    /** Builds the view shown on display, with a context of that display. */
    protected abstract View buildPresoView(Context context, LayoutInflater inflater, Display display);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Display display = findSecondaryDisplay();
        if (display == null) {
            return;
        }
        Context context = new ContextThemeWrapper(createDisplayContext(display), getThemeId());
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mPresoView = buildPresoView(context, LayoutInflater.from(context), display);

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                type, 0, PixelFormat.OPAQUE);
        mWindowManager.addView(mPresoView, params);
    }

    @Override
    public void onDestroy() {
        if (mPresoView != null) {
            mWindowManager.removeView(mPresoView);
            mPresoView = null;
        }
        super.onDestroy();
    }

    private Display findSecondaryDisplay() {
        DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        Display[] presentationDisplays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (presentationDisplays.length > 0) {
            return presentationDisplays[0];
        }
        for (Display display : displayManager.getDisplays()) {
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                return display;
            }
        }
        return null;
    }
}

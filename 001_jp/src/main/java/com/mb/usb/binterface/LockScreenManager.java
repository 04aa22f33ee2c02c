/*
 * Wraps two platform queries: whether the keyguard currently restricts input, and whether the
 * device is interactive, with the second choosing the platform call by API level.
 */
package com.mb.usb.binterface;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class LockScreenManager {

    //Check LockScreen
    public static boolean inKeyguardRestrictedInputMode(Context c) {
        KeyguardManager km =
                (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
        // Returns the platform's answer directly; a fresh KeyguardManager is looked up from the
        // given context on each call.
        return km.inKeyguardRestrictedInputMode();
    }

    //Check Screen is On or Off
    @SuppressLint("NewApi")
    public static boolean isScreenOn(Context c) {

        boolean screenOn = false;

        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);

        // For SDK_INT above 19 (API 20 and later) it uses isInteractive; older releases use
        // isScreenOn. The SuppressLint annotation covers this guarded use of the newer call.
        if (Build.VERSION.SDK_INT > 19) {
            screenOn = pm.isInteractive();
        } else {
            screenOn = pm.isScreenOn();
        }

        return screenOn;
    }

}

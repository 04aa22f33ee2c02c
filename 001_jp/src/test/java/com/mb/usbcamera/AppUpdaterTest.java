/*
 * Runs AppUpdater twice against one activity and checks how it treats the companion service app.
 * On the first run no companion package is installed: a dialog shows the install message, and
 * accepting it starts an install intent whose APK URI can be read. The test then registers the
 * companion package at version code 1 with the shadow package manager and runs a fresh AppUpdater,
 * which must finish without any dialog. The shared answers buffer records every listener callback,
 * so the last assertion checks that the first run reported a mismatch and the second a match.
 */
package com.mb.usbcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;

import jp.ralnovio.abook.abv.abooksee.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The USB camera companion check: a missing companion app is offered for install from the app's
 * assets; an installed one of the expected version passes without a question.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    /**
     * Filled by the listener in call order, so the final comparison checks both which callbacks
     * ran and how many times.
     */
    private final StringBuilder answers = new StringBuilder();
    private final AppUpdater.IAppUpdateCheckListener listener = new AppUpdater.IAppUpdateCheckListener() {
        public int onUpdatedUnMatch() { answers.append("unmatch "); return 0; }
        public int onUpdatedMatch() { answers.append("match "); return 0; }
        public int onUpdatedCheckCancel() { answers.append("cancel "); return 0; }
    };

    @Test
    public void companionInstalledFromAssetsThenMatches() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Environment.getExternalStorageDirectory().mkdirs();

        new AppUpdater(activity, listener).start();
        // Runs the work posted to the main looper so the dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = (TextView) dialog.findViewById(R.id.main_text);
        assertEquals(activity.getString(R.string.usb_update_install), message.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the installer reads the package through the URI it was handed
        try (InputStream handed = activity.getContentResolver().openInputStream(install.getData())) {
            assertTrue(handed.read() != -1);
        }

        // once the package installer has put the companion (version 1) on the device
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.mb.voipclient.service";
        companion.versionCode = 1;
        // Makes the shadow package manager report the companion as installed at version code 1.
        shadowOf(activity.getPackageManager()).installPackage(companion);
        // Clears the first run's dialog so the null check below sees only what the second run
        // shows.
        ShadowAlertDialog.reset();
        new AppUpdater(activity, listener).start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("unmatch match ", answers.toString());
    }
}

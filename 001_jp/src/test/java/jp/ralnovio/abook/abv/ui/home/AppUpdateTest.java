/*
 * Drives the app-update path end to end under Robolectric. The test reads the stock site.json one
 * level above the server state directory, raises appLatestVersion to 1.1.0 in a copy it writes
 * into the state directory, and places a package file beside it. It then starts the splash screen,
 * accepts the update dialog and runs the recorded download service by hand. Finally it checks that
 * the installer intent uses a content URI and that the saved file holds exactly the bytes placed
 * on the server.
 */
package jp.ralnovio.abook.abv.ui.home;

import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.ralnovio.abook.abv.launcher.android.BackgroundDownloadService;
import jp.ralnovio.abook.abv.launcher.android.R;

/**
 * J26: at the start the app asks the server for the latest app version; when it differs the user
 * is asked to update, and the background download service fetches the new package and hands it to
 * the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    /**
     * Known bytes for the package, so the last assertion can compare the downloaded file with them
     * byte for byte.
     */
    private static final byte[] PACKAGE = "new app package".getBytes(StandardCharsets.UTF_8);
    /**
     * Set only after the package path is chosen, so tearDown skips that delete when the test fails
     * before then.
     */
    private Path apk;

    @After
    public void tearDown() throws Exception {
        // Only the edited copy in the state directory is deleted; the site.json it was made from,
        // one level up, is read but never written, so it keeps 1.0.0.
        Files.deleteIfExists(HomeTestSupport.serverState().resolve("site.json"));
        if (apk != null) {
            Files.deleteIfExists(apk);
        }
    }

    @Test
    public void newVersionIsOfferedDownloadedAndInstalled() throws Exception {
        // the server has version 1.1.0 (the app is 1.0.0)
        Path data = HomeTestSupport.serverState().getParent();
        // The replace matches only this exact text, with one space after the colon; if site.json
        // is formatted otherwise the copy keeps 1.0.0 and no update dialog should appear.
        String site = new String(Files.readAllBytes(data.resolve("site.json")), StandardCharsets.UTF_8);
        Files.write(HomeTestSupport.serverState().resolve("site.json"),
                site.replace("\"appLatestVersion\": \"1.0.0\"", "\"appLatestVersion\": \"1.1.0\"").getBytes(StandardCharsets.UTF_8));
        // The package goes under apps/ next to the stock site.json and is named after the
        // advertised version, here 1.1.0.apk.
        apk = data.resolve("apps").resolve("1.1.0.apk");
        Files.createDirectories(apk.getParent());
        Files.write(apk, PACKAGE);

        HomeTestSupport.startSplash();
        // The version check runs after startup, so the test waits for a showing dialog instead of
        // asserting right after startSplash.
        waitFor("the update is offered", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // The waited dialog is the latest one; its main text is compared with the app's own
        // resource string rather than a literal.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.need_to_application_update),
                ((TextView) dialog.findViewById(R.id.main_text)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the click run before the started-service queue is read.
        HomeTestSupport.idle(100);

        // Robolectric records startService calls without running the service, so the test builds
        // the service from the recorded intent and calls startCommand itself.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundDownloadService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(BackgroundDownloadService.class, service).create().startCommand(0, 1);
        // The service is expected to save the package in the app's external Downloads directory
        // under this fixed name, whatever version the server offers.
        final File saved = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "abook_plus.apk");
        waitFor("the installer is started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent queued, so getNextStartedActivity below can still take
                // it.
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                return next != null && Intent.ACTION_VIEW.equals(next.getAction());
            }
        });
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer must get the package MIME type and a content URI whose authority is the
        // package name plus ".provider", not a file path.
        assertEquals(app.getPackageName() + ".provider", install.getData().getAuthority());
        assertArrayEquals(PACKAGE, Files.readAllBytes(saved.toPath()));
    }
}

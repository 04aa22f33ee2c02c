package jp.ralnovio.abook.abv.ui.home.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.stubs.server.ServerMain;

/**
 * What the start/login tests share: the application Robolectric created from the manifest (its
 * start already ran the Initializer), the server replacement (one for the whole run, see
 * BlTestEnvironment), and waiting for the login threads.
 */
final class StartTestSupport {

    private StartTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Points the initialized environment at the running server replacement (the resources name its
     * default ports) and grants the permissions the splash would ask for.
     */
    static void connectToServer() throws Exception {
        BlTestEnvironment.startServer();
        ABVEnvironment env = ABVEnvironment.getInstance();
        env.acmsAddress = ServerMain.acmsUrl();
        env.downloadServerAddress = ServerMain.acmsUrl();
        env.websocketServerHttpUrl = ServerMain.acmsUrl();
        env.websocketServerWsUrl = ServerMain.wsUrl();
        // the member of an earlier test in this sandbox
        ABVDataCache.getInstance().removeCache();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Runs the main looper, 100 ms of its clock at a time (animations, delayed posts), until the
     * condition holds; the login runs on a worker thread.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Waits for the next activity the app starts and returns its intent. */
    static Intent nextStarted() throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(app()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Waits for a toast with the text and returns it. */
    static String waitToast(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(text);
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types the fields of the login screen and taps the login button. */
    static void typeAndLogin(Activity login, String urlPath, String loginId, String password) {
        ((EditText) login.findViewById(R.id.edt_url_path)).setText(urlPath);
        ((EditText) login.findViewById(R.id.edt_id)).setText(loginId);
        ((EditText) login.findViewById(R.id.edt_pwd)).setText(password);
        View button = login.findViewById(R.id.btn_login);
        button.performClick();
    }
}

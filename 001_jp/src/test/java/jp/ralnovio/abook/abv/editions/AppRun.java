package jp.ralnovio.abook.abv.editions;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.DBConnector;
import jp.ralnovio.abook.abv.bl.download.ContentDownloader;
import jp.ralnovio.abook.abv.bl.download.ContentRefresher;
import jp.ralnovio.abook.abv.bl.download.ReaderContentDownloader;
import jp.ralnovio.abook.abv.ui.home.activity.SplashScreenActivity;

/**
 * Runs 001 from its launcher activity in a test, as the device would: the server replacement and
 * the environment come from BlTestEnvironment, the activities the app starts are followed one by one.
 */
final class AppRun {

    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS};

    private AppRun() {
    }

    /**
     * The environment of an edition: the values the Initializer reads from the edition's resources
     * (edition_type, reader_mode) are set on ABVEnvironment before the database is made, since its
     * tables follow them. The sample user is logged in.
     */
    static ABVEnvironment prepare(int editionType, boolean reader) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ABVEnvironment env = ABVEnvironment.getInstance();
        env.editionType = editionType;
        env.isReader = reader;
        DBConnector.getInstance().close();
        app.deleteDatabase(DBConnector.DatabaseName);
        BlTestEnvironment.init();
        // the app's root folder exists, as the files folder the Initializer names does
        new File(env.rootDirectory).mkdirs();
        // Robolectric makes the manifest's receivers before the Application (a device makes them
        // later): the widget's refresher made the downloaders then, with no network adapter yet
        for (Class<?> type : new Class<?>[] {ContentRefresher.class, ContentDownloader.class, ReaderContentDownloader.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        shadowOf(app).grantPermissions(PERMISSIONS);
        if (!reader) {
            BlTestEnvironment.login();
        }
        return env;
    }

    /** Back to the default edition for the next test. */
    static void reset() {
        ABVEnvironment.getInstance().editionType = 0;
        ABVEnvironment.getInstance().isReader = false;
    }

    /** Launches the launcher activity and follows the app until it settles on a screen of the given class. */
    static <T extends Activity> T startUntil(Class<T> screen) throws Exception {
        Activity current = launch(new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class));
        for (int i = 0; i < 10 && !screen.isInstance(current); i++) {
            Activity next = follow();
            if (next != null) {
                current = next;
            }
        }
        if (!screen.isInstance(current)) {
            throw new AssertionError("the app is on " + current + ", not " + screen.getSimpleName());
        }
        return screen.cast(current);
    }

    /** Creates, starts and resumes the activity of the intent. */
    static Activity launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(300);
        return activity;
    }

    /** Launches the next activity the app has started (waiting up to 5 s for it), or null. */
    static Activity follow() throws Exception {
        for (int i = 0; i < 50; i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return launch(next);
            }
            idle(100);
        }
        return null;
    }

    /** Lets time pass: the main looper's clock and real time for the app's worker threads. */
    static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** Idles until the condition holds (at most 20 s). */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (condition.call()) {
                return;
            }
            idle(100);
        }
        throw new AssertionError("timed out: " + what);
    }

    /** The first view of the type under root (depth first), or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A port free on this machine now. */
    static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }
}

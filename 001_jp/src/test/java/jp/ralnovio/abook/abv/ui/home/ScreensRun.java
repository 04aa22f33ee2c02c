package jp.ralnovio.abook.abv.ui.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.DBConnector;
import jp.ralnovio.abook.abv.bl.download.ContentDownloader;
import jp.ralnovio.abook.abv.bl.download.ContentRefresher;
import jp.ralnovio.abook.abv.bl.download.ReaderContentDownloader;
import jp.ralnovio.stubs.server.ServerMain;

/**
 * Steps of the screens' tests, after HomeTestSupport has started the app at its home screen: each
 * screen the app starts is created from the intent the app sent.
 */
final class ScreensRun {

    private ScreensRun() {
    }

    /**
     * The server replacement's site changes a service option (written to its state folder, which
     * it reads before its data folder); the app takes it at the next login.
     */
    static void siteOption(int id, String value) throws Exception {
        BlTestEnvironment.init();
        Path site = BlTestEnvironment.serverState().resolve("site.json");
        Files.createDirectories(site.getParent());
        String json = new String(Files.readAllBytes(BlTestEnvironment.serverState().resolveSibling("site.json")),
                StandardCharsets.UTF_8);
        Files.write(site, json.replaceFirst("\"" + id + "\": \"[^\"]*\"", "\"" + id + "\": \"" + value + "\"")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The reader edition, as the Initializer makes it from R.bool.reader_mode when the app starts:
     * ABVEnvironment.isReader set before the database (the reader's tables) and the downloaders (they
     * read it once) are made.
     */
    static void readerEdition() throws Exception {
        ABVEnvironment.getInstance().isReader = true;
        DBConnector.getInstance().close();
        RuntimeEnvironment.getApplication().deleteDatabase(DBConnector.DatabaseName);
        for (Class<?> type : new Class<?>[] {ContentDownloader.class, ContentRefresher.class, ReaderContentDownloader.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * The repository's site master of the server replacement names its default ports: the test's
     * server gets a copy naming its own (in its state folder), and the JVM trusts its certificate.
     */
    static void siteMasterOnTestServer() throws Exception {
        BlTestEnvironment.init();
        ServerMain.useTrustStore();
        Path master = BlTestEnvironment.serverState().resolve("repository.json");
        Files.createDirectories(master.getParent());
        Files.write(master, new String(Files.readAllBytes(BlTestEnvironment.serverState().resolveSibling("repository.json")),
                StandardCharsets.UTF_8).replace("http://127.0.0.1:50080/acms", ServerMain.acmsUrl())
                .replace("https://127.0.0.1:50443/", "https://" + ServerMain.repositoryHost() + "/")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the app at its home screen and taps the view of the id there; returns the screen it opens. */
    static <T extends Activity> T fromHome(int id, Class<T> type) throws Exception {
        click(HomeTestSupport.startAtHome(), id);
        return next(type);
    }

    /** Waits for the next activity the app starts, checks its class and creates it from the intent. */
    static <T extends Activity> T next(Class<T> type) {
        Intent intent = nextIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        HomeTestSupport.idle(300);
        return activity;
    }

    /** The intent of the next activity the app starts. */
    static Intent nextIntent() {
        HomeTestSupport.waitFor("an activity is started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Lets the app's clock run on (delayed tasks of the main looper come due), then idles. */
    static void elapse(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        HomeTestSupport.idle(100);
    }

    /** Clicks the view of the id. */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        HomeTestSupport.idle(100);
    }

    /** The text of the TextView of the id. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of a view tree's text views, one a line. */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The first list in a view tree (a dialog's item list). */
    static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = listIn(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}

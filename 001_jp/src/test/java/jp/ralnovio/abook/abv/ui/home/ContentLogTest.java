/*
 * Checks that downloading and reading content 1 add records to the test server's log files, and
 * that the content then appears on the dashboard. Counts are taken before the app starts and later
 * compared with that baseline plus one, so records left by earlier runs do not matter. The reader
 * is started by hand from the intent the home screen records, kept open, then finished and
 * destroyed. That is the step expected to produce the reading log. count reads the JSON Lines
 * files by plain text matching.
 */
package jp.ralnovio.abook.abv.ui.home;

import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.idle;
import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.DashboardActivity;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;

/**
 * J16: the download of a content and its reading (opened from the home screen and closed again)
 * are logged on the server, and the content is the dashboard's recently read one.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentLogTest {

    @Test
    public void downloadAndReadingLogsReachTheServer() throws Exception {
        final Path logs = HomeTestSupport.serverState().resolve("logs");
        // Only download records that contain downloadStatus "1" are counted.
        final int downloadLogs = count(logs.resolve("contentDownloadLog.jsonl"), "\"downloadStatus\":\"1\"");
        // The empty text matches every line, so this counts all reading records for content 1.
        final int readingLogs = count(logs.resolve("contentReadingLog.jsonl"), "");
        HomeUIActivity home = HomeTestSupport.startAtHome();

        home.contentValidCheckAndDownload(1);
        waitFor("the download log is on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The local flag and the server count are checked together, so the wait ends only
                // when both hold.
                return AbstractDao.getDao(ContentDao.class).getContent(1).downloadedFlg
                        && count(logs.resolve("contentDownloadLog.jsonl"), "\"downloadStatus\":\"1\"") == downloadLogs + 1;
            }
        });

        // the downloaded guide opened from the home screen, read and closed
        final HomeUIActivity from = home;
        home.startContentViewActivity(1);
        waitFor("the viewer is started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        // Taken from the queue here after the peek above confirmed it was there.
        Intent open = shadowOf(home).getNextStartedActivity();
        // The viewer class is read from the intent rather than named, and setup() takes it through
        // create, start and resume.
        ActivityController<? extends Activity> viewer = Robolectric.buildActivity(
                Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup();
        // Keeps the viewer open for a while before it is closed.
        idle(1500);
        viewer.get().finish();
        // finish() only marks the activity as finishing, so the pause, stop and destroy callbacks
        // are driven here explicitly.
        viewer.pause().stop().destroy();
        waitFor("the reading log is on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return count(logs.resolve("contentReadingLog.jsonl"), "") == readingLogs + 1;
            }
        });

        // the guide is the dashboard's recently read content
        ScreensRun.click(home, R.id.menu_dashboard);
        ListView lists = (ListView) ScreensRun.next(DashboardActivity.class).findViewById(R.id.lv_normal_mode);
        // Row index 2 is read as the recently read list; getView builds the row fresh, and its
        // inner grid's adapter holds that list's contents.
        Adapter recent = ((GridView) lists.getAdapter().getView(2, null, lists).findViewById(R.id.gv_board_child_list)).getAdapter();
        assertEquals("Product guide", ((ContentDto) recent.getItem(0)).contentName);
    }

    /** The records of a server log on the guide (content 1) that hold the given text. */
    private static int count(Path log, String text) throws Exception {
        // A missing log file counts as zero, so a run where the server has not written any log yet
        // still works.
        if (!Files.isRegularFile(log)) {
            return 0;
        }
        int n = 0;
        for (String line : Files.readAllLines(log, StandardCharsets.UTF_8)) {
            // Plain text matching: a record counts only if contentId is written exactly as "1" in
            // quotes with no spaces, and it also holds the given text.
            if (line.contains("\"contentId\":\"1\"") && line.contains(text)) {
                n++;
            }
        }
        return n;
    }
}

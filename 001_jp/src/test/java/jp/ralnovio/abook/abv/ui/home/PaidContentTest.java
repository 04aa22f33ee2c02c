/*
 * Makes the stub server sell a paid copy of the sample photo, then checks that the app neither
 * lists it nor downloads it. site.json is read from the server's data directory and written with
 * service option 106 into the state directory. Content 2 is copied as content 9 and renamed, with
 * payFlg and an Android product id. After home starts, a background call to
 * contentValidCheckAndDownload must return false and show the M007 dialog, with no downloader
 * started. tearDown removes the written site.json and content 9, so other tests see the unchanged
 * server data.
 */
package jp.ralnovio.abook.abv.ui.home;

import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.shownNames;
import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.download.ContentDownloader;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;

/**
 * J24: on a site that sells contents, a paid content is refused while the app store (its stand-in)
 * knows no purchase: it has no price to show in the list, and asking for it ends in "not
 * purchased" without a download.
 */
@RunWith(RobolectricTestRunner.class)
public class PaidContentTest {

    /**
     * Stays null until the copy is made, so tearDown only deletes a folder this test created.
     */
    private Path paid;

    @After
    public void tearDown() throws Exception {
        // Only the state directory's copy is removed; the base site.json in the data directory is
        // never written.
        Files.deleteIfExists(HomeTestSupport.serverState().resolve("site.json"));
        if (paid != null) {
            delete(paid);
        }
    }

    @Test
    public void unpaidContentIsRefused() throws Exception {
        // the site sells contents (service option 106) and offers a paid copy of the photo
        Path data = HomeTestSupport.serverState().getParent();
        // If the exact "99": "Y", text is missing, replace changes nothing and the site does not
        // sell contents.
        String site = new String(Files.readAllBytes(data.resolve("site.json")), StandardCharsets.UTF_8);
        Files.write(HomeTestSupport.serverState().resolve("site.json"),
                site.replace("\"99\": \"Y\",", "\"99\": \"Y\",\n    \"106\": \"Y\",").getBytes(StandardCharsets.UTF_8));
        // Content 9 lives in the shared data directory, not in the state directory, so tearDown
        // has to delete it.
        paid = data.resolve("contents").resolve("9");
        copy(data.resolve("contents").resolve("2"), paid);
        String json = new String(Files.readAllBytes(paid.resolve("content.json")), StandardCharsets.UTF_8);
        // This edit also depends on an exact text match; if it misses, content 9 stays unpaid and
        // the payFlg assertion fails.
        Files.write(paid.resolve("content.json"), json.replace("\"contentName\": \"Office photo\",",
                "\"contentName\": \"Paid photo\",\n  \"payFlg\": 1,\n  \"productIdAndroid\": \"photo_9\",").getBytes(StandardCharsets.UTF_8));

        // The files are in place before the home screen starts, and the asserts below read content
        // 9 from the DAO.
        final HomeUIActivity home = HomeTestSupport.startAtHome();
        ContentDao contentDao = AbstractDao.getDao(ContentDao.class);
        // Shows that the edited content.json reached the device with its paid flag.
        assertTrue(contentDao.getContent(9).payFlg);
        assertTrue(shownNames(home).contains("Product guide"));
        assertFalse(shownNames(home).contains("Paid photo"));

        // asked for anyway (as a download button does, off the UI thread): not purchased
        final AtomicBoolean started = new AtomicBoolean(true);
        // Set only after the call returns, so waitFor ends exactly when the check has finished.
        final AtomicBoolean done = new AtomicBoolean();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // started begins as true, so the later assertFalse passes only if this call really
                // returned false.
                started.set(home.contentValidCheckAndDownload(9, true));
                done.set(true);
            }
        }).start();
        waitFor("the check ends", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done.get();
            }
        });
        // Lets the dialog posted by the check appear before it is read.
        HomeTestSupport.idle(200);
        assertFalse(started.get());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.M007), ((TextView) dialog.findViewById(R.id.main_text)).getText().toString());
        // A registered downloader would mean a download was started even though the content was
        // refused.
        assertNull(ContentDownloader.getInstance().getDownloader(9));
        assertFalse(contentDao.getContent(9).downloadedFlg);
    }

    /**
     * preVisitDirectory creates each directory before its files are visited. Paths are rebuilt
     * from the relative string, and REPLACE_EXISTING overwrites files left by an earlier run.
     */
    private static void copy(final Path from, final Path to) throws Exception {
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws java.io.IOException {
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws java.io.IOException {
                Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Files are deleted as they are visited, and each directory in postVisitDirectory once it is
     * empty, so the root goes last.
     */
    private static void delete(Path root) throws Exception {
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws java.io.IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, java.io.IOException e) throws java.io.IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}

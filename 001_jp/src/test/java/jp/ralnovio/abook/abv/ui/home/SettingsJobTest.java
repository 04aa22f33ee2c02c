/*
 * Exercises the settings screen reached from home in three tests. settingsScreen goes through the
 * preferences in one session, and each step leans on the ones before: content 1 downloaded and
 * bookmarked, a backup sent to the server, then a local delete undone by a restore, then log
 * export, the licence, and logout. offlineBackupIsNotCompleted swaps in a network adapter
 * reporting no connection after the backup dialog opens. lastBackupShownAsDone stores a backup
 * time before opening the screen. openSettings must run before tap and the polling callbacks,
 * because it sets the fragment field they read.
 */
package jp.ralnovio.abook.abv.ui.home;

import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.idle;
import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.waitFor;
import static jp.ralnovio.abook.abv.ui.home.ScreensRun.next;
import static jp.ralnovio.abook.abv.ui.home.ScreensRun.nextIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import jp.ralnovio.abook.abv.bl.acms.type.LoginStatus;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.nw.NetworkAdapter;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.MemberInfoDao;
import jp.ralnovio.abook.abv.bl.download.ContentDownloader;
import jp.ralnovio.abook.abv.bl.dto.ContentBookmarkDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.BackupRestoreLogic;
import jp.ralnovio.abook.abv.bl.logic.BookmarkLogic;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.ABookSettingActivity;
import jp.ralnovio.abook.abv.ui.home.activity.ABookSettingFragment;
import jp.ralnovio.abook.abv.ui.home.activity.ChangePasswordActivity;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.activity.LoginActivity;

/**
 * J13: the settings screen opened from the home screen: password change entry, auto download,
 * backup to and restore from the server, log export, app info texts, logout.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /**
     * Set again each time openSettings builds a settings screen. The anonymous Callables read it
     * at poll time, so they always see the screen opened last.
     */
    private ABookSettingFragment fragment;

    @Test
    public void settingsScreen() throws Exception {
        // the site offers auto download (service option 73)
        ScreensRun.siteOption(73, "1");
        HomeUIActivity home = HomeTestSupport.startAtHome();
        // content 1 is downloaded and its first page bookmarked (as the viewer does)
        ContentDownloader.getInstance().download(1);
        waitFor("the download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AbstractDao.getDao(ContentDao.class).getContent(1).downloadedFlg;
            }
        });
        // Kept final so the restore step's polling callback can reuse the same logic object.
        final BookmarkLogic bookmarks = AbstractLogic.getLogic(BookmarkLogic.class);
        // A bookmark on content 1, page 0, gives the backup something to send and the restore
        // something to bring back.
        bookmarks.insertContentBookmark(bookmark());

        ABookSettingActivity settings = openSettings(home);

        // Only the started intent is checked; the password screen is never built, so the settings
        // screen stays the one under test.
        tap("passwordChange");
        assertEquals(ChangePasswordActivity.class.getName(), nextIntent().getComponent().getClassName());

        // auto download on: the home screen that Back opens downloads new contents by itself
        tap("autoDownload");
        // Switching the preference on does not yet change the downloader. The change takes effect
        // once Back has opened the home screen.
        assertFalse(ContentDownloader.getInstance().isAutoDownload());
        // onKeyUp is called directly with an up event of the Back key, as the key's release would
        // call it.
        settings.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        home = next(HomeUIActivity.class);
        assertTrue(ContentDownloader.getInstance().isAutoDownload());
        // Back left the settings screen, so it is opened again, which also refreshes fragment.
        settings = openSettings(home);

        // backup: the bookmark goes to the server
        tap("backup");
        final Dialog backup = ShadowDialog.getLatestDialog();
        backup.findViewById(R.id.backup_btn).performClick();
        waitFor("the backup", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The progress text only has to start with the completion message; more text may
                // follow it.
                return text(backup, R.id.backup_progress).startsWith(fragment.getString(R.string.backup_complete));
            }
        });
        // After a finished backup, the preference's summary is no longer empty.
        assertTrue(fragment.findPreference("backup").getSummary().length() > 0);

        // restore: the bookmark deleted here comes back from the server
        bookmarks.deleteContentBookmark(1, 0);
        assertFalse(bookmarks.isBookmarkExist());
        tap("restore");
        Dialog restore = ShadowDialog.getLatestDialog();
        restore.findViewById(R.id.restore_btn).performClick();
        waitFor("the restore", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bookmarks.isBookmarkExist();
            }
        });
        // The restored bookmark is the one for content 1, page 0, not just any bookmark.
        assertTrue(bookmarks.isExsitContentBookmark(1, 0));

        // log export: a zip of the device's records
        tap("export");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmation, the next dialog's main text holds the export's file path.
        idle(100);
        String zip = text(ShadowDialog.getLatestDialog(), R.id.main_text);
        // The path itself is the assert message, so a failure shows where the zip was expected.
        assertTrue(zip, Files.isRegularFile(Paths.get(zip)));

        // app info: the licence text
        tap("licenseInfo");
        // The licence text arrives after the dialog opens. texts() flattens every TextView under
        // the dialog's window, so the poll waits for its opening sentence anywhere in the dialog.
        waitFor("the licence", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ScreensRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                        .contains("このアプリは次のオープンソースソフトウェアを利用しています。");
            }
        });

        // Logout, once confirmed, starts the login screen, finishes settings, and stores the
        // LoggedOut status code in the member info.
        tap("logout");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertEquals(LoginStatus.LoggedOut.statusCode(), AbstractDao.getDao(MemberInfoDao.class).getMemberInfo().loginStatus);
    }

    @Test
    public void offlineBackupIsNotCompleted() throws Exception {
        HomeUIActivity home = HomeTestSupport.startAtHome();
        AbstractLogic.getLogic(BookmarkLogic.class).insertContentBookmark(bookmark());
        openSettings(home);
        tap("backup");
        final Dialog backup = ShadowDialog.getLatestDialog();
        // the device goes offline
        ABVEnvironment.getInstance().networkAdapter = new NetworkAdapter() {
            @Override
            public boolean isNetworkConnected() {
                return false;
            }

            @Override
            public int getActiveNetworkType() {
                return -1;
            }

            @Override
            public String getLocalIpAddress() {
                return null;
            }
        };
        backup.findViewById(R.id.backup_btn).performClick();
        // The button's label going back to the commencement text marks the end of the attempt,
        // whether it succeeded or not. The assert below then tells the two apart.
        waitFor("the backup to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(backup, R.id.backup_btn).equals(fragment.getString(R.string.commencement));
            }
        });
        assertFalse(text(backup, R.id.backup_progress).startsWith(fragment.getString(R.string.backup_complete)));
    }

    @Test
    public void lastBackupShownAsDone() throws Exception {
        HomeUIActivity home = HomeTestSupport.startAtHome();
        // a complete backup was made before, as the backup dialog records it
        AbstractLogic.getLogic(BackupRestoreLogic.class).setBackupRestoreTime("backup", 1);
        openSettings(home);
        String summary = fragment.findPreference("backup").getSummary().toString();
        assertTrue(summary, summary.startsWith(fragment.getString(R.string.done) + " : "));
    }

    /**
     * showSettingPopup only sends the intent; next builds the settings activity from it and waits
     * for the pending UI work.
     */
    private ABookSettingActivity openSettings(HomeUIActivity home) {
        home.showSettingPopup();
        ABookSettingActivity settings = next(ABookSettingActivity.class);
        fragment = (ABookSettingFragment) settings.getFragmentManager().findFragmentById(R.id.setting_fragment_view);
        return settings;
    }

    /** Taps the row of the preference in the settings list. */
    private void tap(String key) {
        // The rows of the preference list are Preference objects, so each row is compared by
        // identity with findPreference(key).
        ListView rows = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            // The loop does not stop at a match, so every row holding the preference is clicked. A
            // key with no row clicks nothing, and the test's later waits or asserts fail.
            if (rows.getItemAtPosition(i) == fragment.findPreference(key)) {
                rows.performItemClick(null, i, 0);
            }
        }
        // Gives the click's posted work, such as a dialog or a started activity, time to run
        // before the caller looks.
        idle(300);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Bookmark on content 1, page 0. Insert and update share one Date, as for a bookmark that has
     * just been made.
     */
    private static ContentBookmarkDto bookmark() {
        ContentBookmarkDto dto = new ContentBookmarkDto();
        dto.contentId = 1;
        dto.pageNum = 0;
        dto.insertDate = new Date();
        dto.updateDate = dto.insertDate;
        return dto;
    }
}

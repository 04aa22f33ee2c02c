package jp.ralnovio.abook.abv.ui.home;

import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.idle;
import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.shownList;
import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.shownNames;
import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.ralnovio.abook.abv.bl.acms.type.DownloadStatusType;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.download.ContentDownloader;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.AutoDownloadService;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.adf.net.http.HttpFileDownloader;
import jp.ralnovio.stubs.server.ServerMain;

/**
 * J5: from the home screen a content is downloaded (its thumbnail tapped), paused and resumed by
 * tapping it again, another download is cancelled, and the downloaded content is deleted; the
 * automatic download runs when its alarm's service is due.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDownloadTest {

    private final ContentDao contentDao = AbstractDao.getDao(ContentDao.class);
    private LocalRelay slowLink;
    private Path changedContent;
    private byte[] contentBefore;

    @After
    public void tearDown() throws Exception {
        if (slowLink != null) {
            slowLink.close();
        }
        if (changedContent != null) {
            Files.write(changedContent, contentBefore);
        }
        Files.deleteIfExists(HomeTestSupport.serverState().resolve("site.json"));
    }

    @Test
    public void autoDownloadFetchesNewContentsAndItsAlarmRuns() throws Exception {
        // the site allows automatic download (service option 73) and the user turned it on
        Path site = HomeTestSupport.serverState().getParent().resolve("site.json");
        String json = new String(Files.readAllBytes(site), StandardCharsets.UTF_8).replace("\"73\": \"N\"", "\"73\": \"1\"");
        Files.write(HomeTestSupport.serverState().resolve("site.json"), json.getBytes(StandardCharsets.UTF_8));
        Application app = RuntimeEnvironment.getApplication();
        PreferenceUtil.put(app, "autoDownload", true);

        // the home screen's refresh downloads the new contents without a tap
        HomeTestSupport.startAtHome();
        waitFor("the new contents are downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return contentDao.getContent(1).downloadedFlg && contentDao.getContent(2).downloadedFlg
                        && contentDao.getContent(3).downloadedFlg;
            }
        });

        // the alarm's service: once due, a refresh after a random wait and a download five minutes
        // later, then the run is recorded
        Intent alarm = new Intent(app, AutoDownloadService.class);
        alarm.putExtra("AUTO_DOWNLOAD_START_TIME", System.currentTimeMillis());
        final SharedPreferences state = app.getSharedPreferences("autodownload_info", Context.MODE_PRIVATE);
        Robolectric.buildIntentService(AutoDownloadService.class, alarm).create().startCommand(0, 1);
        waitFor("the run is queued", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return state.getBoolean("autoDownloadWaitting", false);
            }
        });
        ShadowLooper.idleMainLooper(16, TimeUnit.MINUTES);
        HomeTestSupport.waitForRefresh();
        assertFalse(state.getBoolean("autoDownloadWaitting", true));
        assertTrue(state.getLong("autoDownloadStartedTime", 0) > 0);
    }

    @Test
    public void autoDownloadAlarmRunsAfterTheAppWasKilledWhileWaiting() throws Exception {
        HomeTestSupport.startAtHome();
        Application app = RuntimeEnvironment.getApplication();
        final SharedPreferences state = app.getSharedPreferences("autodownload_info", Context.MODE_PRIVATE);
        // the waiting flag of a run that was queued when the app was killed
        state.edit().putBoolean("autoDownloadWaitting", true).commit();
        Intent alarm = new Intent(app, AutoDownloadService.class);
        alarm.putExtra("AUTO_DOWNLOAD_START_TIME", System.currentTimeMillis());
        Robolectric.buildIntentService(AutoDownloadService.class, alarm).create().startCommand(0, 1);
        waitFor("the run is recorded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowLooper.idleMainLooper(16, TimeUnit.MINUTES);
                return state.getLong("autoDownloadStartedTime", 0) > 0;
            }
        });
        HomeTestSupport.waitForRefresh();
    }

    @Test
    public void autoDownloadAlarmSetYesterdayRunsAgainToday() throws Exception {
        HomeTestSupport.startAtHome();
        Application app = RuntimeEnvironment.getApplication();
        final SharedPreferences state = app.getSharedPreferences("autodownload_info", Context.MODE_PRIVATE);
        // the alarm was set at yesterday's start time, and yesterday's run is recorded
        final long yesterday = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        state.edit().putLong("autoDownloadStartedTime", yesterday + TimeUnit.MINUTES.toMillis(10)).commit();
        Intent alarm = new Intent(app, AutoDownloadService.class);
        alarm.putExtra("AUTO_DOWNLOAD_START_TIME", yesterday);
        Robolectric.buildIntentService(AutoDownloadService.class, alarm).create().startCommand(0, 1);
        waitFor("today's run is recorded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowLooper.idleMainLooper(16, TimeUnit.MINUTES);
                return state.getLong("autoDownloadStartedTime", 0) > yesterday + TimeUnit.MINUTES.toMillis(10);
            }
        });
        HomeTestSupport.waitForRefresh();
    }

    @Test
    public void refreshAfterAVersionChangeKeepsTheOthersAndDownloadsTheChanged() throws Exception {
        HomeUIActivity home = HomeTestSupport.startAtHome();
        // then the site allows automatic download and the user turns it on (the home screen takes
        // the setting when it comes back from the settings screen)
        ScreensRun.siteOption(73, "1");
        PreferenceUtil.put(home, "autoDownload", true);
        ContentDownloader.getInstance().setAutoDownload(true);
        // the server gets a new version of content 2
        changedContent = HomeTestSupport.serverState().resolveSibling("contents/2/content.json");
        contentBefore = Files.readAllBytes(changedContent);
        Files.write(changedContent, new String(contentBefore, StandardCharsets.UTF_8)
                .replace("\"resourceVersion\": 1", "\"resourceVersion\": 2").getBytes(StandardCharsets.UTF_8));

        // 更新 in the side menu: content 2's information is fetched again and it is downloaded;
        // the other contents stay
        home.findViewById(R.id.menu_refresh).performClick();
        waitFor("content 2 of version 2 downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ContentDto content = contentDao.getContent(2);
                return content.resourceVersion == 2 && content.downloadedFlg;
            }
        });
        HomeTestSupport.waitForRefresh();
        assertEquals(3, shownNames(home).size());
    }

    @Test
    public void downloadPauseResumeCancelDelete() throws Exception {
        HomeUIActivity home = HomeTestSupport.startAtHome();
        // content zips come over a slow line, held while a running download is acted on
        slowLink = new LocalRelay(URI.create(ServerMain.acmsUrl()).getPort());
        ABVEnvironment.getInstance().downloadServerAddress = "http://127.0.0.1:" + slowLink.port() + "/acms";

        LocalRelay.held = true;
        thumbnailOf(home, "Product guide").performClick();
        waitForTransfer(1);
        waitForShown(home, 1, DownloadStatusType.Downloading);
        thumbnailOf(home, "Product guide").performClick();
        LocalRelay.held = false;
        waitForStatus(1, DownloadStatusType.Paused);
        waitForShown(home, 1, DownloadStatusType.Paused);
        thumbnailOf(home, "Product guide").performClick();
        waitFor("the guide is downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return contentDao.getContent(1).downloadedFlg;
            }
        });
        assertTrue(new File(ABVEnvironment.getInstance().getContentResourcesDirectoryPath(1, false), "guide.pdf").isFile());

        // another download, cancelled while it runs
        LocalRelay.held = true;
        thumbnailOf(home, "Office photo").performClick();
        waitForTransfer(2);
        home.contentDownloadCancel(contentDao.getContent(2));
        LocalRelay.held = false;
        waitForStatus(2, DownloadStatusType.Canceled);
        assertFalse(contentDao.getContent(2).downloadedFlg);

        // the downloaded guide is deleted after the confirmation
        home.showContentDeleteDialog(contentDao.getContent(1));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertFalse(contentDao.getContent(1).downloadedFlg);
        assertFalse(new File(ABVEnvironment.getInstance().getContentResourcesDirectoryPath(1, false), "guide.pdf").exists());
    }

    private void waitForStatus(final long contentId, final DownloadStatusType status) {
        waitFor("content " + contentId + " " + status, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return contentDao.getContent(contentId).getDownloadStatus() == status;
            }
        });
    }

    /** Waits until the home list shows the content in the given download state. */
    private static void waitForShown(final HomeUIActivity home, final long contentId, final DownloadStatusType status) {
        waitFor("content " + contentId + " shown " + status, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Adapter adapter = shownList(home).getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    ContentDto dto = (ContentDto) adapter.getItem(i);
                    if (dto.contentId == contentId) {
                        return dto.downloadingFlg && dto.getDownloadStatus() == status;
                    }
                }
                return false;
            }
        });
    }

    /** Waits until the content's zip is on its way (its downloader runs). */
    private static void waitForTransfer(final long contentId) {
        waitFor("content " + contentId + " transferring", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                HttpFileDownloader downloader = ContentDownloader.getInstance().getDownloader(contentId);
                return downloader != null && downloader.isDownloading();
            }
        });
    }

    /** The thumbnail of a content on the home grid (scrolled into view). */
    private static View thumbnailOf(HomeUIActivity home, String name) {
        AbsListView grid = shownList(home);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            grid.setSelection(i);
            idle(50);
            for (int c = 0; c < grid.getChildCount(); c++) {
                View cell = grid.getChildAt(c);
                TextView title = (TextView) cell.findViewById(R.id.content_title);
                if (title != null && name.contentEquals(title.getText())) {
                    return cell.findViewById(R.id.content_thumbnail);
                }
            }
        }
        throw new AssertionError("no thumbnail of " + name);
    }
}

package jp.ralnovio.abook.abv.editions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.support.v4.content.FileProvider;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ImageView;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.GroupDao;
import jp.ralnovio.abook.abv.bl.data.dao.PlaylistDetailDao;
import jp.ralnovio.abook.abv.bl.download.ContentFileExtractor;
import jp.ralnovio.abook.abv.bl.download.ContentRefresher;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.remote.SyncCommand;
import jp.ralnovio.abook.abv.bl.remote.SyncParentManager;
import jp.ralnovio.abook.abv.cl.helper.SignageSyncHelper;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.ABVApplication;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.timertask.ABookTimer;
import jp.ralnovio.abook.abv.ui.home.activity.ABookSettingActivity;
import jp.ralnovio.abook.abv.ui.home.activity.SignageSyncActivity;
import jp.ralnovio.abook.abv.ui.home.activity.SplashScreenActivity;
import jp.ralnovio.abook.abv.ui.signage.activity.InteractiveReadyActivity;
import jp.ralnovio.abook.abv.ui.signage.activity.ReadySlideShowActivity;
import jp.ralnovio.abook.abv.ui.signage.activity.SlideShowActivity;
import jp.ralnovio.abook.abv.ui.signage.helper.CallMonitorAppHelper;
import jp.ralnovio.abook.abv.ui.signage.service.SlideshowService;
import jp.ralnovio.abook.abv.ui.signage.helper.MonitorAppInstallerHelper;

/**
 * J18 (signage edition): from the launcher, the standby screen, the admin screen (home) and back,
 * the schedule check switching to the slideshow, which shows the PDF content's pages and the
 * playlist's telop; the monitor app called. The edition is set as the
 * Initializer reads it (edition_type 2 on ABVEnvironment); the sample site turns signage on (service
 * option 67) for this test only.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SignageJobTest {

    private Path siteState;

    @Before
    public void setUp() throws Exception {
        BlTestEnvironment.init();
        Path data = BlTestEnvironment.serverState().getParent();
        siteState = BlTestEnvironment.serverState().resolve("site.json");
        String site = new String(Files.readAllBytes(data.resolve("site.json")), StandardCharsets.UTF_8);
        Files.createDirectories(siteState.getParent());
        Files.write(siteState, site.replace("\"67\": \"N\"", "\"67\": \"Y\"").getBytes(StandardCharsets.UTF_8));
        AppRun.prepare(2, false);
    }

    @After
    public void tearDown() throws Exception {
        Files.deleteIfExists(siteState);
        ABVApplication app = (ABVApplication) RuntimeEnvironment.getApplication();
        app.stopScheduleCheckTimer();
        app.stopUpdateNewContentTimer();
        AppRun.reset();
    }

    @Test
    public void standbyThenScheduledSlideshowWithPdfPagesAndTelop() throws Exception {
        // the first start asks the PDF image size once, then the standby screen comes
        AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class));
        AppRun.await("image size asked", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReadySlideShowActivity standby = (ReadySlideShowActivity) AppRun.follow();
        assertNotNull(standby);
        assertEquals(View.VISIBLE, standby.findViewById(R.id.info).getVisibility());

        // the content refresh (started at once) fetches the schedule and its contents; the
        // schedule check (every 60 s) is run now instead of waiting for it
        final ABVApplication app = (ABVApplication) RuntimeEnvironment.getApplication();
        awaitPdfDownloaded();
        // through the admin screen and back: the home's refresh gets the same contents again and
        // keeps their extracted files, so the schedule check still starts the slideshow
        standby.findViewById(R.id.info).performLongClick();
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        AppRun.find(password.getWindow().getDecorView(), EditText.class).setText(BlTestEnvironment.PASSWORD);
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity home = AppRun.follow();
        AppRun.await("the home's refresh done", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ContentRefresher.getInstance().isRefreshing();
            }
        });
        home.findViewById(R.id.icon_signage_mode).performClick();
        ReadySlideShowActivity ready = (ReadySlideShowActivity) AppRun.follow();
        scheduleCheckTask(app).run();
        final SlideShowActivity show = (SlideShowActivity) AppRun.follow();
        assertNotNull(show);
        assertTrue(ready.isFinishing());

        final ImageView page = (ImageView) show.findViewById(R.id.viewPageImage);
        AppRun.await("a PDF page shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.getVisibility() == View.VISIBLE && page.getDrawable() instanceof BitmapDrawable;
            }
        });
        assertEquals(View.VISIBLE, show.findViewById(R.id.telopImage).getVisibility());
        // the PDF's second page follows after the playlist's 5 s (the view counts the page to show next)
        final Object first = page.getDrawable();
        AppRun.await("the next PDF page shown", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return page.getDrawable() != first && shownPage(show.slideShowView) == 2;
            }
        });
    }

    /**
     * 外部モニター on, with a presentation display plugged in: the signage starts on the interactive
     * ready screen, whose SlideshowService plays the schedule's PDF pages on that display.
     */
    @Test
    public void externalMonitorPlaysTheSlideshowOnTheSecondDisplay() throws Exception {
        int display = ShadowDisplayManager.addDisplay("w1280dp-h720dp-land-mdpi", Display.TYPE_EXTERNAL);
        ABVApplication app = (ABVApplication) RuntimeEnvironment.getApplication();
        PreferenceUtil.put(app, "extMonitor", true);
        AppRun.launch(new Intent(app, SplashScreenActivity.class));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.follow() instanceof InteractiveReadyActivity);
        awaitPdfDownloaded();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SlideshowService.class.getName(), started.getComponent().getClassName());
        ServiceController<SlideshowService> service = Robolectric.buildService(SlideshowService.class, started).create();
        try {
            View shown = app.getSlideShowView().getRootLayout();
            final ImageView page = (ImageView) shown.findViewById(R.id.viewPageImage);
            AppRun.await("a PDF page shown on the second display", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return page.getDrawable() instanceof BitmapDrawable;
                }
            });
            assertEquals(display, shown.getDisplay().getDisplayId());
        } finally {
            service.destroy();
        }
    }

    /**
     * Parent/child sync over UDP and TCP on this machine: the app starts as a child in the sync
     * settings, finds the parent device (the test's SyncParentManager) by broadcast, registers and
     * goes to the interactive ready screen, which shows the content the parent plays. The sync
     * port comes from R.integer.signage_sync_broadcast_udp_port through ABVEnvironment, as the
     * Initializer sets it; a free port here.
     */
    @Test
    public void childFindsTheParentAndShowsWhatItPlays() throws Exception {
        ABVEnvironment.getInstance().signageSyncBroadcastUdpPort = AppRun.freePort();
        SyncParentManager parent = SyncParentManager.getInstance();
        parent.startBroadcastReceiver("parent01", AbstractDao.getDao(GroupDao.class).getGroupId(), null);
        try {
            Application app = RuntimeEnvironment.getApplication();
            SignageSyncActivity sync = (SignageSyncActivity) AppRun.launch(new Intent(app, SignageSyncActivity.class));
            ((EditText) sync.findViewById(R.id.etxPort)).setText(String.valueOf(AppRun.freePort()));
            sync.findViewById(R.id.btnStartEnd).performClick();
            final AlertDialog parents = (AlertDialog) ShadowDialog.getLatestDialog();
            final ListView found = AppRun.find(parents.getWindow().getDecorView(), ListView.class);
            AppRun.await("the parent found", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return found.getAdapter().getCount() == 1;
                }
            });
            found.performItemClick(found, 0, 0);
            AppRun.await("registered with the parent", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return SyncParentManager.getInstance().getChildList().size() == 1;
                }
            });
            // first signage start: the PDF image size is asked once
            AppRun.await("image size asked", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowDialog.getLatestDialog() != parents && ShadowDialog.getLatestDialog().isShowing();
                }
            });
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            final InteractiveReadyActivity ready = (InteractiveReadyActivity) AppRun.follow();
            AppRun.await("the playlist fetched", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return AbstractDao.getDao(PlaylistDetailDao.class).getPlaylistDetail(1, 1) != null;
                }
            });

            parent.distributeMessage(new SyncCommand(SyncCommand.PLAYINFO, 1, 0, 0).getJsonStr());
            AppRun.await("the parent's content shown", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "Product guide".equals(((TextView) ready.findViewById(R.id.contentName)).getText().toString());
                }
            });
        } finally {
            parent.terminate();
            SignageSyncHelper.getInstance().stopServer();
        }
    }

    /**
     * The monitor app (002) called as the signage settings entry does it (that entry is shown by
     * the signage edition's resources, monitor_version > 0; the helper is used directly here): an
     * older version is offered an update, the expected version is started with this app's package.
     */
    @Test
    public void monitorAppCalledWithThisAppsPackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo monitor = new PackageInfo();
        monitor.packageName = app.getString(R.string.monitor_package);
        monitor.versionCode = app.getResources().getInteger(R.integer.monitor_version) - 1;
        shadowOf(app.getPackageManager()).installPackage(monitor);

        Activity settings = AppRun.launch(new Intent(app, ABookSettingActivity.class));
        new CallMonitorAppHelper(settings).callMonitor();
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idle(100);

        monitor.versionCode++;
        shadowOf(app.getPackageManager()).installPackage(monitor);
        new CallMonitorAppHelper(settings).callMonitor();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(monitor.packageName + ".MainActivity", started.getComponent().getClassName());
        assertEquals(app.getPackageName(), started.getStringExtra("packageName"));
    }

    /**
     * 監視アプリのインストール → OK: the installer is handed the monitor app's package. The signage
     * edition's assets/apk (monitor_version > 0) are the folder its build adds in place of the USB
     * camera companion's (target/monitor-assets), served here as the app's assets.
     */
    @Test
    public void monitorInstallHandsTheInstallerTheMonitorsPackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        assertTrue(new MonitorAppInstallerHelper().installAssertAPK(signageWithMonitorApk(app)));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the installer reads the package through the URI it was handed
        File read = new File(app.getCacheDir(), "handed.apk");
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            Files.copy(in, read.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        PackageInfo handed = app.getPackageManager().getPackageArchiveInfo(read.getPath(), 0);
        assertEquals(app.getString(R.string.monitor_package), handed.packageName);
        // the signage overlay's monitor_version, which the settings' call checks
        assertEquals(1, handed.versionCode);
    }

    /** 監視アプリのインストール: the copy stays in the app's own storage, handed over through its FileProvider. */
    @Test
    public void monitorInstallHandsTheInstallerTheAppsOwnCopy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        assertTrue(new MonitorAppInstallerHelper().installAssertAPK(signageWithMonitorApk(app)));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("content", install.getData().getScheme());
        assertEquals(app.getPackageName() + ".provider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** The app as the signage edition, whose assets/apk (monitor_version > 0) hold the monitor app. */
    private static Context signageWithMonitorApk(Application app) throws Exception {
        File signageAssets = new File("target/signage-assets.ap_");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(signageAssets))) {
            for (File apk : new File("target/monitor-assets/apk").listFiles()) {
                zip.putNextEntry(new ZipEntry("assets/apk/" + apk.getName()));
                Files.copy(apk.toPath(), zip);
            }
        }
        final AssetManager assets = new AssetManager();
        assets.addAssetPath(signageAssets.getAbsolutePath());
        // FileProvider keeps the folders it first saw, those of an earlier test's app data
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        return new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    /** Waits until the schedule's PDF content is downloaded and extracted, so that the schedule can start. */
    private static void awaitPdfDownloaded() throws Exception {
        AppRun.await("the PDF content of the schedule downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ContentDto pdf = AbstractDao.getDao(ContentDao.class).getContent(1);
                return pdf != null && pdf.downloadedFlg && ContentFileExtractor.getInstance().isCompleteContentExtract(1);
            }
        });
    }

    /** The slideshow's page counter (SlideShowView keeps it to itself). */
    private static int shownPage(Object slideShowView) throws Exception {
        Field page = slideShowView.getClass().getDeclaredField("currentPageNumber");
        page.setAccessible(true);
        return page.getInt(slideShowView);
    }

    private static Runnable scheduleCheckTask(ABVApplication app) throws Exception {
        Field timer = ABVApplication.class.getDeclaredField("scheduleCheckTimer");
        timer.setAccessible(true);
        return (Runnable) ((ABookTimer) timer.get(app)).getTimerTask();
    }
}

package jp.ralnovio.abook.abv.editions;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.AbsListView;
import android.widget.EditText;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.acms.type.LoginStatus;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.MemberInfoDao;
import jp.ralnovio.abook.abv.bl.data.dao.SiteDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.MemberInfoDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.bl.logic.UserAuthenticateLogic;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.RepositoryOnTestServer;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.activity.SplashScreenActivity;
import jp.ralnovio.stubs.server.ServerMain;

/**
 * J28 (reader edition): a share link opens the app, which reads the site master from the repository
 * (TLS) and downloads the shared content by its share key. The edition is set as the Initializer
 * reads it (reader_mode on ABVEnvironment, before the database is made); the reader's device member
 * is stored as its first start does (the login mode of the reader's resources, 0, is not read here).
 * The reader's first start from the launcher runs with the values of the reader overlay.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReaderJobTest {

    @After
    public void tearDown() {
        AppRun.reset();
    }

    @Test
    public void shareLinkDownloadsTheContent() throws Exception {
        AppRun.prepare(0, true);
        pointRepositoryAtTestServer();

        // a user of the content server shares content 1 (the normal edition's share)
        AbstractLogic.getLogic(UserAuthenticateLogic.class).serverLogin(BlTestEnvironment.URL_PATH,
                BlTestEnvironment.LOGIN_ID, BlTestEnvironment.PASSWORD, null);
        String shareUrl = AbstractLogic.getLogic(ContentLogic.class).getReaderShareUrl(1, null, null, 0, "pw1").shareUrl;
        ABVDataCache.getInstance().removeCache();

        MemberInfoDto device = new MemberInfoDto();
        device.loginId = UUID.randomUUID().toString();
        device.password = "dummy";
        device.loginStatus = LoginStatus.LoggedIn.statusCode();
        AbstractDao.getDao(MemberInfoDao.class).insertMemberInfo(device);
        // its first start is over: the default content's download (whose master transfer would
        // make this one's be skipped) is not run again
        PreferenceUtil.putUserPref(RuntimeEnvironment.getApplication(), "downloadedDefaultContent", true);

        Uri link = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.scheme_url) + "://abook?url="
                + Uri.encode(shareUrl) + "&password=pw1");
        AppRun.launch(new Intent(Intent.ACTION_VIEW, link, RuntimeEnvironment.getApplication(), SplashScreenActivity.class));
        HomeUIActivity home = null;
        for (int i = 0; i < 5 && home == null; i++) {
            Object next = AppRun.follow();
            home = next instanceof HomeUIActivity ? (HomeUIActivity) next : null;
        }
        assertNotNull(home);

        // the share has a password: the app says so, asks for it, then the download is confirmed
        AlertDialog notice = awaitDialog(null);
        assertNotNull(AbstractDao.getDao(SiteDao.class).getDto(1));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog passwordDialog = awaitDialog(notice);
        AppRun.find(passwordDialog.getWindow().getDecorView(), EditText.class).setText("pw1");
        passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDialog(passwordDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final long contentId = ContentLogic.getReaderContentId(1, 1);
        AppRun.await("the shared content downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ContentDto content = AbstractDao.getDao(ContentDao.class).getContent(contentId);
                return content != null && content.downloadedFlg;
            }
        });
    }

    /**
     * The reader edition as its overlay builds it, from the launcher: the first start downloads the
     * default content, and a content of any type shared through a beacon (its share key "c" + "2",
     * the sample's image) joins the home list, as the reader's type filter lists every type.
     */
    @Test
    @Config(shadows = ReaderEditionResources.class)
    public void firstStartListsTheDefaultContentAndABeaconsImage() throws Exception {
        AppRun.prepare(0, true);
        pointRepositoryAtTestServer();
        Application app = RuntimeEnvironment.getApplication();
        // the app's task is the one in front, with its home screen on top (where a beacon is taken)
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, SplashScreenActivity.class);
        task.topActivity = new ComponentName(app, HomeUIActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        final HomeUIActivity home = AppRun.startUntil(HomeUIActivity.class);
        awaitListed(home, "Product guide");

        Intent beacon = new Intent("jp.ralnovio.abook.action.Receive_iBeacon_Message");
        beacon.putExtra("major", "c");
        beacon.putExtra("minor", "2");
        home.sendBroadcast(beacon);
        // the app offers the shared content; the download is confirmed
        awaitDialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitListed(home, "Office photo");
    }

    /** The sample site's URLs name the default ports; this server runs on free ones. */
    private static void pointRepositoryAtTestServer() throws Exception {
        ServerMain.useTrustStore();
        String master = new String(Files.readAllBytes(Paths.get("../stubs/server/sample/repository.json")), StandardCharsets.UTF_8);
        Files.write(BlTestEnvironment.serverState().resolve("repository.json"),
                master.replace("http://127.0.0.1:50080/acms", ServerMain.acmsUrl()).getBytes(StandardCharsets.UTF_8));
    }

    private static void awaitListed(final HomeUIActivity home, final String name) throws Exception {
        AppRun.await(name + " listed at home", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AbsListView list = AppRun.find(home.findViewById(R.id.contents_list_layout), AbsListView.class);
                for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                    Object item = list.getAdapter().getItem(i);
                    if (item instanceof ContentDto && name.equals(((ContentDto) item).contentName)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** The next dialog that asks something (not the progress popup of the first start's download). */
    private static AlertDialog awaitDialog(final AlertDialog previous) throws Exception {
        AppRun.await("a dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != previous
                        && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * For @Config(shadows): the resources as aapt builds them with the reader overlay, whose values
     * (bools, integers, strings of src/main/overlays/reader/values) take the place of the app's;
     * the repository's address names the test server (RepositoryOnTestServer).
     */
    @Implements(Resources.class)
    public static class ReaderEditionResources extends RepositoryOnTestServer {

        private static Map<String, String> overlay;

        @RealObject
        private Resources resources;

        @Implementation
        protected boolean getBoolean(int id) {
            String value = overlayValue(id);
            return value != null ? Boolean.parseBoolean(value) : reflector(ResourcesReflector.class, resources).getBoolean(id);
        }

        @Implementation
        protected int getInteger(int id) {
            String value = overlayValue(id);
            return value != null ? Integer.parseInt(value) : reflector(ResourcesReflector.class, resources).getInteger(id);
        }

        @Override
        @Implementation
        protected CharSequence getText(int id) {
            String value = overlayValue(id);
            return value != null ? value : super.getText(id);
        }

        /** The overlay's value of one of the app's resources (its ids start 0x7f), or null. */
        private String overlayValue(int id) {
            if (id >>> 24 != 0x7f) {
                return null;
            }
            if (overlay == null) {
                Map<String, String> values = new HashMap<String, String>();
                try {
                    for (File file : new File("src/main/overlays/reader/values").listFiles()) {
                        NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                                .getDocumentElement().getChildNodes();
                        for (int i = 0; i < items.getLength(); i++) {
                            if (items.item(i) instanceof Element) {
                                Element item = (Element) items.item(i);
                                values.put(item.getTagName() + "/" + item.getAttribute("name"), item.getTextContent());
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                overlay = values;
            }
            return overlay.get(resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id));
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            boolean getBoolean(int id);

            @Direct
            int getInteger(int id);
        }
    }
}

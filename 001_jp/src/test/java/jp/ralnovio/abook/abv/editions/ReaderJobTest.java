package jp.ralnovio.abook.abv.editions;

import static org.junit.Assert.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.activity.SplashScreenActivity;
import jp.ralnovio.stubs.server.ServerMain;

/**
 * J28 (reader edition): a share link opens the app, which reads the site master from the repository
 * (TLS) and downloads the shared content by its share key. The edition is set as the Initializer
 * reads it (reader_mode on ABVEnvironment, before the database is made); the reader's device member
 * is stored as its first start does (the login mode of the reader's resources, 0, is not read here).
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
        ServerMain.useTrustStore();
        // the sample site's URLs name the default ports; this server runs on free ones
        String master = new String(Files.readAllBytes(Paths.get("../stubs/server/sample/repository.json")), StandardCharsets.UTF_8);
        Files.write(BlTestEnvironment.serverState().resolve("repository.json"),
                master.replace("http://127.0.0.1:50080/acms", ServerMain.acmsUrl()).getBytes(StandardCharsets.UTF_8));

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

    private static AlertDialog awaitDialog(final AlertDialog previous) throws Exception {
        AppRun.await("a dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != previous
                        && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}

package jp.ralnovio.abook.abv.ui.home;

import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.waitFor;
import static jp.ralnovio.abook.abv.ui.home.ScreensRun.next;
import static jp.ralnovio.abook.abv.ui.home.ScreensRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.acms.type.LoginStatus;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.MemberInfoDao;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.DashboardActivity;
import jp.ralnovio.abook.abv.ui.home.activity.HelpActivity;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.activity.MCMLoginActivity;
import jp.ralnovio.abook.abv.ui.home.activity.SplashScreenActivity;
import jp.ralnovio.abook.abv.ui.home.activity.custom.MainViewActivity;
import jp.ralnovio.abook.abv.ui.home.dialog.HtmlViewDialog;

/**
 * J27: the portal edition's home (product code 2: the top categories, one opened as a dashboard
 * list, the portal's web page), the session edition's login from the launch (product code 3), and
 * the help screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalSessionHelpJobTest {

    @After
    public void tearDown() {
        ABVEnvironment.getInstance().productCode = 1;
    }

    @Test
    public void portalHomeListsCategories() throws Exception {
        // the Initializer takes the product code from the edition's R.integer.product_code
        ABVEnvironment.getInstance().productCode = 2;
        final MainViewActivity portal = launch(new Intent(), true, MainViewActivity.class);
        final ListView categories = (ListView) portal.findViewById(R.id.categoryListView);
        waitFor("the category list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return categories.getAdapter() != null;
            }
        });
        assertEquals(1, categories.getAdapter().getCount());
        assertEquals("General", categories.getAdapter().getItem(0));

        categories.performItemClick(null, 0, 0);
        DashboardActivity genre = next(DashboardActivity.class);
        assertEquals("General", text(genre, R.id.txt_dashboard_title));
        GridView contents = (GridView) genre.findViewById(R.id.linear_full_mode).findViewById(R.id.gv_board_child_list);
        // the category's contents with those of its sub-category "Manuals"
        assertEquals(2, contents.getAdapter().getCount());

        portal.onClickShowWebView(portal.findViewById(R.id.mainImageView));
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page instanceof HtmlViewDialog);
        assertEquals(portal.getString(R.string.app_name), ScreensRun.texts(page.findViewById(R.id.txt_toolbar_title)).trim());
    }

    @Test
    public void sessionLoginFromLaunch() throws Exception {
        ABVEnvironment.getInstance().productCode = 3;
        // the partner app opens the app with its session
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("mcm://login?session=demo-session-01&group=demo"));
        MCMLoginActivity login = launch(launch, false, MCMLoginActivity.class);
        // the logo of the shared login layout does nothing here
        login.findViewById(R.id.img_logo).performClick();
        next(HomeUIActivity.class);
        assertEquals(LoginStatus.LoggedIn.statusCode(), AbstractDao.getDao(MemberInfoDao.class).getMemberInfo().loginStatus);
        // the session named the sample user, who now has the device's push token on the server
        String users = new String(Files.readAllBytes(BlTestEnvironment.serverState().resolve("users.json")),
                StandardCharsets.UTF_8);
        assertTrue(users, users.matches("(?s).*\"loginId\": \"demo01\"[^}]*\"deviceToken\".*"));
    }

    @Test
    public void helpShowsTheScreensExplanations() throws Exception {
        HomeUIActivity home = HomeTestSupport.startAtHome();
        // as the Check edition's project list asks for its help (type 0)
        home.showHelpViewDialog(0);
        HelpActivity help = next(HelpActivity.class);
        assertEquals(help.getString(R.string.msg_help_project_list_main), text(help, R.id.tv_help_detail));
        ListView items = (ListView) help.findViewById(R.id.lv_help);
        assertEquals(8, items.getAdapter().getCount());
        View first = items.getAdapter().getView(0, null, items);
        assertEquals(help.getString(R.string.msg_help_communication_menu), ScreensRun.texts(first).trim());
        help.onClickCloseView(null);
        assertTrue(help.isFinishing());
    }

    /** The launcher (splash) started with the intent, logged in or not, up to the screen of the type. */
    private static <T extends Activity> T launch(Intent intent, boolean loggedIn, Class<T> type) throws Exception {
        BlTestEnvironment.init();
        if (loggedIn) {
            BlTestEnvironment.login();
        }
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Robolectric.buildActivity(SplashScreenActivity.class, intent.setClass(app, SplashScreenActivity.class)).setup();
        return next(type);
    }
}

/*
 * Drives the login screen through Robolectric against the server replacement and checks what each
 * outcome shows. Each test builds a fresh screen after connectToServer has pointed the environment
 * at the server and cleared the cached member. typeAndLogin fills the fields and taps the button,
 * and the login runs on a worker thread. So each result is read by pumping the main looper through
 * waitToast, nextStarted or waitUntil until the toast, dialog or started activity appears.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import static jp.ralnovio.abook.abv.ui.home.activity.StartTestSupport.app;
import static jp.ralnovio.abook.abv.ui.home.activity.StartTestSupport.typeAndLogin;
import static jp.ralnovio.abook.abv.ui.home.activity.StartTestSupport.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.acms.type.LoginStatus;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.MemberInfoDao;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.UserAuthenticateLogic;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;

/**
 * J2: the login screen against the server replacement (URL path "demo"): its input checks, a
 * login that opens the home screen, failed passwords counted down to the lock, a site whose contract
 * has ended, and a user who must change the password sent to the password change screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Rebuilt by setUp before every test, so no typed text or failure count on the screen carries
     * over between tests.
     */
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        // Runs before the screen is built, so the server addresses are already set and the cached
        // member is already cleared when the activity starts.
        StartTestSupport.connectToServer();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void inputChecks() throws Exception {
        // An empty URL path, then an ID of one space, then an empty password each get their own
        // message, E000, E001 and E002.
        typeAndLogin(login, "", "demo01", "demo1234");
        waitToast(app().getString(R.string.E000));
        typeAndLogin(login, "demo", " ", "demo1234");
        waitToast(app().getString(R.string.E001));
        typeAndLogin(login, "demo", "demo01", "");
        waitToast(app().getString(R.string.E002));
        // None of the refused inputs reached the server or opened another screen.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void loginOpensHome() throws Exception {
        typeAndLogin(login, "demo", "demo01", "demo1234");

        assertEquals(HomeUIActivity.class.getName(), StartTestSupport.nextStarted().getComponent().getClassName());
        assertEquals(LoginStatus.LoggedIn.statusCode(), AbstractDao.getDao(MemberInfoDao.class).getMemberInfo().loginStatus);
    }

    @Test
    public void failedPasswordsCountDownToTheLock() throws Exception {
        final UserAuthenticateLogic logic = AbstractLogic.getLogic(UserAuthenticateLogic.class);
        // the first failure starts the count on the device
        typeAndLogin(login, "demo", "nobody", "wrong");
        // The first failure reports 4 tries left; the loop then expects 3, 2 and 1, so the fifth
        // failure brings L117, the lock.
        waitToast(app().getString(R.string.L118, 4));
        assertNotNull(logic.getPasswordLockInfoDto());
        for (int left = 3; left >= 1; left--) {
            typeAndLogin(login, "demo", "nobody", "wrong");
            waitToast(app().getString(R.string.L118, left));
        }
        typeAndLogin(login, "demo", "nobody", "wrong");
        waitToast(app().getString(R.string.L117));

        // while locked even the right password is refused before any request
        ShadowToast.reset();
        // With the lock stored on the device, even demo01's right password gets L117 again.
        typeAndLogin(login, "demo", "demo01", "demo1234");
        waitToast(app().getString(R.string.L117));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void endedContractIsRefused() throws Exception {
        // Writes a site.json override into the server state, copied from the one beside that
        // folder with the status "active" turned into "ended".
        Path site = BlTestEnvironment.serverState().resolve("site.json");
        Files.writeString(site, Files.readString(site.getParent().resolveSibling("site.json")).replace("\"active\"", "\"ended\""));
        try {
            typeAndLogin(login, "demo", "demo01", "demo1234");
            waitToast("The contract has ended.");
            assertNull(shadowOf(app()).getNextStartedActivity());
        } finally {
            // Removing the override gives later tests the normal active site again.
            Files.delete(site);
        }
    }

    @Test
    public void passwordChangeRequiredOpensChangeScreen() throws Exception {
        // demo02 must change the password at the first login
        typeAndLogin(login, "demo", "demo02", "demo5678");
        // The dialog appears only after the worker thread's login, so the looper is pumped until
        // an ABookAlertDialog is actually showing.
        StartTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof ABookAlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent next = StartTestSupport.nextStarted();
        assertEquals(LoginPasswordChangeActivity.class.getName(), next.getComponent().getClassName());
        // Type 1 is the change that LoginSessionTest shows may be skipped to the home screen.
        assertEquals(1, next.getIntExtra("type", 0));
        assertEquals("demo02", next.getStringExtra("loginId"));
        // The password typed at login is passed on to the change screen as its current password.
        assertEquals("demo5678", next.getStringExtra("password"));
    }
}

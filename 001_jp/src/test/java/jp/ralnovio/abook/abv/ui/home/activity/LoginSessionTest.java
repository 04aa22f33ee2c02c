package jp.ralnovio.abook.abv.ui.home.activity;

import static jp.ralnovio.abook.abv.ui.home.activity.StartTestSupport.app;
import static jp.ralnovio.abook.abv.ui.home.activity.StartTestSupport.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.acms.type.LoginStatus;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.ABVProductCode;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.MemberInfoDao;
import jp.ralnovio.abook.abv.bl.data.dao.ServiceOptionDao;
import jp.ralnovio.abook.abv.bl.dto.MemberInfoDto;
import jp.ralnovio.abook.abv.bl.dto.ServiceOptionDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.UserAuthenticateLogic;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;

/**
 * J3: the session after a login. A contract that asks for a new login after 90 days away sends the
 * user to the login screen, which then logs in offline with the stored password; a contract that
 * limits offline use logs out after the offline days; the password change screen checks its input
 * and changes the password on the server; the change asked for at the login may be skipped only when
 * it is not required.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginSessionTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private MemberInfoDao memberInfoDao;

    @Before
    public void setUp() throws Exception {
        StartTestSupport.connectToServer();
        BlTestEnvironment.login();
        memberInfoDao = AbstractDao.getDao(MemberInfoDao.class);
    }

    @Test
    public void longAbsenceLogsOutThenOfflineLogin() throws Exception {
        contract(option(23, "Y"));
        PreferenceUtil.putUserPref(app(), "leaveApp", System.currentTimeMillis() - 91 * DAY);

        Robolectric.buildActivity(SplashScreenActivity.class).setup();

        assertEquals(LoginActivity.class.getName(), StartTestSupport.nextStarted().getComponent().getClassName());
        assertEquals(LoginStatus.LimitLogin.statusCode(), memberInfoDao.getMemberInfo().loginStatus);

        // the login screen keeps the login ID and checks the password on the device, offline
        offline();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.edt_id).getVisibility());
        ((EditText) login.findViewById(R.id.edt_url_path)).setText("demo");
        ((EditText) login.findViewById(R.id.edt_pwd)).setText("demo1234");
        login.findViewById(R.id.btn_login).performClick();

        assertEquals(HomeUIActivity.class.getName(), StartTestSupport.nextStarted().getComponent().getClassName());
        assertEquals(LoginStatus.LoggedIn.statusCode(), memberInfoDao.getMemberInfo().loginStatus);
    }

    @Test
    public void offlineBeyondTheContractLogsOut() throws Exception {
        contract(option(58, "Y"), option(59, "30"));
        MemberInfoDto member = memberInfoDao.getMemberInfo();
        member.lastCMSAccessDate = new Date(System.currentTimeMillis() - 31 * DAY);
        memberInfoDao.updateMemberInfo(member);
        ABVDataCache.getInstance().refreshMemberInfo(member);
        offline();

        Robolectric.buildActivity(SplashScreenActivity.class).setup();

        assertEquals(LoginActivity.class.getName(), StartTestSupport.nextStarted().getComponent().getClassName());
        assertEquals(LoginStatus.ForceLoggedOut.statusCode(), memberInfoDao.getMemberInfo().loginStatus);
    }

    @Test
    public void productElevenWithoutMemberReturnsToTheLauncher() throws Exception {
        ABVEnvironment.getInstance().productCode = ABVProductCode.PoscoEBrochure;
        try {
            memberInfoDao.deleteMemberInfo();
            ABVDataCache.getInstance().refreshMemberInfo(null);

            Robolectric.buildActivity(ChangePasswordActivity.class).setup();

            assertEquals(SplashScreenActivity.class.getName(), StartTestSupport.nextStarted().getComponent().getClassName());
        } finally {
            ABVEnvironment.getInstance().productCode = ABVProductCode.RalnovioPackage;
        }
    }

    @Test
    public void changePassword() throws Exception {
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();

        change(screen, "wrong", "demo4321", "demo4321");
        waitToast(app().getString(R.string.C_E_SECURITY_1005));
        change(screen, "demo1234", "demo4321", "demo9999");
        waitToast(app().getString(R.string.E104));

        UserAuthenticateLogic logic = AbstractLogic.getLogic(UserAuthenticateLogic.class);
        try {
            change(screen, "demo1234", "demo4321", "demo4321");
            waitToast(app().getString(R.string.change_password_ok));
            // the toast comes from the worker thread; the screen closes on the UI thread after it
            StartTestSupport.waitUntil(screen::isFinishing);
            // the server takes the new password
            logic.serverLogin(BlTestEnvironment.URL_PATH, BlTestEnvironment.LOGIN_ID, "demo4321", null);
        } finally {
            // the sample user keeps its password for the other tests (nothing to undo if it did not change)
            try {
                logic.changePassword("demo4321", BlTestEnvironment.PASSWORD, false);
            } catch (Exception e) {
                // unchanged
            }
        }
    }

    @Test
    public void loginPasswordChangeSkipped() throws Exception {
        // a change the server only asks for (type 1) may be skipped to the home screen
        cancelLoginPasswordChange(1);
        assertEquals(HomeUIActivity.class.getName(), StartTestSupport.nextStarted().getComponent().getClassName());
        // a required one (type 3) goes back to the login screen
        cancelLoginPasswordChange(3);
        assertEquals(LoginActivity.class.getName(), StartTestSupport.nextStarted().getComponent().getClassName());
    }

    private static void cancelLoginPasswordChange(int type) {
        Intent intent = new Intent(app(), LoginPasswordChangeActivity.class)
                .putExtra("type", type).putExtra("loginId", BlTestEnvironment.LOGIN_ID).putExtra("password", BlTestEnvironment.PASSWORD);
        Robolectric.buildActivity(LoginPasswordChangeActivity.class, intent).setup().get().findViewById(R.id.btn_pwd_cancel).performClick();
    }

    private static void change(ChangePasswordActivity screen, String now, String newPassword, String again) {
        ((EditText) screen.findViewById(R.id.edt_pwd_now)).setText(now);
        ((EditText) screen.findViewById(R.id.edt_pwd_new)).setText(newPassword);
        ((EditText) screen.findViewById(R.id.edt_pwd_renew)).setText(again);
        screen.findViewById(R.id.btn_pwd_change).performClick();
    }

    /** The contract's service options as the server would have sent them at the login. */
    private static void contract(ServiceOptionDto... options) {
        AbstractDao.getDao(ServiceOptionDao.class).insertServiceOptions(Arrays.asList(options));
    }

    private static ServiceOptionDto option(int id, String val) {
        ServiceOptionDto dto = new ServiceOptionDto();
        dto.serviceOptionId = id;
        dto.serviceOptionName = "option" + id;
        dto.serviceOptionDispName = "option" + id;
        dto.val = val;
        return dto;
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }
}

/*
 * Drives UserAuthenticateLogic.offLineLogin for the sample member from BlTestEnvironment.login().
 * It checks how the password lock info counts wrong passwords, and that a lock date is set once
 * five in a row have failed.
 */
package jp.ralnovio.abook.abv.bl.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.exception.ABVExceptionCode;
import jp.ralnovio.abook.abv.bl.dto.MemberInfoDto;

/**
 * The offline login of UserAuthenticateLogic (the server login is LoginTest's).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserAuthenticateLogicTest {

    private UserAuthenticateLogic logic;

    @Before
    public void setUp() throws Exception {
        BlTestEnvironment.init();
        // The logic is fetched in setUp, after the environment has been initialised, and the
        // test's steps all share it.
        logic = AbstractLogic.getLogic(UserAuthenticateLogic.class);
    }

    @Test
    public void offlineLoginComparesTheStoredPasswordAndCountsFailures() throws Exception {
        MemberInfoDto member = BlTestEnvironment.login();

        // The right password raises nothing and leaves the failure count at 0.
        logic.offLineLogin(member, BlTestEnvironment.PASSWORD);
        assertEquals(0, logic.getPasswordLockInfoDto().invalidPasswordCount);
        try {
            // A wrong password throws ABVException with code S_E_ACMS_L001 and raises the count to
            // 1; fail() makes the test fail if the call returns normally.
            logic.offLineLogin(member, "wrong");
            fail();
        } catch (ABVException e) {
            assertEquals(ABVExceptionCode.S_E_ACMS_L001, e.getCode());
        }
        assertEquals(1, logic.getPasswordLockInfoDto().invalidPasswordCount);

        // the fifth failure locks the login for an hour and restarts the count
        for (int i = 0; i < 4; i++) {
            // These four failures, added to the first, make five in all, and each one still throws
            // S_E_ACMS_L001.
            try {
                logic.offLineLogin(member, "wrong");
                fail();
            } catch (ABVException e) {
                assertEquals(ABVExceptionCode.S_E_ACMS_L001, e.getCode());
            }
        }
        assertEquals(0, logic.getPasswordLockInfoDto().invalidPasswordCount);
        assertNotNull(logic.getPasswordLockInfoDto().passwordLockDate);
        // isPasswordLocked is given the stored lock date and, right after the lock was set,
        // reports the login as locked.
        assertTrue(logic.isPasswordLocked(logic.getPasswordLockInfoDto().passwordLockDate));
    }
}

package jp.ralnovio.abook.abv.bl.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import jp.ralnovio.abook.abv.bl.acms.type.LoginStatus;
import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.exception.ABVExceptionCode;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.AcmsDao;
import jp.ralnovio.abook.abv.bl.data.dao.GroupDao;
import jp.ralnovio.abook.abv.bl.data.dao.MemberInfoDao;
import jp.ralnovio.abook.abv.bl.dto.MemberInfoDto;

/**
 * Login through UserAuthenticateLogic against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserAuthenticateLogicTest {

    private UserAuthenticateLogic logic;

    @Before
    public void setUp() throws Exception {
        BlTestEnvironment.init();
        logic = AbstractLogic.getLogic(UserAuthenticateLogic.class);
    }

    @Test
    public void serverLoginStoresMemberOptionsAndGroups() throws Exception {
        MemberInfoDto member = BlTestEnvironment.login();

        MemberInfoDto stored = AbstractDao.getDao(MemberInfoDao.class).getMemberInfo(LoginStatus.LoggedIn.statusCode());
        assertEquals(BlTestEnvironment.LOGIN_ID, stored.loginId);
        assertEquals(member.sid, stored.sid);
        assertEquals("Demo User", stored.memberName);
        assertEquals(BlTestEnvironment.URL_PATH, AbstractDao.getDao(AcmsDao.class).getUrlPath());
        // service option 28 (backup) of the sample site, groups of the sample user
        assertEquals("Y", ABVDataCache.getInstance().getServiceOption(28).val);
        assertFalse(AbstractDao.getDao(GroupDao.class).getUserGroups().isEmpty());
        assertTrue(logic.checkPassword(BlTestEnvironment.PASSWORD));
    }

    @Test
    public void offlineLoginComparesTheStoredPasswordAndCountsFailures() throws Exception {
        MemberInfoDto member = BlTestEnvironment.login();

        logic.offLineLogin(member, BlTestEnvironment.PASSWORD);
        assertEquals(0, logic.getPasswordLockInfoDto().invalidPasswordCount);
        try {
            logic.offLineLogin(member, "wrong");
            fail();
        } catch (ABVException e) {
            assertEquals(ABVExceptionCode.S_E_ACMS_L001, e.getCode());
        }
        assertEquals(1, logic.getPasswordLockInfoDto().invalidPasswordCount);

        // the fifth failure locks the login for an hour and restarts the count
        for (int i = 0; i < 4; i++) {
            try {
                logic.offLineLogin(member, "wrong");
                fail();
            } catch (ABVException e) {
                assertEquals(ABVExceptionCode.S_E_ACMS_L001, e.getCode());
            }
        }
        assertEquals(0, logic.getPasswordLockInfoDto().invalidPasswordCount);
        assertNotNull(logic.getPasswordLockInfoDto().passwordLockDate);
        assertTrue(logic.isPasswordLocked(logic.getPasswordLockInfoDto().passwordLockDate));
    }

    @Test
    public void serverLoginTurnsTheServerCodeIntoAnErrorCode() throws Exception {
        try {
            logic.serverLogin(BlTestEnvironment.URL_PATH, "nobody", "wrong", null);
            fail();
        } catch (ABVException e) {
            assertEquals(ABVExceptionCode.S_E_ACMS_L001, e.getCode());
        }
        assertNotNull(logic.getPasswordLockInfoDto());
        assertEquals(1, logic.getPasswordLockInfoDto().invalidPasswordCount);
    }
}

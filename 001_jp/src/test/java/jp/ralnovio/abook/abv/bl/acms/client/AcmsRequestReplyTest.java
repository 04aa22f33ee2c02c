/*
 * Checks both directions of the ACMS client: parameter objects turn their fields into a
 * form-encoded query string, and JSON reply classes read a reply string into public fields. A
 * reply that lacks a needed key, or is not JSON at all, must throw AcmsException with the
 * invalid-response code. Each test reply is HEAD followed by that reply's own keys, so all of them
 * share the same status and time header.
 */
package jp.ralnovio.abook.abv.bl.acms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import jp.ralnovio.abook.abv.bl.acms.client.json.GroupsJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.NewAppStoreLoginJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.ServerTimeZoneJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.ServiceOptionsJSON;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.FetchDateParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.NewAppStoreLoginParameters;
import jp.ralnovio.abook.abv.bl.acms.type.RequirePasswordChangeCode;
import jp.ralnovio.abook.abv.bl.common.exception.ABVExceptionCode;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;

/**
 * What the client sends (parameter strings) and how it reads the server's replies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AcmsRequestReplyTest {

    /**
     * An unclosed JSON object prefix, so each use must add its own keys and end with the closing
     * brace.
     */
    private static final String HEAD = "{\"httpStatus\":200,\"presentTime\":\"2024-01-01 09:00:00\",";

    @Test
    public void loginAndContentVersionParameterStrings() {
        // The expected string lists the keys in alphabetical order and encodes the space in the
        // login id as + and the & in the password as %26. It also has no key at all for the null
        // argument.
        NewAppStoreLoginParameters login = new NewAppStoreLoginParameters("demo", "user 1", "p&ss", 3, "1.0.0", 3, null, "dev1");
        assertEquals("appId=3&appVersion=1.0.0&deviceTypeId=3&loginId=user+1&password=p%26ss&uid=dev1&urlPath=demo",
                login.toHttpParameterString());
        try {
            // A path made of only a space counts as missing, just as an empty one would.
            new NewAppStoreLoginParameters(" ", "user", "pass", 3, "1.0.0", 3, null, "dev1");
            fail();
        } catch (IllegalArgumentException e) {
            // the URL path is required
        }
        // a first fetch sends no date
        assertEquals("sid=s1", new FetchDateParameters("s1", null).toHttpParameterString());
        // The space becomes + and each colon %3A, and lastFetchDate sorts ahead of sid.
        assertEquals("lastFetchDate=2024-01-01+00%3A00%3A00&sid=s1",
                new FetchDateParameters("s1", "2024-01-01 00:00:00").toHttpParameterString());
    }

    @Test
    public void repliesAreParsed() throws Exception {
        // The test expects "success" to become the boolean true and requirePasswordChange 1 to map
        // to RequirePasswordChangeCode.FirstTime.
        NewAppStoreLoginJSON login = new NewAppStoreLoginJSON(HEAD + "\"result\":\"success\",\"sid\":\"S\",\"userName\":\"U\","
                + "\"requirePasswordChange\":1,\"userId\":7}");
        assertTrue(login.result);
        assertEquals(RequirePasswordChangeCode.FirstTime, login.requirePasswordChange);
        assertEquals(7, login.userId);

        // userGroupFlg is not in the reply but derived: group 2 is listed in userGroupIds, so only
        // it gets true, and group 1 gets false.
        GroupsJSON groups = new GroupsJSON(HEAD + "\"groupList\":[{\"groupId\":1,\"groupName\":\"All\",\"parentGroupId\":0,"
                + "\"groupLevel\":0},{\"groupId\":2,\"groupName\":\"Sales\",\"parentGroupId\":1,\"groupLevel\":1}],\"userGroupIds\":[2]}");
        assertEquals(2, groups.groupList.size());
        assertFalse(groups.groupList.get(0).userGroupFlg);
        assertTrue(groups.groupList.get(1).userGroupFlg);
        assertEquals(2, groups.userGroupIds[0].intValue());

        ServiceOptionsJSON options = new ServiceOptionsJSON(HEAD + "\"serviceOptionList\":[{\"serviceOptionId\":28,\"val\":\"Y\"}]}");
        assertEquals(28, options.serviceOptionList.get(0).serviceOptionId);
        assertEquals("Y", options.serviceOptionList.get(0).val);

        // The time zone is kept as the string the server sent, space included.
        ServerTimeZoneJSON time = new ServerTimeZoneJSON(HEAD + "\"timeZone\":\"GMT +09:00\",\"presentTimeUTC\":\"2024-01-01T00:00:00Z\"}");
        assertEquals("GMT +09:00", time.timeZone);
    }

    @Test
    public void replyWithoutARequiredKeyIsAnInvalidResponse() {
        try {
            // userGroupIds alone is not enough: groupList is required, so its absence fails the
            // whole reply.
            new GroupsJSON(HEAD + "\"userGroupIds\":[]}");
            fail();
        } catch (AcmsException e) {
            assertEquals(ABVExceptionCode.S_E_ACMS_INVALID_RESPONSE, e.getCode());
        }
        try {
            // Text that is not JSON gives the same invalid-response code, not a raw parse error.
            new ServiceOptionsJSON("not json");
            fail();
        } catch (AcmsException e) {
            assertEquals(ABVExceptionCode.S_E_ACMS_INVALID_RESPONSE, e.getCode());
        }
    }
}

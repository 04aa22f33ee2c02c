/*
 * Reads the authentication level from a reply on top of the common status and present-time fields.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;

import org.json.adf.JSONException;
import org.json.adf.JSONObject;

/**
 * 認証レベル応答JSONクラス
 */
public class AuthLevelJSON extends AcmsCommonJSON {

    public static final String KeyAuthLevel = "authLevel";

    public int authLevel;

    public AuthLevelJSON(String jsonString) throws AcmsException {
        super(jsonString);
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONException, JSONValidationException {
        super.parse(jsonObject);
        // Falls back to 3 when the server omits authLevel.
        authLevel = getInt(jsonObject, KeyAuthLevel, 3);
    }
}

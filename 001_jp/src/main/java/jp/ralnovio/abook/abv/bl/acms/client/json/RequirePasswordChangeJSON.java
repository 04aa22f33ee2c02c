/*
 * Reads whether the user must change the password, mapping the integer code in the response onto
 * RequirePasswordChangeCode.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import jp.ralnovio.abook.abv.bl.acms.type.RequirePasswordChangeCode;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;

import org.json.adf.JSONException;
import org.json.adf.JSONObject;

/**
 パスワード変更要否のレスポンスjson。
 <code>
 {"httpStatus":200,"presentTime":"...","requirePasswordChange":0}
 </code>
 */
public class RequirePasswordChangeJSON extends AcmsCommonJSON {

    public static final String RequirePasswordChange = "requirePasswordChange";

    /**
     パスワード変更区分（未知の値はnull）
     */
    public RequirePasswordChangeCode requirePasswordChange;

    public RequirePasswordChangeJSON(String jsonString) throws AcmsException {
        super(jsonString);
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONValidationException, JSONException {
        super.parse(jsonObject);
        // The integer is turned into its decimal text because RequirePasswordChangeCode.parse
        // takes a String. Example: 0 becomes "0" before the lookup.
        requirePasswordChange = RequirePasswordChangeCode.parse(String.valueOf(getInt(jsonObject, RequirePasswordChange)));
    }
}

/*
 * Reads the log-send flag as an integer after the superclass has parsed the common fields.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;

import org.json.adf.JSONException;
import org.json.adf.JSONObject;

/**
 ログファイル送信フラグのレスポンスjson。
 <code>
 {"httpStatus":200,"presentTime":"...","logSendFlg":1}
 </code>
 */
public class LogSendFlagJSON extends AcmsCommonJSON {

    public static final String LogSendFlg = "logSendFlg";

    /**
     ログファイル送信フラグ（無い場合0）
     */
    public int logSendFlg;

    public LogSendFlagJSON(String jsonString) throws AcmsException {
        super(jsonString);
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONValidationException, JSONException {
        super.parse(jsonObject);
        // 0 is the fallback passed to getInt for this key, so callers get 0 when the server leaves
        // it out.
        logSendFlg = getInt(jsonObject, LogSendFlg, 0);
    }
}

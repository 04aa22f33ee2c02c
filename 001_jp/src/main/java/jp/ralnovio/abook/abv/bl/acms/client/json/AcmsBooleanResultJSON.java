/*
 * Parses a server reply whose outcome is a single status string and reduces it to a boolean. The
 * common status and present-time fields are read first through super.parse.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import jp.ralnovio.abook.abv.bl.acms.type.BooleanResult;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;

import org.json.adf.JSONException;
import org.json.adf.JSONObject;

/**
 ACMS共通真偽値レスポンスjson。
 */
public class AcmsBooleanResultJSON extends AcmsCommonJSON{

    public static final String Result = "result";

    /**
     処理結果.
     */
    public boolean result;

    /**
     コンストラクタ。
     @param jsonString json文字列
     @throws AcmsException 発生し得る例外
     */
    public AcmsBooleanResultJSON(String jsonString) throws AcmsException {
        super(jsonString);
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONValidationException, JSONException {
        super.parse(jsonObject);

        // True only when the required result string equals the name of BooleanResult.success; any
        // other text gives false. A missing key throws, and the base constructor turns that into
        // an AcmsException.
        result = (BooleanResult.success.name().equals(getString(jsonObject, Result)));
    }
}

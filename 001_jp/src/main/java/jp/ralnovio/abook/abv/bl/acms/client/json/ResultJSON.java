/*
 * Reads the text result of an operation after the superclass has parsed the common fields.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;

import org.json.adf.JSONException;
import org.json.adf.JSONObject;

/**
 処理結果を文字列で返すレスポンスjson（"success" など）。
 */
public class ResultJSON extends AcmsCommonJSON {

    public static final String Result = "result";

    /**
     処理結果
     */
    public String result;

    public ResultJSON(String jsonString) throws AcmsException {
        super(jsonString);
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONValidationException, JSONException {
        super.parse(jsonObject);
        // Read with the two-argument getString, which has no fallback value, unlike the optional
        // fields in ServiceOptionsJSON.
        result = getString(jsonObject, Result);
    }
}

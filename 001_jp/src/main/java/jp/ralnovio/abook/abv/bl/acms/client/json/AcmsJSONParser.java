package jp.ralnovio.abook.abv.bl.acms.client.json;

import jp.ralnovio.abook.abv.bl.common.exception.ABVExceptionCode;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.adf.core.CloneableObject;
import jp.ralnovio.adf.util.StringUtil;

import org.json.adf.JSONException;
import org.json.adf.JSONObject;

/**
 ACMSクライアントが受信するJSON文字列の解析を行う抽象クラス。
 */
public abstract class AcmsJSONParser extends CloneableObject {

    /**
     コンストラクタ。
     @param jsonString json文字列
     @throws AcmsException 解析に失敗した場合
     */
    public AcmsJSONParser(String jsonString) throws AcmsException {
        // parse runs from this constructor, before subclass constructors and field initializers. A
        // subclass field filled in parse must not have an initializer, because the initializer
        // would run later and overwrite the parsed value.
        try {
            parse(jsonString);
        }
        catch (Exception e) {
            // Every failure is logged here and then replaced by one invalid-response code: a blank
            // string, malformed JSON, a missing required key, or a runtime error in a subclass
            // parse. Callers never see the original exception type.
            Logger.e("AcmsJSONParser", "Invalid server response.", e);
            throw new AcmsException(ABVExceptionCode.S_E_ACMS_INVALID_RESPONSE, null);
        }
    }

    private void parse(String jsonString) throws JSONValidationException, JSONException {
        // json文字列チェック
        if (StringUtil.isNullOrWhiteSpace(jsonString)) {
            throw new JSONValidationException(jsonString, "jsonString not allowed null or white space.");
        }
        JSONObject root = new JSONObject(jsonString);
        parse(root);
    }

    /**
     JSONObjectからパースする。
     @param jsonObject JSONObject
     @throws JSONValidationException jsonに問題があったとき
     */
    protected abstract void parse(JSONObject jsonObject) throws  JSONValidationException, JSONException;


    //--------------------------------------------------
    // util methods
    //--------------------------------------------------

    /**
     String型のプロパティ値を取得する。プロパティが無い場合はdefaultStringを返す。
     @param jsonObject jsonObject
     @param propName プロパティ名
     @param defaultString プロパティが無い場合に返す値
     @return プロパティから取得した値
     */
    protected String getString(JSONObject jsonObject, String propName, String defaultString) {
        // A missing key returns the default, which may be null. A key whose value is present but
        // of another type is not covered by this check.
        if(jsonObject.has(propName)) {
            return jsonObject.getString(propName);
        }
        else {
            return defaultString;
        }
    }

    /**
     String型のプロパティ値を取得する。プロパティが無い場合は例外。
     @param jsonObject jsonObject
     @param propName プロパティ名
     @return プロパティ値
     @throws JSONValidationException プロパティが無い場合
     */
    protected String getString(JSONObject jsonObject, String propName) throws JSONValidationException {
        // Required-key variant. Absence is a validation error rather than a default value.
        if(jsonObject.has(propName)) {
            return jsonObject.getString(propName);
        }
        else {
            throw new JSONValidationException(jsonObject.toString(), String.format("%s property not found.", propName));
        }
    }

    /**
     intのプロパティ値を取得する。プロパティが無い場合はdefaultValueを返す。
     @param jsonObject jsonObject
     @param propName プロパティ名
     @param defaultValue プロパティが無い場合に返す値
     @return プロパティから取得した値
     */
    protected int getInt(JSONObject jsonObject, String propName, int defaultValue) throws JSONValidationException {
        if(jsonObject.has(propName)) {
            return jsonObject.getInt(propName);
        }
        else {
            return defaultValue;
        }
    }

    /**
     intのプロパティ値を取得する。プロパティが無い場合は例外。
     @param jsonObject jsonObject
     @param propName プロパティ名
     @return プロパティから取得した値
     @throws JSONValidationException プロパティが無い場合
     */
    protected int getInt(JSONObject jsonObject, String propName) throws JSONValidationException {
        if(jsonObject.has(propName)) {
            return jsonObject.getInt(propName);
        }
        else {
            throw new JSONValidationException(jsonObject.toString(), String.format("%s property not found.", propName));
        }
    }

    /**
     longのプロパティ値を取得する。プロパティが無い場合は例外。
     @param jsonObject jsonObject
     @param propName プロパティ名
     @return プロパティから取得した値
     @throws JSONValidationException プロパティが無い場合
     */
    protected long getLong(JSONObject jsonObject, String propName) throws JSONValidationException {
        if(jsonObject.has(propName)) {
            return jsonObject.getLong(propName);
        }
        else {
            throw new JSONValidationException(jsonObject.toString(), String.format("%s property not found.", propName));
        }
    }
}

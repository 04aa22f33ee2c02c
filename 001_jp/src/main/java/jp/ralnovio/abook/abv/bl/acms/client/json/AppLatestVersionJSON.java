/*
 * Reads the latest app version string from a reply, together with the common status and
 * present-time fields.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;

import org.json.adf.JSONException;
import org.json.adf.JSONObject;

/**
 アプリ最新版バージョン番号処理レスポンスjsonクラス
 */
public class AppLatestVersionJSON extends AcmsCommonJSON{
    public static final String AppLatestVersion = "appLatestVersion";

    /**
     最新版バージョン番号
     */
    public String appLatestVersion;

    /**
     コンストラクタ。
     @param jsonString json文字列
     @throws AcmsException 発生し得る例外
     */
    public AppLatestVersionJSON(String jsonString) throws AcmsException {
        super(jsonString);
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONException, JSONValidationException {
        super.parse(jsonObject);
        // Optional: the field is null when the server omits the key, so callers must check for
        // null before comparing versions.
        this.appLatestVersion = getString(jsonObject, AppLatestVersion, null);
    }
}

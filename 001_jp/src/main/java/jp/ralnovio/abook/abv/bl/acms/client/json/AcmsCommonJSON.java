/*
 * Parses the fields shared by server replies: the HTTP status code and the server's present time.
 * It then stores that time in the ABVDataCache singleton. Subclasses that call super.parse get
 * these fields filled. A subclass that overrides parse without calling it leaves httpStatus at 0,
 * leaves presentTime null and does not touch the cache.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import java.util.Date;

import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;
import jp.ralnovio.abook.abv.bl.common.util.JsonUtil;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.adf.util.DateTimeUtil;

import org.json.adf.JSONException;
import org.json.adf.JSONObject;

/**
 ACMS共通レスポンスjson。
 */
public class AcmsCommonJSON extends AcmsJSONParser {

    public static final String HttpStatus = "httpStatus";
    public static final String PresentTime = "presentTime";

    /**
     HTTPステータスコード
     */
    public int httpStatus;

    /**
     現在日時
     */
    public Date presentTime;

    /**
     コンストラクタ。
     @param jsonString json文字列
     @throws AcmsException 発生し得る例外
     */
    public AcmsCommonJSON(String jsonString) throws AcmsException {
        // Parsing happens inside this super call, before the field initializers of this class or
        // of a subclass run. Fields set by parse must therefore not be given initializers, or
        // those initializers would reset them afterwards.
        super(jsonString);
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONValidationException, JSONException {
        // Required: a missing httpStatus key throws JSONValidationException, which the base
        // constructor wraps as an invalid-response AcmsException.
        this.httpStatus = getInt(jsonObject, HttpStatus);
        this.presentTime = DateTimeUtil.toDate(JsonUtil.getString(jsonObject, PresentTime), "yyyy-MM-dd HH:mm:ss");
        // Runs during construction, so building any reply object that reaches this method
        // overwrites the cached present time.
        ABVDataCache.getInstance().setLastPresentTime(presentTime);
    }
}

/*
 * Reads the server's UTC offset and its current UTC time as two raw strings after the common
 * fields. Converting them is left to callers.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;

import org.json.adf.JSONException;
import org.json.adf.JSONObject;

/**
 サーバーのタイムゾーンと現在時刻のレスポンスjson。
 <code>
 {"httpStatus":200,"presentTime":"2024-01-01 09:00:00","timeZone":"GMT +09:00","presentTimeUTC":"2024-01-01T00:00:00Z"}
 </code>
 */
public class ServerTimeZoneJSON extends AcmsCommonJSON {

    public static final String TimeZone = "timeZone";
    public static final String PresentTimeUTC = "presentTimeUTC";

    /**
     サーバーのUTCからの時差（"GMT ±HH:MM"）
     */
    public String timeZone;

    /**
     UTCの現在時刻（"yyyy-MM-dd'T'HH:mm:ss'Z'"）
     */
    public String presentTimeUTC;

    public ServerTimeZoneJSON(String jsonString) throws AcmsException {
        super(jsonString);
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONValidationException, JSONException {
        super.parse(jsonObject);
        // Both values are kept as the text received, so any change in the server's format reaches
        // callers unchanged.
        timeZone = getString(jsonObject, TimeZone);
        presentTimeUTC = getString(jsonObject, PresentTimeUTC);
    }
}

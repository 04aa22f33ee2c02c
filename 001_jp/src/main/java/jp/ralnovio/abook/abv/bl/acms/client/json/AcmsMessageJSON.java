/*
 * Parses a reply that carries messages for the user. The server may send the error message either
 * as an array or as a single string, and the reply may also hold an optional login-error message
 * and an optional general message. The common fields are read first through super.parse.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;

import org.json.adf.JSONArray;
import org.json.adf.JSONException;
import org.json.adf.JSONObject;

/**
 ACMSメッセージjson。
 */
public class AcmsMessageJSON extends AcmsCommonJSON {

    public static final String ErrorMessage = "errorMessage";
    public static final String LoginErrorMessage = "loginErrorMessage";
    public static final String Message = "message";

    /**
     エラーメッセージ(配列)
     */
    public String[] errorMessage;

    /**
     ログインエラー
     */
    public String loginErrorMessage;

    /**
     メッセージ
     */
    public String message;

    /**
     コンストラクタ。
     @param jsonString json文字列
     @throws AcmsException 発生し得る例外
     */
    public AcmsMessageJSON(String jsonString) throws AcmsException {
        super(jsonString);
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONValidationException, JSONException {
        super.parse(jsonObject);

        // errorMessage stays null when the key is absent.
        if(jsonObject.has(ErrorMessage)) {
            Object obj = jsonObject.get(ErrorMessage);
            // Array form: each element is read as a string in order, so ["a","b"] gives a
            // two-element array. An empty array gives a zero-length array, not null.
            if(obj instanceof JSONArray) {
                JSONArray array = (JSONArray)obj;
                List<String> errorMessageList = new ArrayList<String>();
                for (int i = 0; i < array.length(); i++) {
                    errorMessageList.add(array.getString(i));
                }
                errorMessage = new String[errorMessageList.size()];
                // toArray fills the presized array and returns it.
                errorMessage = errorMessageList.toArray(errorMessage);
            }
            else if (obj != null){
                // The single-value form is wrapped into a one-element array, so callers always
                // index an array. A value that is neither an array nor a string fails this cast,
                // and the base constructor reports that as an invalid response.
                String stringMessage = (String) obj;
                errorMessage = new String[1];
                errorMessage[0] = stringMessage;
            }
        }

        // Both fields are optional and are null when their key is absent.
        loginErrorMessage = getString(jsonObject, LoginErrorMessage, null);
        message = getString(jsonObject, Message, null);
    }
}

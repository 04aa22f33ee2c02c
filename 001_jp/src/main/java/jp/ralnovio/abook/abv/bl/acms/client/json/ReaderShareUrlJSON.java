/*
 * Parses a share-URL response. A status of 200 sets shareUrl and isSuccess, and any other status
 * stores the login error message instead. isSuccess stays false on failure, and shareUrl stays
 * null.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import java.net.HttpURLConnection;

import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;

import org.json.adf.JSONObject;

public class ReaderShareUrlJSON extends AcmsJSONParser {
	/** [URL] */
	public static final String Url = "url";

	/** [HTTPステータス] */
	public static final String HttpStatus = "httpStatus";
	/** [エラーメッセージ] */
	public static final String ErrorMessage = "errorMessage";
	/** [ログインエラーメッセージ] */
	public static final String LoginErrorMessage = "loginErrorMessage";

	/** URL */
	public String shareUrl;
	/** 成功フラグ */
	public boolean isSuccess;
	/** エラーメッセージ */
	public String errorMessage;

	public ReaderShareUrlJSON(String jsonText) throws AcmsException {
		super(jsonText);
	}

	@Override
	protected void parse(JSONObject obj) throws JSONValidationException {
		// Only HTTP 200 counts as success, so a status such as 201 goes to the error branch.
		if (obj.getInt(HttpStatus) == HttpURLConnection.HTTP_OK) {
			shareUrl = obj.getString(Url);
			isSuccess = true;
		}
		else {
			// The text comes from the loginErrorMessage key. The ErrorMessage key constant is not
			// read here.
			errorMessage = obj.getString(LoginErrorMessage);
		}
	}
}

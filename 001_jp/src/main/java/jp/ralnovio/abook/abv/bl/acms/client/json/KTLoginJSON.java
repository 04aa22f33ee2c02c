/*
 * Parses a login response into a session ID and user name, after the parent class has read the
 * boolean result fields.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;

import org.json.adf.JSONObject;

public class KTLoginJSON extends AcmsBooleanResultJSON {

	public static final String Sid = "sid";
	public static final String UserName = "userName";

	/** セッションID */
	public String sid;
	/** ログインユーザ名 */
	public String userName;

	public KTLoginJSON(String jsonText) throws AcmsException {
		super(jsonText);
	}

	@Override
	protected void parse(JSONObject obj) throws JSONValidationException {
		// The parent result fields are read first, then the login-specific ones.
		super.parse(obj);

		sid= getString(obj, Sid);
		// The user name falls back to an empty string, while sid is read without a fallback.
		userName= getString(obj, UserName, "");
	}

}

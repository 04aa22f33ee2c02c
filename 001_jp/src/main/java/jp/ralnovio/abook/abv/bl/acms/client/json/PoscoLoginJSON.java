/*
 * Parses a login response, keeping only the session ID after the parent has read the boolean
 * result fields.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;

import org.json.adf.JSONObject;

/**
 * 「ログイン取得」レスポンスを持つクラス。
 * <code>
 * {"httpStatus":200,"sid":"<SESSION_ID>","version":"0.3.2","errorMessage":"","adapterMenuList":[]}
 * </code>
 *
 */
public class PoscoLoginJSON extends AcmsBooleanResultJSON {

	public final static String Sid = "sid";

	/** セッションID */
	public String sid;

	public PoscoLoginJSON(String jsonText) throws AcmsException {
		super(jsonText);
	}

	@Override
	protected void parse(JSONObject obj) throws JSONValidationException {
		super.parse(obj);

		// The session ID is the only value read beyond the parent's fields.
		sid= getString(obj, Sid);
	}
}

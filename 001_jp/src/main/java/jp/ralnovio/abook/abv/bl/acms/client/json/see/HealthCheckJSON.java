/*
 * Reads the author active flag from a health check reply and keeps -1 when the key is absent.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.see;

import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsCommonJSON;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;

import org.json.adf.JSONException;
import org.json.adf.JSONObject;

public class HealthCheckJSON extends AcmsCommonJSON {

	public int authorActiveFlg;
	static private String AUTHOR_ACTIVE_FLG = "authorActiveFlg";

	public HealthCheckJSON(String jsonString) throws AcmsException {
		super(jsonString);
	}

	@Override
	protected void parse(JSONObject jsonObject) throws JSONException,
			JSONValidationException {
		super.parse(jsonObject);

		// Set before the read because a failed read leaves the field untouched; without this, a
		// missing key would show as 0, the int default.
		authorActiveFlg = -1;
		try {
			authorActiveFlg = GetJsonValueHelper.getJsonInt(jsonObject, AUTHOR_ACTIVE_FLG);
		} catch (JSONValidationException e) {
			// The property is optional; -1 stays when it is missing.
		}
	}
}

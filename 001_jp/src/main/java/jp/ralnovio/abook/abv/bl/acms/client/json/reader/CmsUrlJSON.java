/*
 * Reads a server reply holding a URL, two optional sync URLs and an optional error message into
 * public fields, after the inherited parse has run.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.reader;

import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsCommonJSON;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;

import org.json.adf.JSONException;
import org.json.adf.JSONObject;

public class CmsUrlJSON extends AcmsCommonJSON {

	public String url;
	public String syncHttpUrl;
	public String syncWsUrl;
	public String errorMessage;

	public CmsUrlJSON(String jsonString) throws AcmsException {
		super(jsonString);
	}

	@Override
	protected void parse(JSONObject jsonObject)
			throws JSONException, JSONValidationException {
		super.parse(jsonObject);

		// Only "url" is read unconditionally; the other three keys are read only when present, so
		// an absent key leaves its field null instead of failing the parse.
		url = getString(jsonObject, "url");
		if (jsonObject.has("syncHttpUrl")) {
			syncHttpUrl = getString(jsonObject, "syncHttpUrl");
		}
		if (jsonObject.has("syncWsUrl")) {
			syncWsUrl = getString(jsonObject, "syncWsUrl");
		}
		// errorMessage
		if (jsonObject.has("errorMessage")) {
			errorMessage = jsonObject.getString("errorMessage");
		}
	}
}

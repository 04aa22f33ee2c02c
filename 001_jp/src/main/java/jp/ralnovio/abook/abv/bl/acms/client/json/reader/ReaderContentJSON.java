/*
 * Holds the ids and URLs of one reader content reply. Parse reads four numeric ids
 * unconditionally, and two URLs and an error message only when present, while shortUrl comes from
 * the caller instead of the JSON.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.reader;

import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsCommonJSON;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;

import org.json.adf.JSONException;
import org.json.adf.JSONObject;

public class ReaderContentJSON extends AcmsCommonJSON {

	public int siteId;
	public int contractId;
	public long cmsContentId;
	public int contractContentId;
	public String shortUrl;
	public String downloadUrl;
	public String contentVersionUrl;

	public String errorMessage;

	public ReaderContentJSON(String jsonString, String shortUrl)
			throws AcmsException {
		super(jsonString);
		// shortUrl is assigned after the super constructor returns; parse never writes it, so it
		// holds the caller's value.
		this.shortUrl = shortUrl;
	}

	@Override
	protected void parse(JSONObject jsonObject) throws JSONException,
			JSONValidationException {
		super.parse(jsonObject);

		siteId = getInt(jsonObject, "siteId");
		contractId = getInt(jsonObject, "contractId");
		cmsContentId = getLong(jsonObject, "cmsContentId");
		contractContentId = getInt(jsonObject, "contractContentId");

		// When their keys are absent, downloadUrl, contentVersionUrl and errorMessage stay null,
		// while the four ids above are read unconditionally.
		if (jsonObject.has("downloadUrl")) {
			downloadUrl = getString(jsonObject, "downloadUrl");
		}
		if (jsonObject.has("contentVersionUrl")) {
			contentVersionUrl = getString(jsonObject, "contentVersionUrl");
		}
		// errorMessage
		if (jsonObject.has("errorMessage")) {
			errorMessage = jsonObject.getString("errorMessage");
		}
	}
}

/*
 * Maps a content version reply onto boxed fields after the inherited parse: the content id, name
 * and type, two version numbers, and four exchange dates kept as text.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.reader;

import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsCommonJSON;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;
import jp.ralnovio.abook.abv.bl.common.util.JsonUtil;

import org.json.adf.JSONException;
import org.json.adf.JSONObject;

public class ReaderContentVersionJSON extends AcmsCommonJSON {

	/**
	 * Boxed types let these fields carry null if the readers hand back null, unlike the primitive
	 * fields of the sibling readers.
	 */
	public Long contentId;
	public String contentName;
	public Integer metaVersion;
	public Integer contentType;
	public Integer resourceVersion;
	public String exchangeMetaInfoDate;
	public String exchangeResourceDate;
	public String exchangeAATInfoDate;
	public String exchangePdfDate;

	public ReaderContentVersionJSON(String jsonString) throws AcmsException {
		super(jsonString);
	}

	@Override
	protected void parse(JSONObject jsonObject) throws JSONException,
			JSONValidationException {
		super.parse(jsonObject);

		contentId = JsonUtil.getLong(jsonObject, "contentId");
		contentName = JsonUtil.getString(jsonObject, "contentName");
		// metaVersion alone goes through the inherited getInt instead of JsonUtil; its result is
		// boxed into the Integer field.
		metaVersion = getInt(jsonObject, "metaVersion");
		contentType = JsonUtil.getInt(jsonObject, "contentType");
		resourceVersion = JsonUtil.getInt(jsonObject, "resourceVersion");
		// The exchange dates are stored as the strings the server sent; no conversion to Date
		// happens here.
		exchangeMetaInfoDate = JsonUtil.getString(jsonObject, "exchangeMetaInfoDate");
		exchangeResourceDate = JsonUtil.getString(jsonObject, "exchangeResourceDate");
		exchangeAATInfoDate = JsonUtil.getString(jsonObject, "exchangeAATInfoDate");
		exchangePdfDate = JsonUtil.getString(jsonObject, "exchangePdfDate");
	}
}

/*
 * Turns a site listing reply into two DTO lists, one built from the "site" array and one from the
 * "contract" array, plus an optional error message. Each array element is read field by field. Its
 * insert and update timestamps are parsed as UTC in the yyyy-MM-dd HH:mm:ss form, and a SiteDto or
 * ContractDto is appended in array order. The inherited parse runs first.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.reader;

import java.util.ArrayList;
import java.util.Date;

import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsCommonJSON;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;
import jp.ralnovio.abook.abv.bl.common.util.JsonUtil;
import jp.ralnovio.abook.abv.bl.dto.ContractDto;
import jp.ralnovio.abook.abv.bl.dto.SiteDto;
import jp.ralnovio.adf.util.DateTimeUtil;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

public class SiteJSON extends AcmsCommonJSON {

	/**
	 * Stays null, not empty, when the "site" key is missing or its array has no elements, so
	 * callers must check for null; contractList follows the same rule.
	 */
	public ArrayList<SiteDto> siteList;
	public ArrayList<ContractDto> contractList;
	public String errorMessage;

	public SiteJSON(String jsonString) throws AcmsException {
		super(jsonString);
	}

	@Override
	protected void parse(JSONObject jsonObject) throws JSONValidationException {
		super.parse(jsonObject);

		if (jsonObject.has("site")) {
			JSONArray siteJsonArray = jsonObject.getJSONArray("site");
			int siteJsonLength = siteJsonArray.length();
			// The list is created only when the array has at least one element, so an empty array
			// leaves siteList null.
			if (siteJsonLength > 0) {
				siteList = new ArrayList<SiteDto>();
				for (int i = 0; i < siteJsonLength; i++) {
					JSONObject siteJsonObject = siteJsonArray.getJSONObject(i);

					int siteId = getInt(siteJsonObject, "siteId");
					String siteUrl = getString(siteJsonObject, "siteUrl");
					String siteName = getString(siteJsonObject, "siteName");
					String downloadUrl = getString(siteJsonObject,
							"downloadUrl");
					// logSendUrl and enqueteSendUrl go through JsonUtil, while the other site
					// fields use the inherited getters.
					String logSendUrl = JsonUtil.getString(siteJsonObject,
							"logSendUrl");
					String enqueteSendUrl = JsonUtil.getString(siteJsonObject,
							"enqueteSendUrl");
					int delFlg = getInt(siteJsonObject, "delFlg");
					// The timestamp text must match the yyyy-MM-dd HH:mm:ss pattern, with a space
					// between date and time, and it is read as UTC regardless of the device zone.
					Date insertDate = DateTimeUtil.toDate(
							getString(siteJsonObject, "insertDate"),
							"UTC", "yyyy-MM-dd HH:mm:ss");
					Date updateDate = DateTimeUtil.toDate(
							getString(siteJsonObject, "updateDate"),
							"UTC", "yyyy-MM-dd HH:mm:ss");

					siteList.add(new SiteDto(siteId, siteUrl, siteName,
							downloadUrl, logSendUrl, enqueteSendUrl, delFlg,
							insertDate, updateDate));
				}
			}
		}

		if (jsonObject.has("contract")) {
			JSONArray contractJsonArray = jsonObject.getJSONArray("contract");
			int contractJsonLength = contractJsonArray.length();
			// As with sites, an empty "contract" array leaves contractList null.
			if (contractJsonLength > 0) {
				contractList = new ArrayList<ContractDto>();
				for (int i = 0; i < contractJsonLength; i++) {
					JSONObject contractJsonObject = contractJsonArray.getJSONObject(i);

					int siteId = getInt(contractJsonObject, "siteId");
					int contractId = getInt(contractJsonObject, "contractId");
					String companyName = getString(contractJsonObject, "companyName");
					String urlPath = getString(contractJsonObject, "urlPath");
					String undeliverableDelete = getString(contractJsonObject, "undeliverableDelete");
					String usablePushMessage = getString(contractJsonObject, "usablePushMessage");
					String usableReadinglogGps = getString(contractJsonObject, "usableReadinglogGps");
					String usableReadinglogObject = getString(contractJsonObject, "usableReadinglogObject");
					int delFlg = getInt(contractJsonObject, "delFlg");
					Date insertDate = DateTimeUtil.toDate(
							getString(contractJsonObject, "insertDate"),
							"UTC", "yyyy-MM-dd HH:mm:ss");
					Date updateDate = DateTimeUtil.toDate(
							getString(contractJsonObject, "updateDate"),
							"UTC", "yyyy-MM-dd HH:mm:ss");

					// The last two ContractDto arguments are fixed at 0 and null; they are not
					// taken from the JSON.
					contractList.add(new ContractDto(siteId,
													 contractId,
													 companyName,
													 urlPath,
													 undeliverableDelete,
													 usablePushMessage,
													 usableReadinglogGps,
													 usableReadinglogObject,
													 delFlg,
													 insertDate,
													 updateDate,
													 0,
													 null));
				}
			}
		}

		// errorMessage
		if (jsonObject.has("errorMessage")) {
			// errorMessage is read straight from the object and stays null when the key is absent.
			errorMessage = jsonObject.getString("errorMessage");
		}
	}
}

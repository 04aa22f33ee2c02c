/*
 * Reads a push message reply whose "result" string becomes a boolean after the inherited parse; a
 * missing key throws.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.see;

import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsCommonJSON;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;

import org.json.adf.JSONException;
import org.json.adf.JSONObject;

public class SendPushMessageForSeeRoomJSON extends AcmsCommonJSON {

	public static final String 	Result 							= "result";
	public static final String 	Success 						= "success";


	public boolean result;

	public SendPushMessageForSeeRoomJSON(String jsonString) throws AcmsException {
		super(jsonString);
	}

	@Override
	protected void parse(JSONObject jsonObject) throws JSONValidationException, JSONException {
		super.parse(jsonObject);

		if (jsonObject.has(Result)) {
			String roomCreateResult = jsonObject.getString(Result);
			// Only the exact, case-sensitive string "success" sets result to true, so "SUCCESS" or
			// "ok" both give false.
			result = Success.equals(roomCreateResult);
		}
		else {
			throw new JSONValidationException(jsonObject.toString(), Result + " property not found.");
		}
	}

}

/*
 * Reads a close room reply, whose "result" string becomes a boolean after the inherited parse.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.see;

import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsCommonJSON;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;

import org.json.adf.JSONException;
import org.json.adf.JSONObject;

public class CloseSeeRoomJSON extends AcmsCommonJSON {

	public static final String 	Result 							= "result";
	public static final String 	Success 						= "success";


	public boolean result;

	public CloseSeeRoomJSON(String jsonString) throws AcmsException {
		super(jsonString);
	}

	@Override
	protected void parse(JSONObject jsonObject) throws JSONValidationException, JSONException {
		super.parse(jsonObject);

		if (jsonObject.has(Result)) {
			String roomCreateResult = jsonObject.getString(Result);
			// result is true only for an exact, case-sensitive "success"; any other string gives
			// false.
			result = Success.equals(roomCreateResult);
		}
		else {
			// A missing "result" key fails the parse instead of defaulting to false.
			throw new JSONValidationException(jsonObject.toString(), Result + " property not found.");
		}
	}

}

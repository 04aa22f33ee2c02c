/*
 * Reads a create room reply whose single numeric field holds either an over-user count or a room
 * number, plus an optional HTTP status.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.see;

import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsCommonJSON;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;

import org.json.adf.JSONException;
import org.json.adf.JSONObject;

public class CreateSeeRoomJSON extends AcmsCommonJSON {

	public static final String STATUS                           = "httpStatus";
	public static final String OVER_USER_COUNT                  = "overUserCount";
	public static final String SEEROOM_NUMBER                   = "seeRoomNumber";

	public int status;
	public long overCountOrRoomNumber;

	public CreateSeeRoomJSON(String jsonString) throws AcmsException {
		super(jsonString);
	}

	@Override
	protected void parse(JSONObject jsonObject) throws JSONValidationException, JSONException {
		super.parse(jsonObject);

		// overUserCount wins when both keys are present: {"overUserCount":5,"seeRoomNumber":120}
		// yields 5. It is read as an int and widened to long.
		if (jsonObject.has(OVER_USER_COUNT)) {
			overCountOrRoomNumber = jsonObject.getInt(OVER_USER_COUNT);
		}
		else if (jsonObject.has(SEEROOM_NUMBER)){
			overCountOrRoomNumber = jsonObject.getLong(SEEROOM_NUMBER);
		}
		else {
			// When neither key is present, the error message names only seeRoomNumber.
			throw new JSONValidationException(jsonObject.toString(), SEEROOM_NUMBER + " property not found.");
		}

		// status stays 0 when "httpStatus" is absent.
		if (jsonObject.has(STATUS)) {
			status = getInt(jsonObject, STATUS);
		}
	}

}

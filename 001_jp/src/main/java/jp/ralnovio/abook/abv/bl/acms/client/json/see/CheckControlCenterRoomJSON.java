/*
 * Parses a control center room check reply. The status is required and its absence fails the
 * parse, while the room number and meeting id are read inside a catch that logs a missing key
 * instead of failing.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.see;

import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsCommonJSON;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;

import org.json.adf.JSONException;
import org.json.adf.JSONObject;

public class CheckControlCenterRoomJSON extends AcmsCommonJSON {

	public int status;
	public long seeRoomNumber;
	public long meetingId;

	private final String TAG = "CheckControlCenterRoomJSON";

	public CheckControlCenterRoomJSON(String jsonString) throws AcmsException {
		super(jsonString);
	}

	/**
	 * Key names handed to GetJsonValueHelper.
	 */
	static private String Status = "status";
	static private String SeeRoomNumber = "seeRoomNumber";
	static private String MeetingID = "meetingId";

	@Override
	protected void parse(JSONObject jsonObject) throws JSONValidationException, JSONException {
		super.parse(jsonObject);

		status = GetJsonValueHelper.getJsonInt(jsonObject, Status);
		// Both reads share one try, so a missing seeRoomNumber skips meetingId as well. Whatever
		// was not read keeps its int default of 0.
		try {
			seeRoomNumber = GetJsonValueHelper.getJsonLong(jsonObject, SeeRoomNumber);
			meetingId = GetJsonValueHelper.getJsonLong(jsonObject, MeetingID);
		} catch (JSONValidationException e) {
			Logger.e(TAG, e);
		}
	}

}

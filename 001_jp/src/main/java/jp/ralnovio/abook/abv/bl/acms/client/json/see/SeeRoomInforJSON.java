/*
 * Builds a list of room entries from the required "seeRoomList" array of a room info reply. Each
 * element must carry all seven keys, and the first missing one throws a JSONValidationException,
 * so one bad entry fails the whole parse. The create date is parsed and reformatted to a string,
 * and each entry becomes a SeeRoomDto appended in array order. The inherited parse runs first.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.see;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsCommonJSON;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;
import jp.ralnovio.adf.util.DateTimeUtil;

import org.json.adf.JSONArray;
import org.json.adf.JSONException;
import org.json.adf.JSONObject;

public class SeeRoomInforJSON extends AcmsCommonJSON {

	public static final String 	SeeRoomList 					= "seeRoomList";
	public static final String 	SeeRoomNumber 					= "seeRoomNumber";
	public static final String 	MeetingId 						= "meetingId";
	public static final String 	CreateDate 						= "createDate";
	public static final String 	CallType 						= "type";
	public static final String 	Creator 						= "creator";
	public static final String 	InviteesNumber 	                = "inviteesNumber";
	public static final String 	EntrantNumber                   = "entrantNumber";

	/**
	 * Replaced with a new list on each parse; if an element fails, the list keeps the entries
	 * added before the failure.
	 */
	public List<SeeRoomDto> listDto;

	public SeeRoomInforJSON(String jsonString) throws AcmsException {
		super(jsonString);
	}

	@Override
	protected void parse(JSONObject jsonObject) throws JSONValidationException, JSONException {
		super.parse(jsonObject);

		// Read without a has check, so a missing array is handled by the library getter instead of
		// by a JSONValidationException here.
		JSONArray seeRoomJsonArray = jsonObject.getJSONArray(SeeRoomList);

		listDto = new ArrayList<SeeRoomDto>();
		for (int index = 0 ; index < seeRoomJsonArray.length(); index++) {
			JSONObject curJsonObject = seeRoomJsonArray.getJSONObject(index);

			// These defaults never reach a stored entry, since each missing key throws before the
			// DTO is built.
			long seeRoomNumber = 0;
			long meetingId = 0;
			String startTime = "";
			int calltype = 0;
			int entrantNumber = 0;
			int inviteesNumber = 0;
			String creator = "";
			if (curJsonObject.has(SeeRoomNumber)) {
				seeRoomNumber = curJsonObject.getLong(SeeRoomNumber);
			}
			else {
				// The error carries the text of the whole reply, not of the failing element.
				throw new JSONValidationException(jsonObject.toString(), SeeRoomNumber + " property not found.");
			}

			if (curJsonObject.has(MeetingId)) {
				meetingId = curJsonObject.getLong(MeetingId);
			}
			else {
				throw new JSONValidationException(jsonObject.toString(), MeetingId + " property not found.");
			}

			if (curJsonObject.has(CreateDate)) {
				// The date is read with the default time zone's display name and formatted back
				// with the same pattern, so startTime ends in yyyy-MM-dd HH:mm:ss form.
				TimeZone displayTimeZone = Calendar.getInstance().getTimeZone();
				Date date = DateTimeUtil.toDate(curJsonObject.getString(CreateDate), displayTimeZone.getDisplayName(), "yyyy-MM-dd HH:mm:ss");
				startTime = DateTimeUtil.toString(date, "yyyy-MM-dd HH:mm:ss");
			}
			else {
				throw new JSONValidationException(jsonObject.toString(), CreateDate + " property not found.");
			}

			if (curJsonObject.has(EntrantNumber)) {
				entrantNumber = curJsonObject.getInt(EntrantNumber);
			}
			else {
				throw new JSONValidationException(jsonObject.toString(), EntrantNumber + " property not found.");
			}

			if (curJsonObject.has(InviteesNumber)) {
				inviteesNumber = curJsonObject.getInt(InviteesNumber);
			}
			else {
				throw new JSONValidationException(jsonObject.toString(), InviteesNumber + " property not found.");
			}

			// The call type comes from the key "type", not "callType".
			if (curJsonObject.has(CallType)) {
				calltype = curJsonObject.getInt(CallType);
			}
			else {
				throw new JSONValidationException(jsonObject.toString(), CallType + " property not found.");
			}

			if (curJsonObject.has(Creator)) {
				creator = curJsonObject.getString(Creator);
			}
			else {
				throw new JSONValidationException(jsonObject.toString(), Creator + " property not found.");
			}

			// The argument order puts inviteesNumber before entrantNumber, so inviteesNumber lands
			// in mAllMember and entrantNumber in mEntrantNumber.
			SeeRoomDto seeRoomItem = new SeeRoomDto(seeRoomNumber, meetingId, startTime, calltype, inviteesNumber, entrantNumber, creator);
			listDto.add(seeRoomItem);
		}
	}

	/**
	 * An inner, non-static class, so each instance needs an enclosing SeeRoomInforJSON.
	 */
	public class SeeRoomDto {
		public long mSeeRoomNumber;
		public long mMeetingId;
		public int mCallType;
		public int mAllMember;
		public int mEntrantNumber;
		public String mStartTime;
		public String mCreator;

		/**
		 * Fields are copied as given: allMember goes to mAllMember, entranceNUmber to
		 * mEntrantNumber, and mettingId to mMeetingId.
		 */
		public SeeRoomDto(long seeRoomNumber, long mettingId, String startTime, int callType, int allMember, int entranceNUmber, String creator) {
			super();

			mStartTime = startTime;
			mCallType = callType;
			mAllMember = allMember;
			mEntrantNumber = entranceNUmber;
			mSeeRoomNumber = seeRoomNumber;
			mMeetingId = mettingId;
			mCreator = creator;
		}
	}
}

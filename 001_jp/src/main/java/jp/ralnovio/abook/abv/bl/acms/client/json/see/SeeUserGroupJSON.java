/*
 * Turns a user and group sync reply into user and group DTO lists, the ids of deleted users and
 * groups, and an update date. The "userList" and "groupList" arrays are read without a presence
 * check, while each per-item key, both delete lists and the update date are optional. Unlike the
 * other readers here, parse does not call the inherited parse.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.see;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsCommonJSON;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.dto.SeeGroupDto;
import jp.ralnovio.abook.abv.bl.dto.SeeUserDto;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

public class SeeUserGroupJSON extends AcmsCommonJSON {

	public static final String UserList = "userList";
	public static final String UserId = "userId";
	public static final String UserName = "userName";
	public static final String GroupList = "groupList";
	public static final String GroupId = "groupId";
	public static final String GroupName = "groupName";
	public static final String ParentGroupId = "parentGroupId";
	public static final String GroupLevel = "groupLevel";
	public static final String UpdateDate = "updateDate";
	public static final String UserDelList = "userDelList";
	public static final String GroupDellList = "groupDelList";
	public static final String GroupIdList = "groupIdList";

	public String updateDate;
	public List<SeeUserDto> userInforList;
	public List<SeeGroupDto> groupInforList;
	/**
	 * userDellList and groupDellList stay null when their keys are absent, which is distinct from
	 * an empty list sent in the reply.
	 */
	public List<Integer> userDellList;
	public List<Integer> groupDellList;

	public SeeUserGroupJSON(String jsonString) throws AcmsException {
		super(jsonString);
	}

	@Override
	protected void parse(JSONObject jsonObject){
		// A required array: no has check guards it, so its absence is left to the library getter.
		JSONArray jsonUserArray = jsonObject.getJSONArray(UserList);

		userInforList = new ArrayList<SeeUserDto>();
		for (int index = 0; index < jsonUserArray.length(); index++) {
			JSONObject curJsonObject = jsonUserArray.getJSONObject(index);
			// Keys missing from an element leave the DTO's own field values in place, and the user
			// is still added.
			SeeUserDto dto = new SeeUserDto();
			if (curJsonObject.has(UserId)) {
				dto.userId = curJsonObject.getInt(UserId);
			}

			if (curJsonObject.has(UserName)) {
				dto.userName = curJsonObject.getString(UserName);
			}
			if (curJsonObject.has(GroupIdList)) {
				JSONArray jsonGroupIdArray = curJsonObject
						.getJSONArray(GroupIdList);
				int count = jsonGroupIdArray.length();
				for (int i = 0; i < count; i++) {
					int groupId = jsonGroupIdArray.getInt(i);
					// Appends to the DTO's existing groupId collection, which must therefore be
					// non-null once SeeUserDto is built; the ids keep their array order.
					dto.groupId.add(groupId);
				}
			}
			userInforList.add(dto);

		}
		if (jsonObject.has(UserDelList)) {
			JSONArray jsonUserDelArray = jsonObject.getJSONArray(UserDelList);
			userDellList = new ArrayList<Integer>();
			int count = jsonUserDelArray.length();
			for (int i = 0; i < count; i++) {
				int id = jsonUserDelArray.getInt(i);
				userDellList.add(id);
			}
		}
		// groupList is read only after the users and the user delete list, so a missing groupList
		// fails the parse after userInforList has already been filled.
		JSONArray jsonGroupArray = jsonObject.getJSONArray(GroupList);

		groupInforList = new ArrayList<SeeGroupDto>();

		for (int index = 0; index < jsonGroupArray.length(); index++) {
			JSONObject curJsonObject = jsonGroupArray.getJSONObject(index);
			// As with users, absent group keys leave the DTO's own field values, and the group is
			// still appended.
			SeeGroupDto dto = new SeeGroupDto();
			if (curJsonObject.has(GroupId)) {
				dto.groupId = curJsonObject.getInt(GroupId);
			}

			if (curJsonObject.has(GroupName)) {
				dto.groupName = curJsonObject.getString(GroupName);
			}

			if (curJsonObject.has(ParentGroupId)) {
				dto.parentGroupId = curJsonObject.getInt(ParentGroupId);
			}

			if (curJsonObject.has(GroupLevel)) {
				dto.groupLevel = curJsonObject.getInt(GroupLevel);
			}

			groupInforList.add(dto);
		}
		if (jsonObject.has(GroupDellList)) {
			JSONArray jsonGroupDelArray = jsonObject
					.getJSONArray(GroupDellList);
			groupDellList = new ArrayList<Integer>();
			int count = jsonGroupDelArray.length();
			for (int i = 0; i < count; i++) {
				int id = jsonGroupDelArray.getInt(i);
				groupDellList.add(id);
			}
		}
		// updateDate is kept as the raw string and stays null when the key is absent.
		if (jsonObject.has(UpdateDate)) {
			updateDate = jsonObject.getString(UpdateDate);
		}

	}

}

/*
 * Parses the group response. After the superclass has read the common fields, it collects the
 * user's group IDs, then builds one GroupDto per entry of groupList and marks each DTO whose
 * groupId is among those IDs. userGroupIds keeps the IDs in response order, duplicates included. A
 * HashSet of the same IDs serves the per-group membership check. A response without groupList ends
 * in JSONValidationException, while a missing userGroupIds only leaves an empty array.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;
import jp.ralnovio.abook.abv.bl.dto.GroupDto;

import org.json.adf.JSONArray;
import org.json.adf.JSONException;
import org.json.adf.JSONObject;

/**
 ACMSグループレスポンスjson。
 <code>
 {"httpStatus":200,"presentTime":"...","groupList":[{"groupId":1,"groupName":"全社","parentGroupId":0,"groupLevel":0},...],"userGroupIds":[1]}
 </code>
 */
public class GroupsJSON extends AcmsCommonJSON {

    public static final String GroupList = "groupList";
    public static final String GroupId = "groupId";
    public static final String GroupName = "groupName";
    public static final String ParentGroupId = "parentGroupId";
    public static final String GroupLevel = "groupLevel";
    public static final String UserGroupIds = "userGroupIds";

    /**
     グループリスト
     */
    public List<GroupDto> groupList;

    /**
     ユーザが所属するグループのID
     */
    public Integer[] userGroupIds;

    public GroupsJSON(String jsonString) throws AcmsException {
        super(jsonString);
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONValidationException, JSONException {
        super.parse(jsonObject);

        // 所属グループ（無い場合は空）
        Set<Integer> userGroups = new HashSet<Integer>();
        // The list keeps order and duplicates for userGroupIds, and the set above is only for
        // contains checks. Example: [3,1,3] gives userGroupIds {3,1,3} and the set {1,3}.
        List<Integer> userGroupIdList = new ArrayList<Integer>();
        if (jsonObject.has(UserGroupIds)) {
            JSONArray array = jsonObject.getJSONArray(UserGroupIds);
            for (int i = 0; i < array.length(); i++) {
                int id = array.getInt(i);
                userGroups.add(id);
                userGroupIdList.add(id);
            }
        }
        userGroupIds = userGroupIdList.toArray(new Integer[userGroupIdList.size()]);

        // This check comes after userGroupIds has been filled, so when it throws, userGroupIds is
        // already set but groupList has not been assigned.
        if (!jsonObject.has(GroupList)) {
            throw new JSONValidationException(jsonObject.toString(), String.format("%s property not found.", GroupList));
        }
        JSONArray array = jsonObject.getJSONArray(GroupList);
        groupList = new ArrayList<GroupDto>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject group = array.getJSONObject(i);
            GroupDto dto = new GroupDto();
            dto.groupId = getInt(group, GroupId);
            dto.groupName = getString(group, GroupName);
            dto.parentGroupId = getInt(group, ParentGroupId);
            // Only groupLevel is read with a fallback (0); groupId and parentGroupId use the form
            // without a default.
            dto.groupLevel = getInt(group, GroupLevel, 0);
            // Example: with userGroupIds [1], group 1 gets userGroupFlg true and group 5 gets
            // false.
            dto.userGroupFlg = userGroups.contains(dto.groupId);
            groupList.add(dto);
        }
    }
}

/*
 * Turns the groupList array of a response into WorkerGroupDto id/name pairs, kept in array order.
 * The list is created on every parse, so a response without groupList gives an empty list. Fields
 * are read through the base class's getInt and getString helpers rather than the JSONObject
 * getters.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.check;

import java.util.ArrayList;

import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsCommonJSON;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;
import jp.ralnovio.abook.abv.bl.dto.WorkerGroupDto;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

public class WorkerGroupJSON extends AcmsCommonJSON {

	private static final String GroupId = "groupId";
	private static final String GroupList = "groupList";
	private static final String GroupName = "groupName";
	public ArrayList<WorkerGroupDto> workerGroupList;

    public WorkerGroupJSON(String text) throws AcmsException {
        super(text);
    }

    @Override
    protected void parse(JSONObject root) throws JSONValidationException {
        workerGroupList = new ArrayList<>();

        if(root.has(GroupList))
        {
        	JSONArray array = root.getJSONArray(GroupList);
        	for(int i = 0; i < array.length(); i++)
        	{
        		JSONObject obj = array.getJSONObject(i);
        		WorkerGroupDto workerGroupDto = new WorkerGroupDto();
        		workerGroupDto.groupId = getInt(obj, GroupId);
        		workerGroupDto.groupName = getString(obj, GroupName);

        		workerGroupList.add(workerGroupDto);
        	}
        }

    }
}

/*
 * Parses a project-data response into the project's last edit time and one TaskDto per taskList
 * entry. Each task carries its id fields, status, hotspot JSON, and attached directions and report
 * data. Nested objects are kept as serialized JSON text rather than mapped field by field.
 * ProjectInspectDataJSON reuses these key constants and the two public fields but supplies its own
 * parse.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsCommonJSON;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.dto.TaskDirectionsDto;
import jp.ralnovio.abook.abv.bl.dto.TaskDto;
import jp.ralnovio.abook.abv.bl.dto.TaskReportDto;
import jp.ralnovio.adf.util.DateTimeUtil;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

public class ProjectDataJSON extends AcmsCommonJSON
{
	public static final String ProjectId = "projectId";
	public static final String ProjectLastEditDate = "projectLastEditDate";
	public static final String TaskList = "taskList";
	public static final String TaskId = "taskId";
	public static final String TaskKey = "taskKey";
	public static final String TaskCode = "taskCode";
	public static final String TaskStatus = "taskStatus";
	public static final String TaskDirectionsKey = "taskDirectionsKey";
	public static final String TaskDirectionsInfo = "taskDirectionsInfo";
	public static final String TaskReportKey = "taskReportKey";
	public static final String TaskReportInfo = "taskReportInfo";
	public static final String TaskHotspotInfo = "taskHotspotInfo";
	public static final String Task = "task";

	public Date lastEditDate;
	public List<TaskDto> taskDtoList;

	public ProjectDataJSON(String text) throws AcmsException
	{
		super(text);
	}

	@Override
    protected void parse(JSONObject root)
	{
		// Parsed with no has() check, using a format with seconds and the UTC zone argument.
		lastEditDate = DateTimeUtil.toDate(root.getString(ProjectLastEditDate), "UTC", "yyyy-MM-dd HH:mm:ss");
		// Always created, so a response without taskList yields an empty list.
		taskDtoList = new ArrayList<>();

		if(root.has(TaskList))
		{
			JSONArray array = root.getJSONArray(TaskList);
			for(int i = 0; i < array.length(); i++)
			{
				JSONObject task = array.getJSONObject(i);
				TaskDto taskDto = new TaskDto();
				// Both nested DTOs are created before any key is checked, so they are never null
				// on these TaskDtos even when the task has no directions or report keys.
				taskDto.taskDirectionsDto = new TaskDirectionsDto();
				taskDto.taskReportDto = new TaskReportDto();

				taskDto.projectId = task.getLong(ProjectId);
				taskDto.taskId = task.getLong(TaskId);
				taskDto.taskKey = task.getString(TaskKey);
				taskDto.taskCode = task.getString(TaskCode);
				taskDto.taskStatus = task.getInt(TaskStatus);
				// Hotspot info is read without a has() check and stored as serialized JSON text.
				taskDto.taskHotSpotInfo = task.getJSONObject(TaskHotspotInfo).toString();

				if(task.has(TaskDirectionsInfo))
				{
					taskDto.taskDirectionsDto.jsonData = task.getJSONObject(TaskDirectionsInfo).toString();
				}
				if(task.has(TaskDirectionsKey))
				{
					taskDto.taskDirectionsDto.attachedFileName = task.getString(TaskDirectionsKey);
				}
				if(task.has(TaskReportInfo))
				{
					// A report sent as a string is stored as null, so jsonData only ever holds
					// serialized object payloads.
					if(task.get(TaskReportInfo) instanceof String){
						// タスクレポートが文字列で送られてきた場合は null に補正する
						taskDto.taskReportDto.jsonData = null;
					}else{
						taskDto.taskReportDto.jsonData = task.getJSONObject(TaskReportInfo).toString();
					}
				}
				if(task.has(TaskReportKey))
				{
					taskDto.taskReportDto.attachedFileName = task.getString(TaskReportKey);
				}
				taskDtoList.add(taskDto);
			}
		}
	}
}

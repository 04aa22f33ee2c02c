/*
 * Parses the inspection variant of a project-data response. It reuses ProjectDataJSON's fields and
 * key names but replaces parse entirely, so taskCode, taskStatus and directions data are not read.
 * Each task instead carries a taskReportId and a list of InspectTaskReportDto entries built from
 * its reportList. Each entry is stamped with its task's key and report id.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.check;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.dto.InspectTaskReportDto;
import jp.ralnovio.abook.abv.bl.dto.TaskDirectionsDto;
import jp.ralnovio.abook.abv.bl.dto.TaskDto;
import jp.ralnovio.abook.abv.bl.dto.TaskReportDto;
import jp.ralnovio.adf.util.DateTimeUtil;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

public class ProjectInspectDataJSON extends ProjectDataJSON
{
    public static final String TaskReportId = "taskReportId";
    /**
     * Same names and values as the constants in ProjectDataJSON, redeclared in this class.
     */
    public static final String TaskReportKey = "taskReportKey";
    public static final String TaskReportInfo = "taskReportInfo";
    public static final String ReportList = "reportList";
    public static final String TaskReportInfoId = "taskReportInfoId";
    public static final String ReportStartDate = "reportStartDate";
    public static final String ReportEndDate = "reportEndDate";

    /**
     * Reassigned for every task, so after parse it refers to the last task's list; each task's own
     * list is held on its TaskDto.
     */
    public List<InspectTaskReportDto> reportDtoList;

    public ProjectInspectDataJSON(String text) throws AcmsException
    {
        super(text);
    }

    @Override
    protected void parse(JSONObject root)
    {
        // super.parse is not called, so this line and the task loop repeat the parent's setup.
        lastEditDate = DateTimeUtil.toDate(root.getString(ProjectLastEditDate), "UTC", "yyyy-MM-dd HH:mm:ss");

        taskDtoList = new ArrayList<>();
        if (root.has(TaskList))
        {
            JSONArray array = root.getJSONArray(TaskList);
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject task = array.getJSONObject(i);
                TaskDto taskDto = new TaskDto();
                taskDto.taskDirectionsDto = new TaskDirectionsDto();
                taskDto.taskReportDto = new TaskReportDto();

                taskDto.projectId = task.getLong(ProjectId);
                taskDto.taskId = task.getLong(TaskId);
                taskDto.taskKey = task.getString(TaskKey);
                taskDto.taskReportId = task.getInt(TaskReportId);

                // Unlike in the parent, hotspot info is optional here and defaults to an empty
                // string.
                if (task.has(TaskHotspotInfo))
                {
                    taskDto.taskHotSpotInfo = task.getJSONObject(TaskHotspotInfo).toString();
                } else
                {
                    taskDto.taskHotSpotInfo = "";
                }

                // A fresh list per task, so tasks without reportList get an empty list, never
                // null.
                reportDtoList = new ArrayList<>();
                if (task.has(ReportList))
                {
                    JSONArray reportArray = task.getJSONArray(ReportList);

                    for (int r = 0; r < reportArray.length(); r++)
                    {
                        JSONObject rObj = reportArray.getJSONObject(r);

                        InspectTaskReportDto inspectTaskReportDto = new InspectTaskReportDto();
                        // Copied from the parent task so each report can be matched back to it
                        // without the TaskDto.
                        inspectTaskReportDto.taskKey = taskDto.taskKey;
                        inspectTaskReportDto.taskReportId = taskDto.taskReportId;
                        inspectTaskReportDto.taskReportInfoId = rObj.getInt(TaskReportInfoId);
                        // Report dates are parsed without the UTC zone argument that lastEditDate
                        // uses.
                        inspectTaskReportDto.reportStartDate = DateTimeUtil.toDate(rObj.getString(ReportStartDate), "yyyy-MM-dd HH:mm:ss");
                        inspectTaskReportDto.reportEndDate = DateTimeUtil.toDate(rObj.getString(ReportEndDate), "yyyy-MM-dd HH:mm:ss");

                        if (rObj.has(TaskReportInfo))
                        {
                            // Three shapes are accepted: a string is stored as is, an object is
                            // serialized, and any other value becomes an empty string, as does a
                            // missing key.
                            Object obj = rObj.get(TaskReportInfo);
                            if (obj instanceof String)
                            {
                                inspectTaskReportDto.jsonData = (String) obj;
                            } else if (obj instanceof JSONObject)
                            { //通常
                                inspectTaskReportDto.jsonData = ((JSONObject) obj).toString();
                            } else
                            {
                                inspectTaskReportDto.jsonData = "";
                            }
                        } else
                        {
                            inspectTaskReportDto.jsonData = "";
                        }
                        if (rObj.has(TaskReportKey))
                        {
                            inspectTaskReportDto.attachedFileName = rObj.getString(TaskReportKey);
                        }

                        reportDtoList.add(inspectTaskReportDto);
                    }

                }

                // Assigned even when empty, so every inspection task carries a list.
                taskDto.InspectTaskReportList = reportDtoList;

                taskDtoList.add(taskDto);
            }
        }
    }
}

/*
 * Parses a project-list response into ProjectDto records, one per projectList entry. Each record
 * gets dates parsed as UTC and optional settings copied only when present. It also gets a
 * projectContentDtoList that combines the project's own content with its related contents, and a
 * pushMessageList of its attached messages. Fields whose keys are absent keep whatever ProjectDto
 * starts them with, except reportUpdateType, which is set to 0.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.check;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsCommonJSON;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.dto.ProjectContentDto;
import jp.ralnovio.abook.abv.bl.dto.ProjectDto;
import jp.ralnovio.abook.abv.bl.dto.PushMessageDto;
import jp.ralnovio.adf.util.DateTimeUtil;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

public class ProjectListJSON extends AcmsCommonJSON {
    public static final String ProjectList = "projectList";
    public static final String ProjectId = "projectId";
    public static final String ProjectName = "projectName";
    public static final String ProjectDescriptions = "projectDescriptions";
    public static final String ProjectStartDate = "projectStartDate";
    public static final String ProjectEndDate = "projectEndDate";
    public static final String ProjectStatus = "projectStatus";
    public static final String DecisionType = "decisionType";
    public static final String DecisionStatus = "decisionStatus";
    public static final String ProjectType = "projectType";
    public static final String ProjectReportType = "projectReportType";
    public static final String ProjectLastEditDate = "projectLastEditDate";
    public static final String ReportUpdateType = "reportUpdateType";
    public static final String EnableReportUpdate = "enableReportUpdate";
    public static final String ReportCycle = "reportCycle";
    public static final String ContentId = "contentId";
    public static final String RelatedContentList = "relatedContentList";
    public static final String PushMessageId = "pushMessageId";
    public static final String PushMessageList = "pushMessageList";
    public static final String PushSendLoginId = "pushSendLoginId";
    public static final String PushSendDate = "pushSendDate";
    public static final String PushMessage = "pushMessage";

    public List<ProjectDto> projectList;
    public ProjectListJSON(String text) throws AcmsException {
        super(text);
    }

    @Override
    protected void parse(JSONObject root) {
        // Always created, so an absent projectList yields an empty list.
        projectList = new ArrayList<ProjectDto>();

        if(root.has(ProjectList))
        {
            JSONArray array = root.getJSONArray(ProjectList);
            for(int i = 0; i < array.length(); i++)
            {
                JSONObject project = array.getJSONObject(i);
                ProjectDto dto = new ProjectDto();

                // Created before any content is read, so a project with no content keys still has
                // an empty list.
                dto.projectContentDtoList = new ArrayList<ProjectContentDto>();

                dto.projectId = project.getLong(ProjectId);
                dto.projectName = project.getString(ProjectName);
                dto.projectDescriptions = project.getString(ProjectDescriptions);
                // Start and end dates carry no time part and are parsed with the UTC zone
                // argument.
                dto.projectStartDate = DateTimeUtil.toDate(project.getString(ProjectStartDate), "UTC", "yyyy-MM-dd");
                dto.projectEndDate = DateTimeUtil.toDate(project.getString(ProjectEndDate), "UTC", "yyyy-MM-dd");
                dto.projectType = project.getInt(ProjectType);
                //reportUpdateType がない場合は 0
                dto.reportUpdateType = project.has(ReportUpdateType) ? project.getInt(ReportUpdateType) : 0;

                // The optional keys below are assigned only when present; otherwise the DTO fields
                // are left untouched.
                if(project.has(ProjectLastEditDate))
                {
                    dto.lastEditDate = DateTimeUtil.toDate(project.getString(ProjectLastEditDate), "UTC", "yyyy-MM-dd HH:mm:ss");
                }

                if(project.has(ProjectReportType))
                {
                    dto.projectReportType = project.getInt(ProjectReportType);
                }

                if(project.has(ReportCycle))
                {
                    dto.reportCycle = project.getInt(ReportCycle);
                }

                if(project.has(EnableReportUpdate))
                {
                    dto.enableReportUpdate = project.getInt(EnableReportUpdate);
                }

                // The project's own content goes first and is flagged true; related contents
                // follow and are flagged false. For contentId 10 with related ids 11 and 12, the
                // list is 10 (true), 11 (false), 12 (false).
                if(project.has(ContentId)){
                    ProjectContentDto projectContentDto = new ProjectContentDto();
                    projectContentDto.projectId = project.getLong(ProjectId);
                    projectContentDto.contentId = project.getLong(ContentId);//コンテンツセットのID
                    projectContentDto.projectContentFlg = true;

                    dto.projectContentDtoList.add(projectContentDto);
                }

                // relatedContentList is read without a has() check; the loop runs only when the
                // returned array is non-null.
                JSONArray relatedContentArray = project.getJSONArray(RelatedContentList);
                if(relatedContentArray != null)
                {
                    for(int rc = 0; rc < relatedContentArray.length(); rc++)
                    {
                        ProjectContentDto projectContentDto = new ProjectContentDto();
                        projectContentDto.projectId = project.getLong(ProjectId);
                        // Read with getInt here, while the project's own contentId uses getLong;
                        // both fill the same field.
                        projectContentDto.contentId = relatedContentArray.getJSONObject(rc).getInt(ContentId);//コンテンツセットのID
                        projectContentDto.projectContentFlg = false;

                        dto.projectContentDtoList.add(projectContentDto);
                    }
                }

                // pushMessageList is assigned only when this array is non-null, and starts empty
                // before the loop fills it.
                JSONArray pushMessageArray = project.getJSONArray(PushMessageList);
                if (pushMessageArray != null)
                {
                    dto.pushMessageList = new ArrayList<PushMessageDto>();
                    for (int pm = 0; pm < pushMessageArray.length(); pm++)
                    {
                        // The loop stops at the first empty object, so it and every entry after it
                        // are dropped; an array holding one empty object yields an empty list.
                        if (pushMessageArray.getJSONObject(pm).length() == 0)
                        {//空のPushMessageLIstが対策
                            break;
                        }
                        PushMessageDto pushMessageDto = new PushMessageDto();
                        pushMessageDto.pushMessageId = pushMessageArray.getJSONObject(pm).getLong(PushMessageId);
                        // Taken from the already-parsed project rather than from the message
                        // object.
                        pushMessageDto.projectId = dto.projectId;
                        pushMessageDto.pushSendLoginId = pushMessageArray.getJSONObject(pm).getString(PushSendLoginId);
                        // The send date is parsed without the UTC zone argument used for the
                        // project dates.
                        pushMessageDto.pushSendDate = DateTimeUtil.toDate(pushMessageArray.getJSONObject(pm).getString(PushSendDate), "yyyy-MM-dd HH:mm:ss");
                        pushMessageDto.pushMessage = pushMessageArray.getJSONObject(pm).getString(PushMessage);
                        // Every message starts unread.
                        pushMessageDto.readingFlg = false;

                        dto.pushMessageList.add(pushMessageDto);
                    }
                }

                projectList.add(dto);
            }
        }
    }
}

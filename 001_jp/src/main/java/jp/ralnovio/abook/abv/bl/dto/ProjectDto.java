/*
 * Project record holding dates, type, lock and sync flags and report settings, plus in-memory
 * lists of its contents, tasks and push messages. The insert array carries fourteen columns. The
 * update array carries the thirteen non-key ones, then projectId. contentId, reportPeriod,
 * reportCount and the three lists are in neither array. equalsLastEdit tells whether another copy
 * has the same ID and last edit date.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;
import java.util.List;

public class ProjectDto extends AbstractDto {
    public Long contentId;
    public Long projectId;
    public String projectName;
    public String projectDescriptions;
    public Date projectStartDate;
    public Date projectEndDate;
    public int projectType;
    public String reportPeriod;
    public Date lastEditDate;
    public boolean contentCreatingFlg;
    public boolean editLockFlg;
    public boolean needSyncFlg;
    public int reportUpdateType; //报告更新类型
    public int projectReportType; //报告类型
    public int reportCount; //指定报告次数
    public int reportCycle; //指定报告周期
    public int enableReportUpdate; //启用报告更新

    public List<ProjectContentDto> projectContentDtoList;
    public List<TaskDto> taskDtoList;
    public List<PushMessageDto> pushMessageList;

    /**
     * Whether the given project has the same project ID and last edit date.
     *
     * @param dto project to compare with
     * @return true if both the project ID and the last edit date are equal
     */
    public boolean equalsLastEdit(ProjectDto dto) {
        // A null argument returns false before any field is read; this object's projectId and
        // lastEditDate must be non-null, because equals is called on them.
        if (dto == null) {
            return false;
        } else {
            // Long.equals compares values, so two distinct Long objects both holding 42 match, and
            // a null dto.projectId gives false.
            if (projectId.equals(dto.projectId)) {
                // Date.equals compares millisecond times, so two dates one millisecond apart count
                // as different.
                if (lastEditDate.equals(dto.lastEditDate)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    @Override
    public Object[] getInsertValues() {
        return new Object[]{
                projectId,
                projectName,
                projectDescriptions,
                projectStartDate,
                projectEndDate,
                projectType,
                lastEditDate,
                contentCreatingFlg,
                editLockFlg,
                needSyncFlg,
                reportUpdateType,
                projectReportType,
                reportCycle,
                enableReportUpdate
        };
    }

    @Override
    public Object[] getUpdateValues() {
        return new Object[]{
                projectName,
                projectDescriptions,
                projectStartDate,
                projectEndDate,
                projectType,
                lastEditDate,
                contentCreatingFlg,
                editLockFlg,
                needSyncFlg,
                reportUpdateType,
                projectReportType,
                reportCycle,
                enableReportUpdate,
                projectId
        };
    }

    @Override
    public String[] getKeyValues() {
        // A null projectId yields the key "null".
        return new String[]{("" + projectId)};
    }
}

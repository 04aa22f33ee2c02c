/*
 * Task row keyed by taskKey, carrying its ID, project, code, status and hotspot info, plus
 * in-memory links to its directions, report and inspection reports. equals and hashCode use only
 * taskKey, so hash-based collections treat two objects with the same key as one task.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.List;
import java.util.Objects;

public class TaskDto extends AbstractDto {
    public String taskKey;
    public Long taskId;
    public Long projectId;
    public String taskCode;
    public Integer taskStatus;
    public String taskHotSpotInfo;
    public boolean delFlg;
    public TaskDirectionsDto taskDirectionsDto;
    public TaskReportDto taskReportDto;
    public List<InspectTaskReportDto> InspectTaskReportList;
    public int taskReportId;

    @Override
    public Object[] getInsertValues() {
        return new Object[]{
                taskKey, taskId, projectId, taskCode, taskStatus, taskHotSpotInfo
        };
    }

    @Override
    public Object[] getUpdateValues() {
        // delFlg is in this array but not in the insert array; taskKey comes last.
        return new Object[]{
                taskId, projectId, taskCode, taskStatus, taskHotSpotInfo, delFlg, taskKey
        };
    }

    @Override
    public String[] getKeyValues() {
        return new String[]{"" + taskKey};
    }

    /**
     * Tasks with the same taskKey are the same task (the other columns are updated).
     */
    @Override
    public boolean equals(Object o) {
        // Objects.equals makes two tasks with a null taskKey equal, and subclasses also pass the
        // instanceof test.
        return o instanceof TaskDto && Objects.equals(taskKey, ((TaskDto) o).taskKey);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null taskKey hashes to 0.
        return Objects.hashCode(taskKey);
    }
}

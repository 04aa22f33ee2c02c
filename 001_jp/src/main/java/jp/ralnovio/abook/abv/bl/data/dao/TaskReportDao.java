/*
 * Reads and writes t_task_report, one row per task key with report JSON, attachment names and send
 * flags, in the same shape as the directions table. Project queries join t_task on task_key; the
 * send queries return rows with data_send_flg 1 for a project or for one task, and
 * isExistSendTaskData tests the project-wide list for emptiness. It also offers unfiltered reads
 * and a delete of every report row.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.TaskReportDto;

public class TaskReportDao extends AbstractDao {

    private static final String TAG = TaskReportDao.class.getSimpleName();


    TaskReportDao() {
        super();
    }

    /**
     * As for directions, task_hotspot_info and del_flg are set only when the result includes them,
     * such as the t_task columns from the select * joins.
     */
    @Override
    protected TaskReportDto convert(final Cursor c) {
        TaskReportDto dto = new TaskReportDto();
        final int taskKey = c.getColumnIndex("task_key");
        if (taskKey != -1) dto.taskKey = c.getString(taskKey);
        final int jsonData = c.getColumnIndex("json_data");
        if (jsonData != -1) dto.jsonData = c.getString(jsonData);
        final int attachedFileName = c.getColumnIndex("attached_file_name");
        if (attachedFileName != -1) dto.attachedFileName = c.getString(attachedFileName);
        final int locAttachedFileName = c.getColumnIndex("local_attached_file_name");
        if (locAttachedFileName != -1) dto.localAttachedFileName = c.getString(locAttachedFileName);
        final int attachedFileSendFlg = c.getColumnIndex("attached_file_send_flg");
        if (attachedFileSendFlg != -1) dto.attachedFileSendFlg = toBool(c.getInt(attachedFileSendFlg));
        final int dataSendFlg = c.getColumnIndex("data_send_flg");
        if (dataSendFlg != -1) dto.dataSendFlg = toBool(c.getInt(dataSendFlg));
        final int hotSpotInfo = c.getColumnIndex("task_hotspot_info");
        if (hotSpotInfo != -1) dto.taskHotSpotInfo = c.getString(hotSpotInfo);
        final int delFlg = c.getColumnIndex("del_flg");
        if (delFlg != -1) dto.delFlg = toBool(c.getInt(delFlg));
        return dto;
    }


    public void insert(final TaskReportDto dto) {
        // Uses the same column order as the directions insert, so getInsertValues must supply six
        // values in this order.
        insert("insert into t_task_report (task_key, json_data, attached_file_name, local_attached_file_name, attached_file_send_flg, data_send_flg) values (?,?,?,?,?,?)", dto.getInsertValues());
    }

    public List<TaskReportDto> getTaskReportByProjectId(Long projectId) {
        StringBuilder sb = new StringBuilder();
        sb.append(" select ttr.* ");
        sb.append(" from t_task_report ttr ");
        sb.append(" inner join ");
        sb.append("     t_task tt ");
        sb.append("         ON tt.task_key == ttr.task_key ");
        // Reports of tasks flagged deleted are excluded, and only ttr columns come back.
        sb.append("         WHERE tt.del_flg = 0");
        sb.append("         AND tt.project_id = ?");

        return rawQueryGetDtoList(sb.toString(), new String[]{"" + projectId}, TaskReportDto.class);
    }

    public TaskReportDto getTaskReport(String task_key) {
        // A null key becomes the text "null" through the string concatenation, so the query looks
        // for that text rather than for a null key.
        return rawQueryGetDto("select * from t_task_report where task_key=?", new String[]{"" + task_key}, TaskReportDto.class);
    }

    public boolean update(final TaskReportDto dto) {
        // True when a report row for the task key changed; task_key must be the last of
        // getUpdateValues.
        return update("update t_task_report set json_data=?, attached_file_name=?, local_attached_file_name=?, attached_file_send_flg=?, data_send_flg=? where task_key=?",
                dto.getUpdateValues()) > 0;
    }

    public boolean isExistSendTaskData(Long projectId) {
        // Loads the whole sendable list to decide whether anything is pending.
        return getSendableTaskData(projectId).size() > 0;
    }


    public List<TaskReportDto> getSendableTaskData(Long projectId) {
        StringBuilder sb = new StringBuilder();
        sb.append(" select * ");
        sb.append(" from t_task_report ttr ");
        sb.append(" inner join ");
        sb.append("     t_task tt ");
        sb.append("         ON tt.task_key == ttr.task_key ");
        // There is no del_flg check on t_task here, so reports of deleted tasks still count as
        // sendable.
        sb.append("         WHERE ttr.data_send_flg = 1");
        sb.append("         AND tt.project_id = ?");

        return rawQueryGetDtoList(sb.toString(), new String[]{"" + projectId}, TaskReportDto.class);
    }

    public List<TaskReportDto> getSendableTaskData(Long projectId, String taskKey) {
        StringBuilder sb = new StringBuilder();
        sb.append(" select * ");
        sb.append(" from t_task_report ttr ");
        sb.append(" inner join ");
        sb.append("     t_task tt ");
        sb.append("         ON tt.task_key == ttr.task_key ");
        sb.append("         WHERE ttr.data_send_flg = 1");
        sb.append("         AND tt.project_id = ?");
        sb.append("         AND tt.task_key = ?");

        // Project id binds first, task key second.
        return rawQueryGetDtoList(sb.toString(), new String[]{"" + projectId, "" + taskKey}, TaskReportDto.class);
    }

    public String getTaskReportAttachedFileName(String task_key) {
        // Gives the local attachment name, not attached_file_name.
        return rawQueryGetString("select local_attached_file_name from t_task_report where task_key=?", new String[]{"" + task_key});
    }

    public List<TaskReportDto> selectByTaskKey(String taskKey) {
        StringBuilder sb = new StringBuilder();
        sb.append("select * from t_task_report");
        sb.append(" where task_key=?");

        // taskKey is passed as is, without the "" + conversion the other lookups use.
        return rawQueryGetDtoList(sb.toString(), new String[]{taskKey}, TaskReportDto.class);
    }

    public List<TaskReportDto> selectAll() {
        StringBuilder sb = new StringBuilder();
        sb.append("select * from t_task_report");

        // No arguments and no filter: this returns every report row, whatever its task or flags.
        return rawQueryGetDtoList(sb.toString(), null, TaskReportDto.class);
    }


    public void deleteAll() {
        // With no where clause, the delete is not limited to any task key.
        delete("t_task_report", null, null);
    }

}

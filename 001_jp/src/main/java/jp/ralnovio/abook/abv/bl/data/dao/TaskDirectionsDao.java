/*
 * Reads and writes t_task_directions, one row per task_key holding JSON data and attachment file
 * names with their send flags. Project-level queries join t_task on task_key to filter by project,
 * and the send queries pick rows whose data_send_flg is 1, either for a whole project or for one
 * task; isExistSendTaskData builds on the project-wide one.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.TaskDirectionsDto;

public class TaskDirectionsDao extends AbstractDao {

    private static final String TAG = TaskDirectionsDao.class.getSimpleName();


    TaskDirectionsDao() {
        super();
    }

    /**
     * task_hotspot_info and del_flg are filled only when the result carries them, as in the select
     * * joins below, where they come along with the t_task columns.
     */
    @Override
    protected TaskDirectionsDto convert(final Cursor c) {
        TaskDirectionsDto dto = new TaskDirectionsDto();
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

    public void insert(final TaskDirectionsDto dto) {
        // The send flags are set at insert time; task_hotspot_info and del_flg are not written by
        // this insert.
        insert("insert into t_task_directions (task_key, json_data, attached_file_name, local_attached_file_name, attached_file_send_flg, data_send_flg) values (?,?,?,?,?,?)", dto.getInsertValues());
    }

    public List<TaskDirectionsDto> getTaskDirectionsByProjectId(Long projectId) {
        StringBuilder sb = new StringBuilder();
        sb.append(" select ttd.* ");
        sb.append(" from t_task_directions ttd ");
        sb.append(" inner join ");
        sb.append("     t_task tt ");
        // In SQLite == is the same as =, so this is a plain equality join on task_key.
        sb.append("         ON tt.task_key == ttd.task_key ");
        // Directions of tasks flagged deleted are left out; only ttd columns are selected, so the
        // DTO gets no t_task fields here.
        sb.append("         WHERE tt.del_flg = 0");
        sb.append("         AND tt.project_id = ?");

        return rawQueryGetDtoList(sb.toString(), new String[]{"" + projectId}, TaskDirectionsDto.class);
    }


    public TaskDirectionsDto getTaskDirections(String task_key) {
        return rawQueryGetDto("select * from t_task_directions where task_key=?", new String[]{"" + task_key}, TaskDirectionsDto.class);
    }

    public String getTaskDirectionsAttachedFileName(String task_key) {
        // Returns the local attachment name, not attached_file_name.
        return rawQueryGetString("select local_attached_file_name from t_task_directions where task_key=?", new String[]{"" + task_key});
    }

    public boolean update(final TaskDirectionsDto dto) {
        // True when a row with that task_key was changed; getUpdateValues must end with task_key,
        // after the five set values.
        return update("update t_task_directions set json_data=?, attached_file_name=?, local_attached_file_name=?, attached_file_send_flg=?, data_send_flg=? where task_key=?",
                dto.getUpdateValues()) > 0;
    }

    public boolean isExistSendTaskData(Long projectId) {
        // Fetches the full sendable list just to test whether it is empty.
        return getSendableTaskData(projectId).size() > 0;
    }

    public List<TaskDirectionsDto> getSendableTaskData(Long projectId) {
        StringBuilder sb = new StringBuilder();
        sb.append(" select * ");
        sb.append(" from t_task_directions ttd ");
        sb.append(" inner join ");
        sb.append("     t_task tt ");
        sb.append("         ON tt.task_key == ttd.task_key ");
        // Unlike the by-project read, this does not check tt.del_flg; select * also brings in
        // t_task's columns, including its del_flg.
        sb.append("         WHERE ttd.data_send_flg = 1");
        sb.append("         AND tt.project_id = ?");

        return rawQueryGetDtoList(sb.toString(), new String[]{"" + projectId}, TaskDirectionsDto.class);
    }

    public List<TaskDirectionsDto> getSendableTaskData(Long projectId, String taskKey) {

        StringBuilder sb = new StringBuilder();
        sb.append(" select * ");
        sb.append(" from t_task_directions ttd ");
        sb.append(" inner join ");
        sb.append("     t_task tt ");
        sb.append("         ON tt.task_key == ttd.task_key ");
        sb.append("         WHERE ttd.data_send_flg = 1");
        sb.append("         AND tt.project_id = ?");
        sb.append("         AND tt.task_key = ?");

        // Arguments follow placeholder order: project id first, then task key.
        return rawQueryGetDtoList(sb.toString(), new String[]{"" + projectId, "" + taskKey}, TaskDirectionsDto.class);
    }

}

/*
 * Stores tasks in t_task keyed by task_key and removes each task's dependent rows in the
 * directions and report tables. Reads per project come in an active-only variant (del_flg 0) and
 * an all-rows variant, while delete and deleteTaskData clear rows by task key across the related
 * tables.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.TaskDto;

public class TaskDao extends AbstractDao {

	private static final String TAG = TaskDao.class.getSimpleName();


	TaskDao() {
		super();
	}

	/**
	 * del_flg is read as an int and converted with toBool; any column missing from the result
	 * leaves its field untouched.
	 */
	@Override 
	protected TaskDto convert(final Cursor c) {
		TaskDto dto = new TaskDto();
		final int taskKey = c.getColumnIndex("task_key");
		if(taskKey != -1) dto.taskKey = c.getString(taskKey);
		final int taskId = c.getColumnIndex("task_id");
		if(taskId != -1) dto.taskId = c.getLong(taskId);
		final int projectId = c.getColumnIndex("project_id");
		if(projectId != -1) dto.projectId = c.getLong(projectId);
		final int taskCode = c.getColumnIndex("task_code");
		if(taskCode != -1) dto.taskCode = c.getString(taskCode);
		final int taskStatus = c.getColumnIndex("task_status");
		if(taskStatus != -1) dto.taskStatus = c.getInt(taskStatus);
		final int taskHotSpotInfo = c.getColumnIndex("task_hotspot_info");
		if(taskHotSpotInfo != -1) dto.taskHotSpotInfo = c.getString(taskHotSpotInfo);
		final int delFlg = c.getColumnIndex("del_flg");
		if(delFlg != -1) dto.delFlg = toBool(c.getInt(delFlg));
		return dto;
	}


	public List<TaskDto> selectTaskByProjectId(Long projectId) {
		// Returns only tasks not flagged deleted; selectAllTaskByProjectId below drops that
		// filter.
		return rawQueryGetDtoList("select * from t_task where project_id = ? and del_flg = 0 ", new String[]{"" + projectId}, TaskDto.class);

	}

	public List<TaskDto> selectAllTaskByProjectId(Long projectId) {
		return rawQueryGetDtoList("select * from t_task where project_id = ? ", new String[]{"" + projectId}, TaskDto.class);

	}

	public TaskDto getTaskByTaskKey(String taskKey) {
		return rawQueryGetDto("select * from t_task where task_key=?", new String[]{"" + taskKey}, TaskDto.class);

	}


	public void insert(final TaskDto dto) {
		// del_flg is not in the column list, so a new row takes whatever the table defines for it.
		insert("insert into t_task (" +
				"task_key, " +
				"task_id, " +
				"project_id, " +
				"task_code, " +
				"task_status, " +
				"task_hotspot_info) " +
				"values (?,?,?,?,?,?)", dto.getInsertValues());
	}


	public boolean update(final TaskDto dto) {
		// True when at least one row matched task_key, which getUpdateValues must supply last,
		// after the six set values.
		return update("update t_task set " +
				"task_id=?, " +
				"project_id=?, " +
				"task_code=?, " +
				"task_status=?, " +
				"task_hotspot_info=?, " +
				"del_flg=?" +
				"where " +
				"task_key=?", dto.getUpdateValues()) > 0;
	}


	public void deleteTaskData(String taskKey, boolean isTask) {
		String[] args = new String[]{"" + taskKey};
		// With isTask true the t_task row and its directions are removed; otherwise only report
		// rows go and the t_task row stays.
		if (isTask) {
			//指示
			delete("t_task", "task_key=?", args);
			delete("t_task_directions", "task_key=?", args);
			delete("t_task_directions_items", "task_key=?", args);
		} else {
			//報告
			delete("t_task_report", "task_key=?", args);
			delete("t_task_report_items", "task_key=?", args);
		}
	}

	/**
	 * Removes the rows for the task key from six tables, covering directions, reports and
	 * inspection reports; the last delete builds its argument from taskKey directly rather than
	 * from getKeyValues.
	 */
	public void delete(final TaskDto dto) {
		//指示
		delete("t_task", "task_key=?", dto.getKeyValues());
		delete("t_task_directions", "task_key=?", dto.getKeyValues());
		delete("t_task_directions_items", "task_key=?", dto.getKeyValues());
		//報告
		delete("t_task_report", "task_key=?", dto.getKeyValues());
		delete("t_task_report_items", "task_key=?", dto.getKeyValues());
		//点検報告
		delete("t_inspect_task_report", "task_key=?", new String[]{dto.taskKey});
	}
}

/*
 * Maps rows of t_task_report_items to TaskReportItemsDto and runs the insert, lookup and update
 * statements for them through the query helpers of AbstractDao. A row is identified by task_key
 * and item_key together and holds one input_value. The list helpers build each DTO by calling
 * convert on the cursor.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.TaskReportItemsDto;

public class TaskReportItemsDao extends AbstractDao {
	/**
	 * Package-private constructor, so only code in the dao package can create instances.
	 */
	TaskReportItemsDao(){}

	@Override
	protected TaskReportItemsDto convert(Cursor cursor) {
		TaskReportItemsDto dto = new TaskReportItemsDto();
		int columnIndex;

		// A column missing from the result set gives index -1 and leaves the DTO field at its
		// default, so a select of only some columns still converts.
		columnIndex = cursor.getColumnIndex("task_key");
		if(columnIndex != -1){
			dto.taskKey = cursor.getString(columnIndex);
		}
		columnIndex = cursor.getColumnIndex("item_key");
		if(columnIndex != -1){
			dto.itemKey = cursor.getString(columnIndex);
		}
		columnIndex = cursor.getColumnIndex("input_value");
		if(columnIndex != -1){
			dto.inputValue = cursor.getString(columnIndex);
		}

		return dto;
	}

	public void insertTaskReportItems(TaskReportItemsDto dto){
		String sql = "insert into t_task_report_items (task_key, item_key, input_value) values (?,?,?)";
		insert(sql, dto.getInsertValues());
	}
	
	//TaskKeyに所属するTaskReportItemを全て取得する
	//引数：TaskKey
	public List<TaskReportItemsDto> getTaskReportItemByTaskKey(String taskKey) {
		String sql = "select * from t_task_report_items "
				+ "where task_key=?";
		String[] selectionArgs = new String[] {taskKey+""};
		return rawQueryGetDtoList(sql, selectionArgs, TaskReportItemsDto.class);
	}

	//ProjectIdに所属するTaskReportItemを全て取得する
	//引数：ProjectId
	public List<TaskReportItemsDto> getTaskReportItemByProjectId(Long projectId) {
		// Only tasks of the given project with del_flg 0 are joined. distinct removes the
		// duplicate item rows the join would produce if several t_task rows shared one task_key.
		String sql = " select distinct ttri.* "
				+ " from t_task_report_items ttri "
				+ " inner join "
				+ "     t_task tt "
				+ "         ON tt.task_key == ttri.task_key "
				+ "         WHERE tt.del_flg = 0"
				+ "         AND tt.project_id = ?";
		String[] selectionArgs = new String[] {projectId+""};
		return rawQueryGetDtoList(sql, selectionArgs, TaskReportItemsDto.class);
	}

	/**
	 * Matches on both item_key and task_key and changes only input_value. Returns false when no
	 * row matched and inserts nothing in that case, so a new item must go through
	 * insertTaskReportItems.
	 */
	public boolean updateTaskReportItems(TaskReportItemsDto dto){
		String sql = "update t_task_report_items set input_value=? where item_key=? and task_key=? ";
		long ret = update(sql, dto.getUpdateValues());
		return ret > 0;
	}
}

/*
 * Stores report JSON payloads waiting to be sent in t_task_report_send, one row per saved payload,
 * under an integer task_report_send_id that this class assigns itself. Rows are grouped either by
 * task key alone or by task key, report id and report start date. insert takes the next free id.
 * update finds the newest row of a group and rewrites its data. The query methods return rows in
 * id order, and the count methods count rows within a project by joining t_task.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.TaskReportSendDto;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.StringUtil;

public class TaskReportSendDao extends AbstractDao {
	private static final String TAG = "TaskReportSendDao";
	@Override
	protected TaskReportSendDto convert(Cursor cursor) {
		TaskReportSendDto dto = new TaskReportSendDto();
		int columnIndex;

		columnIndex = cursor.getColumnIndex("task_report_send_id");
		if(columnIndex != -1){
			dto.taskReportSendId = cursor.getInt(columnIndex);
		}
		columnIndex = cursor.getColumnIndex("task_key");
		if(columnIndex != -1){
			dto.taskKey = cursor.getString(columnIndex);
		}
		columnIndex = cursor.getColumnIndex("task_report_id");
		if(columnIndex != -1){
			dto.taskReportId = cursor.getInt(columnIndex);
		}
		columnIndex = cursor.getColumnIndex("report_start_date");
		if(columnIndex != -1){
			dto.reportStartDate = cursor.getString(columnIndex);
		}
		columnIndex = cursor.getColumnIndex("json_data");
		if(columnIndex != -1){
			dto.jsonData = cursor.getString(columnIndex);
		}
		columnIndex = cursor.getColumnIndex("save_date");
		if(columnIndex != -1){
			// save_date text is parsed as UTC in the yyyy-MM-dd HH:mm:ss form, so it has to be
			// stored in that form to read back as a date.
			dto.saveDate = DateTimeUtil.toDate(cursor.getString(columnIndex), "UTC", "yyyy-MM-dd HH:mm:ss");
		}
		columnIndex = cursor.getColumnIndex("delete_flg");
		if(columnIndex != -1){
			dto.deleteFlg = toBool(cursor.getInt(columnIndex));
		}

		return dto;
	}

	public int getNewTaskReportSendId(){
		// The next id is the current maximum plus one. With ids 3 and 7 stored it gives 8. On an
		// empty table, ifnull turns the null maximum into 0, so the first id is 1.
		String sql = "select ifnull(max(task_report_send_id),0) + 1 from t_task_report_send";
		int id = rawQueryGetInt(sql, null); 
		return id;
	}

	//引数の条件に当てはまり、且つ、IDが最大のレコードのプライマリキーを取得
	//引数 : TaskKey
	public int getLastTaskReportSendId(String taskKey){
		// Returns 0 when the task has no row, because ifnull replaces the null maximum.
		String sql = "select ifnull(max(task_report_send_id),0) from t_task_report_send where task_key = ?";
		String selectionArgs[] = new String[]{taskKey};
		int id = rawQueryGetInt(sql, selectionArgs); 
		return id;
	}
	
	//引数の条件に当てはまり、且つ、IDが最大のレコードのプライマリキーを取得
	//引数 : TaskKey, TaskReportId, ReportStartDate
	public int getLastTaskReportSendId(String taskKey, int taskReportId, String reportStartDate){
		String sql = "select ifnull(max(task_report_send_id),0) from t_task_report_send where task_key = ? and task_report_id = ? and report_start_date = ?";
		String selectionArgs[] = new String[]{taskKey, taskReportId+"", reportStartDate};
		int id = rawQueryGetInt(sql, selectionArgs); 
		return id;
	}
	
	//戻り値：追加されたレコードのプライマリキー
	public int insert(TaskReportSendDto dto){
		// The id is computed just before the insert and written onto the DTO, so the caller
		// receives it both as the return value and on the DTO.
		dto.taskReportSendId = getNewTaskReportSendId();
		String sql = "insert into t_task_report_send (task_report_send_id, task_key, task_report_id, report_start_date, json_data, save_date, delete_flg) values (?,?,?,?,?,?,?)";
		insert(sql, dto.getInsertValues());
		return dto.taskReportSendId;
	}

	//戻り値：更新されたレコードのプライマリキー
	public int update(TaskReportSendDto dto){
		int id = 0;
		// The narrower three-value lookup is used only when the DTO has a positive report id and a
		// non-null start date. Otherwise the newest row of the whole task is targeted; for
		// example, taskReportId 0 falls back to the task-key lookup.
		if (dto.taskReportId > 0 && dto.reportStartDate != null){
			id = getLastTaskReportSendId(dto.taskKey, dto.taskReportId, dto.reportStartDate);
		}else{
			id = getLastTaskReportSendId(dto.taskKey);
		}
		// The found id is set on the DTO before getUpdateValues is called, so the values bound to
		// the update, including the one for the task_report_send_id placeholder, are read after
		// it. If no row matched, the id is 0 and the method returns 0 unless the update reports a
		// changed row.
		dto.taskReportSendId = id;
		String sql = "update t_task_report_send set json_data=?, save_date=?, delete_flg=? where task_report_send_id = ?";
		long ret = update(sql, dto.getUpdateValues());

		return ret > 0 ? dto.taskReportSendId : 0;
	}

	//プライマリキーと同じレコードを削除する
	public boolean deleteBySendId(int sendId){
		long ret = delete("t_task_report_send", "task_report_send_id=?", new String[]{sendId+""});
		return ret > 0;
	}

	//TaskKey, TaskReportId, ReportStartDateが一致するレコードを削除する
	public boolean deleteByTaskKeyIdDate(String taskKey, int taskReportId, String reportStartDate){
		long ret = delete("t_task_report_send", "task_key=? and task_report_id = ? and report_start_date = ?", new String[]{taskKey, taskReportId+"", reportStartDate});
		return ret > 0;
	}

	//レコードを全て削除する
	public void deleteAll(){
		// A null where clause and null arguments make the delete helper target every row of the
		// table.
		delete("t_task_report_send", null, null);
	}

	/**
	 * 送信可能なJsonデータの一覧を取得する
	 * 
	 * 引数：TaskKey
	 */
	public List<TaskReportSendDto> getSendableTaskReportSendData(String taskKey){
		// Ids only grow, one per insert, so ascending id order returns the payloads in the order
		// they were saved.
		String sql = " select * "
					+ " from t_task_report_send "
					+ " where task_key = ? "
					+ " order by task_report_send_id asc";
		String[] selectionArgs = new String[] {taskKey};

		return rawQueryGetDtoList(sql, selectionArgs, TaskReportSendDto.class);		
	}

	/**
	 * 送信可能なJsonデータの一覧を取得する
	 * 
	 * 引数：TaskKey, TaskReportId, ReportStartDate
	 */
	public List<TaskReportSendDto> getSendableTaskReportSendData(String taskKey, int taskReportId, String reportStartDate){
		String sql = " select * "
					+ " from t_task_report_send "
					+ " where task_key = ? and task_report_id = ? and report_start_date = ?"
					+ " order by task_report_send_id asc";
		String[] selectionArgs = new String[] {taskKey, taskReportId+"", reportStartDate};

		return rawQueryGetDtoList(sql, selectionArgs, TaskReportSendDto.class);		
	}

	/**
	 * 送信可能なJsonデータの件数を取得する デフォルト条件
	 * 
	 * 引数なしの場合は、ProjectIdのみの条件で取得
	 * 引数：TaskKey
	 */
	public int getSendableTaskReportSendDataCount(Long projectId, String taskKey){
		
		// Counting uses an inner join with t_task on task_key and project id, so send rows whose
		// task has no t_task row in that project are not counted. del_flg is not checked here.
		StringBuilder sb = new StringBuilder();
		sb.append(" select count(ttrs.task_report_send_id) ");
		sb.append(" from t_task_report_send ttrs ");
		sb.append(" inner join ");
		sb.append("     t_task tt ");
		sb.append("         ON tt.task_key == ttrs.task_key ");
		sb.append("         AND tt.project_id = ?");
		
		// Only null selects the project-wide count. An empty taskKey still adds the task filter,
		// unlike in the four-argument overload.
		if (taskKey == null){
			return rawQueryGetInt(sb.toString(), new String[] {projectId + ""});
		}else{
			sb.append("         AND ttrs.task_key = ?");
			return rawQueryGetInt(sb.toString(), new String[] {projectId + "", taskKey + ""});
		}
	}
	/**
	 * 送信可能なJsonデータの件数を取得する デフォルト条件
	 * 
	 * 引数無しとtaskkeyのみの場合は、projectidの条件で取得。
	 * 引数：TaskKey	, TaskReportId, ReportStartDate
	 */
	public int getSendableTaskReportSendDataCount(
			Long projectId, String taskKey, int taskReportId, String reportStartDate) {
		
		StringBuilder sb = new StringBuilder();
		sb.append(" select count(ttrs.task_report_send_id) ");
		sb.append(" from t_task_report_send ttrs ");
		sb.append(" inner join ");
		sb.append("     t_task tt ");
		sb.append("         ON tt.task_key == ttrs.task_key ");
		sb.append("         AND tt.project_id = ?");
		
		// If any one of the three group values is missing, the count falls back to the whole
		// project and ignores the others. For example, taskKey "A" with taskReportId 0 counts
		// every send row of the project, not just those of "A".
		if(StringUtil.isNullOrEmpty(taskKey) || taskReportId <= 0 || StringUtil.isNullOrEmpty(reportStartDate)){
			return rawQueryGetInt(sb.toString(), new String[] {projectId + ""});
		}else{
			// The group filters come after the project condition, so the arguments bind in the
			// order projectId, taskKey, taskReportId, reportStartDate.
			sb.append("         AND ttrs.task_key = ? and task_report_id = ? and report_start_date = ?");
			return rawQueryGetInt(sb.toString(),
					new String[] {projectId + "", taskKey + "", taskReportId + "", reportStartDate});
		}
	}
}

/*
 * Reads and writes the worker groups in m_worker_group, each a group_id and a group_name, using
 * AbstractDao's helpers, with convert building each WorkerGroupDto. Updates and deletes find their
 * row by group_id. The full listing is ordered by group_id.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.WorkerGroupDto;

public class WorkerGroupDao extends AbstractDao {
	
	private static final String TAG = "WorkerGroupDao";

	/**
	 * Package-private constructor, so only code in the dao package can create instances.
	 */
	WorkerGroupDao(){}
	
	@Override
	protected WorkerGroupDto convert(Cursor cursor) {
		WorkerGroupDto dto = new WorkerGroupDto();
		int columnIndex;

		columnIndex = cursor.getColumnIndex("group_id");
		if(columnIndex != -1){
			dto.groupId = cursor.getInt(columnIndex);
		}
		columnIndex = cursor.getColumnIndex("group_name");
		if(columnIndex != -1){
			dto.groupName = cursor.getString(columnIndex);
		}
		return dto;
	}
	
	//すべてのレコードを取得
	public List<WorkerGroupDto> getAllWorkerGroup(){
		String sql = "select * from m_worker_group order by group_id";
		return rawQueryGetDtoList(sql, null, WorkerGroupDto.class);
	}
	//ScheduleIdに一致するレコードを取得
	public WorkerGroupDto getWorkerGroup(int scheduleId){
		// Filters on schedule_id and returns a single DTO through rawQueryGetDto.
		String sql = "select * from m_worker_group where schedule_id=?";
		String[] selectionArgs = new String[]{scheduleId+""};
		return rawQueryGetDto(sql, selectionArgs, WorkerGroupDto.class);
	}
	//1件追加
	public void insert(WorkerGroupDto dto){
		String sql = "insert into m_worker_group (group_id, group_name) values (?,?)";
		insert(sql, dto.getInsertValues());
	}
	//1件更新
	//戻り値：更新されたか 
	public boolean update(WorkerGroupDto dto){
		// Returns false when no row has the DTO's group_id. No row is inserted in that case.
		String sql = "update m_worker_group set group_name=? where group_id=?";
		long ret = update(sql, dto.getUpdateValues());
		return ret > 0;
	}
	//1件以上削除
	//戻り値：削除されたか
	public boolean delete(WorkerGroupDto dto){
		// The DTO's getKeyValues supplies the argument bound to the group_id placeholder.
		long ret = delete("m_worker_group", "group_id=?", dto.getKeyValues());
		return ret > 0;
	}
	//すべてのレコードを削除
	public void deleteAll(){
		delete("m_worker_group", null, null);
	}
}

/*
 * Maps the t_schedule table, in which each row ties a start and end window to a playlist and an
 * optional sub playlist, and one row may be marked as the default schedule. convert turns a row
 * into a ScheduleDto and also splits start and end into separate date and time strings. The
 * queries select whole rows so that every field can be filled. Ids are not generated by the
 * database: callers take one from getNewId before calling insert. Times are stored as UTC text in
 * yyyy-MM-dd HH:mm:ss, and getScheduleFromDate relies on that format when it compares them.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.Date;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.ScheduleDto;
import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * DAO for t_schedule
 */
public class ScheduleDao extends AbstractDao {

	ScheduleDao() {}

	// ===========================================================
	// Database utilities 
	// ===========================================================

	/**
	 * convert Cursor to Dto
	 */
	@Override
	protected ScheduleDto convert(Cursor cursor) {
		ScheduleDto dto = new ScheduleDto();
		
		int index;
		
		index = cursor.getColumnIndex("schedule_id");
		if(index != -1)
			dto.scheduleId = cursor.getInt(index);
		
		index = cursor.getColumnIndex("start");
		// start is parsed as UTC text. The derived startDate and startTime strings are set only
		// when parsing produced a date, and startTime keeps only hours and minutes.
		if(index != -1){
			dto.start = DateTimeUtil.toDate(cursor.getString(index), "UTC",  "yyyy-MM-dd HH:mm:ss");
			
			if(dto.start != null){
				dto.startDate = DateTimeUtil.toString(dto.start, "yyyy-MM-dd");	// スケジュールの開始日
				dto.startTime = DateTimeUtil.toString(dto.start, "HH:mm"); // スケジュールの開始時間
			}
		}
		
		index = cursor.getColumnIndex("end");
		if(index != -1){
			dto.end = DateTimeUtil.toDate(cursor.getString(index), "UTC", "yyyy-MM-dd HH:mm:ss");
			
			if(dto.end != null){
				// endTime is formatted with seconds (HH:mm:ss) while startTime is not, so code
				// that compares or displays the two must allow for their different lengths.
				dto.endDate = DateTimeUtil.toString(dto.end, "yyyy-MM-dd");	// スケジュールの終了日
				dto.endTime = DateTimeUtil.toString(dto.end, "HH:mm:ss");// スケジュールの終了時間
			}
		}
		
		index = cursor.getColumnIndex("playlist_id");
		if(index != -1)
			dto.playlistId = cursor.getInt(index);
		
		index = cursor.getColumnIndex("sub_playlist_id");
		if(index != -1) {
			// A stored 0 means there is no sub playlist and becomes null, so callers test
			// subPlaylistId for null rather than for 0.
			if(cursor.getInt(index) == 0) {
				dto.subPlaylistId = null;
			} else {
				dto.subPlaylistId = cursor.getInt(index);
			}
		}
		
		index = cursor.getColumnIndex("default_schedule");
		if(index != -1)
			dto.defaultScheduleFlag = toBool(cursor.getInt(index));
		
		return dto;
	}
	
	
	// ===========================================================
	// Methods
	// ===========================================================

	/**
	 * 新しいScheduleIDを取得する
	 * @return
	 */
	public int getNewId() {
		StringBuffer sql;
		sql = new StringBuffer();
		sql.append(" SELECT ");
		// The next id is one above the current maximum, or 1 when the table is empty because MAX
		// yields NULL there: with ids 3 and 7 stored it returns 8. Two calls made before an insert
		// return the same id.
		sql.append(" COALESCE(MAX(schedule_id)+1,1)");
		sql.append(" FROM t_schedule");
		return rawQueryGetInt(sql.toString(), null);
	}

	/**
	 * スケジュールを全て取得
	 * @return
	 */
	public List<ScheduleDto> getAllSchedule() {
		String sql = "select * from t_schedule order by start";
		return rawQueryGetDtoList(sql, null, ScheduleDto.class);
	}
	
	/**
	 * スケジュールを取得<br>
	 * ※存在しない場合はnull
	 * @param scheduleId
	 * @return
	 */
	public ScheduleDto getSchedule(int scheduleId){
		String sql = "select * from t_schedule where schedule_id=?";
		return rawQueryGetDto(sql, new String[]{scheduleId + ""}, ScheduleDto.class);
	}
	
	/**
	 * 指定の日にち上にあるスケジュールを取得<br>
	 * ※存在しない場合はnull
	 * @param dt
	 * @return
	 */
	public ScheduleDto getScheduleFromDate(Date dt){
		
		String dateStr = DateTimeUtil.toStringInTimeZone(dt, "yyyy-MM-dd HH:mm:ss", "UTC");
		
		// Both bounds are inclusive. The instant is formatted the same way the columns are stored,
		// so plain text comparison works, because the fixed-width year-first format sorts in time
		// order. When several rows cover the instant, rawQueryGetDto decides which one is
		// returned.
		String sql = "select * from t_schedule where start <= ? and end >= ?";
		return rawQueryGetDto(sql, new String[]{dateStr, dateStr}, ScheduleDto.class);
	}
	
	/**
	 * 新しいスケジュールを挿入
	 * @param dto
	 */
	public void insert(ScheduleDto dto) {
		String sql = "insert into t_schedule ("
			+ "schedule_id, "
			+ "start, "
			+ "end, "
			+ "playlist_id, "
			+ "sub_playlist_id, "
			+ "default_schedule"
			+ ") values (?,?,?,?,?,?)";
		// getInsertValues must give six values in the column order above, with schedule_id first.
		insert(sql, dto.getInsertValues());
	}

	/**
	 * スケジュールを更新
	 * @param dto
	 * @return true:更新成功, false:更新失敗
	 */
	public boolean update(ScheduleDto dto) {
		String sql = "update t_schedule set "
			+ "start=?, "
			+ "end=?, "
			+ "playlist_id=?, "
			+ "sub_playlist_id=?, "
			+ "default_schedule=? "
			+ "where schedule_id=?";
		// getUpdateValues must end with schedule_id to match the WHERE placeholder. The result is
		// true only when at least one row changed.
		return update(sql, dto.getUpdateValues()) > 0;
	}

	/**
	 * スケジュールを削除
	 * @param dto
	 * @return true:削除成功, false:削除失敗
	 */
	public boolean delete(ScheduleDto dto) {
		// Only the key of dto is used, taken from getKeyValues.
		return delete("t_schedule", "schedule_id=?", dto.getKeyValues()) > 0;
	}
	
	/**
	 * スケジュールを全て削除
	 */
	public void deleteAll() {
		delete("t_schedule", null, null);
	}
	
	/**
	 * デフォルトのスケジュールを取得する<br>
	 * ※存在しない場合はnull
	 * @return
	 */
	public ScheduleDto getDefaultSchedule(){
		String sql = "select * from t_schedule where default_schedule=1";
		return rawQueryGetDto(sql, null, ScheduleDto.class);
	}
	
	/**
	 * 通常のスケジュールが存在しない場合
	 * @return
	 */
	public boolean isNotExistNormalSchedule(){
		String sql = "select count(default_schedule) from t_schedule where default_schedule=0";
		
		// Counts the rows not marked as default: a count of 0 gives true, and any positive count,
		// such as 3, gives false.
		return 0<rawQueryGetInt(sql, null)?false:true;
	}
	
}

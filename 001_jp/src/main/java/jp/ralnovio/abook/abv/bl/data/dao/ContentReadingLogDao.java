/*
 * Keeps reading-session logs in l_content_reading_log. Each log ties a content ID and a mode to a
 * status, start, resume and end times, a duration and optional coordinates. A new log gets its ID
 * from getNewContentReadingLogId before insertContentReadingLog is called, and later updates and
 * deletes find the row by reading_log_id. Lookups pick logs by ContentReadingStatus, for example
 * the ongoing log for a content and mode, finished logs, or signage logs left open from earlier
 * days.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.Calendar;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.type.ContentReadingStatus;
import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.ContentReadingLogDto;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.StringUtil;

public class ContentReadingLogDao extends AbstractDao {
	ContentReadingLogDao() {
	}

	/**
	 * Columns missing from the result set give index -1 and leave the field at its default. Dates
	 * are parsed as UTC in yyyy-MM-dd HH:mm:ss form.
	 */
	@Override
	protected ContentReadingLogDto convert(Cursor cursor) {
		ContentReadingLogDto dto = new ContentReadingLogDto();

        // contentId
		int idx = cursor.getColumnIndex("content_id");
		if(idx != -1) dto.contentId = cursor.getLong(idx);

        // readingLogId
		idx = cursor.getColumnIndex("reading_log_id");
		if(idx != -1) dto.readingLogId = cursor.getInt(idx);

        // status
		idx = cursor.getColumnIndex("status");
		if(idx != -1) dto.status = cursor.getInt(idx);

		// startDate
		idx = cursor.getColumnIndex("start_date");
		if(idx != -1) dto.startDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

		// resumeDate
		idx = cursor.getColumnIndex("resume_date");
		if(idx != -1) dto.resumeDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

		// endDate
		idx = cursor.getColumnIndex("end_date");
		if(idx != -1) dto.endDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

		// duration
		idx = cursor.getColumnIndex("duration");
		if(idx != -1) dto.duration = cursor.getInt(idx);

		// latitude
		idx = cursor.getColumnIndex("latitude");
		if(idx != -1) {
            // The value is first read as a string, so a null or empty column leaves latitude null
            // instead of being turned into a number. Longitude below follows the same rule.
            if (StringUtil.isNullOrEmpty(cursor.getString(idx))) {
                dto.latitude = null;
            } else {
                dto.latitude = cursor.getDouble(idx);
            }
        }

        // longitude
        idx = cursor.getColumnIndex("longitude");
        if(idx != -1) {
            if (StringUtil.isNullOrEmpty(cursor.getString(idx))) {
                dto.longitude = null;
            } else {
                dto.longitude = cursor.getDouble(idx);
            }
        }

		// mode
		idx = cursor.getColumnIndex("mode");
		if(idx != -1) dto.mode = cursor.getInt(idx);

		return dto;

	}

	public int getNewContentReadingLogId(){
		StringBuffer sb = new StringBuffer();

		sb.append(" SELECT ");
		// COALESCE turns the NULL that MAX returns on an empty table into 1. Otherwise the next ID
		// is the highest plus one, so a table whose top ID is 7 yields 8.
		sb.append(" COALESCE(MAX(reading_log_id)+1,1)");
		sb.append(" FROM l_content_reading_log");

		return this.rawQueryGetInt(sb.toString(),null);
	}

	/**
	 * 直前のコンテンツ閲覧ログの取得
	 * 
	 * @param contentId コンテンツID
	 * @param mode モード
	 * @return 閲覧中または中断中のログ
	 */
	public ContentReadingLogDto getContentReadingLog(long contentId, int mode) {
		// Only logs in the reading or suspend state for the given content and mode match, and a
		// single DTO is returned.
		String sql = "select * from l_content_reading_log where content_id=? and status IN(?,?) and mode=?";
		ContentReadingLogDto dto = this.rawQueryGetDto(sql, new String[] {contentId + "", ContentReadingStatus.reading.type()+"", ContentReadingStatus.suspend.type()+"", mode + "" },ContentReadingLogDto.class);
		return dto;
	}

	/**
	 * 送信されていないコンテンツ閲覧ログの取得
	 */
	public List<ContentReadingLogDto> getContentReadLogs() {
		String sql = "select * from l_content_reading_log where status=?";
		List<ContentReadingLogDto> dtoList = this.rawQueryGetDtoList(sql, new String[] { ContentReadingStatus.readed.type()+"" }, ContentReadingLogDto.class);
		return dtoList;
	}

	/**
	 * 指定した状態のコンテンツ閲覧ログの取得
	 * 
	 * @param status 閲覧状態
	 */
	public List<ContentReadingLogDto> getContentReadLogs(ContentReadingStatus status) {
		String sql = "select * from l_content_reading_log where status=?";
		List<ContentReadingLogDto> dtoList = this.rawQueryGetDtoList(sql, new String[] { status.type()+"" }, ContentReadingLogDto.class);
		return dtoList;
	}

	/**
	 * コンテンツ閲覧履歴の新規登録
	 * 
	 * @param dto
	 */
	public void insertContentReadingLog(ContentReadingLogDto dto) {
		String sql = "insert into l_content_reading_log (reading_log_id, content_id, status, start_date, resume_Date, end_date, duration, latitude, longitude, mode) values (?,?,?,?,?,?,?,?,?,?)";
		this.insert(sql, dto.getInsertValues());
	}

	/**
	 * コンテンツ閲覧ログの更新
	 * 
	 * @param dto
	 * @return 更新された場合true
	 */
	public boolean updateContentReadingLog(ContentReadingLogDto dto) {
		String sql = "update l_content_reading_log set " + "content_id=?" + ", status=?" + ", start_date=?" + ", resume_Date=?" + ", end_date=?" + ", duration=?" + ", latitude=?" + ", longitude=?" + ", mode=?" + " where reading_log_id = ?";
		// The WHERE clause takes the last bound value, so getUpdateValues must end with
		// reading_log_id. The result is true only when at least one row changed.
		return this.update(sql, dto.getUpdateValues()) > 0;
	}

	/**
	 * コンテンツ閲覧ログの削除
	 * 
	 * @param dto
	 * @return 削除された場合true
	 */
	public boolean deleteContentReadingLog(ContentReadingLogDto dto) {
		return this.delete("l_content_reading_log", "reading_log_id=?", dto.getKeyValues()) > 0;
	}

	/**
	 * 本日より前に開始され終了していないサイネージログの取得
	 */
	public List<ContentReadingLogDto> getUnendSignageLog() {
		// Matches rows in mode 2 whose status is reading or suspend and whose start_date and
		// end_date both come before the start of today.
		String sql = "select * from l_content_reading_log where mode=2 and status IN(?,?) and start_date < ? and end_date < ?";

		Calendar calendar = Calendar.getInstance();
		// Hours, minutes and seconds are cleared in the default time zone. The result is then
		// formatted in UTC with milliseconds, and the same string bounds both start_date and
		// end_date.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		String today = DateTimeUtil.toStringInTimeZone(calendar.getTime(), "yyyy-MM-dd HH:mm:ss.SSS", "UTC");

		List<ContentReadingLogDto> dtoList = this.rawQueryGetDtoList(sql, new String[] { ContentReadingStatus.reading.type()+"", ContentReadingStatus.suspend.type()+"", today, today }, ContentReadingLogDto.class);
		return dtoList;
	}

	/**
	 * 送信されていないコンテンツ閲覧ログの削除
	 * 
	 * @param contentIds カンマ区切りのコンテンツID
	 */
	public void deleteUnsendLog(String contentIds) {
		// A null or empty string does nothing. Otherwise the comma-separated IDs are placed
		// directly into the IN list, so 3,5 gives content_id in (3,5), and the statement runs
		// through update with no bound arguments.
		if(contentIds == null || contentIds.isEmpty()){
			return;
		} else {
			String sql = "delete from l_content_reading_log where content_id in (" + contentIds + ")";
			this.update(sql, null);
		}
	}

}

/*
 * Stores per-page reading log rows in l_content_page_reading_log, grouped under a reading log id.
 * Each row is keyed by page_reading_log_id, which callers take from getNewContentPageReadingLogId
 * before inserting. One page of one reading log is looked up by content, page and reading log
 * together. convert parses the three dates as UTC text.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.ContentPageReadingLogDto;
import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * ページ閲覧ログ（l_content_page_reading_log）のDAO
 */
public class ContentPageReadingLogDao extends AbstractDao {

	ContentPageReadingLogDao() {
	}

	/**
	 * Columns absent from the query leave their fields at their defaults.
	 */
	@Override
	protected ContentPageReadingLogDto convert(Cursor cursor) {
		ContentPageReadingLogDto dto = new ContentPageReadingLogDto();

		int idx = cursor.getColumnIndex("page_reading_log_id");
		if (idx != -1) dto.pageReadingLogId = cursor.getInt(idx);

		idx = cursor.getColumnIndex("reading_log_id");
		if (idx != -1) dto.readingLogId = cursor.getInt(idx);

		idx = cursor.getColumnIndex("content_id");
		if (idx != -1) dto.contentId = cursor.getLong(idx);

		idx = cursor.getColumnIndex("page_num");
		if (idx != -1) dto.pageNum = cursor.getInt(idx);

		idx = cursor.getColumnIndex("status");
		if (idx != -1) dto.status = cursor.getInt(idx);

		idx = cursor.getColumnIndex("start_date");
		if (idx != -1) dto.startDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

		idx = cursor.getColumnIndex("resume_date");
		if (idx != -1) dto.resumeDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

		idx = cursor.getColumnIndex("end_date");
		if (idx != -1) dto.endDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

		idx = cursor.getColumnIndex("duration");
		if (idx != -1) dto.duration = cursor.getInt(idx);

		return dto;
	}

	/**
	 * 次に登録するIDを取得する（最大値+1、空の場合1）。
	 */
	public int getNewContentPageReadingLogId() {
		// Gaps are not reused: with ids 2 and 5 stored, the next id is 6.
		return rawQueryGetInt("select COALESCE(MAX(page_reading_log_id) + 1, 1) from l_content_page_reading_log", null);
	}

	/**
	 * @return 指定したページの閲覧ログ、無い場合null
	 */
	public ContentPageReadingLogDto getContentPageReadingLog(long contentId, int pageNum, long readingLogId) {
		// Content, page and reading log together select the row.
		return rawQueryGetDto("select * from l_content_page_reading_log where content_id = ? and page_num = ? and reading_log_id = ?",
				new String[]{contentId + "", pageNum + "", readingLogId + ""}, ContentPageReadingLogDto.class);
	}

	/**
	 * 指定した閲覧ログのページ閲覧ログをページ順で取得する。
	 */
	public List<ContentPageReadingLogDto> getContentPageReadLogs(long contentId, int readingLogId) {
		return rawQueryGetDtoList("select * from l_content_page_reading_log where content_id = ? and reading_log_id = ? order by page_num",
				new String[]{contentId + "", readingLogId + ""}, ContentPageReadingLogDto.class);
	}

	public void insertContentPageReadingLog(ContentPageReadingLogDto dto) {
		// getInsertValues must return the nine values in this column order, with
		// page_reading_log_id first.
		insert("insert into l_content_page_reading_log (page_reading_log_id, reading_log_id, content_id, page_num, status, start_date, resume_date, end_date, duration) "
				+ "values (?,?,?,?,?,?,?,?,?)", dto.getInsertValues());
	}

	/**
	 * @return 更新された場合true
	 */
	public boolean updateContentPageReadingLog(ContentPageReadingLogDto dto) {
		// getUpdateValues must end with page_reading_log_id for the WHERE clause; false means no
		// row had that id.
		return update("update l_content_page_reading_log set reading_log_id = ?, content_id = ?, page_num = ?, status = ?, start_date = ?, "
				+ "resume_date = ?, end_date = ?, duration = ? where page_reading_log_id = ?", dto.getUpdateValues()) > 0;
	}

	/**
	 * 指定した閲覧ログのページ閲覧ログを削除する。
	 * @return 削除された場合true
	 */
	public boolean deleteContentPageReadingLog(long contentId, int readingLogId) {
		// Removes every page row of that reading log for the content; false when none existed.
		return delete("l_content_page_reading_log", "content_id = ? and reading_log_id = ?", new String[]{contentId + "", readingLogId + ""}) > 0;
	}
}

/*
 * Stores object-level view log rows in l_content_object_log, grouped under a reading log id and a
 * content id. New ids come from getNewContentObjectLogId, which callers must use before
 * insertContentObjectLog because the insert writes object_log_id explicitly. convert maps every
 * column by name, parsing the two dates as UTC text, and the reads and deletes filter by content
 * and reading log together.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.ContentObjectLogDto;
import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * オブジェクト閲覧ログ（l_content_object_log）のDAO
 */
public class ContentObjectLogDao extends AbstractDao {

	ContentObjectLogDao() {
	}

	/**
	 * Columns absent from the query leave their fields at their defaults; location_x and
	 * location_y are read as doubles, while height and width are read as ints.
	 */
	@Override
	protected ContentObjectLogDto convert(Cursor cursor) {
		ContentObjectLogDto dto = new ContentObjectLogDto();

		int idx = cursor.getColumnIndex("object_log_id");
		if (idx != -1) dto.objectLogId = cursor.getInt(idx);

		idx = cursor.getColumnIndex("reading_log_id");
		if (idx != -1) dto.readingLogId = cursor.getInt(idx);

		idx = cursor.getColumnIndex("action_date");
		if (idx != -1) dto.actionDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

		idx = cursor.getColumnIndex("resume_date");
		if (idx != -1) dto.resumeDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

		idx = cursor.getColumnIndex("content_id");
		if (idx != -1) dto.contentId = cursor.getLong(idx);

		idx = cursor.getColumnIndex("page_num");
		if (idx != -1) dto.pageNum = cursor.getInt(idx);

		idx = cursor.getColumnIndex("object_id");
		if (idx != -1) dto.objectId = cursor.getLong(idx);

		idx = cursor.getColumnIndex("resource_id");
		if (idx != -1) dto.resourceId = cursor.getLong(idx);

		idx = cursor.getColumnIndex("media_type");
		if (idx != -1) dto.mediaType = cursor.getInt(idx);

		idx = cursor.getColumnIndex("action_type");
		if (idx != -1) dto.actionType = cursor.getInt(idx);

		idx = cursor.getColumnIndex("action_value");
		if (idx != -1) dto.actionValue = cursor.getString(idx);

		idx = cursor.getColumnIndex("action_time");
		if (idx != -1) dto.actionTime = cursor.getInt(idx);

		idx = cursor.getColumnIndex("location_x");
		if (idx != -1) dto.locationX = cursor.getDouble(idx);

		idx = cursor.getColumnIndex("location_y");
		if (idx != -1) dto.locationY = cursor.getDouble(idx);

		idx = cursor.getColumnIndex("location_height");
		if (idx != -1) dto.locationHeight = cursor.getInt(idx);

		idx = cursor.getColumnIndex("location_width");
		if (idx != -1) dto.locationWidth = cursor.getInt(idx);

		idx = cursor.getColumnIndex("event_type");
		if (idx != -1) dto.eventType = cursor.getString(idx);

		return dto;
	}

	/**
	 * 次に登録するIDを取得する（最大値+1、空の場合1）。
	 */
	public int getNewContentObjectLogId() {
		// Gaps are not reused: with ids 3 and 7 stored, the next id is 8.
		return rawQueryGetInt("select COALESCE(MAX(object_log_id) + 1, 1) from l_content_object_log", null);
	}

	public ContentObjectLogDto getContentObjectLog(int objectLogId) {
		return rawQueryGetDto("select * from l_content_object_log where object_log_id = ?", new String[]{objectLogId + ""}, ContentObjectLogDto.class);
	}

	public List<ContentObjectLogDto> getContentObjectLogs(long contentId, int readingLogId) {
		// Ordering by object_log_id returns the entries in the order their ids were issued.
		return rawQueryGetDtoList("select * from l_content_object_log where content_id = ? and reading_log_id = ? order by object_log_id",
				new String[]{contentId + "", readingLogId + ""}, ContentObjectLogDto.class);
	}

	public void insertContentObjectLog(ContentObjectLogDto dto) {
		// The seventeen placeholders are filled from getInsertValues, which must match this column
		// order, with object_log_id first.
		insert("insert into l_content_object_log (object_log_id, reading_log_id, action_date, resume_date, content_id, page_num, object_id, "
				+ "resource_id, media_type, action_type, action_value, action_time, location_x, location_y, location_height, location_width, event_type) "
				+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", dto.getInsertValues());
	}

	/**
	 * @return 更新された場合true
	 */
	public boolean updateContentObjectLog(ContentObjectLogDto dto) {
		// getUpdateValues must list the sixteen set columns in this order and end with
		// object_log_id; false means no row had that id.
		return update("update l_content_object_log set reading_log_id = ?, action_date = ?, resume_date = ?, content_id = ?, page_num = ?, "
				+ "object_id = ?, resource_id = ?, media_type = ?, action_type = ?, action_value = ?, action_time = ?, location_x = ?, "
				+ "location_y = ?, location_height = ?, location_width = ?, event_type = ? where object_log_id = ?", dto.getUpdateValues()) > 0;
	}

	/**
	 * 指定した閲覧ログのオブジェクトログを削除する。
	 * @return 削除された場合true
	 */
	public boolean deleteContentObjectLog(long contentId, int readingLogId) {
		// Only rows matching both the content and the reading log are removed; false when none
		// existed.
		return delete("l_content_object_log", "content_id = ? and reading_log_id = ?", new String[]{contentId + "", readingLogId + ""}) > 0;
	}
}

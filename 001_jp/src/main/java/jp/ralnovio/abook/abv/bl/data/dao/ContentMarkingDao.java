/*
 * Stores page markings in t_content_marking, identified by content id and page number. convert
 * turns rows into ContentMarkingDto, with dates parsed as UTC text, and the list and single-row
 * reads all go through it. The insert and update statements take positional values from the DTO,
 * so the DTO's value arrays must match each statement's column order.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.ContentMarkingDto;
import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * マーキング（t_content_marking）のDAO。1ページに1件。
 */
public class ContentMarkingDao extends AbstractDao {

	ContentMarkingDao() {
	}

	/**
	 * Columns absent from the query leave their fields at their defaults.
	 */
	@Override
	protected ContentMarkingDto convert(Cursor cursor) {
		ContentMarkingDto dto = new ContentMarkingDto();

		int idx = cursor.getColumnIndex("content_id");
		if (idx != -1) dto.contentId = cursor.getLong(idx);

		idx = cursor.getColumnIndex("page_num");
		if (idx != -1) dto.pageNum = cursor.getInt(idx);

		idx = cursor.getColumnIndex("marking_id");
		if (idx != -1) dto.markingId = cursor.getString(idx);

		idx = cursor.getColumnIndex("file_name");
		if (idx != -1) dto.fileName = cursor.getString(idx);

		idx = cursor.getColumnIndex("insert_date");
		if (idx != -1) dto.insertDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

		idx = cursor.getColumnIndex("update_date");
		if (idx != -1) dto.updateDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

		return dto;
	}

	public List<ContentMarkingDto> getAllMarkingList() {
		return rawQueryGetDtoList("select * from t_content_marking order by content_id, page_num", null, ContentMarkingDto.class);
	}

	public List<ContentMarkingDto> getMarkingList(long contentId) {
		// Ordered by page so callers can walk the markings page by page.
		return rawQueryGetDtoList("select * from t_content_marking where content_id = ? order by page_num", new String[]{contentId + ""}, ContentMarkingDto.class);
	}

	/**
	 * @return 指定したページのマーキング、無い場合null
	 */
	public ContentMarkingDto getMarking(long contentId, int pageNum) {
		// Content id and page number together select the row; this relies on there being at most
		// one marking per page.
		return rawQueryGetDto("select * from t_content_marking where content_id = ? and page_num = ?", new String[]{contentId + "", pageNum + ""}, ContentMarkingDto.class);
	}

	public void insertMarking(ContentMarkingDto dto) {
		insert("insert into t_content_marking (content_id, page_num, marking_id, file_name, insert_date, update_date) values (?,?,?,?,?,?)", dto.getInsertValues());
	}

	/**
	 * @return 更新された場合true
	 */
	public boolean updateMarking(ContentMarkingDto dto) {
		// getUpdateValues must list the three set values first and end with content_id and
		// page_num for the WHERE clause; false means no marking existed for that page.
		return update("update t_content_marking set marking_id = ?, file_name = ?, update_date = ? where content_id = ? and page_num = ?", dto.getUpdateValues()) > 0;
	}

	/**
	 * コンテンツのマーキングを全て削除する。
	 */
	public void deleteMarking(long contentId) {
		// Deletes every page's marking for the content; the overload below removes a single page.
		delete("t_content_marking", "content_id = ?", new String[]{contentId + ""});
	}

	public void deleteMarking(long contentId, int pageNum) {
		delete("t_content_marking", "content_id = ? and page_num = ?", new String[]{contentId + "", pageNum + ""});
	}
}

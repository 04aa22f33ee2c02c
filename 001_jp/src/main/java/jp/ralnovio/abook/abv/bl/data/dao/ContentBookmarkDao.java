/*
 * Reads, adds and deletes bookmarks, one per content page, and builds "my data" lists. In those
 * lists, bookmark rows joined with t_content become MydataDto items tagged "bookmark".
 * appendMimeTypes, orderBy and getMyDataList(String, String[]) are package-level helpers shared
 * with ContentMemoDao, so changes to them also change memo listings. SQL text and its argument
 * list are built side by side, so the placeholders and the values must stay in the same order.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.type.ContentSortingType;
import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.data.SortDirection;
import jp.ralnovio.abook.abv.bl.dto.ContentBookmarkDto;
import jp.ralnovio.abook.abv.bl.dto.MydataDto;
import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * しおり（t_content_bookmark）のDAO。1ページに1件。
 */
public class ContentBookmarkDao extends AbstractDao {

	ContentBookmarkDao() {
	}

	/**
	 * Dates are stored as UTC text in "yyyy-MM-dd HH:mm:ss"; columns absent from the query leave
	 * their fields unset, and content_name appears only in joined queries.
	 */
	@Override
	protected ContentBookmarkDto convert(Cursor cursor) {
		ContentBookmarkDto dto = new ContentBookmarkDto();

		int idx = cursor.getColumnIndex("content_id");
		if (idx != -1) dto.contentId = cursor.getLong(idx);

		idx = cursor.getColumnIndex("page_num");
		if (idx != -1) dto.pageNum = cursor.getInt(idx);

		idx = cursor.getColumnIndex("page_text");
		if (idx != -1) dto.pageText = cursor.getString(idx);

		idx = cursor.getColumnIndex("page_thumbnail_name");
		if (idx != -1) dto.pageThumbnailName = cursor.getString(idx);

		idx = cursor.getColumnIndex("insert_date");
		if (idx != -1) dto.insertDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

		idx = cursor.getColumnIndex("update_date");
		if (idx != -1) dto.updateDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

		idx = cursor.getColumnIndex("content_name");
		if (idx != -1) dto.contentName = cursor.getString(idx);

		return dto;
	}

	/**
	 * 全てのしおりをコンテンツ名付きで取得する。
	 */
	public List<ContentBookmarkDto> getAllBookmarks() {
		// The inner join drops bookmarks whose content no longer has a t_content row.
		return rawQueryGetDtoList("select tcb.*, tc.content_name from t_content_bookmark tcb inner join t_content tc on tcb.content_id = tc.content_id "
				+ "order by tcb.content_id, tcb.page_num", null, ContentBookmarkDto.class);
	}

	public List<ContentBookmarkDto> getBookmarks(long contentId) {
		return rawQueryGetDtoList("select * from t_content_bookmark where content_id = ? order by page_num", new String[]{contentId + ""}, ContentBookmarkDto.class);
	}

	public boolean isExistBookmark(long contentId, int pageNum) {
		return rawQueryGetInt("select count(*) from t_content_bookmark where content_id = ? and page_num = ?", new String[]{contentId + "", pageNum + ""}) > 0;
	}

	public int getBookmarkCount() {
		return rawQueryGetInt("select count(*) from t_content_bookmark", null);
	}

	public void insertBookmark(ContentBookmarkDto dto) {
		// The six placeholders are filled from getInsertValues, which must return values in the
		// order of the column list.
		insert("insert into t_content_bookmark (content_id, page_num, page_text, page_thumbnail_name, insert_date, update_date) values (?,?,?,?,?,?)", dto.getInsertValues());
	}

	public boolean deleteBookmark(long contentId, int pageNum) {
		// Returns false when no bookmark existed on that page.
		return delete("t_content_bookmark", "content_id = ? and page_num = ?", new String[]{contentId + "", pageNum + ""}) > 0;
	}

	/**
	 * 全コンテンツのしおりをマイデータ形式で取得する。並び順は ContentDao.getAllMyDataList と同じ規則。
	 * @param mimeTypes 絞り込むコンテンツ種別（null、空の場合は絞り込まない）
	 */
	public List<MydataDto> getAllMyDataList(ContentSortingType sortingType, SortDirection sortDirection, String[] mimeTypes) {
		List<String> args = new ArrayList<String>();
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT tcb.content_id, tc.content_name, tcb.page_text AS content, tcb.insert_date, tcb.page_num ");
		sql.append("      , 'bookmark' item ");
		sql.append(" FROM t_content_bookmark tcb ");
		sql.append(" INNER JOIN t_content tc ON tcb.content_id = tc.content_id ");
		// Adds a WHERE clause only when types are given; otherwise every bookmark is listed.
		appendMimeTypes(sql, args, mimeTypes);
		// The alias makes the tie-breaking columns refer to the bookmark table.
		sql.append(orderBy(sortingType, sortDirection, "tcb"));
		return getMyDataList(sql.toString(), args.toArray(new String[args.size()]));
	}

	/**
	 * 指定したコンテンツのしおりをマイデータ形式で取得する。
	 */
	public List<MydataDto> getMyDataList(long contentId) {
		String sql = "SELECT tcb.content_id, tc.content_name, tcb.page_text AS content, tcb.insert_date, tcb.page_num, 'bookmark' item "
				+ "FROM t_content_bookmark tcb INNER JOIN t_content tc ON tcb.content_id = tc.content_id "
				+ "WHERE tcb.content_id = ? ORDER BY tcb.page_num";
		return getMyDataList(sql, new String[]{contentId + ""});
	}

	/**
	 * Writes one placeholder per requested type and then two more for the fixed values added
	 * below. For example, {"MP4", "HTML"} gives "IN (?,?,?,?)" with arguments MP4, HTML, PDF and
	 * the empty string.
	 */
	static void appendMimeTypes(StringBuffer sql, List<String> args, String[] mimeTypes) {
		if (mimeTypes != null && mimeTypes.length > 0) {
			// ContentDao と同様、PDFと種別なしは常に含める
			sql.append(" WHERE tc.content_type IN (");
			for (int i = 0; i < mimeTypes.length; i++) {
				sql.append("?,");
				args.add(mimeTypes[i]);
			}
			sql.append("?,?) ");
			args.add("PDF");
			args.add("");
		}
	}

	/**
	 * A null sorting type forces delivery_start_date in descending order and ignores the given
	 * direction; a null direction also falls back to descending. For example, ContentName, ASC and
	 * "tcb" give " ORDER BY tc.content_name ASC, tcb.content_id, tcb.page_num ".
	 */
	static String orderBy(ContentSortingType sortingType, SortDirection sortDirection, String alias) {
		String column;
		if (sortingType == null) {
			column = "tc.delivery_start_date";
			sortDirection = SortDirection.DESC;
		} else {
			switch (sortingType) {
				case ContentName:
					column = "tc.content_name";
					break;
				case ContentNameKana:
					column = "tc.content_name_kana";
					break;
				case DownloadDate:
					column = "tc.download_end_date";
					break;
				case ReadingCount:
					column = "tc.reading_count";
					break;
				case ReadingDate:
					column = "tc.reading_date";
					break;
				case ContentSize:
					column = "tc.content_size";
					break;
				// ContentId sorts by contract_content_id, not by the local content_id column.
				case ContentId:
					column = "tc.contract_content_id";
					break;
				case DeliveryStartDate:
				default:
					column = "tc.delivery_start_date";
					break;
			}
		}
		return " ORDER BY " + column + " " + (sortDirection != null ? sortDirection : SortDirection.DESC).direction() + ", " + alias + ".content_id, " + alias + ".page_num ";
	}

	/**
	 * Maps each row by column name, so bookmark queries, which have no memo_id column, leave
	 * memoId unset while memo queries fill it. The cursor is closed in finally even when reading
	 * fails.
	 */
	List<MydataDto> getMyDataList(String sql, String[] args) {
		List<MydataDto> result = new ArrayList<MydataDto>();
		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery(sql, args);
			while (cursor.moveToNext()) {
				MydataDto dto = new MydataDto();
				int idx = cursor.getColumnIndex("content_id");
				if (idx != -1) dto.contentId = cursor.getLong(idx);
				idx = cursor.getColumnIndex("content_name");
				if (idx != -1) dto.contentName = cursor.getString(idx);
				idx = cursor.getColumnIndex("content");
				if (idx != -1) dto.content = cursor.getString(idx);
				idx = cursor.getColumnIndex("insert_date");
				if (idx != -1) dto.insertDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");
				idx = cursor.getColumnIndex("page_num");
				if (idx != -1) dto.pageNum = cursor.getInt(idx);
				idx = cursor.getColumnIndex("item");
				if (idx != -1) dto.item = cursor.getString(idx);
				idx = cursor.getColumnIndex("memo_id");
				if (idx != -1) dto.memoId = cursor.getString(idx);
				result.add(dto);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}
}

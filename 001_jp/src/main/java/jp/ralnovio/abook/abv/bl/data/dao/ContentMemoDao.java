/*
 * Stores page memos in t_content_memo, keyed by memo_id, and lists them in "my data" form. Copy
 * state lives in copy_flg and del_flg; setCopiedMemo first clears every flagged row, so at most
 * one memo carries copy_flg 1 after each call. restoreMemo merges backup data by comparing update
 * dates. The "my data" queries reuse ContentBookmarkDao's filter, ordering and row-mapping
 * helpers, so both lists share one format.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.type.ContentSortingType;
import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.data.SortDirection;
import jp.ralnovio.abook.abv.bl.dto.ContentMemoDto;
import jp.ralnovio.abook.abv.bl.dto.MydataDto;
import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * メモ（t_content_memo）のDAO。コピー中のメモは copy_flg、切り取り中のメモは del_flg も立つ。
 */
public class ContentMemoDao extends AbstractDao {

	ContentMemoDao() {
	}

	/**
	 * Flag columns are turned into booleans by toBool, and dates are parsed as UTC text;
	 * content_name is filled only by joined queries.
	 */
	@Override
	protected ContentMemoDto convert(Cursor cursor) {
		ContentMemoDto dto = new ContentMemoDto();

		int idx = cursor.getColumnIndex("content_id");
		if (idx != -1) dto.contentId = cursor.getLong(idx);

		idx = cursor.getColumnIndex("memo_id");
		if (idx != -1) dto.memoId = cursor.getString(idx);

		idx = cursor.getColumnIndex("page_num");
		if (idx != -1) dto.pageNum = cursor.getInt(idx);

		idx = cursor.getColumnIndex("axis_x");
		if (idx != -1) dto.axisX = cursor.getInt(idx);

		idx = cursor.getColumnIndex("axis_y");
		if (idx != -1) dto.axisY = cursor.getInt(idx);

		idx = cursor.getColumnIndex("memo");
		if (idx != -1) dto.memo = cursor.getString(idx);

		idx = cursor.getColumnIndex("copy_flg");
		if (idx != -1) dto.copyFlg = toBool(cursor.getInt(idx));

		idx = cursor.getColumnIndex("del_flg");
		if (idx != -1) dto.delFlg = toBool(cursor.getInt(idx));

		idx = cursor.getColumnIndex("insert_date");
		if (idx != -1) dto.insertDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

		idx = cursor.getColumnIndex("update_date");
		if (idx != -1) dto.updateDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

		idx = cursor.getColumnIndex("content_name");
		if (idx != -1) dto.contentName = cursor.getString(idx);

		return dto;
	}

	public List<ContentMemoDto> getAllMemoList() {
		// insert_date breaks ties, so several memos on one page are listed in the order they were
		// created.
		return rawQueryGetDtoList("select * from t_content_memo order by content_id, page_num, insert_date", null, ContentMemoDto.class);
	}

	public List<ContentMemoDto> getMemoList(long contentId) {
		return rawQueryGetDtoList("select * from t_content_memo where content_id = ? order by page_num, insert_date", new String[]{contentId + ""}, ContentMemoDto.class);
	}

	public List<ContentMemoDto> getMemoList(long contentId, int pageNum) {
		return rawQueryGetDtoList("select * from t_content_memo where content_id = ? and page_num = ? order by insert_date",
				new String[]{contentId + "", pageNum + ""}, ContentMemoDto.class);
	}

	public ContentMemoDto getMemo(String memoId) {
		// memo_id alone identifies the row, whatever content or page the memo belongs to.
		return rawQueryGetDto("select * from t_content_memo where memo_id = ?", new String[]{memoId}, ContentMemoDto.class);
	}

	/**
	 * 登録日時、更新日時が未設定の場合は現在時刻で登録する。
	 */
	public void insertMemo(ContentMemoDto dto) {
		// A missing insert date becomes the current time, and a missing update date copies the
		// insert date, so a new memo starts with both dates equal.
		if (dto.insertDate == null) {
			dto.insertDate = DateTimeUtil.getCurrentDate();
		}
		if (dto.updateDate == null) {
			dto.updateDate = dto.insertDate;
		}
		insert("insert into t_content_memo (content_id, memo_id, page_num, axis_x, axis_y, memo, copy_flg, del_flg, insert_date, update_date) "
				+ "values (?,?,?,?,?,?,?,?,?,?)", dto.getInsertValues());
	}

	/**
	 * Inserts one row at a time; no transaction is opened here.
	 */
	public void insertMemos(List<ContentMemoDto> dtoList) {
		for (ContentMemoDto dto : dtoList) {
			insertMemo(dto);
		}
	}

	/**
	 * @return 更新された場合true
	 */
	public boolean updateMemo(ContentMemoDto dto) {
		// getUpdateValues must end with memo_id for the WHERE clause; this overwrites insert_date
		// too, which restoreMemo relies on to keep the original date.
		return update("update t_content_memo set content_id = ?, page_num = ?, axis_x = ?, axis_y = ?, memo = ?, copy_flg = ?, del_flg = ?, "
				+ "insert_date = ?, update_date = ? where memo_id = ?", dto.getUpdateValues()) > 0;
	}

	public boolean deleteMemo(ContentMemoDto dto) {
		return delete("t_content_memo", "memo_id = ?", new String[]{dto.memoId}) > 0;
	}

	public boolean deleteMemo(long contentId, int pageNum, String memoId) {
		// All three values must match, so a memo id given with the wrong page deletes nothing.
		return delete("t_content_memo", "content_id = ? and page_num = ? and memo_id = ?", new String[]{contentId + "", pageNum + "", memoId}) > 0;
	}

	/**
	 * コピー中のメモを取得する。
	 * @return コピー中のメモ、無い場合null
	 */
	public ContentMemoDto getCopiedMemo() {
		// Relies on setCopiedMemo keeping at most one flagged row.
		return rawQueryGetDto("select * from t_content_memo where copy_flg = 1", null, ContentMemoDto.class);
	}

	/**
	 * 指定したメモをコピー中にする。コピー中のメモは常に1件。
	 * @return 更新された場合true
	 */
	public boolean setCopiedMemo(ContentMemoDto dto) {
		// Clearing first drops the flags on any previously copied memo; the new flags come from
		// the DTO, so passing copyFlg false leaves no memo copied.
		clearCopiedMemo();
		return update("update t_content_memo set copy_flg = ?, del_flg = ? where memo_id = ?", new Object[]{dto.copyFlg, dto.delFlg, dto.memoId}) > 0;
	}

	/**
	 * コピー中の状態を解除する。
	 */
	public void clearCopiedMemo() {
		// Also resets del_flg, so a cut that is cancelled here keeps its memo.
		update("update t_content_memo set copy_flg = 0, del_flg = 0 where copy_flg = 1", null);
	}

	/**
	 * バックアップから復元したメモを登録する。同じメモIDのメモがあれば、復元データの方が新しい場合だけ更新する。
	 */
	public void restoreMemo(ContentMemoDto dto) {
		// A memo missing locally is inserted with its update date as its insert date. An existing
		// one is overwritten only when the backup has an update date that is later, or the local
		// memo has none. Example: local 10:00 and backup 11:00 updates; equal times or a null
		// backup date change nothing.
		ContentMemoDto current = getMemo(dto.memoId);
		if (current == null) {
			dto.insertDate = dto.updateDate;
			insertMemo(dto);
		} else if (dto.updateDate != null && (current.updateDate == null || current.updateDate.before(dto.updateDate))) {
			dto.insertDate = current.insertDate;
			updateMemo(dto);
		}
	}

	/**
	 * 全コンテンツのメモをマイデータ形式で取得する。並び順は ContentDao.getAllMyDataList と同じ規則。
	 */
	public List<MydataDto> getAllMyDataList(ContentSortingType sortingType, SortDirection sortDirection, String[] mimeTypes) {
		List<String> args = new ArrayList<String>();
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT tcm.content_id, tc.content_name, tcm.memo AS content, tcm.insert_date, tcm.page_num, tcm.memo_id ");
		sql.append("      , 'memo' item ");
		sql.append(" FROM t_content_memo tcm ");
		sql.append(" INNER JOIN t_content tc ON tcm.content_id = tc.content_id ");
		// Same type filter and ordering as bookmarks, with the memo alias; the row mapping is
		// borrowed from the ContentBookmarkDao instance.
		ContentBookmarkDao.appendMimeTypes(sql, args, mimeTypes);
		sql.append(ContentBookmarkDao.orderBy(sortingType, sortDirection, "tcm"));
		return getDao(ContentBookmarkDao.class).getMyDataList(sql.toString(), args.toArray(new String[args.size()]));
	}

	/**
	 * 指定したコンテンツのメモをマイデータ形式で取得する。
	 */
	public List<MydataDto> getMyDataList(long contentId) {
		// memo_id is selected so that each MydataDto can point back to its memo row.
		String sql = "SELECT tcm.content_id, tc.content_name, tcm.memo AS content, tcm.insert_date, tcm.page_num, tcm.memo_id, 'memo' item "
				+ "FROM t_content_memo tcm INNER JOIN t_content tc ON tcm.content_id = tc.content_id "
				+ "WHERE tcm.content_id = ? ORDER BY tcm.page_num, tcm.insert_date";
		return getDao(ContentBookmarkDao.class).getMyDataList(sql, new String[]{contentId + ""});
	}
}

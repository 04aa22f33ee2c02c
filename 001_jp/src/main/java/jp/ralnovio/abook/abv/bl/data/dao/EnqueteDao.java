/*
 * Reads and writes survey answers in t_enquete. convert maps each cursor row to an EnqueteDto, and
 * the list queries sort by enquete_id. An answer counts as unsent when reply_flg is 0 or null, and
 * both getReplyEnquete and deleteUnsendEnquete use that rule.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.EnqueteDto;
import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * アンケート回答（t_enquete）のDAO
 */
public class EnqueteDao extends AbstractDao {

	EnqueteDao() {
	}

	@Override
	protected EnqueteDto convert(Cursor cursor) {
		EnqueteDto dto = new EnqueteDto();

		// getColumnIndex gives -1 for a column the query did not select, so a field is set only
		// when its column is present and otherwise keeps its EnqueteDto default.
		int idx = cursor.getColumnIndex("enquete_id");
		if (idx != -1) dto.enqueteId = cursor.getInt(idx);

		idx = cursor.getColumnIndex("ab_object_id");
		if (idx != -1) dto.abObjectId = cursor.getLong(idx);

		idx = cursor.getColumnIndex("ab_enquete_id");
		if (idx != -1) dto.abEnqueteId = cursor.getLong(idx);

		idx = cursor.getColumnIndex("content_id");
		if (idx != -1) dto.contentId = cursor.getLong(idx);

		idx = cursor.getColumnIndex("reply_date_str");
		// The stored text is read as a UTC timestamp in yyyy-MM-dd HH:mm:ss form and becomes a
		// Date.
		if (idx != -1) dto.replyDateStr = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

		idx = cursor.getColumnIndex("param");
		if (idx != -1) dto.param = cursor.getString(idx);

		idx = cursor.getColumnIndex("reply_flg");
		if (idx != -1) dto.replyFlg = toBool(cursor.getInt(idx));

		return dto;
	}

	/**
	 * コンテンツとアンケートオブジェクトIDで回答を取得する。
	 */
	public List<EnqueteDto> getEnqueteList(long contentId, long abObjectId) {
		return rawQueryGetDtoList("select * from t_enquete where content_id = ? and ab_object_id = ? order by enquete_id",
				new String[]{contentId + "", abObjectId + ""}, EnqueteDto.class);
	}

	/**
	 * 送信できていない回答を取得する。
	 */
	public List<EnqueteDto> getReplyEnquete() {
		// Unsent also covers rows whose reply_flg was never set (null), not only rows with an
		// explicit 0.
		return rawQueryGetDtoList("select * from t_enquete where reply_flg = 0 or reply_flg is null order by enquete_id", null, EnqueteDto.class);
	}

	public boolean isCheckEnqueteId(long contentId, long abObjectId) {
		// True when at least one answer row exists for this content and survey object.
		return rawQueryGetInt("select count(*) from t_enquete where content_id = ? and ab_object_id = ?", new String[]{contentId + "", abObjectId + ""}) > 0;
	}

	public void insertEnquete(EnqueteDto dto) {
		// enquete_id is not supplied here, and getInsertValues must give the six values in this
		// column order.
		insert("insert into t_enquete (ab_object_id, ab_enquete_id, content_id, reply_date_str, param, reply_flg) values (?,?,?,?,?,?)", dto.getInsertValues());
	}

	/**
	 * @return 更新された場合true
	 */
	public boolean updateEnquete(EnqueteDto dto) {
		// getUpdateValues must give the six set values in this order and then enquete_id for the
		// where clause. The method returns false when no row has that id.
		return update("update t_enquete set ab_object_id = ?, ab_enquete_id = ?, content_id = ?, reply_date_str = ?, param = ?, reply_flg = ? "
				+ "where enquete_id = ?", dto.getUpdateValues()) > 0;
	}

	/**
	 * 送信できていない回答を削除する。
	 * @param contentIds カンマ区切りのコンテンツID
	 */
	public void deleteUnsendEnquete(String contentIds) {
		// Null or empty input deletes nothing, so an empty IN list is never built.
		if (contentIds == null || contentIds.isEmpty()) {
			return;
		}
		List<String> args = new ArrayList<String>();
		StringBuilder in = new StringBuilder();
		// Builds one placeholder per id and binds each trimmed id as a parameter. For example, "3,
		// 7" gives in = "?,?" and args ["3","7"].
		for (String id : contentIds.split(",")) {
			in.append(in.length() == 0 ? "?" : ",?");
			args.add(id.trim());
		}
		delete("t_enquete", "(reply_flg = 0 or reply_flg is null) and content_id in (" + in + ")", args.toArray(new String[args.size()]));
	}
}

/*
 * Reads and writes rows of the t_push_message table using the query and update helpers that
 * AbstractDao provides. The two select queries join t_project, so each returned PushMessageDto
 * also carries its project's name. convert maps each result row into a dto and sets only the
 * fields whose columns the row contains. insert and updateReadingFlg each run their single
 * statement inside their own begin/commit pair, and on any failure they roll back and rethrow as
 * RuntimeException. delete uses the base class's delete helper without an explicit transaction
 * here.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.dto.PushMessageDto;
import jp.ralnovio.adf.util.DateTimeUtil;

public class PushMessageDao extends AbstractDao {
	
	// ===========================================================
    // Constants
    // ===========================================================
		
	private static final String TAG = "PushMessageDao";
	
	// ===========================================================
	// Database utilities
	// ===========================================================
	
	/**
	 * convert Cursor to Dto
	 */
	@Override
	protected PushMessageDto convert(Cursor cursor) {
		PushMessageDto pushMessageDto = new PushMessageDto();

		int index;
		
		// Each column is looked up by name and skipped when getColumnIndex returns -1, so a query
		// that selects fewer columns leaves those fields at their defaults instead of failing.
		index = cursor.getColumnIndex("push_message_id");
		if (index != -1)
			pushMessageDto.pushMessageId = cursor.getLong(index);

		index = cursor.getColumnIndex("project_id");
		if (index != -1)
			pushMessageDto.projectId = cursor.getLong(index);

		index = cursor.getColumnIndex("push_send_login_id");
		if (index != -1)
			pushMessageDto.pushSendLoginId = cursor.getString(index);

		// The send date is stored as text to the minute and is read with the UTC zone and the
		// pattern yyyy-MM-dd HH:mm.
		index = cursor.getColumnIndex("push_send_date");
		if (index != -1)
			pushMessageDto.pushSendDate = DateTimeUtil.toDate(cursor.getString(index), "UTC", "yyyy-MM-dd HH:mm");

		index = cursor.getColumnIndex("push_message");
		if (index != -1)
			pushMessageDto.pushMessage = cursor.getString(index);

		index = cursor.getColumnIndex("reading_flg");
		if (index != -1)
			pushMessageDto.readingFlg = toBool(cursor.getInt(index));

		// project_name is not a column of t_push_message; it is filled only when the query joins
		// t_project, as selectAll and select do.
		index = cursor.getColumnIndex("project_name");
		if (index != -1)
			pushMessageDto.projectName = cursor.getString(index);
		
		return pushMessageDto;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	
	/**
	 * プッシュメッセージを保存
	 * @param pushMessageDto
	 */
	public void insert(PushMessageDto pushMessageDto) {
		StringBuffer sql = new StringBuffer();
		// INSERT OR IGNORE makes SQLite skip, without an error, a row that would break a
		// uniqueness constraint such as a repeated key, so a stored row and its reading_flg are
		// left untouched.
		sql.append(" INSERT OR IGNORE INTO ");
		sql.append("t_push_message ");
		sql.append(" (push_message_id, ");
		sql.append("project_id, ");
		sql.append("push_send_login_id, ");
		sql.append("push_send_date, ");
		sql.append("push_message, ");
		sql.append("reading_flg) ");
		// getInsertValues must supply six values in the column order listed above.
		sql.append(" VALUES (?,?,?,?,?,?) ");
		
		try {
			// The statement runs in its own transaction. On any exception it is rolled back,
			// logged and rethrown unchecked, so callers see the failure, and the verbose SQL log
			// below is written only after a successful commit.
			beginTransaction();
			insert(sql.toString(), pushMessageDto.getInsertValues());
			commit();
		} catch (Exception e) {
			rollback();
			Logger.e("insert PushMessageDto failed.", e);
			throw new RuntimeException(e);
		}
		Logger.v(TAG, "sql=%s", sql);
	}
		
	/**
	 * 既読フラグ:1を設定
	 * @param pushMessageId
	 */
	public void updateReadingFlg(long pushMessageId) {
		// The id is bound as a string argument. The statement marks the message read, and it
		// changes zero rows without error when no message has that id.
		String[] params = new String[]{ pushMessageId+"" };
		StringBuffer sql = new StringBuffer();
		sql.append(" UPDATE t_push_message ");
		sql.append("    SET reading_flg = 1 ");
		sql.append("  WHERE push_message_id = ? ");

		try {
			beginTransaction();
			update(sql.toString(), params);
			commit();
		} catch (Exception e) {
			rollback();
			Logger.e("updateReadingFlg failed.", e);
			throw new RuntimeException(e);
		}
		Logger.v(TAG, "sql=%s", sql);
	}
	
	/**
	 * 関連したプロジェクトの送信プッシュメッセージを削除する
	 */
	public void delete(long projectId) {
		// Removes every message of the project in one statement through the base class delete
		// helper, with no explicit transaction here.
		delete("t_push_message", "project_id=?", new String[]{projectId+""});
	}
	
	/**
	 * 全ての送信プッシュメッセージを取得する
	 */
	public List<PushMessageDto> selectAll() {
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT tpm.push_message_id, ");
		sql.append("tpm.project_id, ");
		sql.append("tpm.push_send_login_id, ");
		sql.append("tpm.push_send_date, ");
		sql.append("tpm.push_message, ");
		sql.append("tpm.reading_flg, ");
		sql.append("tp.project_name ");
		sql.append(" FROM t_push_message AS tpm ");
		// The inner join leaves out messages whose project_id has no row in t_project, so those
		// messages are not listed even though they stay stored.
		sql.append(" INNER JOIN t_project AS tp ");
		sql.append(" ON tpm.project_id = tp.project_id ");
		// The highest push_message_id comes first.
		sql.append(" ORDER BY tpm.push_message_id DESC ");

		Logger.v(TAG, "sql=%s", sql);
		return rawQueryGetDtoList(sql.toString(), null, PushMessageDto.class);
	}
	
	/**
	 * 送信プッシュメッセージを取得する
	 * @param pushMessageId
	 */
	public PushMessageDto select(long pushMessageId) {
		String[] params = new String[]{ pushMessageId+"" };
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT tpm.push_message_id, ");
		sql.append("tpm.project_id, ");
		sql.append("tpm.push_send_login_id, ");
		sql.append("tpm.push_send_date, ");
		sql.append("tpm.push_message, ");
		sql.append("tpm.reading_flg, ");
		sql.append("tp.project_name ");
		sql.append(" FROM t_push_message AS tpm ");
		sql.append(" INNER JOIN t_project AS tp ");
		sql.append(" ON tpm.project_id = tp.project_id ");
		sql.append(" WHERE tpm.push_message_id = ? ");

		Logger.v(TAG, "sql=%s", sql);
		// Returns one dto for the id; what comes back when the join finds no row is decided by
		// rawQueryGetDto.
		return rawQueryGetDto(sql.toString(), params, PushMessageDto.class);
	}
	
}

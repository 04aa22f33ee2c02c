/*
 * Keeps failed-password counts and lock times in m_password_lock_info, keyed by id. convert maps
 * each row, parsing password_lock_date as UTC text in yyyy-MM-dd HH:mm:ss form. The list comes
 * back in id order.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.PasswordLockInfoDto;
import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * パスワードロック情報（m_password_lock_info）のDAO
 */
public class PasswordLockInfoDao extends AbstractDao {

	PasswordLockInfoDao() {
	}

	@Override
	protected PasswordLockInfoDto convert(Cursor cursor) {
		PasswordLockInfoDto dto = new PasswordLockInfoDto();

		int idx = cursor.getColumnIndex("id");
		if (idx != -1) dto.id = cursor.getInt(idx);

		idx = cursor.getColumnIndex("invalid_password_count");
		if (idx != -1) dto.invalidPasswordCount = cursor.getShort(idx);

		idx = cursor.getColumnIndex("password_lock_date");
		// Only set when the query selected the column, as with the other fields.
		if (idx != -1) dto.passwordLockDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

		return dto;
	}

	public List<PasswordLockInfoDto> getPasswordLockInfo() {
		return rawQueryGetDtoList("select * from m_password_lock_info order by id", null, PasswordLockInfoDto.class);
	}

	public void insertPasswordLockInfo(PasswordLockInfoDto dto) {
		// The caller supplies id, and getInsertValues must give id, count and lock date in this
		// order.
		insert("insert into m_password_lock_info (id, invalid_password_count, password_lock_date) values (?,?,?)", dto.getInsertValues());
	}

	/**
	 * @return 更新された場合true
	 */
	public boolean updatePasswordLockInfo(PasswordLockInfoDto dto) {
		// getUpdateValues must give the count, then the lock date, then the id. The method returns
		// false when no row has that id.
		return update("update m_password_lock_info set invalid_password_count=?, password_lock_date=? where id=?", dto.getUpdateValues()) > 0;
	}
}

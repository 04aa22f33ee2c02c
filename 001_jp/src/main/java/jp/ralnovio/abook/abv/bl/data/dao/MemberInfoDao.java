/*
 * Stores the signed-in user's record in m_member_info and clears user-linked data across many
 * tables. getMemberInfo() reads with no filter, and its overload filters by login_status. The
 * last_update_infor column is read and written directly, outside the DTO. deleteMemberContentInfo
 * first calls deleteMemberMydataInfo, and when its flag is set it also empties the group and
 * category masters and their links.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.MemberInfoDto;
import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * ログインユーザ情報（m_member_info）のDAO。端末に保存されるユーザは1人分。
 */
public class MemberInfoDao extends AbstractDao {

	/**
	 * Package-private constructor; instances come from AbstractDao.getDao.
	 */
	MemberInfoDao() {
	}

	@Override
	protected MemberInfoDto convert(Cursor cursor) {
		MemberInfoDto dto = new MemberInfoDto();

		// Only the columns the query returned are copied, because getColumnIndex gives -1 for a
		// missing column.
		int idx = cursor.getColumnIndex("login_id");
		if (idx != -1) dto.loginId = cursor.getString(idx);

		idx = cursor.getColumnIndex("password");
		if (idx != -1) dto.password = cursor.getString(idx);

		idx = cursor.getColumnIndex("member_name");
		if (idx != -1) dto.memberName = cursor.getString(idx);

		idx = cursor.getColumnIndex("sid");
		if (idx != -1) dto.sid = cursor.getString(idx);

		idx = cursor.getColumnIndex("login_status");
		if (idx != -1) dto.loginStatus = cursor.getInt(idx);

		idx = cursor.getColumnIndex("invalid_password_count");
		if (idx != -1) dto.invalidPasswordCount = cursor.getShort(idx);

		idx = cursor.getColumnIndex("last_login_date");
		// The four date columns are each parsed from UTC text in yyyy-MM-dd HH:mm:ss form into
		// Date values.
		if (idx != -1) dto.lastLoginDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

		idx = cursor.getColumnIndex("last_change_password_date");
		if (idx != -1) dto.lastChangePasswordDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

		idx = cursor.getColumnIndex("last_cms_access_date");
		if (idx != -1) dto.lastCMSAccessDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

		idx = cursor.getColumnIndex("password_expiry_date");
		if (idx != -1) dto.passwordExpiryDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

		idx = cursor.getColumnIndex("user_id");
		if (idx != -1) dto.userId = cursor.getInt(idx);

		// A null project_auth_level stays null (no level), distinct from level 0.
		idx = cursor.getColumnIndex("project_auth_level");
		if (idx != -1 && cursor.getString(idx) != null) dto.projectAuthLevel = cursor.getInt(idx);

		idx = cursor.getColumnIndex("worker_code");
		if (idx != -1) dto.workerCode = cursor.getString(idx);

		return dto;
	}

	/**
	 * 保存されているユーザ情報を取得する（ログイン状態は問わない）。
	 * @return ユーザ情報、無い場合null
	 */
	public MemberInfoDto getMemberInfo() {
		return rawQueryGetDto("select * from m_member_info", null, MemberInfoDto.class);
	}

	/**
	 * 指定したログイン状態のユーザ情報を取得する。
	 * @param loginStatus LoginStatus.statusCode()
	 * @return ユーザ情報、無い場合null
	 */
	public MemberInfoDto getMemberInfo(int loginStatus) {
		return rawQueryGetDto("select * from m_member_info where login_status = ?", new String[]{loginStatus + ""}, MemberInfoDto.class);
	}

	public void insertMemberInfo(MemberInfoDto dto) {
		String sql = "insert into m_member_info (login_id, password, member_name, sid, login_status, invalid_password_count, last_login_date, "
				+ "last_change_password_date, last_cms_access_date, password_expiry_date, user_id, project_auth_level, worker_code) "
				+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
		// getInsertValues must give thirteen values in the column order listed above.
		insert(sql, dto.getInsertValues());
	}

	/**
	 * ユーザ情報を更新する。
	 * @return 更新された場合true
	 */
	public boolean updateMemberInfo(MemberInfoDto dto) {
		String sql = "update m_member_info set password=?, member_name=?, sid=?, login_status=?, invalid_password_count=?, last_login_date=?, "
				+ "last_change_password_date=?, last_cms_access_date=?, password_expiry_date=?, user_id=?, project_auth_level=?, worker_code=? "
				+ "where login_id=?";
		// login_id is the key and is not itself changed, so getUpdateValues must put it last,
		// after the twelve set values. The method returns false when no stored row has that login
		// id.
		return update(sql, dto.getUpdateValues()) > 0;
	}

	/**
	 * ユーザ情報を全て削除する。
	 */
	public void deleteMemberInfo() {
		delete("m_member_info", null, null);
	}

	/**
	 * カテゴリの最終更新日時を取得する。
	 * @return 最終更新日時、未取得の場合null
	 */
	public String getLastUpdateInfor() {
		return rawQueryGetString("select last_update_infor from m_member_info", null);
	}

	/**
	 * カテゴリの最終更新日時を更新する。
	 */
	public void updateLastUpdateInfor(String lastUpdateInfor) {
		// There is no where clause, so every stored row gets the value. With no member row stored,
		// nothing is updated and the value is not kept.
		update("update m_member_info set last_update_infor=?", new Object[]{lastUpdateInfor});
	}

	/**
	 * ユーザが作成したマイデータ（しおり、メモ、閲覧履歴）を削除する。
	 */
	public void deleteMemberMydataInfo() {
		delete("t_content_bookmark", null, null);
		delete("t_content_memo", null, null);
		// Reading history is held as columns on t_content, so it is reset in place and the content
		// rows stay.
		update("update t_content set reading_date = null, reading_count = 0", null);
	}

	/**
	 * ユーザに紐づくコンテンツ情報（マイデータ、マイフォルダ、お気に入り、ログ、アンケート、ダウンロードキュー）を削除する。
	 * @param deleteAllMaterialFile コンテンツも全て削除した場合true。グループ・カテゴリのマスタも削除する。
	 */
	public void deleteMemberContentInfo(boolean deleteAllMaterialFile) {
		deleteMemberMydataInfo();
		delete("t_content_marking", null, null);
		// マイフォルダ（ルートフォルダ0は残す）
		delete("r_content_folder", null, null);
		// Folder 0 is kept while all other folders go. Every folder link is removed before that,
		// including links to folder 0.
		delete("t_folder", "folder_id <> ?", new String[]{"0"});
		// Favorites are a flag on t_content, so they are cleared rather than deleted.
		update("update t_content set favorite_flg = 0", null);
		// ログ
		delete("l_content_page_reading_log", null, null);
		delete("l_content_object_log", null, null);
		delete("l_content_custom_log", null, null);
		delete("l_content_reading_log", null, null);
		delete("t_enquete", null, null);
		delete("t_content_download_queue", null, null);

		// Links are removed before their masters. When the flag is false, groups, categories and
		// their links are all kept.
		if (deleteAllMaterialFile) {
			delete("r_content_group", null, null);
			delete("m_group", null, null);
			delete("r_content_category", null, null);
			delete("m_category", null, null);
		}
	}
}

/*
 * Produces the SQL for the m_member_info table, which holds one row per login_id with login state
 * and account fields. getCreateScript builds the current table, already including the four columns
 * that getUpgradeScript adds. A new database and an upgraded one therefore end up with the same
 * columns.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class MMemberInfo extends SQLiteTableScript {
	
	/* (非 Javadoc)
	 * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getCreateScript(int)
	 */
	@Override
	public List<String> getCreateScript(int newVersion) {
		List<String> result = new ArrayList<String>();

		StringBuffer sql = new StringBuffer();
		sql.append(" CREATE TABLE m_member_info ( ");
		sql.append("        login_id VARCHAR(64) NOT NULL ");
		// Besides the login_id key, the password BLOB is the only NOT NULL column; every other
		// field may be left empty.
		sql.append("      , password BLOB NOT NULL ");
		sql.append("      , member_name VARCHAR(64) ");
		sql.append("      , sid VARCHAR(64) ");
		sql.append("      , login_status INTEGER ");
		sql.append("      , invalid_password_count SMALLINT DEFAULT 0 ");
		sql.append("      , last_login_date DATETIME ");
		sql.append("      , last_change_password_date DATETIME ");
		sql.append("      , last_cms_access_date DATETIME ");
		sql.append("      , password_expiry_date DATETIME ");
		sql.append("      , user_id INTEGER");
		sql.append("      , last_update_infor VARCHAR(64)");
		sql.append("      , project_auth_level INTEGER");
		sql.append("      , worker_code TEXT");
		sql.append("      , PRIMARY KEY (login_id) ");
		sql.append(" ) ");
		result.add(sql.toString());

		return result;
	}

	/* (非 Javadoc)
	 * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getUpgradeScript(int, int)
	 */
	@Override
	public List<String> getUpgradeScript(int oldVersion, int newVersion) {
		List<String> result = new ArrayList<String>();
		
		// DB version 110 未満からの升級
		if (oldVersion < DatabaseVersions.Plus_1_8_1) {
			// user_idカラム追加
			StringBuffer sql = new StringBuffer();
			// A column added this way has no default, so rows that already exist hold NULL in it.
			sql.append(" ALTER TABLE m_member_info ADD COLUMN user_id INTEGER ");
			result.add(sql.toString());
			
			// last_update_inforカラム追加
			sql = new StringBuffer();
			sql.append(" ALTER TABLE m_member_info ADD COLUMN last_update_infor VARCHAR(64)");
			result.add(sql.toString());
		}
		
		// DB version 130 未満からの升級
		if (oldVersion < DatabaseVersions.Plus_1_9_3) {
			StringBuilder sql = new StringBuilder();
			sql.append(" ALTER TABLE m_member_info ADD COLUMN project_auth_level INTEGER ");
			result.add(sql.toString());
			
			sql = new StringBuilder();
			sql.append(" ALTER TABLE m_member_info ADD COLUMN worker_code TEXT ");
			result.add(sql.toString());
		}
		
		return result;
	}
	
	/* (非 Javadoc)
	 * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getMigrationScript(jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase, int, int, java.lang.Object[])
	 */
	@Override
	public List<String> getMigrationScript(SQLiteDatabase db, int oldVersion, int newVersion, Object[] params) {
		// This table needs no data migration, so callers receive null rather than an empty list.
		return null;
	}

}

/*
 * Produces the SQL for m_password_lock_info, a table keyed by id that keeps a failed-password
 * count and a lock date. getUpgradeScript reuses getCreateScript to add the whole table to
 * databases older than Ver1_5_0.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

/**
 * パスワードロック情報
 */
public class MPasswordLockInfo extends SQLiteTableScript {
	
	/* (非 Javadoc)
	 * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getCreateScript(int)
	 */
	@Override
	public List<String> getCreateScript(int newVersion) {
		List<String> result = new ArrayList<String>();

		StringBuffer sql = new StringBuffer();
		sql.append(" CREATE TABLE m_password_lock_info ( ");
		sql.append("        id INTEGER NOT NULL ");
		// The count starts at 0 for rows inserted without it.
		sql.append("      , invalid_password_count SMALLINT DEFAULT 0 ");
		sql.append("      , password_lock_date DATETIME ");
		sql.append("      , PRIMARY KEY (id) ");
		sql.append(" ) ");
		result.add(sql.toString());

		return result;
	}

	/* (非 Javadoc)
	 * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getUpgradeScript(int, int)
	 */
	@Override
	public List<String> getUpgradeScript(int oldVersion, int newVersion) {
		// Stays null unless the version test passes, so a database at or past Ver1_5_0 gets null
		// rather than an empty list.
		List<String> result = null;
		
		// DB version 1 → 2 の等升級
		if (oldVersion < DatabaseVersions.Ver1_5_0) {
			result = getCreateScript(newVersion);
		}
		
		return result;
	}

	/* (非 Javadoc)
	 * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getMigrationScript(jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase, int, int, java.lang.Object[])
	 */
	@Override
	public List<String> getMigrationScript(jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase db, int oldVersion, int newVersion,
			Object[] params) {
		// No data migration; returns null.
		return null;
	}

}

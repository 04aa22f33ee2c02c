/*
 * Produces the SQL for m_site, one row per site_id with its URLs, name, a deletion flag and insert
 * and update times. getCreateScript logs the version it is called with and returns the table
 * definition. The upgrade and migration methods return null for any version.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.common.log.Logger;

public class MSite extends SQLiteTableScript {
	
	/* (非 Javadoc)
	 * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getCreateScript(int)
	 */
	@Override
	public List<String> getCreateScript(int newVersion) {
		List<String> result = new ArrayList<String>();

		StringBuffer sql = new StringBuffer();
		// Debug log only; the version does not change the SQL that follows.
		Logger.d("DATA", "create version : %s", newVersion);
		sql.append(" create table m_site ( ");
		sql.append("   site_id integer not null ");
		sql.append("   , site_url TEXT not null ");
		sql.append("   , site_name VARCHAR(100) not null ");
		sql.append("   , download_url TEXT ");
		sql.append("   , log_send_url TEXT ");
		sql.append("   , enquete_send_url TEXT ");
		// Rows inserted without del_flg get 0.
		sql.append("   , del_flg integer default 0 not null ");
		sql.append("   , insert_date DATETIME not null ");
		sql.append("   , update_date DATETIME not null ");
		sql.append("   , primary key (site_id) ");
		sql.append(" )  ");
		result.add(sql.toString());

		return result;
	}

	/* (非 Javadoc)
	 * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getUpgradeScript(int, int)
	 */
	@Override
	public List<String> getUpgradeScript(int oldVersion, int newVersion) {
		// Null for every version pair, so an existing database receives no m_site statements from
		// this class.
		List<String> result = null;
		
		return result;
	}

	/* (非 Javadoc)
	 * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getMigrationScript(jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase, int, int, java.lang.Object[])
	 */
	@Override
	public List<String> getMigrationScript(jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase db, int oldVersion, int newVersion,
			Object[] params) {
		return null;
	}

}

/*
 * Produces the SQL for t_beacon_history: rows of major and minor numbers with insert and update
 * times, keyed by beacon_history_id. When oldVersion is below Plus_1_4_3, getUpgradeScript adds
 * the same definition that getCreateScript returns. The migration method returns null.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class TBeaconHistory extends SQLiteTableScript {
	
	@Override
	public List<String> getCreateScript(int newVersion) {
		List<String> result = new ArrayList<String>();

		StringBuffer sql = new StringBuffer();
		sql.append(" CREATE TABLE t_beacon_history ( ");
		sql.append("        beacon_history_id INTEGER NOT NULL ");
		sql.append("      , major INTEGER NOT NULL ");
		sql.append("      , minor INTEGER NOT NULL ");
		sql.append("      , insert_date DATETIME NOT NULL ");
		sql.append("      , update_date DATETIME NOT NULL ");
		sql.append("      , PRIMARY KEY (beacon_history_id) ");
		sql.append(" ) ");
		result.add(sql.toString());

		return result;
	}

	@Override
	public List<String> getUpgradeScript(int oldVersion, int newVersion) {
		// Empty, not null, when oldVersion is at or past Plus_1_4_3.
		List<String> result = new ArrayList<String>();
		
		// DB version 30 未満からの升級
		if (oldVersion < DatabaseVersions.Plus_1_4_3) {
			// addAll copies the single CREATE statement into the result.
			result.addAll(getCreateScript(newVersion));
		}
		
		return result;
	}

	@Override
	public List<String> getMigrationScript(jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase db, int oldVersion, int newVersion,
			Object[] params) {
		return null;
	}

}

/*
 * Produces the SQL for m_worker_group, a table of group ids and names. When oldVersion is below
 * Plus_1_9_3, getUpgradeScript adds the same statement that getCreateScript returns, so the table
 * gets one definition on both paths.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class MWorkerGroup extends SQLiteTableScript {

    /* (非 Javadoc)
     * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getCreateScript(int)
     */
	@Override
	public List<String> getCreateScript(int newVersion) {
		List<String> result = new ArrayList<String>();
		
		StringBuffer sql = new StringBuffer();
		sql.append(" CREATE TABLE m_worker_group ( ");
		sql.append("        group_id INTEGER NOT NULL ");
		sql.append("      , group_name VARCHAR(64) NOT NULL ");
		sql.append("      , PRIMARY KEY (group_id) ");
		sql.append(" ) ");
		result.add(sql.toString());
		return result;
	}

	@Override
	public List<String> getUpgradeScript(int oldVersion, int newVersion) {
		// Starts empty so that callers get an empty list, not null, when no step applies.
		List<String> result = new ArrayList<>();

		// DB version 130 未満からの升級
		if(oldVersion < DatabaseVersions.Plus_1_9_3) {
			result.addAll(getCreateScript(newVersion));
		}

		return result;
	}

	@Override
	public List<String> getMigrationScript(SQLiteDatabase db, int oldVersion, int newVersion, Object[] params) {
		// No data migration; returns null.
		return null;
	}
}

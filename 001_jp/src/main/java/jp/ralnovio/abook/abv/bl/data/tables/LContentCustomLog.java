/*
 * Supplies the SQL that builds l_content_custom_log, a log table whose rows point to
 * l_content_reading_log through reading_log_id and carry five free-text parameters. The same
 * create statement serves a fresh database and, in the upgrade, databases older than Plus_1_6_4_5.
 * No migration script is provided.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class LContentCustomLog extends SQLiteTableScript{
	@Override
	public List<String> getCreateScript(int version) {
		List<String> sqlList = new ArrayList<String>();

		sqlList.add(createCustomLogTable());

		return sqlList;
	}

	@Override
	public List<String> getUpgradeScript(int oldVersion, int newVersion) {
		List<String> sqlList = new ArrayList<String>();

		// Older databases lack the table entirely, so the upgrade reuses the create statement.
		// Databases at or above that version get an empty list.
		if(oldVersion < DatabaseVersions.Plus_1_6_4_5){
			sqlList.addAll(getCreateScript(newVersion));
		}

		return sqlList;
	}

	private String createCustomLogTable(){
		StringBuffer sb = new StringBuffer();
		sb.append(" CREATE TABLE l_content_custom_log ( ");
		// With INTEGER PRIMARY KEY AUTOINCREMENT, SQLite assigns increasing ids when an insert
		// omits the column and does not reuse the ids of deleted rows.
		sb.append("        content_custom_log_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT ");
		sb.append("      , reading_log_id INTEGER NOT NULL ");
		sb.append("      , action_date DATETIME NOT NULL ");
		sb.append("      , content_id BIGINT NOT NULL ");
		sb.append("      , param1 TEXT");
		sb.append("      , param2 TEXT");
		sb.append("      , param3 TEXT");
		sb.append("      , param4 TEXT");
		sb.append("      , param5 TEXT");
		sb.append("      , FOREIGN KEY (reading_log_id) REFERENCES l_content_reading_log (reading_log_id) ");
		sb.append(" ) ");
		return sb.toString();
	}

	@Override
	public List<String> getMigrationScript(SQLiteDatabase database, int oldVersion, int newVersion, Object... args) {
		// Returns null rather than a list, because this table has no data migration step.
		return null;
	}
}

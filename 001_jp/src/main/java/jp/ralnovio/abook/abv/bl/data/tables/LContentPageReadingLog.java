/*
 * Builds l_content_page_reading_log, which records reading per page of a content, with start,
 * resume and end times and a duration, and ties each row to a reading log through reading_log_id.
 * The table is created on a fresh database and, in the upgrade, for databases older than
 * Plus_1_1_0. Other old versions get no statements.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class LContentPageReadingLog extends	SQLiteTableScript {

	@Override
	public List<String> getCreateScript(int version) {
		List<String> sqlList = new ArrayList<String>();

		StringBuffer sb = new StringBuffer();
		sb.append(" CREATE TABLE l_content_page_reading_log ( ");
		sb.append("        page_reading_log_id INTEGER NOT NULL ");
		sb.append("      , reading_log_id INTEGER NOT NULL ");
		sb.append("      , content_id BIGINT NOT NULL ");
		sb.append("      , page_num INTEGER NOT NULL ");
		// status is a single character that defaults to '1' when an insert leaves it out.
		sb.append("      , status CHAR(1) NOT NULL DEFAULT '1' ");
		sb.append("      , start_date DATETIME NOT NULL ");
		sb.append("      , resume_date DATETIME ");
		sb.append("      , end_date DATETIME ");
		sb.append("      , duration INTEGER ");
		sb.append("      , PRIMARY KEY (page_reading_log_id) ");
		sb.append("      , FOREIGN KEY (reading_log_id) REFERENCES l_content_reading_log (reading_log_id) ");
		sb.append(" ) ");

		sqlList.add(sb.toString());

		return sqlList;
	}

	@Override
	public List<String> getUpgradeScript(int oldVersion, int newVersion) {
		List<String> sqlList = new ArrayList<String>();

		// Below Plus_1_1_0 the table does not exist yet, so the upgrade runs the full create
		// statement instead of altering anything.
		if(oldVersion < DatabaseVersions.Plus_1_1_0){
			sqlList.addAll(getCreateScript(newVersion));
		}

		return sqlList;
	}

	@Override
	public List<String> getMigrationScript(SQLiteDatabase database, int oldVersion, int newVersion, Object... args) {
		return null;
	}

}

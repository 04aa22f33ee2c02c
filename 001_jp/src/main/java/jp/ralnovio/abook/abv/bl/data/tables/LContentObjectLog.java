/*
 * Builds l_content_object_log, where each row records an action on an object of a content page,
 * with its position, size, media and action details, and refers back to l_content_reading_log. The
 * create statement already includes event_type. Depending on the old version, the upgrade either
 * creates the whole table or adds only event_type.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class LContentObjectLog extends	SQLiteTableScript {

	@Override
	public List<String> getCreateScript(int version) {
		List<String> sqlList = new ArrayList<String>();

		StringBuffer sb = new StringBuffer();
		sb.append(" CREATE TABLE l_content_object_log ( ");
		sb.append("        object_log_id INTEGER NOT NULL ");
		sb.append("      , reading_log_id INTEGER NOT NULL ");
		sb.append("      , action_date DATETIME NOT NULL ");
		sb.append("      , resume_date DATETIME ");
		sb.append("      , content_id BIGINT NOT NULL ");
		sb.append("      , page_num INTEGER NOT NULL ");
		sb.append("      , object_id BIGINT NOT NULL ");
		sb.append("      , resource_id BIGINT NOT NULL ");
		sb.append("      , media_type INTEGER NOT NULL ");
		sb.append("      , action_type INTEGER ");
		sb.append("      , action_value TEXT ");
		sb.append("      , action_time INTEGER ");
		sb.append("      , location_x REAL NOT NULL ");
		sb.append("      , location_y REAL NOT NULL ");
		sb.append("      , location_height INTEGER NOT NULL ");
		sb.append("      , location_width INTEGER NOT NULL ");
		sb.append("      , event_type  TEXT ");
		sb.append("      , PRIMARY KEY (object_log_id) ");
		sb.append("      , FOREIGN KEY (reading_log_id) REFERENCES l_content_reading_log (reading_log_id) ");
		sb.append(" ) ");

		sqlList.add(sb.toString());

		return sqlList;
	}

	@Override
	public List<String> getUpgradeScript(int oldVersion, int newVersion) {
		List<String> sqlList = new ArrayList<String>();

		// Databases below Plus_1_1_0 have no such table, so the full create runs, and it already
		// includes event_type.
		if(oldVersion < DatabaseVersions.Plus_1_1_0){
			sqlList.addAll(getCreateScript(newVersion));
		}

		// This range begins where the previous branch ends, so both branches never run together
		// and event_type is never added twice. A database at exactly Plus_1_4_0_OLD gets no ALTER
		// from this script.
		if (oldVersion >= DatabaseVersions.Plus_1_1_0
				&& oldVersion < DatabaseVersions.Plus_1_4_0
				&& (oldVersion != DatabaseVersions.Plus_1_4_0_OLD) ){

			sqlList.add(" ALTER TABLE l_content_object_log ADD COLUMN event_type TEXT ");
		}

		return sqlList;
	}

	@Override
	public List<String> getMigrationScript(SQLiteDatabase database, int oldVersion, int newVersion, Object... args) {
		return null;
	}

}

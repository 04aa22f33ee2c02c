/*
 * Builds l_content_reading_log, the parent table that the object, page and custom log tables
 * reference through reading_log_id. A fresh database gets latitude, longitude and mode in the
 * create statement. Older databases receive those columns by ALTER TABLE rather than a rebuild, so
 * their existing rows are kept.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class LContentReadingLog extends	SQLiteTableScript {

	@Override
	public List<String> getCreateScript(int version) {
		List<String> sqlList = new ArrayList<String>();

		StringBuffer sb = new StringBuffer();
		sb.append(" CREATE TABLE l_content_reading_log ( ");
		sb.append("        reading_log_id INTEGER NOT NULL ");
		sb.append("      , content_id BIGINT NOT NULL ");
		sb.append("      , status CHAR(1) NOT NULL DEFAULT '1' ");
		sb.append("      , start_date DATETIME NOT NULL ");
		sb.append("      , resume_date DATETIME ");
		sb.append("      , end_date DATETIME ");
		sb.append("      , duration INTEGER ");
		sb.append("      , latitude REAL ");
		sb.append("      , longitude REAL ");
		// mode defaults to 0, which also fills the column for rows that already exist when the
		// upgrade adds it.
		sb.append("      , mode INTEGER default 0 ");
		sb.append("      , PRIMARY KEY (reading_log_id) ");
		sb.append(" ) ");

		sqlList.add(sb.toString());

		return sqlList;
	}

	@Override
	public List<String> getUpgradeScript(int oldVersion, int newVersion) {
		List<String> sqlList = new ArrayList<String>();

		// Unlike the child log tables, the upgrade never creates this table, so it relies on
		// l_content_reading_log already existing in any database being upgraded.
		if(oldVersion < DatabaseVersions.Plus_1_1_0){
			sqlList.add(" ALTER TABLE l_content_reading_log ADD COLUMN latitude REAL ");
			sqlList.add(" ALTER TABLE l_content_reading_log ADD COLUMN longitude REAL ");
		}
		// The two checks are independent. A database below both versions receives all three ALTER
		// statements, with latitude and longitude first.
		if(oldVersion < DatabaseVersions.Plus_1_6_0){
			sqlList.add(" ALTER TABLE l_content_reading_log ADD COLUMN mode INTEGER default 0 ");
		}

		return sqlList;
	}

	@Override
	public List<String> getMigrationScript(SQLiteDatabase database, int oldVersion, int newVersion, Object... args) {
		return null;
	}

}

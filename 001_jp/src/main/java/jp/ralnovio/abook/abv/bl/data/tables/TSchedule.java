/*
 * Supplies the SQL for the t_schedule table, which links a time window to a playlist and an
 * optional sub-playlist. The create script builds the table and then its index. The upgrade picks
 * its statements by the stored schema version. The migration step runs an UPDATE directly on the
 * database instead of returning statements.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class TSchedule extends SQLiteTableScript {
	@Override
	public List<String> getCreateScript(int dataBaseVersion) {
		List<String> scripts = new ArrayList<>();
		StringBuffer query = new StringBuffer();
		query.append(" CREATE TABLE t_schedule ( ")
				.append("        schedule_id INTEGER NOT NULL ")
				.append("      , start DATETIME NOT NULL ")
				.append("      , end DATETIME NOT NULL ")
				.append("      , playlist_id INTEGER NOT NULL ")
				.append("      , sub_playlist_id INTEGER ")
				.append("      , default_schedule BOOLEAN DEFAULT 0")
				.append("      , PRIMARY KEY (schedule_id) ")
				.append("      , FOREIGN KEY (playlist_id) REFERENCES t_playlist (playlist_id) ")
				.append("      , FOREIGN KEY (sub_playlist_id) REFERENCES t_playlist (playlist_id) ")
				.append(" ) ");
		scripts.add(query.toString());
		// The index statement must come after CREATE TABLE in the list because it refers to
		// t_schedule.
		addIndex(scripts);
		return scripts;
	}

	private void addIndex(List<String> scripts) {
		scripts.add(" CREATE INDEX idx_schedule_id ON t_schedule (schedule_id) ");
	}

	@Override
	public List<String> getUpgradeScript(int dataBaseVersion, int newDataBaseVersion) {
		List<String> scripts = new ArrayList<>();
		// Databases older than Plus_1_6_0 have no t_schedule yet, so they get the full create
		// script, which already includes default_schedule.
		if(dataBaseVersion < DatabaseVersions.Plus_1_6_0){
			scripts.addAll(getCreateScript(newDataBaseVersion));
		}
		// A version from Plus_1_6_0 up to, but not including, Plus_1_8_5_7 has the table without
		// default_schedule, so only that column is added. Newer versions get an empty list.
		if(dataBaseVersion >= DatabaseVersions.Plus_1_6_0 && dataBaseVersion < DatabaseVersions.Plus_1_8_5_7) {
			scripts.add("ALTER TABLE t_schedule ADD COLUMN default_schedule BOOLEAN DEFAULT 0");
		}
		return scripts;
	}

	@Override
	public List<String> getMigrationScript(SQLiteDatabase db, int dataBaseVersion, int newDataBaseVersion, Object... object) {
		// Runs only when coming from a version below Plus_1_8_5_7, the same versions that were
		// just given default_schedule. The method returns null because the statement has already
		// been executed.
		if(dataBaseVersion < DatabaseVersions.Plus_1_8_5_7) {
			// 初期（既定）のスケジュールを有効にする
			db.execSQL("UPDATE t_schedule SET default_schedule = 1 WHERE start < '2000-00-00 00:00:00'");
		}
		return null;
	}
}

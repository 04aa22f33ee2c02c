/*
 * Defines t_project, one row per project id with dates, flags and report settings. The upgrade
 * builds the full table for databases below Plus_1_9_3. For databases already at Plus_1_9_3 or
 * above, it adds the report columns in two version ranges that are checked independently.
 * Migration yields null.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class TProject extends SQLiteTableScript {

	@Override
	public List<String> getCreateScript(int curVersion) {
		List<String> scripts = new ArrayList<String>();
		StringBuffer script = new StringBuffer();

		script.append(" CREATE TABLE t_project ( ");
		script.append("        project_id BIGINT NOT NULL ");
		script.append("      , project_name VARCHAR(128) ");
		script.append("      , project_type INTEGER NOT NULL ");
		script.append("      , project_descriptions TEXT ");
		script.append("      , project_start_date DATE NOT NULL ");
		script.append("      , project_end_date DATE NOT NULL ");
		script.append("      , last_edit_date DATE NOT NULL ");
		script.append("      , content_creating_flg INTEGER NOT NULL ");
		script.append("      , edit_lock_flg BOOLEAN NOT NULL DEFAULT 0 ");
		script.append("      , need_sync_flg BOOLEAN NOT NULL DEFAULT 0 ");
		script.append("      , report_update_type INTEGER NOT NULL DEFAULT 0 ");
		script.append("      , project_report_type INTEGER NOT NULL DEFAULT 0 ");
		script.append("      , report_cycle INTEGER NOT NULL DEFAULT 0 ");
		script.append("      , enable_report_update INTEGER NOT NULL DEFAULT 0 ");
		script.append("      , PRIMARY KEY (project_id) ");
		script.append(" ) ");

		scripts.add(script.toString());

		return scripts;
	}

	@Override
	public List<String> getUpgradeScript(int curVersion, int newVersion) {
		List<String> scripts = new ArrayList<String>();

		// The fresh CREATE already carries every report column, so the ALTERs below must skip this
		// case.
		if (curVersion < DatabaseVersions.Plus_1_9_3) {
			scripts.addAll(getCreateScript(newVersion));
		}

		// The lower bound Plus_1_9_3 keeps these ALTERs off a table created in this same list,
		// where adding an existing column would fail. A database inside both ranges gets all four
		// columns, in this order.
		if (curVersion >= DatabaseVersions.Plus_1_9_3 && curVersion < DatabaseVersions.Plus_1_9_3_5) {
			scripts.add(" ALTER TABLE t_project ADD COLUMN report_update_type INTEGER NOT NULL DEFAULT 0 ");
		}

		// All three columns are NOT NULL with default 0, so existing rows take the default.
		if (curVersion >= DatabaseVersions.Plus_1_9_3 && curVersion < DatabaseVersions.Plus_1_9_4) {
			scripts.add(" ALTER TABLE t_project ADD COLUMN project_report_type INTEGER NOT NULL DEFAULT 0 ");
			scripts.add(" ALTER TABLE t_project ADD COLUMN report_cycle INTEGER NOT NULL DEFAULT 0 ");
			scripts.add(" ALTER TABLE t_project ADD COLUMN enable_report_update INTEGER NOT NULL DEFAULT 0 ");
		}

		// you can add a new version script whenever you need it.
		return scripts;
	}

	@Override
	public List<String> getMigrationScript(SQLiteDatabase db, int curVersion, int newVersion, Object... params) {
		return null;
	}
}

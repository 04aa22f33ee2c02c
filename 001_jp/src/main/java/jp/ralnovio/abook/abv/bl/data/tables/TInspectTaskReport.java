/*
 * Defines t_inspect_task_report, which holds task reports keyed by a text task key, with start and
 * end dates, attached file names, JSON data and three flags that default to 0. The upgrade creates
 * the full table for databases below Plus_1_9_4_1, and migration yields null.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

/**
 * Task report type for inspect.
 */
public class TInspectTaskReport extends SQLiteTableScript {
	@Override
	public List<String> getCreateScript(int curVersion) {
		List<String> scripts = new ArrayList<String>();
		StringBuffer script = new StringBuffer();

		// IF NOT EXISTS lets this statement run against a database that already has the table
		// without failing.
		script.append(" CREATE TABLE IF NOT EXISTS t_inspect_task_report ( ");
		script.append("        task_key TEXT NOT NULL ");
		script.append("      , task_report_id INTEGER NOT NULL DEFAULT 0 ");
		script.append("      , task_report_info_id INTEGER NOT NULL DEFAULT 0 ");
		script.append("      , report_start_date DATETIME NOT NULL ");
		script.append("      , report_end_date DATETIME ");
		script.append("      , attached_file_name TEXT ");
		script.append("      , local_attached_file_name TEXT ");
		script.append("      , json_data TEXT ");
		script.append("      , data_send_flag BOOLEAN DEFAULT 0 ");
		script.append("      , attached_file_send_flag BOOLEAN DEFAULT 0 ");
		script.append("      , reported_flag BOOLEAN DEFAULT 0 ");
		script.append(" ) ");

		scripts.add(script.toString());

		return scripts;
	}

	@Override
	public List<String> getUpgradeScript(int curVersion, int newVersion) {
		List<String> scripts = new ArrayList<String>();

		// At or above Plus_1_9_4_1 the method returns an empty list, not null.
		if (curVersion < DatabaseVersions.Plus_1_9_4_1) {
			scripts.addAll(getCreateScript(newVersion));
		}

		// you can add a new version script whenever you need it.
		return scripts;
	}

	@Override
	public List<String> getMigrationScript(SQLiteDatabase db, int curVersion, int newVersion, Object[] params) {
		return null;
	}
}

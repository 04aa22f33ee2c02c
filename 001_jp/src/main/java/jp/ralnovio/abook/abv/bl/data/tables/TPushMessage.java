/*
 * Supplies the SQL for the t_push_message table, one row per push message keyed by push_message_id
 * and tied to a project through a foreign key to t_project. The create script is a single CREATE
 * TABLE statement. The upgrade reuses it for databases older than Plus_1_9_3 and otherwise returns
 * an empty list, and no data migration is done.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class TPushMessage extends SQLiteTableScript {
	@Override
	public List<String> getCreateScript(int dataBaseVersion) {
		List<String> scripts = new ArrayList<>();
		StringBuffer query = new StringBuffer();
		query.append(" CREATE TABLE t_push_message ( ")
			.append("        push_message_id BIGINT NOT NULL ")
			.append("      , project_id BIGINT NOT NULL ")
			.append("      , push_send_login_id VARCHAR(128) ")
			.append("      , push_send_date DATE NOT NULL ")
			.append("      , push_message TEXT ")
			.append("      , reading_flg BOOLEAN NOT NULL DEFAULT 0 ")
			.append("      , PRIMARY KEY (push_message_id) ")
			.append("      , FOREIGN KEY (project_id) REFERENCES t_project (project_id) ")
			.append(" ) ");
		scripts.add(query.toString());
		return scripts;
	}

	@Override
	public List<String> getUpgradeScript(int dataBaseVersion, int newDataBaseVersion) {
		List<String> scripts = new ArrayList<>();
		if(dataBaseVersion < DatabaseVersions.Plus_1_9_3){
			scripts.addAll(getCreateScript(newDataBaseVersion));
		}
		return scripts;
	}

	@Override
	public List<String> getMigrationScript(SQLiteDatabase db, int dataBaseVersion, int newDataBaseVersion, Object... object) {
		return null;
	}
}

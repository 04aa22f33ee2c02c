/*
 * Produces the SQL for m_service_option, keyed by service_option_id with a name, a display name
 * and a text value in val. Only getCreateScript yields SQL. The upgrade and migration methods
 * return null for any version, so this class adds nothing to an existing database.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;

public class MServiceOption extends SQLiteTableScript {

	@Override
	public List<String> getCreateScript(int newVersion) {
		final List<String> result = new ArrayList<String>();

		StringBuffer sql = new StringBuffer();
		sql.append(" CREATE TABLE m_service_option ( ");
		sql.append("        service_option_id INTEGER NOT NULL ");
		sql.append("      , service_option_name VARCHAR(80) NOT NULL ");
		sql.append("      , service_option_disp_name VARCHAR(128) ");
		sql.append("      , val VARCHAR(256) ");
		sql.append("      , PRIMARY KEY (service_option_id) ");
		sql.append(" ) ");
		result.add(sql.toString());

		return result;
	}

	@Override
	public List<String> getMigrationScript(SQLiteDatabase db, int oldVersion, int newVersion, Object[] params) {
		return null;
	}

	@Override
	public List<String> getUpgradeScript(int oldVersion, int newVersion) {
		return null;
	}
}

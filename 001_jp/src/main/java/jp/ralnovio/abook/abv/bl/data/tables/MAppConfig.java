/*
 * Retires the m_app_config table. A fresh database gets no statements, and a database older than
 * Plus_1_1_0 has the table dropped on upgrade.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class MAppConfig extends SQLiteTableScript {

	public MAppConfig(){}

	@Override
	public List<String> getCreateScript(int version) {
		List<String> sqlList = new ArrayList<String>();

		return sqlList;
	}

	@Override
	public List<String> getUpgradeScript(int oldVersion, int newVersion) {
		List<String> sqlList = new ArrayList<String>();

		if(oldVersion < DatabaseVersions.Plus_1_1_0){
			// if exists lets the drop succeed even when the table was never created.
			sqlList.add(" DROP TABLE if exists m_app_config");
		}

		return sqlList;
	}

	@Override
	public List<String> getMigrationScript(SQLiteDatabase database, int oldVersion, int newVersion, Object... args) {
		return null;
	}

}

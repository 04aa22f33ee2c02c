/*
 * Builds m_acms, one row per url_path, holding server addresses, the last password-change
 * announcement date and two last-fetch dates stored as text. Both script methods log the versions
 * they are given. Below Ver1_5_0, the upgrade uses the create script. From Ver1_5_0 up to below
 * Plus_1_7_6_5, it adds only the two fetch-date columns.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class MAcms extends SQLiteTableScript {

	public MAcms(){}

	@Override
	public List<String> getCreateScript(int version) {
		List<String> sqlList = new ArrayList<String>();

		StringBuffer sb = new StringBuffer();

		Logger.d("DATA", "create version : %s", version);

		sb.append(" CREATE TABLE m_acms ( ");
		sb.append("        url_path VARCHAR(256) NOT NULL ");
		sb.append("      , last_announce_change_password_date DATE ");
		sb.append("      , acms_address VARCHAR(256) ");
		sb.append("      , download_server_address VARCHAR(256) ");
		sb.append("      , websocket_server_http_url VARCHAR(256) ");
		sb.append("      , websocket_server_ws_url VARCHAR(256) ");
		sb.append("      , schedulelist_last_fetch_date VARCHAR(256) ");
		sb.append("      , contentversion_last_fetch_date VARCHAR(256) ");
		// url_path is the primary key, so a second row with the same path cannot be inserted.
		sb.append("      , PRIMARY KEY (url_path) ");
		sb.append(" ) ");

		sqlList.add(sb.toString());

		return sqlList;
	}

	@Override
	public List<String> getUpgradeScript(int oldVersion, int newVersion) {
		List<String> sqlList = new ArrayList<String>();
		Logger.d("DATA", "upgrade oldVersion : %s , newVersion : %s", oldVersion, newVersion);

		if(oldVersion < DatabaseVersions.Ver1_5_0){
			// The list is replaced by the create script's list, which already has the
			// fetch-date columns.
			sqlList = getCreateScript(newVersion);
		}
		else if(oldVersion < DatabaseVersions.Plus_1_7_6_5){
			// Reached only when oldVersion is at least Ver1_5_0, so these columns are never added
			// to a table the create statement has just defined with them.
			sqlList.add(" ALTER TABLE m_acms ADD COLUMN schedulelist_last_fetch_date VARCHAR(256)");
			sqlList.add(" ALTER TABLE m_acms ADD COLUMN contentversion_last_fetch_date VARCHAR(256)");
		}

		return sqlList;
	}

	@Override
	public List<String> getMigrationScript(SQLiteDatabase database, int oldVersion, int newVersion, Object... args) {
		return null;
	}

}

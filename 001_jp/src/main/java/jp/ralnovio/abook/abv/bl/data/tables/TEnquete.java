/*
 * Defines t_enquete, a table of reply records tied to content and object ids with an autoincrement
 * row id. The create list also serves as the upgrade for databases older than Ver1_5_4. Otherwise
 * upgrade and migration yield null.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class TEnquete extends SQLiteTableScript {

	@Override
	public List<String> getCreateScript(int curVersion) {
        List<String> scripts = new ArrayList<String>();
        StringBuffer script = new StringBuffer();
        
        script.append(" CREATE TABLE t_enquete ( ");
        script.append("        enquete_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT ");
        script.append("      , ab_object_id BIGINT NOT NULL ");
        script.append("      , ab_enquete_id BIGINT NOT NULL ");
        script.append("      , content_id BIGINT NOT NULL ");
        script.append("      , reply_date_str DATETIME NOT NULL ");
        script.append("      , param TEXT NOT NULL ");
        script.append("      , reply_flg BOOLEAN ");
        script.append(" ) ");
        scripts.add(script.toString());

        return scripts;
	}

	@Override
	public List<String> getUpgradeScript(int curVersion, int newVersion) {
		List<String> scripts = null;
		// Below Ver1_5_4 the whole table is created through the same list getCreateScript builds.
		// At or above it the method returns null, because the plain CREATE, which lacks IF NOT
		// EXISTS, would fail on an existing table.
		if(curVersion < DatabaseVersions.Ver1_5_4){
			scripts = getCreateScript(newVersion);
		}
		return scripts;
	}

	@Override
	public List<String> getMigrationScript(SQLiteDatabase db, int curVersion, int newVersion, Object... params) {
		return null;
	}
}

/*
 * Produces the SQL for m_see_user, a table of user ids and names. createSeeUserTable holds the one
 * definition. getCreateScript returns it for a new database, and getUpgradeScript returns it only
 * when oldVersion is below Plus_1_8_1.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class MSeeUser extends SQLiteTableScript {

    @Override
    public List<String> getCreateScript(int newVersion) {
        List<String> result = new ArrayList<>();
        result.add(createSeeUserTable());
        return result;
    }

    @Override
    public List<String> getUpgradeScript(int oldVersion, int newVersion) {
        // Empty, not null, when no upgrade step applies.
        List<String> result = new ArrayList<>();

        // DB version 0 → 110 の等升級
        if (oldVersion < DatabaseVersions.Plus_1_8_1) {
            result.add(createSeeUserTable());
        }
        return result;
    }
	
	private String createSeeUserTable() {
		StringBuffer sql = new StringBuffer();
		sql.append(" CREATE TABLE m_see_user ( ");
		// user_id is the key, so each user appears once.
		sql.append("        user_id INTEGER NOT NULL  ");
		sql.append("      , user_name VARCHAR(64) NOT NULL ");
		sql.append("      , PRIMARY KEY (user_id) ");
		sql.append(" ) ");
		return sql.toString();
	}
	
	/* (非 Javadoc)
	 * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getMigrationScript(jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase, int, int, java.lang.Object[])
	 */
	@Override
	public List<String> getMigrationScript(jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase db, int oldVersion, int newVersion,
			Object[] params) {
		// No data migration; returns null.
		return null;
	}

}

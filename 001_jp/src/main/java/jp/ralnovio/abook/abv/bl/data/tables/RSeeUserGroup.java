/*
 * Produces the SQL for r_see_user_group_relation, which links rows of m_see_user to rows of
 * m_see_group. createSeeUserGroupTable holds the single definition. getCreateScript returns it,
 * and getUpgradeScript returns it when oldVersion is below Plus_1_8_1.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class RSeeUserGroup extends SQLiteTableScript {
	
	@Override
	public List<String> getCreateScript(int newVersion) {
		List<String> result = new ArrayList<>();
		result.add(createSeeUserGroupTable());
		return result;
	}

	@Override
	public List<String> getUpgradeScript(int oldVersion, int newVersion) {
		// Empty, not null, when no upgrade step applies.
		List<String> result = new ArrayList<>();

		// DB version 0 → 110 の等升級
		if (oldVersion < DatabaseVersions.Plus_1_8_1) {
            result.add(createSeeUserGroupTable());
		}
		return result;
	}

    private String createSeeUserGroupTable() {
        StringBuffer sql = new StringBuffer();
        sql.append(" CREATE TABLE r_see_user_group_relation ( ");
        sql.append("        user_id BIGINT NOT NULL ");
        sql.append("      , group_id INTEGER NOT NULL ");
        sql.append("      , PRIMARY KEY (user_id, group_id)      ");
        // The referenced tables are the ones MSeeUser and MSeeGroup define. SQLite checks these
        // references only while foreign key enforcement is on.
        sql.append("      , FOREIGN KEY (user_id) REFERENCES m_see_user (user_id) ");
        sql.append("      , FOREIGN KEY (group_id) REFERENCES m_see_group (group_id) ");
        sql.append(" ) ");
        return sql.toString();
    }

	@Override
	public List<String> getMigrationScript(SQLiteDatabase db, int oldVersion, int newVersion, Object[] params) {
		return null;
	}

}

/*
 * Produces the SQL for r_content_category, which pairs content ids with category relation ids.
 * getCreateScript builds the table, and getUpgradeScript adds the same statement to databases
 * older than Ver1_5_0.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class RContentCategory extends SQLiteTableScript {
	
	/* (非 Javadoc)
	 * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getCreateScript(int)
	 */
	@Override
	public List<String> getCreateScript(int newVersion) {
		List<String> result = new ArrayList<String>();

		StringBuffer sql = new StringBuffer();
		sql.append(" CREATE TABLE r_content_category ( ");
		sql.append("       content_id BIGINT NOT NULL ");
		sql.append("      , category_relation_id INTEGER NOT NULL ");
		// The composite key lets one content item hold many categories, but stores each pair only
		// once.
		sql.append("      , PRIMARY KEY (content_id, category_relation_id) ");
		// SQLite accepts these references even if t_content or m_category does not exist yet. It
		// checks them only while foreign key enforcement is on for the connection.
		sql.append("      , FOREIGN KEY (content_id) REFERENCES t_content (content_id) ");
		sql.append("      , FOREIGN KEY (category_relation_id) REFERENCES m_category (category_relation_id) ");
		sql.append(" ) ");
		result.add(sql.toString());

		return result;
	}

	/* (非 Javadoc)
	 * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getUpgradeScript(int, int)
	 */
	@Override
	public List<String> getUpgradeScript(int oldVersion, int newVersion) {
		// Empty, not null, when oldVersion is at or past Ver1_5_0.
		List<String> result = new ArrayList<String>();
		
		// DB version 1 → 2 の等升級
		if (oldVersion < DatabaseVersions.Ver1_5_0) {
			result.addAll(getCreateScript(newVersion));
		}
		
		return result;
	}

	/* (非 Javadoc)
	 * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getMigrationScript(jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase, int, int, java.lang.Object[])
	 */
	@Override
	public List<String> getMigrationScript(jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase db, int oldVersion, int newVersion,
			Object[] params) {
		return null;
	}

}

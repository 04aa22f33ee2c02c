/*
 * Produces the SQL for r_content_group, which links content ids to the group_relation_id values of
 * m_group. Only getCreateScript yields SQL; the upgrade and migration methods return null for any
 * version.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;

public class RContentGroup extends SQLiteTableScript {
	
	/* (非 Javadoc)
	 * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getCreateScript(int)
	 */
	@Override
	public List<String> getCreateScript(int newVersion) {
		List<String> result = new ArrayList<String>();

		StringBuffer sql = new StringBuffer();
		sql.append(" CREATE TABLE r_content_group ( ");
		sql.append("        content_id BIGINT NOT NULL ");
		sql.append("      , group_relation_id INTEGER NOT NULL ");
		// Composite key: each pair of content and group relation is stored once, while one content
		// item may belong to many groups.
		sql.append("      , PRIMARY KEY (content_id, group_relation_id)      ");
		sql.append("      , FOREIGN KEY (content_id) REFERENCES t_content (content_id) ");
		// The link targets the key of m_group, group_relation_id, so it names one m_group row
		// rather than every row sharing a group_id.
		sql.append("      , FOREIGN KEY (group_relation_id) REFERENCES m_group (group_relation_id)      ");
		sql.append(" ) ");
		result.add(sql.toString());

		return result;
	}

	/* (非 Javadoc)
	 * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getUpgradeScript(int, int)
	 */
	@Override
	public List<String> getUpgradeScript(int oldVersion, int newVersion) {
		List<String> result = null;
		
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

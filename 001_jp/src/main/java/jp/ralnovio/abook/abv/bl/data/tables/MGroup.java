/*
 * Produces the SQL that creates and upgrades the m_group table. Each row links a group to a parent
 * and stores a slash-separated group_path and a depth in group_level. getCreateScript gives the
 * whole schema for a new database. getUpgradeScript gives only the statements an older database
 * needs, picked by comparing oldVersion with version constants, and the caller runs the strings in
 * list order.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;
import jp.ralnovio.adf.util.StringUtil;

public class MGroup extends SQLiteTableScript {
	
	/* (非 Javadoc)
	 * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getCreateScript(int)
	 */
	@Override
	public List<String> getCreateScript(int newVersion) {
		List<String> result = new ArrayList<String>();

		// One buffer serves all three statements; toString copies each into its own String before
		// StringUtil.clear runs, so later appends leave the strings already in the list unchanged.
		StringBuffer sql = new StringBuffer();
		sql.append(" CREATE TABLE m_group ( ");
		sql.append("        group_relation_id INTEGER NOT NULL  ");
		sql.append("      , group_id INTEGER NOT NULL ");
		sql.append("      , parent_group_id INTEGER NOT NULL ");
		sql.append("      , group_level INTEGER NOT NULL ");
		sql.append("      , group_name VARCHAR(64) NOT NULL ");
		sql.append("      , group_path TEXT NOT NULL ");
		sql.append("      , user_group_flg BOOLEAN NOT NULL DEFAULT 0 ");
		sql.append("      , PRIMARY KEY (group_relation_id) ");
		sql.append(" ) ");
		result.add(sql.toString());
		StringUtil.clear(sql);

		sql.append(" CREATE INDEX idx_group_1 ON m_group ( ");
		sql.append("        parent_group_id ");
		sql.append(" )  ");
		result.add(sql.toString());
		StringUtil.clear(sql);
		
		sql.append(" CREATE UNIQUE INDEX udx_group_2 ON m_group ( ");
		sql.append("        group_path ");
		sql.append(" ) ");
		result.add(sql.toString());

		return result;
	}

	/* (非 Javadoc)
	 * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getUpgradeScript(int, int)
	 */
	@Override
	public List<String> getUpgradeScript(int oldVersion, int newVersion) {
		List<String> result = new ArrayList<String>();
		
		// DB version 1 → 2 的等升級
		if (oldVersion < DatabaseVersions.Ver1_5_0) {
			// SQLite needs a non-null default to add a NOT NULL column to existing rows, hence ''.
			// The UPDATE must run before the unique index is built, or every row would share ''
			// and collide.
			result.add(" ALTER TABLE m_group ADD COLUMN group_path TEXT NOT NULL DEFAULT '' ");
			result.add(" UPDATE m_group SET group_path = group_id ");
			result.add(" CREATE UNIQUE INDEX udx_group_2 ON m_group ( group_path ) ");
		}
		// DB version 3 → 4 的等升級
		if (oldVersion < DatabaseVersions.Ver1_5_2) {
			result.add(" DROP INDEX IF EXISTS udx_group_1 ");
			result.add(" ALTER TABLE m_group ADD COLUMN group_level INT ");
			// Depth is the number of slashes in the path: for '1/5/9', length 5 minus length 3
			// without slashes gives 2, and a path holding only a group_id gives 0.
			result.add(" UPDATE m_group SET group_level = LENGTH(group_path) - LENGTH(REPLACE(group_path, '/', '')) ");
			result.add(" CREATE UNIQUE INDEX udx_group_1 ON m_group (group_id, parent_group_id, group_level) ");
		}
		// DB version 8 → 9 的等升級
		if (oldVersion < DatabaseVersions.Plus_1_1_0) {
			result.add(" ALTER TABLE m_group ADD COLUMN user_group_flg BOOLEAN NOT NULL DEFAULT 0 ");
			result.add(" DROP INDEX IF EXISTS udx_group_1 ");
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

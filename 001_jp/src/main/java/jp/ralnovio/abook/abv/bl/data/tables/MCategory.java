/*
 * Builds m_category, a category tree in which each row has a parent_category_id and a
 * category_path, plus indexes on the parent, on the path, and on display order with name. Below
 * Ver1_5_0 the upgrade drops this table and r_content_category and rebuilds m_category. Below
 * Plus_1_1_0 it removes an old index and adds the order index.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;
import jp.ralnovio.adf.util.StringUtil;

public class MCategory extends SQLiteTableScript {

	public MCategory(){}

	@Override
	public List<String> getCreateScript(int version) {
		List<String> sqlList = new ArrayList<String>();

		StringBuffer sb = new StringBuffer();

		sb.append(" CREATE TABLE m_category ( ");
		sb.append("        category_relation_id INTEGER NOT NULL  ");
		sb.append("      , category_id INTEGER NOT NULL ");
		sb.append("      , parent_category_id INTEGER NOT NULL ");
		sb.append("      , category_name VARCHAR(64) NOT NULL ");
		sb.append("      , disp_order INTEGER NOT NULL ");
		sb.append("      , category_path TEXT NOT NULL ");
		sb.append("      , PRIMARY KEY (category_relation_id) ");
		sb.append(" ) ");

		sqlList.add(sb.toString());

		// The same buffer is reused for each statement, so it is cleared first, keeping the
		// previous statement's text out of the next one.
		StringUtil.clear(sb);

		sb.append(" CREATE INDEX idx_category_1 ON m_category ( ");
		sb.append("        parent_category_id ");
		sb.append(" )  ");

		sqlList.add(sb.toString());

		StringUtil.clear(sb);

		sb.append(" CREATE INDEX idx_category_2 ON m_category ( ");
		sb.append("         category_path ");
		sb.append(" ) ");
		sqlList.add(sb.toString());

		sqlList.add(" CREATE INDEX idx_category_order_name ON m_category (disp_order, category_name) ");

		return sqlList;
	}

	@Override
	public List<String> getUpgradeScript(int oldVersion, int newVersion) {
		List<String> sqlList = new ArrayList<String>();

		if(oldVersion < DatabaseVersions.Ver1_5_0){
			// Plain DROP TABLE without if exists expects both r_content_category and m_category to
			// be present in such a database. Only m_category is recreated by the create script
			// that follows.
			sqlList.add(" DROP TABLE r_content_category ");
			sqlList.add(" DROP TABLE m_category ");
			sqlList.addAll(getCreateScript(newVersion));
		}
		if(oldVersion < DatabaseVersions.Plus_1_1_0){
			sqlList.add(" DROP INDEX if exists udx_category_1 ");
			// IF NOT EXISTS is needed because a database below both versions has already received
			// this index from the create script in the previous branch.
			sqlList.add(" CREATE INDEX IF NOT EXISTS idx_category_order_name ON m_category (disp_order, category_name) ");
		}

		return sqlList;
	}

	@Override
	public List<String> getMigrationScript(SQLiteDatabase database, int oldVersion, int newVersion, Object... args) {
		return null;
	}

}

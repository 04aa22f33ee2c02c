/*
 * Produces the SQL for r_project_content, which maps project ids to content ids with a flag.
 * getCreateScript is the only source of SQL; getUpgradeScript and getMigrationScript both return
 * null.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;

/**
 * プロジェクトとコンテンツのマッピングテーブル
 */
public class RProjectContent extends SQLiteTableScript {

    /* (非 Javadoc)
     * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getCreateScript(int)
     */
	@Override
	public List<String> getCreateScript(int newVersion) {
		List<String> result = new ArrayList<String>();
		
		StringBuffer sql = new StringBuffer();
		sql.append(" CREATE TABLE r_project_content ( ");
		sql.append("        project_id BIGINT NOT NULL ");
		sql.append("      , content_id BIGINT NOT NULL ");
		// SQLite stores BOOLEAN as an integer, and rows inserted without the flag get 0.
		sql.append("      , project_content_flg BOOLEAN NOT NULL DEFAULT 0 ");
		// Each pair of project and content appears once.
		sql.append("      , PRIMARY KEY (project_id, content_id)      ");
		sql.append("      , FOREIGN KEY (project_id) REFERENCES t_project (project_id) ");
		sql.append("      , FOREIGN KEY (content_id) REFERENCES t_content (content_id)");
		sql.append(" ) ");
		result.add(sql.toString());
		return result;
	}

	/**
	 * Null for any version pair.
	 */
	@Override
	public List<String> getUpgradeScript(int oldVersion, int newVersion) {
		// 今のところなし
		return null;
	}

	@Override
	public List<String> getMigrationScript(SQLiteDatabase db, int oldVersion, int newVersion, Object[] params) {
		return null;
	}
}

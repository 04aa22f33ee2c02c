/*
 * Produces the SQL for r_content_folder, which maps folders to content with insert and update
 * times. Only getCreateScript yields SQL. getUpgradeScript and getMigrationScript return null for
 * any version, so existing databases get nothing from this class.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;

public class RContentFolder extends SQLiteTableScript {
	
	/* (非 Javadoc)
	 * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getCreateScript(int)
	 */
	@Override
	public List<String> getCreateScript(int newVersion) {
		List<String> result = new ArrayList<String>();

		StringBuffer sql = new StringBuffer();
		sql.append(" CREATE TABLE r_content_folder ( ");
		sql.append("        folder_id INTEGER NOT NULL ");
		sql.append("      , content_id BIGINT NOT NULL ");
		sql.append("      , insert_date DATETIME NOT NULL ");
		sql.append("      , update_date DATETIME NOT NULL ");
		// Composite key: a content item can sit in several folders, but only once in each folder.
		sql.append("      , PRIMARY KEY (folder_id, content_id) ");
		// SQLite checks both references only while foreign key enforcement is on.
		sql.append("      , FOREIGN KEY (folder_id) REFERENCES t_folder (folder_id) ");
		sql.append("      , FOREIGN KEY (content_id) REFERENCES t_content (content_id) ");
		sql.append(" ) ");
		result.add(sql.toString());

		return result;
	}

	/* (非 Javadoc)
	 * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getUpgradeScript(int, int)
	 */
	@Override
	public List<String> getUpgradeScript(int oldVersion, int newVersion) {
		// Null for every version pair.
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

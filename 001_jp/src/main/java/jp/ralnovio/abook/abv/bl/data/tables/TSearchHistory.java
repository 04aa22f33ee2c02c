/*
 * Supplies the SQL for t_search_history, which stores search strings with their insert time. The
 * primary key on search_text allows one row per distinct string. Only the create script has
 * content: the upgrade and migration methods both return null for every version.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.adf.util.StringUtil;

public class TSearchHistory extends SQLiteTableScript {

    @Override
    public List<String> getCreateScript(int dataBaseVersion) {
        List<String> scripts = new ArrayList<>();
        StringBuffer query = new StringBuffer();
        query.append(" CREATE TABLE t_search_history ( ")
                .append("        search_text VARCHAR(256) NOT NULL ")
                .append("      , insert_date DATETIME NOT NULL ")
                .append("      , PRIMARY KEY (search_text) ")
                .append(" ) ");
        scripts.add(query.toString());
        // Clearing the buffer after toString leaves the statement already added to the list
        // unchanged.
        StringUtil.clear(query);
        return scripts;
    }

    @Override
    public List<String> getUpgradeScript(int dataBaseVersion, int newDataBaseVersion) {
        return null;
    }

    @Override
    public List<String> getMigrationScript(SQLiteDatabase db, int dataBaseVersion, int newDataBaseVersion, Object... object) {
        return null;
    }
}

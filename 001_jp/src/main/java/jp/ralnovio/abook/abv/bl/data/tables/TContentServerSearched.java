/*
 * Supplies the SQL for t_content_server_searched, a one-column table of content ids; only creation
 * yields a statement, while upgrade and migration return null.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;

public class TContentServerSearched extends SQLiteTableScript {

    /**
     * (non-Javadoc)
     * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getCreateScript(int)
     */
    public List<String> getCreateScript(int newVersion) {
        List<String> scripts = new ArrayList<String>(1);
        StringBuffer script = new StringBuffer();
        
        // The column has no key, NOT NULL or uniqueness rule, so the schema accepts repeated ids
        // and NULLs. The list is sized 1 for this single statement.
        script.append(" CREATE TABLE t_content_server_searched (content_id LONG) ");
        scripts.add(script.toString());
        
        return scripts;
    }

    /**
     * (non-Javadoc)
     * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getUpgradeScript(int, int)
     */
    public List<String> getUpgradeScript(int curVersion, int newVersion) {
        return null;
    }
    
    /**
     * (non-Javadoc)
     * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getMigrationScript(jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase, int, int, Object...)
     */
    public List<String> getMigrationScript(SQLiteDatabase db, int curVersion, int newVersion, Object... params) {
        return null;
    }
}

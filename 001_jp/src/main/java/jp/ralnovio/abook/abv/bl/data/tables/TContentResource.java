/*
 * Supplies the SQL that builds t_content_resource, which lists resource files for each content
 * row, keyed by content id, subdirectory and file name. Only the create path yields a statement.
 * The upgrade and migration methods return null, so this table has no versioned changes here.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;

public class TContentResource extends SQLiteTableScript {

    /**
     * (non-Javadoc)
     * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getCreateScript(int)
     */
    public List<String> getCreateScript(int curVersion) {
        List<String> scripts = new ArrayList<String>();
        StringBuffer script = new StringBuffer();
        
        script.append(" CREATE TABLE t_content_resource ( ");
        script.append("        content_id BIGINT NOT NULL ");
        script.append("      , sub_directory TEXT NOT NULL ");
        script.append("      , resource_file_name TEXT NOT NULL ");
        script.append("      , hashed_file_name TEXT ");
        script.append("      , hashed_file_header BLOB ");
        // The key spans all three NOT NULL columns, so one content may hold the same file name
        // under different subdirectories. hashed_file_name and hashed_file_header may be left
        // NULL.
        script.append("      , PRIMARY KEY (content_id, sub_directory, resource_file_name) ");
        script.append("      , FOREIGN KEY (content_id) REFERENCES t_content (content_id) ");
        script.append(" ) ");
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

/*
 * Defines t_lock, one row per folder keyed by folder_id and tied to t_folder, recording a
 * position, a blob of previous folders and an insert date. Upgrades below Ver1_5_2_03 add the
 * position and list columns. The migration for the same range returns a statement that deletes
 * every row instead of running it on db.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;
import jp.ralnovio.adf.util.StringUtil;

public class TLock extends SQLiteTableScript {
    /**
     * Holds 0, the same value as TFolder.RootFolderId.
     */
    public final static int RootFolderId = 0;

    /**
     * (non-Javadoc)
     * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getCreateScript(int)
     */
    public List<String> getCreateScript(int curVersion) {
        List<String> scripts = new ArrayList<String>();
        StringBuffer script = new StringBuffer();
        
        script.append(" CREATE TABLE t_lock ( ");
        script.append("        folder_id INTEGER NOT NULL ");
        script.append("      , folder_position INTEGER ");
        script.append("      , prev_folder_list BLOB ");
        script.append("      , insert_date DATETIME NOT NULL ");
        script.append("      , PRIMARY KEY (folder_id) ");
        script.append("      , FOREIGN KEY (folder_id) REFERENCES t_folder (folder_id) ");
        script.append(" ) ");
        scripts.add(script.toString());
        StringUtil.clear(script);

        return scripts;
    }

    /**
     * (non-Javadoc)
     * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getUpgradeScript(int, int)
     */
    public List<String> getUpgradeScript(int curVersion, int newVersion) {
        List<String> scripts = new ArrayList<String>();
        
        // The added columns are nullable with no default, so existing rows get NULL in both.
        if(curVersion < DatabaseVersions.Ver1_5_2_03) {
            scripts.add(" ALTER TABLE t_lock ADD COLUMN folder_position INTEGER ");
            scripts.add(" ALTER TABLE t_lock ADD COLUMN prev_folder_list BLOB ");
        }
        
        return scripts;
    }
    
    /**
     * (non-Javadoc)
     * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getMigrationScript(jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase, int, int, Object...)
     */
    public List<String> getMigrationScript(SQLiteDatabase db, int curVersion, int newVersion, Object... params) {
        List<String> scripts = new ArrayList<String>();
        
        // Unlike TFolder's migration, this one returns its statement in a list. At or above
        // Ver1_5_2_03 the list is empty.
        if(curVersion < DatabaseVersions.Ver1_5_2_03) {
            scripts.add(" DELETE FROM t_lock ");
        }
        
        return scripts;
    }
    
}

/*
 * Builds and evolves t_folder, a folder tree in which each row stores its parent id and a
 * slash-joined folder_path from the root down. getCreateScript makes the table, a parent index, a
 * unique path index and the root row with id 0. getUpgradeScript returns ALTER and index
 * statements by version. For the same old versions, getMigrationScript fills folder_path directly
 * through db by walking the tree depth-first with updateFolderPath, and that walk needs the
 * folder_path column the upgrade adds.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;
import jp.ralnovio.adf.util.StringUtil;

public class TFolder extends SQLiteTableScript {
    /**
     * Id of the root folder; it is also the root's whole folder_path and the first segment of
     * every other path.
     */
    public static final int RootFolderId = 0;

    /**
     * (non-Javadoc)
     * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getCreateScript(int)
     */
    public List<String> getCreateScript(int curVersion) {
        List<String> scripts = new ArrayList<String>();
        StringBuffer script = new StringBuffer();
        ABVEnvironment env = ABVEnvironment.getInstance();
        
        script.append(" CREATE TABLE t_folder ( ");
        script.append("        folder_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT ");
        script.append("      , folder_name VARCHAR(64) NOT NULL ");
        script.append("      , parent_folder_id INTEGER NOT NULL ");
        script.append("      , disp_order SMALLINT NOT NULL DEFAULT 1 ");
        script.append("      , folder_path TEXT NOT NULL ");
        script.append("      , insert_date DATETIME NOT NULL ");
        script.append("      , update_date DATETIME NOT NULL ");
        script.append(" ) ");
        scripts.add(script.toString());
        StringUtil.clear(script);

        script.append(" CREATE INDEX idx_folder_1 ON t_folder ( ");
        script.append("        parent_folder_id ");
        script.append(" ) ");
        scripts.add(script.toString());
        StringUtil.clear(script);
        
        script.append(" CREATE UNIQUE INDEX udx_folder_2 ON t_folder ( ");
        script.append("        folder_path ");
        script.append(" ) ");
        scripts.add(script.toString());
        StringUtil.clear(script);
        
        // ルートフォルダ
        script.append(" INSERT INTO t_folder (folder_id, folder_name, parent_folder_id, disp_order, folder_path, insert_date, update_date) ");
        // The root row takes id 0 explicitly, parent -1 so no real folder is its parent,
        // disp_order 0 and folder_path '0'. Its name comes from the environment and is spliced
        // into the SQL text.
        script.append(" VALUES (0, '" + env.mainFolderName + "', -1, 0, '" + RootFolderId + "', DATETIME('NOW'), DATETIME('NOW')) ");
        scripts.add(script.toString());

        return scripts;
    }

    /**
     * (non-Javadoc)
     * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getUpgradeScript(int, int)
     */
    public List<String> getUpgradeScript(int curVersion, int newVersion) {
        List<String> scripts = new ArrayList<String>();

        // Below Ver1_5_2_01 the column is added with default '' and every path is set to the bare
        // id; the migration later prepends the ancestors.
        if(curVersion < DatabaseVersions.Ver1_5_2_01) {
            scripts.add(" ALTER TABLE t_folder ADD COLUMN folder_path TEXT NOT NULL DEFAULT '' ");
            scripts.add(" UPDATE t_folder SET folder_path = folder_id ");
            scripts.add(" CREATE UNIQUE INDEX udx_folder_1 ON t_folder (folder_id, parent_folder_id)");
            scripts.add(" CREATE UNIQUE INDEX udx_folder_2 ON t_folder (folder_path)");
        }

        // This check is independent of the one above. A database matching both thresholds gets
        // udx_folder_1 created and then dropped, in that order, within one list.
        if(curVersion < DatabaseVersions.Plus_1_1_0) {
            scripts.add(" DROP INDEX if exists udx_folder_1");
        }

        return scripts;
    }
    
    /**
     * (non-Javadoc)
     * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getMigrationScript(jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase, int, int, Object...)
     */
    public List<String> getMigrationScript(SQLiteDatabase db, int curVersion, int newVersion, Object... params) {
        List<String> scripts = null;
        // Runs its statements straight on db and returns null, so no list comes back for this
        // table.
        if(curVersion < DatabaseVersions.Ver1_5_2_01){
            String rootFolderId = StringUtil.toString(RootFolderId);
            
            String scriptToModifyRootFolder = " UPDATE t_folder SET parent_folder_id = -1, disp_order = 0 WHERE folder_id = ? ";
            // Giving the root parent -1 keeps it out of every parent_folder_id = 0 query below, so
            // its path stays '0' and the walk never revisits it.
            db.execSQL(scriptToModifyRootFolder, new String[]{ rootFolderId });
            
            db.execSQL(" UPDATE t_folder SET folder_path = folder_id ");
            // Direct children of the root get '0/' in front: folder 5 with path '5' becomes '0/5'.
            db.execSQL(" UPDATE t_folder SET folder_path = ? || '/' || folder_path WHERE parent_folder_id = ? ", new String[]{ rootFolderId, rootFolderId } );
            
            final String sqlSelectFolderPath = " SELECT folder_path, folder_id FROM t_folder WHERE parent_folder_id = ? ";
            final String sqlUpdateFolderPath = " UPDATE t_folder SET folder_path = ? || '/' || folder_path  WHERE parent_folder_id = ? ";

            // Starting the walk at the root fixes the grandchildren onward, since each call
            // prefixes the rows one level below the folders it reads.
            updateFolderPath(db, sqlSelectFolderPath, sqlUpdateFolderPath, rootFolderId);
        }
        
        return scripts;
    }
    
    /**
     * Recursively prefixes each child's path with its parent's finished path. For example, reading
     * folder 5 with path '0/5' turns child 9's path '9' into '0/5/9', and the call then recurses
     * with 5. Each row is read before its children change, and the recursion is as deep as the
     * tree.
     */
    private void updateFolderPath(SQLiteDatabase db, String sqlSelectFolderPath, String sqlUpdateFolderPath, String folderId) {
        

        Cursor cursor = db.rawQuery(sqlSelectFolderPath, new String[]{ folderId });
        try {
            if(cursor.moveToFirst()) {
                do {
                    String[] workParams = new String[]{ cursor.getString(0), cursor.getString(1) };
                    db.execSQL(sqlUpdateFolderPath, workParams);
                    
                    updateFolderPath(db, sqlSelectFolderPath, sqlUpdateFolderPath, cursor.getString(1));
                    
                }while(cursor.moveToNext());
            }
        }finally{
            // The cursor is closed even when a nested query or update throws.
            if(cursor != null){
                cursor.close();
            }
        }
    }
}

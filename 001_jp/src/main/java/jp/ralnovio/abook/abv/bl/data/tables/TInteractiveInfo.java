/*
 * Defines t_interactive_info, which maps an entry of a playlist and an optional page range to a
 * destination content and page range. The table arrives whole through the upgrade for databases
 * below Plus_1_6_0, the same threshold TPlaylist and TPlaylistDetail use to create their tables.
 * Migration yields null.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class TInteractiveInfo extends SQLiteTableScript {

    /**
     * (non-Javadoc)
     * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getCreateScript(int)
     */
    public List<String> getCreateScript(int curVersion) {
        List<String> scripts = new ArrayList<String>();
        StringBuffer script = new StringBuffer();
        
        script.append(" CREATE TABLE t_interactive_info ( ");
        script.append("        interactive_id INTEGER NOT NULL ");
        script.append("      , playlist_id INTEGER NOT NULL ");
        script.append("      , list_order INTEGER NOT NULL ");
        script.append("      , dst_content_id BIGINT NOT NULL ");
        script.append("      , page_from INTEGER ");
        script.append("      , page_to INTEGER ");
        script.append("      , dst_page_from INTEGER NOT NULL ");
        script.append("      , dst_page_to INTEGER NOT NULL ");
        script.append("      , PRIMARY KEY (interactive_id) ");
        // The composite foreign key points at t_playlist_detail's two-column primary key, so each
        // row belongs to one position in one playlist. page_from and page_to may be NULL, but the
        // destination pages may not.
        script.append("      , FOREIGN KEY (playlist_id, list_order) REFERENCES t_playlist_detail (playlist_id, list_order) ");
        script.append("      , FOREIGN KEY (dst_content_id) REFERENCES t_content (content_id) ");
        script.append(" ) ");
        scripts.add(script.toString());

        return scripts;
    }

    /**
     * (non-Javadoc)
     * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getUpgradeScript(int, int)
     */
    public List<String> getUpgradeScript(int curVersion, int newVersion) {
        List<String> scripts = new ArrayList<String>();
        
        // Databases at or above Plus_1_6_0 get an empty list.
        if(curVersion < DatabaseVersions.Plus_1_6_0) {
            scripts.addAll(getCreateScript(newVersion));
        }
        
        return scripts;
    }
    
    /**
     * (non-Javadoc)
     * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getMigrationScript(jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase, int, int, Object...)
     */
    public List<String> getMigrationScript(SQLiteDatabase db, int curVersion, int newVersion, Object... params) {
        return null;
    }
    
}

/*
 * Builds t_content_tag, which links content rows to tag names, plus an index on the tag column.
 * getCreateScript returns the table statement first and the index second, and the index needs that
 * order because it names the table. Upgrade and migration return null.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.adf.util.StringUtil;

public class TContentTag extends SQLiteTableScript {
    /**
     * (non-Javadoc)
     * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getCreateScript(int)
     */
    public List<String> getCreateScript(int curVersion) {
        List<String> scripts = new ArrayList<String>();
        StringBuffer script = new StringBuffer();
        
        script.append(" CREATE TABLE t_content_tag ( ");
        script.append("        content_id BIGINT NOT NULL ");
        script.append("      , tag_name VARCHAR(64) NOT NULL ");
        // The composite key lets one content carry many tags but each tag only once, so a second
        // insert of the same pair fails.
        script.append("      , PRIMARY KEY (content_id, tag_name) ");
        script.append("      , FOREIGN KEY (content_id) REFERENCES t_content (content_id) ");
        script.append(" ) ");
        scripts.add(script.toString());
        // Clearing the shared buffer keeps the table text out of the index statement that follows.
        StringUtil.clear(script);
        
        script.append(" CREATE INDEX idx_content_tag_1 ON t_content_tag ( ");
        script.append("        tag_name ");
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

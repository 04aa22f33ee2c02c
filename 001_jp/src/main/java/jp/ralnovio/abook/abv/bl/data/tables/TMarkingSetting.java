/*
 * Defines t_marking_setting and seeds it with three rows, ids 0, 1 and 2, whose colors and widths
 * come from the constants. getCreateScript emits the CREATE first and then one INSERT per row,
 * each VALUES clause built by makeValueState. The whole list doubles as the upgrade for databases
 * older than Ver1_5_0, and migration yields null.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;
import jp.ralnovio.adf.util.StringUtil;

public class TMarkingSetting extends SQLiteTableScript {

	/**
	 * Seed values for the first row: id 0, color 0x00FF0000, which appears in the SQL as 16711680,
	 * and width 10.
	 */
	private final int DEFALUT_ID_PEN             = 0;
    private final int DEFALUT_COLOR_PEN          = 0x00FF0000;
    private final int DEFALUT_WIDTH_PEN          = 10;
    
    /**
     * Second seed row: id 1, the same color as the first row and width 25.
     */
    private final int DEFALUT_ID_MAKER          	   = 1;
    private final int DEFALUT_COLOR_MAKER          = 0x00FF0000;
    private final int DEFALUT_WIDTH_MAKER          = 25;
    
    /**
     * Third seed row: id 2 and width 50. The literal 0xFFFFFFFF is the int -1, so the stored color
     * is -1.
     */
    private final int DEFALUT_ID_ERASER          	 = 2;
    private final int DEFALUT_COLOR_ERASER          = 0xFFFFFFFF;
    private final int DEFALUT_WIDTH_ERASER          = 50;
    
    
    public List<String> getCreateScript(int newVersion){
        List<String> scripts = new ArrayList<String>();
        StringBuffer buf = new StringBuffer();

        buf.append(" CREATE TABLE t_marking_setting ( ");
        buf.append("        marking_setting_id INTEGER NOT NULL ");
        buf.append("      , color INTEGER ");
        buf.append("      , width INTEGER ");
        buf.append("      , insert_date DATETIME NOT NULL ");
        buf.append("      , update_date DATETIME NOT NULL ");
        buf.append("      , PRIMARY KEY (marking_setting_id) ");
        buf.append(" ) ");
        scripts.add(buf.toString());
        // The buffer is reused, so each statement is cleared before the next is appended; the last
        // INSERT needs no clear because nothing follows it.
        StringUtil.clear(buf);
        
        
        buf.append(" INSERT INTO t_marking_setting (marking_setting_id, color, width, insert_date, update_date) ");
        buf.append(makeValueState(DEFALUT_ID_PEN, DEFALUT_COLOR_PEN, DEFALUT_WIDTH_PEN));
        scripts.add(buf.toString());
        StringUtil.clear(buf);
        
        buf.append(" INSERT INTO t_marking_setting (marking_setting_id, color, width, insert_date, update_date) ");
        buf.append(makeValueState(DEFALUT_ID_MAKER, DEFALUT_COLOR_MAKER, DEFALUT_WIDTH_MAKER));
        scripts.add(buf.toString());
        StringUtil.clear(buf);
        
        buf.append(" INSERT INTO t_marking_setting (marking_setting_id, color, width, insert_date, update_date) ");
        buf.append(makeValueState(DEFALUT_ID_ERASER,DEFALUT_COLOR_ERASER, DEFALUT_WIDTH_ERASER));
        scripts.add(buf.toString());
        
        return scripts;
    }
    
    /**
     * Turns three ints into a VALUES clause by decimal string concatenation and uses SQLite's
     * current time for both dates. For example, (0, 16711680, 10) gives " VALUES (0, 16711680, 10,
     * DATETIME('NOW'), DATETIME('NOW')) ".
     */
    private String makeValueState(int id, int color, int width){
    	StringBuffer buf = new StringBuffer();
    	buf.append(" VALUES (");
    	buf.append(id + ", ");
    	buf.append(color + ", ");
    	buf.append(width + ", ");
    	buf.append("DATETIME('NOW'), ");
        buf.append("DATETIME('NOW')) ");
    	
    	return buf.toString();
    }
    
    /**
     * (non-Javadoc)
     * @see jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript#getUpgradeScript(int, int)
     */
    public List<String> getUpgradeScript(int curVersion, int newVersion) {
        List<String> scripts = null;
        // Below Ver1_5_0 the table and its three seed rows come in one list; otherwise the result
        // is null.
        if(curVersion < DatabaseVersions.Ver1_5_0){
            scripts = getCreateScript(newVersion);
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

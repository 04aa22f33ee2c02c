/*
 * Defines t_playlist, which holds a named playlist with an update date and three display settings.
 * For databases below Plus_1_6_0 the upgrade creates the whole table. For those from Plus_1_6_0 up
 * to below Plus_1_6_4 it adds the three setting columns and deletes the schedule JSON file while
 * building the list. Migration yields null.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;
import jp.ralnovio.adf.util.FileUtil;

public class TPlaylist extends SQLiteTableScript {

	@Override
	public List<String> getCreateScript(int curVersion) {
        List<String> scripts = new ArrayList<String>();
        StringBuffer script = new StringBuffer();
        
        script.append(" CREATE TABLE t_playlist ( ");
        script.append("        playlist_id INTEGER NOT NULL ");
        script.append("      , playlist_name VARCHAR(50) NOT NULL ");
        script.append("      , update_date DATETIME ");
        script.append("      , telop_speed INTEGER default 1");
        script.append("      , display_telop BOOLEAN default 0");
        script.append("      , display_weather_forecast BOOLEAN default 0");
        script.append("      , PRIMARY KEY (playlist_id) ");
        script.append(" ) ");
        scripts.add(script.toString());

        return scripts;
	}

	@Override
	public List<String> getUpgradeScript(int curVersion, int newVersion) {
	    List<String> scripts = new ArrayList<String>();
	    
	    if (curVersion < DatabaseVersions.Plus_1_6_0) {
	        scripts.addAll(getCreateScript(newVersion));
	    } else if ( curVersion < DatabaseVersions.Plus_1_6_4) {
	        scripts.add("ALTER TABLE t_playlist ADD COLUMN telop_speed INTEGER default 1");
	        scripts.add("ALTER TABLE t_playlist ADD COLUMN display_telop BOOLEAN default 0");
	        scripts.add("ALTER TABLE t_playlist ADD COLUMN display_weather_forecast BOOLEAN default 0");
	        
	        // The file is deleted now, while the scripts are being gathered, not when they run. A
	        // failed delete is only logged, and the upgrade list is still returned.
	        try
	        {
	            FileUtil.delete(ABVEnvironment.getInstance().getScheduleJsonFilePath());
	        }
	        catch (Exception e)
	        {
	            Logger.e(TPlaylist.class.getSimpleName(), "Delete schedule json file failed.");
	        }
	    }
	    
	    return scripts;
	}

	@Override
	public List<String> getMigrationScript(SQLiteDatabase db, int curVersion, int newVersion, Object... params) {
		return null;
	}

}

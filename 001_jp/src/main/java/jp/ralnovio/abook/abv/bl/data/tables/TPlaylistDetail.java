/*
 * Defines t_playlist_detail, the ordered entries of each playlist: one row per playlist and
 * position, pointing at a content with slide and stay values and per-entry display settings. The
 * upgrade mirrors TPlaylist, with full creation below Plus_1_6_0 and three ALTERs from there up to
 * below Plus_1_6_4. Migration yields null.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class TPlaylistDetail extends SQLiteTableScript {

	@Override
	public List<String> getCreateScript(int curVersion) {
        List<String> scripts = new ArrayList<String>();
        StringBuffer script = new StringBuffer();
        
        script.append(" CREATE TABLE t_playlist_detail ( ");
        script.append("        playlist_id INTEGER NOT NULL ");
        script.append("      , list_order INTEGER NOT NULL ");
        script.append("      , content_id BIGINT NOT NULL ");
        script.append("      , slide INTEGER NOT NULL ");
        script.append("      , stay INTEGER NOT NULL ");
        script.append("      , telop_speed INTEGER default 1");//default値
        script.append("      , display_telop_status INTEGER default 0");
        script.append("      , weather_forecast_status INTEGER default 0");
        // The key (playlist_id, list_order) allows one content per position, and
        // t_interactive_info references this same pair.
        script.append("      , PRIMARY KEY (playlist_id, list_order) ");
        script.append("      , FOREIGN KEY (playlist_id) REFERENCES t_playlist (playlist_id) ");
        script.append("      , FOREIGN KEY (content_id) REFERENCES t_content (content_id) ");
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
            scripts.add("ALTER TABLE t_playlist_detail ADD COLUMN telop_speed INTEGER default 1");
            scripts.add("ALTER TABLE t_playlist_detail ADD COLUMN display_telop_status INTEGER default 0");
            scripts.add("ALTER TABLE t_playlist_detail ADD COLUMN weather_forecast_status INTEGER default 0");
        }
        
        return scripts;
    }
	
	@Override
	public List<String> getMigrationScript(SQLiteDatabase db, int curVersion, int newVersion, Object... params) {
		return null;
	}

}

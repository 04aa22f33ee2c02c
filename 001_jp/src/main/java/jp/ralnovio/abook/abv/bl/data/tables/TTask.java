/*
 * Supplies the SQL for the t_task table, one row per task identified by the text task_key. Each
 * row also holds an optional numeric task_id and the task's project, code, status and hotspot
 * data. The upgrade creates the table for databases older than Plus_1_9_3 and returns an empty
 * list for newer ones. The migration returns null.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class TTask extends SQLiteTableScript {

    @Override
    public List<String> getCreateScript(int dataBaseVersion) {
        List<String> scripts = new ArrayList<>();
        StringBuffer query = new StringBuffer();
        query.append(" CREATE TABLE t_task ( ")
            .append("        task_key TEXT NOT NULL ")
            .append("      , task_id BIGINT ")
            .append("      , project_id BIGINT NOT NULL ")
            .append("      , task_code VARCHAR(64) ")
            .append("      , task_status INTEGER ")
            .append("      , task_hotspot_info TEXT ")
            .append("      , del_flg BOOLEAN DEFAULT 0 ")
            .append("      , PRIMARY KEY (task_key) ")
            .append(" ) ");
        scripts.add(query.toString());
        return scripts;
    }

    @Override
    public List<String> getUpgradeScript(int dataBaseVersion, int newDataBaseVersion) {
        List<String> scripts = new ArrayList<>();
        if(dataBaseVersion < DatabaseVersions.Plus_1_9_3){
            scripts.addAll(getCreateScript(newDataBaseVersion));
        }
        return scripts;
    }

    @Override
    public List<String> getMigrationScript(SQLiteDatabase db, int dataBaseVersion, int newDataBaseVersion, Object... object) {
        return null;
    }
}

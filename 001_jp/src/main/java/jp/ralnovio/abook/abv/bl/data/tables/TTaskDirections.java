/*
 * Supplies the SQL for t_task_directions, which holds JSON data per task_key plus attached file
 * names and two send flags. The table is created for databases older than Plus_1_9_3. Newer
 * versions get an empty upgrade list, and the migration returns null.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

/**
 * 業務指示のヘッダ
 */
public class TTaskDirections extends SQLiteTableScript {
    @Override
    public List<String> getCreateScript(int dataBaseVersion) {
        List<String> scripts = new ArrayList<>();
        StringBuffer query = new StringBuffer();
        // No primary key or unique constraint is declared, so more than one row may share a
        // task_key.
        query.append(" CREATE TABLE t_task_directions ( ")
            .append("        task_key TEXT NOT NULL ")
            .append("      , json_data TEXT NOT NULL ")
            .append("      , attached_file_name TEXT ")
            .append("      , local_attached_file_name TEXT ")
            .append("      , attached_file_send_flg BOOLEAN DEFAULT 0 ")
            .append("      , data_send_flg BOOLEAN DEFAULT 0 ")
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

/*
 * Supplies the SQL for t_task_directions_items, which stores item_key and input_value pairs that
 * belong to a task_key. The table is created only when upgrading from a version older than
 * Plus_1_9_3. Otherwise the upgrade list is empty, and the migration returns null.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

/**
 * 業務指示のコンテンツ
 */
public class TTaskDirectionsItems extends SQLiteTableScript {
    @Override
    public List<String> getCreateScript(int dataBaseVersion) {
        List<String> scripts = new ArrayList<>();
        StringBuffer query = new StringBuffer();
        // With no primary key, repeated item_key values for the same task_key are each kept as
        // separate rows.
        query.append(" CREATE TABLE t_task_directions_items ( ")
            .append("        task_key TEXT NOT NULL ")
            .append("      , item_key VARCHAR(64) ")
            .append("      , input_value VARCHAR(64) ")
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

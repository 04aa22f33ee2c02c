/*
 * Supplies the SQL for t_subscription_history, one row per purchase record, keyed by an
 * auto-incremented id. Each row holds product, order, token and timing fields and a sent flag. The
 * create script logs the requested version and returns one CREATE TABLE statement. The upgrade
 * returns that same list for databases older than Plus_1_5_0 and null otherwise, so callers get
 * null rather than an empty list for newer versions. The migration returns null.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class TSubscriptionHistory extends SQLiteTableScript {

    @Override
    public List<String> getCreateScript(int dataBaseVersion) {
        List<String> scripts = new ArrayList<>();
        StringBuffer query = new StringBuffer();
        // Logs the version passed in; the statement built below does not depend on it.
        Logger.d("DATA", "create version : %s", dataBaseVersion);

        query.append(" create table t_subscription_history ( ")
                .append("   subscription_history_id  INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT ")
                .append("   , purchase_history_id bigint ")
                .append("   , content_set_id INTEGER ")
                .append("   , content_set_name VARCHAR(100) ")
                .append("   , all_flg INTEGER not null ")
                .append("   , product_id TEXT not null ")
                .append("   , order_id TEXT not null ")
                .append("   , package_name TEXT not null ")
                .append("   , purchase_time bigint not null ")
                .append("   , purchase_state bigint not null ")
                .append("   , developer_payload TEXT not null ")
                .append("   , purchase_token TEXT not null ")
                .append("   , auto_renewing BOOLEAN ")
                .append("   , start_time_millis bigint ")
                .append("   , expiry_time_millis bigint ")
                .append("   , sent_flg BOOLEAN default 0 not null ")//送信済みかどうか
                .append("   , del_flg INTEGER default 0 not null ")
                .append("   , insert_date DATE not null ")
                .append("   , update_date DATE not null ")
                .append(" )  ");
        scripts.add(query.toString());
        return scripts;
    }

    @Override
    public List<String> getUpgradeScript(int dataBaseVersion, int newDataBaseVersion) {
        if (dataBaseVersion < DatabaseVersions.Plus_1_5_0) {
            // getCreateScript uses the version passed here only for logging.
            return getCreateScript(newDataBaseVersion);
        }
        return null;
    }

    @Override
    public List<String> getMigrationScript(SQLiteDatabase db, int dataBaseVersion, int newDataBaseVersion, Object... object) {
        return null;
    }
}

/*
 * Supplies the SQL for t_content_id_conv, which maps each local content_id to its site_id,
 * contract_id, cms_content_id, contract_content_id and related download and export details. There
 * is one row per content, content_id references t_content, and the pair (site_id, contract_id)
 * must reference a row of m_contract. Schema changes for older databases come from
 * getMigrationScript, because getUpgradeScript returns null.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class TContentIdConv extends SQLiteTableScript
{
    @Override
    public List<String> getCreateScript(int nowVersion)
    {
        List<String> list = new ArrayList<String>();
        StringBuffer script = new StringBuffer();

        // nowVersion is only logged; the statement built is the same for every version.
        Logger.d("DATA", "create version : %s", nowVersion);

        // t_content_id_conv
        list.add(script.append(" create table t_content_id_conv ( ")
                .append("   content_id bigint not null ")
                .append("   , site_id integer not null ")
                .append("   , contract_id integer not null ")
                .append("   , cms_content_id bigint not null ") // cmsでのcontent id.
                .append("   , contract_content_id integer not null ") // contract content id
                .append("   , download_url TEXT ") // ダウンロードURL
                .append("   , target_app_version VARCHAR(20) ") // 連携可能なアプリバージョン
                .append("   , export_date DATETIME ") // エクスポート日時
                .append("   , cms_content_update_id VARCHAR(16) ") // cms側の更新ID
                .append("   , short_url VARCHAR(50) ")
                .append("   , insert_date DATETIME not null ")
                .append("   , update_date DATETIME not null ")
                .append("   , primary key (content_id) ")
                .append("   , foreign key (content_id) references t_content (content_id) ")
                .append("   , foreign key (site_id, contract_id) references m_contract (site_id, contract_id) ")
                .append(" )  ")
                .toString());

        return list;
    }

    @Override
    public List<String> getUpgradeScript(int nowVersion, int nextVersion)
    {
        return null;
    }

    /**
     * Does work only for databases below Plus_1_4_0 other than exactly Plus_1_4_0_OLD; every other
     * version gets an empty list.
     */
    @Override
    public List<String> getMigrationScript(SQLiteDatabase db, int nowVersion, int nextVersion, Object... params)
    {
        List<String> script = new ArrayList<String>();

        if (nowVersion < DatabaseVersions.Plus_1_4_0)
        {
            if(nowVersion != DatabaseVersions.Plus_1_4_0_OLD)
            {
                // Deletes mapping rows whose content_id has no matching t_content row; it is
                // listed before the ALTER, so it comes first in list order.
                script.add("delete from t_content_id_conv where not exists (select content_id from t_content b where t_content_id_conv.content_id=b.content_id)");
                // short_url is added here rather than in getUpgradeScript; this brings upgraded
                // tables to the column set in getCreateScript.
                script.add(" ALTER TABLE t_content_id_conv ADD COLUMN short_url VARCHAR(50) ");
            }
        }

        return script;
    }
}

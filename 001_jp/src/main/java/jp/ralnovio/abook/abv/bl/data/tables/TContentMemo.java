/*
 * Supplies the SQL for t_content_memo, where each memo is keyed by memo_id and holds a page
 * number, an x/y position and its text for a content in t_content. Older databases gain the
 * copy_flg and del_flg columns and a unique index on memo_id through getUpgradeScript; there is no
 * migration step.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class TContentMemo extends SQLiteTableScript
{
    @Override
	public List<String> getCreateScript(int nowVersion)
    {
        // 各ScriptにてVersionチェックは内部にて実施

        List<String> list = new ArrayList<String>();

        // t_content_memo
        list.add(new StringBuffer().append(" CREATE TABLE t_content_memo ( ")
                .append("        content_id BIGINT NOT NULL ")
                .append("      , memo_id VARCHAR(64) NOT NULL")
                .append("      , page_num INTEGER NOT NULL ")
                .append("      , axis_x SMALLINT NOT NULL ")
                .append("      , axis_y SMALLINT NOT NULL ")
                .append("      , memo TEXT NOT NULL ")
                .append("      , copy_flg BOOLEAN DEFAULT false ")
                .append("      , del_flg BOOLEAN DEFAULT false ")
                .append("      , insert_date DATETIME NOT NULL ")
                .append("      , update_date DATETIME NOT NULL ")
                .append("      , PRIMARY KEY (memo_id) ")
                .append("      , FOREIGN KEY (content_id) REFERENCES t_content (content_id) ")
                .append(" ) ")
                .toString());

        return list;
    }

    @Override
	public List<String> getUpgradeScript(int nowVersion, int nextVersion)
    {
        List<String> list = new ArrayList<String>();
        if(nowVersion < DatabaseVersions.Ver1_5_2_01) {
            list.add(" ALTER TABLE t_content_memo ADD COLUMN copy_flg BOOLEAN DEFAULT 0 ");
            list.add(" ALTER TABLE t_content_memo ADD COLUMN del_flg BOOLEAN DEFAULT 0 ");
            // No WHERE clause: both flags are set to 0 on every existing memo right after the
            // columns are added.
            list.add(" UPDATE t_content_memo SET copy_flg = 0, del_flg = 0 ");
        }
        if(nowVersion < DatabaseVersions.Plus_1_2_0)
        {
            // A fresh table has no udx_memo_1, only the primary key on memo_id; being unique, this
            // index cannot be built if duplicate memo_id values already exist.
            list.add(" CREATE UNIQUE INDEX  udx_memo_1 ON t_content_memo (memo_id) ");
        }
        return list;
    }

    @Override
	public List<String> getMigrationScript(SQLiteDatabase db, int nowVersion, int nextVersion, Object... params)
    {
        return null;
    }
}

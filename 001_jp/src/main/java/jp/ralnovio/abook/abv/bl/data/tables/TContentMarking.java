/*
 * Supplies the SQL for t_content_marking, which records a marking_id and a file_name per page of a
 * content. The composite key (content_id, page_num) allows one marking row per page, and
 * content_id references t_content. A fresh database and one upgraded from below Plus_1_1_0 both
 * end with the page_num index under the same name.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class TContentMarking extends SQLiteTableScript
{
    @Override
	public List<String> getCreateScript(int nowVersion)
    {
        // 各ScriptにてVersionチェックは内部にて実施

        List<String> list = new ArrayList<String>();

        // t_content_marking
        list.add(new StringBuffer().append(" CREATE TABLE t_content_marking ( ")
                .append("        content_id BIGINT NOT NULL ")
                .append("      , page_num INTEGER NOT NULL ")
                .append("      , marking_id VARCHAR(64) NOT NULL")
                .append("      , file_name TEXT NOT NULL ")
                .append("      , insert_date DATETIME NOT NULL ")
                .append("      , update_date DATETIME NOT NULL ")
                .append("      , PRIMARY KEY (content_id, page_num) ")
                .append("      , FOREIGN KEY (content_id) REFERENCES t_content (content_id) ")
                .append(" ) ")
                .toString());

        // t_content_marking idx
        list.add(" CREATE INDEX idx_content_marking_page_num ON t_content_marking (page_num) ");



        return list;
    }

    @Override
	public List<String> getUpgradeScript(int nowVersion, int nextVersion)
    {
        List<String> list = new ArrayList<String>();

        // version 9 >>
        if(nowVersion < DatabaseVersions.Plus_1_1_0){
            // Same statement as in getCreateScript, without IF NOT EXISTS; it is added only for
            // databases below Plus_1_1_0.
            list.add(" CREATE INDEX idx_content_marking_page_num ON t_content_marking (page_num) ");
        }
        // version 9 <<

        return list;
    }

    /**
     * No migration applies to this table; returns null.
     */
    @Override
	public List<String> getMigrationScript(SQLiteDatabase db, int nowVersion, int nextVersion, Object... params)
    {
        return null;
    }
}

/*
 * Supplies the SQL for t_content_page, holding per page of a content its text, thumbnail file name
 * and hashed_thumbnail_header, keyed by (content_id, page_num) with content_id referencing
 * t_content, plus an index on page_num. Databases below Plus_1_1_0 swap an old index for that one;
 * there is no migration step.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;
import jp.ralnovio.adf.util.StringUtil;

public class TContentPage extends SQLiteTableScript
{
    @Override
    public List<String> getCreateScript(int nowVersion)
    {
        // 各ScriptにてVersionチェックは内部にて実施

        List<String> list = new ArrayList<String>();
        StringBuffer script = new StringBuffer();

        // t_content_page
        script.append(" CREATE TABLE t_content_page ( ");
        script.append("        content_id BIGINT NOT NULL ");
        script.append("      , page_num INTEGER NOT NULL ");
        script.append("      , page_text TEXT ");
        script.append("      , page_thumbnail_name TEXT "); // サムネイルを作成したらFileName指定
        script.append("      , hashed_thumbnail_header TEXT ");
        script.append("      , PRIMARY KEY (content_id, page_num) ");
        script.append("      , FOREIGN KEY (content_id) REFERENCES t_content (content_id) ");
        script.append(" ) ");
        list.add(script.toString());
        StringUtil.clear(script);

        // t_content_page idx
        list.add(" CREATE INDEX idx_content_page_num ON t_content_page (page_num) ");


        return list;
    }

    @Override
    public List<String> getUpgradeScript(int nowVersion, int nextVersion)
    {
        List<String> list = new ArrayList<String>();

        // Drops the old index and creates the page_num index under the name getCreateScript uses;
        // if exists keeps the drop from failing when idx_content_page_1 is absent.
        if (nowVersion < DatabaseVersions.Plus_1_1_0)
        {
            // 旧インデックスを削除
            list.add(" DROP INDEX if exists idx_content_page_1");
            list.add(" CREATE INDEX idx_content_page_num ON t_content_page (page_num) ");
        }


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

/*
 * Supplies the CREATE TABLE for t_content_bookmark, where the composite key (content_id, page_num)
 * allows one bookmark per page of a content and content_id references t_content. No upgrade or
 * migration applies: both of those methods return null.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;

public class TContentBookmark extends SQLiteTableScript
{
    @Override
	public List<String> getCreateScript(int nowVersion)
    {
        // 各ScriptにてVersionチェックは内部にて実施

        List<String> list = new ArrayList<String>();

        // t_content_bookmark
        list.add(new StringBuffer().append(" CREATE TABLE t_content_bookmark ( ")
                .append("        content_id BIGINT NOT NULL ")
                .append("      , page_num INTEGER NOT NULL ")
                .append("      , page_text TEXT ")
                .append("      , page_thumbnail_name ")
                .append("      , insert_date DATETIME NOT NULL ")
                .append("      , update_date DATETIME NOT NULL ")
                .append("      , PRIMARY KEY (content_id, page_num) ")
                .append("      , FOREIGN KEY (content_id) REFERENCES t_content (content_id) ")
                .append(" ) ")
                .toString());


        return list;
    }

    @Override
	public List<String> getUpgradeScript(int nowVersion, int nextVersion)
    {
        return null;
    }

    @Override
	public List<String> getMigrationScript(SQLiteDatabase db, int nowVersion, int nextVersion, Object... params)
    {
        return null;
    }
}

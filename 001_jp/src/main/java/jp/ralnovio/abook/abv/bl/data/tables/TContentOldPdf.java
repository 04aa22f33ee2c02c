/*
 * Supplies the CREATE TABLE for t_content_old_pdf, holding one orientation and page count per
 * content, keyed by content_id and referencing t_content. For a database below Ver1_5_2_01 the
 * upgrade returns this same CREATE statement, so such databases gain the table; otherwise it
 * returns null.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class TContentOldPdf extends SQLiteTableScript
{
    @Override
	public List<String> getCreateScript(int nowVersion)
    {
        List<String> list = new ArrayList<String>();

        list.add(new StringBuffer()
                .append(" CREATE TABLE t_content_old_pdf ( ")
                .append("        content_id INTEGER NOT NULL PRIMARY KEY ")
                .append("      , orientation INTEGER NOT NULL ")
                .append("      , all_page_num INTEGER NOT NULL ")
                .append("      , FOREIGN KEY (content_id) REFERENCES t_content (content_id) ")
                .append(" ) ")
                .toString());

        return list;
    }

    @Override
	public List<String> getUpgradeScript(int nowVersion, int nextVersion)
    {
        if (nowVersion < DatabaseVersions.Ver1_5_2_01)
        {
            // nextVersion is passed through, but getCreateScript does not read it.
            return getCreateScript(nextVersion);
        }
        return null;
    }

    @Override
	public List<String> getMigrationScript(SQLiteDatabase db, int nowVersion, int nextVersion, Object... params)
    {
        return null;
    }
}

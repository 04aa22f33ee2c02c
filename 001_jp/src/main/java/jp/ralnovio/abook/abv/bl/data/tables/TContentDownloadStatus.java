/*
 * Supplies the CREATE TABLE for t_content_download_status, holding at most one row per content
 * (content_id is the key and references t_content) with a one-character status, start and end
 * dates, resource version and progress value.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;

public class TContentDownloadStatus extends SQLiteTableScript
{
    @Override
	public List<String> getCreateScript(int nowVersion)
    {
        // 各ScriptにてVersionチェックは内部にて実施

        List<String> list = new ArrayList<String>();

        // t_content_download_status
        list.add(new StringBuffer().append(" CREATE TABLE t_content_download_status ( ")
                .append("        content_id BIGINT NOT NULL ")
                .append("      , status CHAR(1) NOT NULL ")

                .append("      , start_date DATETIME NOT NULL ")
                .append("      , end_date DATETIME ")
                .append("      , resource_version INTEGER ")
                .append("      , progress_value INTEGER ")
                .append("      , PRIMARY KEY (content_id) ")
                .append("      , FOREIGN KEY (content_id) REFERENCES t_content (content_id) ")
                .append(" ) ")
                .toString());

        return list;
    }

    /**
     * No upgrade or migration statements exist for this table; both methods return null rather
     * than an empty list.
     */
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

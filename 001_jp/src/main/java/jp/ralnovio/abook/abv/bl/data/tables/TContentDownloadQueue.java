/*
 * Supplies the SQL for t_content_download_queue, one row per content keyed by content_id and tied
 * to t_content, tracking a download's status, dates, progress, speed and byte counts for resource
 * and image. A new database gets the table, including display_status and message_code, plus two
 * date indexes. An older database gets those columns and indexes through getUpgradeScript, and
 * getMigrationScript then fills display_status from status.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class TContentDownloadQueue extends SQLiteTableScript
{
    @Override
	public List<String> getCreateScript(int nowVersion)
    {
        // 各ScriptにてVersionチェックは内部にて実施

        List<String> list = new ArrayList<String>();

        // t_content_download_queue
        list.add(new StringBuffer().append(" CREATE TABLE t_content_download_queue ( ")
                .append("        content_id BIGINT NOT NULL ") // コンテンツID
                .append("      , resource_version NOT NULL ") // リソースバージョン

                .append("      , status VARCHAR(2) NOT NULL ") // ステータス

                 // version 2 >>
                .append("      , display_status VARCHAR(2) NOT NULL ") // 表示用のステータス
                .append("      , message_code TEXT ") // オプションメッセージ
                 // version 2 <<

                .append("      , queued_date DATETIME NOT NULL ") // 追加された日時

                .append("      , start_date DATETIME ") // リソースのダウンロード開始日時
                .append("      , download_avg_bps REAL ") // ダウンロード速度 bit per sec
                .append("      , download_progress INTEGER ") // ダウンロードの進行率(DL+Extract)
                .append("      , resource_downloaded_bytes BIGINT ") // リソースのダウンロード済バイト数
                .append("      , resource_downloaded_file_path VARCHAR(255) ") // リソースのダウンロード済ファイルパス
                .append("      , resource_download_end_date DATETIME ") // リソースのダウンロード完了日時

                .append("      , image_downloaded_bytes BIGINT ") // イメージのダウンロード済バイト数
                .append("      , image_download_end_date DATETIME ") // イメージのダウンロード完了日時
                .append("      , resource_extract_end_date DATETIME ") // リソースの展開完了日時
                .append("      , image_extract_end_date DATETIME ") // イメージの展開完了日時

                .append("      , end_date DATETIME ") // ダウンロード完了日時
                .append("      , log_sended_flg BOOLEAN ") // 成功/失敗ログを送信済みかどうか
                .append("      , PRIMARY KEY (content_id) ")
                .append("      , FOREIGN KEY (content_id) REFERENCES t_content (content_id) ")
                .append(" ) ")
                .toString());

        // version 9 >>
        list.add(" CREATE INDEX idx_content_download_queue_queued_date ON t_content_download_queue (queued_date) ");
        list.add(" CREATE INDEX idx_content_download_queue_end_date ON t_content_download_queue (end_date) ");
        // version 9 <<


        return list;
    }

    @Override
	public List<String> getUpgradeScript(int nowVersion, int nextVersion)
    {
        List<String> list = new ArrayList<String>();

        // Only databases below Ver1_5_0 gain the two columns the create script carries between its
        // version 2 markers.
        if(nowVersion < DatabaseVersions.Ver1_5_0){
            // Added with DEFAULT '' and without the NOT NULL the create script uses, so existing
            // rows get an empty string here until the migration step copies status into it.
            list.add(" ALTER TABLE t_content_download_queue ADD COLUMN display_status VARCHAR(2) DEFAULT '' ");
            list.add(" ALTER TABLE t_content_download_queue ADD COLUMN message_code TEXT ");
        }

        // version 9 >>
        if(nowVersion < DatabaseVersions.Plus_1_1_0){
            // Uses the same index names as getCreateScript, so fresh databases and those upgraded
            // from below Plus_1_1_0 end with matching index names.
            list.add(" CREATE INDEX idx_content_download_queue_queued_date ON t_content_download_queue (queued_date) ");
            list.add(" CREATE INDEX idx_content_download_queue_end_date ON t_content_download_queue (end_date) ");
        }
        // version 9 <<

        return list;
    }

    /**
     * Returns the statement as text for the caller to run; databases at or above Ver1_5_0 get an
     * empty list.
     */
    @Override
	public List<String> getMigrationScript(SQLiteDatabase db, int nowVersion, int nextVersion, Object... params)
    {
        List<String> list = new ArrayList<String>();

        if(nowVersion < DatabaseVersions.Ver1_5_0){
            // No WHERE clause: every existing row's display_status becomes a copy of its status.
            list.add(" UPDATE t_content_download_queue SET display_status = status ");
        }

        return list;
    }

}

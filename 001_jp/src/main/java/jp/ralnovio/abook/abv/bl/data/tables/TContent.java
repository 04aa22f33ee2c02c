/*
 * Supplies the SQL for the t_content table, which holds one row per content keyed by content_id,
 * and for its indexes. A new database gets the full CREATE TABLE and every index from
 * getCreateScript. An existing database gets one ALTER TABLE per column added after its stored
 * version from getUpgradeScript, with each step gated by a comparison against a DatabaseVersions
 * constant. getMigrationScript writes data straight into the open database instead of returning
 * statements: it reads rows through rawQueryGetDtoList, copies share settings from each content's
 * downloaded info, and marks older rows as already logged.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.json.DownloadedContentInfoJSON;
import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.ContentFileUtil;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.adf.util.StringUtil;

public class TContent extends SQLiteTableScript
{
    private static final String TAG = "TContent";

    @Override
	public List<String> getCreateScript(int nowVersion)
    {
        // 各ScriptにてVersionチェックは内部にて実施

        List<String> list = new ArrayList<String>();
        // One buffer builds both the table statement and the first index statement; each is copied
        // out with toString before the next statement is appended.
        StringBuffer script = new StringBuffer();

        // t_content
        script.append(" CREATE TABLE t_content ( ");
        // content_id is the primary key, so each content has at most one row; the other tables in
        // this package reference it through foreign keys.
        script.append("        content_id BIGINT NOT NULL "); // コンテンツID
        script.append("      , content_name VARCHAR(256) NOT NULL "); // コンテンツ名
        script.append("      , content_name_kana VARCHAR(256) "); // コンテンツ名（フリガナ）
        script.append("      , content_detail TEXT "); // コンテンツ詳細
        script.append("      , orientation INTEGER "); // 画面の向き
        script.append("      , all_page_num INTEGER "); // 総ページ数
        script.append("      , detail_page_num INTEGER "); // 読み込んだリソース全てのページ数
        script.append("      , updated_flg BOOLEAN "); // 更新があるかフラグ
        script.append("      , downloaded_flg BOOLEAN "); // ダウンロード済フラグ
        script.append("      , downloading_flg BOOLEAN "); // ダウンロード中フラグ
        script.append("      , meta_version INTEGER "); // メタ情報のバージョン
        script.append("      , resource_version INTEGER "); // リソースのバージョン
        script.append("      , delivery_start_date DATETIME "); // 配信開始日
        script.append("      , delivery_end_date DATETIME "); // 配信終了日
        script.append("      , favorite_flg BOOLEAN "); // お気に入りフラグ
        script.append("      , content_protected_flg BOOLEAN "); // コンテンツ保護
        script.append("      , thumbnail_normal_path TEXT "); // サムネイル画像(リスト・ブラウザ表示用)
        script.append("      , thumbnail_big_path TEXT "); // サムネイル画像(ドロワー表示用)
        script.append("      , page_path TEXT "); // ページの保存先
        script.append("      , resource_path TEXT "); // ファイルの保存先
        script.append("      , content_groups TEXT "); // コンテンツのグループ情報
        script.append("      , new_flg BOOLEAN "); // 新着コンテンツフラグ
        script.append("      , contract_content_id INTEGER "); // contract idの一致しない同一コンテンツのコンテンツID

        script.append("      , reading_date DATETIME "); // 最終閲覧日
        script.append("      , last_viewed_page INTEGER "); // 最終閲覧ページ

        script.append("      , content_size INTEGER "); // コンテンツサイズ
        script.append("      , reading_count INTEGER "); // 閲覧回数
        script.append("      , content_type TEXT "); // コンテンツ種別
        script.append("      , last_delivery_date DATETIME "); // 最終配信日
        script.append("      , content_alert_level INTEGER "); // 配信一覧のaler表示
        script.append("      , content_alert_message TEXT "); // PDF管理者からのお知らせ
        script.append("      , pdf_send_mail_flg BOOLEAN "); // metaFileにcontentMail有無


        script.append("      , print_flg BOOLEAN "); // 印刷可否
        script.append("      , hide_flg BOOLEAN "); // 非表示フラグ
        script.append("      , share_url TEXT "); // 共有URL
        script.append("      , reader_share_flg BOOLEAN "); // ABookReaderで閲覧可能
        // From here on, every column declared with a default gets the same default in its ALTER
        // TABLE in getUpgradeScript, so new and upgraded databases fill these columns alike.
        script.append("      , disable_auto_dl BOOLEAN default 0 "); // 自動ダウンロード

        script.append("      , pay_flg BOOLEAN default 0 "); // 有料コンテンツフラグ
        script.append("      , product_id TEXT "); // プロダクトID
        script.append("      , price TEXT "); // 価格
        // purchase_state is the only defaulted column whose default is -1 rather than 0.
        script.append("      , purchase_state INTEGER default -1 "); // 購入状態
        script.append("      , purchase_token TEXT "); // 購入トークン

        script.append("      , delivery_type INTEGER default 0 "); // 配信種別

        script.append("      , signage INTEGER default 0 "); // Signageフラグ
        script.append("      , disable_swipe BOOLEAN default 0 "); // ページめくり用スワイプ無効化 0, 1

        script.append("      , download_start_date DATETIME ");
        script.append("      , download_progress INTEGER ");
        script.append("      , downloaded_bytes BIGINT ");
        script.append("      , download_end_date DATETIME ");
        script.append("      , log_sended_flg BOOLEAN default 0");

        // ダウンロードステータス
        script.append("      , status VARCHAR(2) ");

        script.append("      , signage_disable_dl BOOLEAN default 0 "); // Signageコンテンツダウンロード無効フラグ

        script.append("      , unauthorized_content_flg BOOLEAN default 0"); // 派遣処ユーザーの契約があるかないかフラグ

        script.append("      , project_content_flg BOOLEAN default 0"); // プロジェクト配信フラグ

        script.append("      , common_content_flg BOOLEAN default 0"); // 複数担当プロジェクト所属用共通フラグ

        script.append("      , PRIMARY KEY (content_id) ");
        script.append(" ) ");
        list.add(script.toString());
        StringUtil.clear(script);

        // t_content idx
        script.append(" CREATE INDEX idx_content_1 ON t_content ( ");
        script.append("        content_name "); // コンテンツ名
        script.append(" ) ");
        list.add(script.toString());
        StringUtil.clear(script);


        // addIndex is shared with getUpgradeScript, which calls it for databases below Plus_1_1_0.
        addIndex(list);


        return list;
    }

    /**
     * Appends one single-column index each on delivery_start_date, reading_date, reading_count,
     * content_size and log_sended_flg. Only the last uses IF NOT EXISTS, because on the upgrade
     * path the Plus_1_6_3 block may already have queued an index with that name earlier in the
     * same list.
     */
    private void addIndex(List<String> list)
    {
        list.add(" CREATE INDEX idx_content_delivery_start_date ON t_content (delivery_start_date) ");
        list.add(" CREATE INDEX idx_content_reading_date ON t_content (reading_date) ");
        list.add(" CREATE INDEX idx_content_reading_count ON t_content (reading_count) ");
        list.add(" CREATE INDEX idx_content_content_size ON t_content (content_size) ");

        list.add(" CREATE INDEX IF NOT EXISTS idx_content_log_sended_flg ON t_content (log_sended_flg) ");
    }

    /**
     * Each check is an independent if, not an else-if, so an old database collects every later
     * step, in the order written. The comparisons are strict, so a database already at a step's
     * version skips that step. nextVersion is not read.
     */
    @Override
	public List<String> getUpgradeScript(int nowVersion, int nextVersion)
    {
        List<String> list = new ArrayList<String>();

        if (nowVersion < DatabaseVersions.Plus_1_1_0)
        {
            list.add(" ALTER TABLE t_content ADD COLUMN hide_flg BOOLEAN ");
        }
        if (nowVersion < DatabaseVersions.Plus_1_2_0)
        {
            list.add(" ALTER TABLE t_content ADD COLUMN share_url TEXT ");
        }
        if(nowVersion<DatabaseVersions.Plus_1_3_0){
            list.add(" ALTER TABLE t_content ADD COLUMN reader_share_flg BOOLEAN ");
        }

        if(nowVersion<DatabaseVersions.Plus_1_4_0){
            // A database stored at exactly Plus_1_4_0_OLD gets no disable_auto_dl ALTER here,
            // while every other version below Plus_1_4_0 does.
            if(nowVersion!=DatabaseVersions.Plus_1_4_0_OLD){
                list.add(" ALTER TABLE t_content ADD COLUMN disable_auto_dl BOOLEAN default 0 ");
            }

        }

        if(nowVersion < DatabaseVersions.Plus_1_5_0){
            list.add(" ALTER TABLE t_content ADD COLUMN pay_flg BOOLEAN default 0 ");
            list.add(" ALTER TABLE t_content ADD COLUMN purchase_state INTEGER default -1 ");
            list.add(" ALTER TABLE t_content ADD COLUMN purchase_token TEXT ");
            list.add(" ALTER TABLE t_content ADD COLUMN product_id TEXT ");
            list.add(" ALTER TABLE t_content ADD COLUMN price TEXT ");
        }

        if(nowVersion < DatabaseVersions.Plus_1_5_2){
            list.add(" ALTER TABLE t_content ADD COLUMN delivery_type INTEGER default 0 ");
        }

        if (nowVersion < DatabaseVersions.Plus_1_6_0)
        {
            list.add(" ALTER TABLE t_content ADD COLUMN signage INTEGER default 0 ");
            list.add(" ALTER TABLE t_content ADD COLUMN disable_swipe BOOLEAN default 0 ");
        }

        if (nowVersion < DatabaseVersions.Plus_1_6_3)
        {
            list.add(" ALTER TABLE t_content ADD COLUMN download_start_date DATETIME ");
            list.add(" ALTER TABLE t_content ADD COLUMN download_progress INTEGER ");
            list.add(" ALTER TABLE t_content ADD COLUMN downloaded_bytes BIGINT ");
            list.add(" ALTER TABLE t_content ADD COLUMN download_end_date DATETIME ");
            list.add(" ALTER TABLE t_content ADD COLUMN log_sended_flg BOOLEAN default 0 ");

            // ダウンロードステータス
            list.add(" ALTER TABLE t_content ADD COLUMN status VARCHAR(2) ");

            list.add(" ALTER TABLE t_content ADD COLUMN signage_disable_dl BOOLEAN default 0 ");

            // This index needs log_sended_flg, so it comes after the ALTER that adds that column.
            list.add(" CREATE INDEX idx_content_log_sended_flg ON t_content (log_sended_flg) ");
        }

        if(nowVersion < DatabaseVersions.Plus_1_8_1){
            list.add("ALTER TABLE t_content ADD COLUMN unauthorized_content_flg BOOLEAN default 0");
        }

        // This block comes after all the ADD COLUMN steps, so the log_sended_flg index in addIndex
        // finds its column already queued; the DROP uses if exists so a database without
        // idx_content_2 does not fail.
        if (nowVersion < DatabaseVersions.Plus_1_1_0)
        {
            // 旧インデックスを削除
            list.add(" DROP INDEX if exists idx_content_2");

            addIndex(list);
        }


        if(nowVersion<DatabaseVersions.Plus_1_9_3){
            list.add("ALTER TABLE t_content ADD COLUMN project_content_flg BOOLEAN default 0");
        }
        if(nowVersion<DatabaseVersions.Plus_1_9_4){
            list.add("ALTER TABLE t_content ADD COLUMN common_content_flg BOOLEAN default 0");
        }

        return list;
    }

    /**
     * Unlike the other script methods, this one runs its updates directly through db.execSQL and
     * always returns an empty list; nextVersion and params are not read.
     */
    @Override
	public List<String> getMigrationScript(SQLiteDatabase db, int nowVersion, int nextVersion, Object... params)
    {
        ArrayList<String> script = new ArrayList<String>();

        if (nowVersion < DatabaseVersions.Plus_1_3_0)
        {
            // metaFileから追加された項目のデータを作成
            List<ContentDto> contentListAlt = rawQueryGetDtoList(db, "select * from t_content ", null);

            for(ContentDto contentDto : contentListAlt)
            {
                // A failure for one content is logged and skipped, so the remaining contents are
                // still updated; the failed row keeps its current share_url and reader_share_flg.
                try {
                    DownloadedContentInfoJSON downloadedContentInfoJSON =  ContentFileUtil.getDownloadedContentInfoJSON(contentDto.contentId);
                    // readerContentFlg is written as 1 or 0 to match the BOOLEAN column; the
                    // values fill the columns added by the Plus_1_3_0 upgrade step.
                    db.execSQL("update t_content set share_url=?, reader_share_flg=? where content_id=?",new Object[]{downloadedContentInfoJSON.shareUrl, (downloadedContentInfoJSON.readerContentFlg ? 1 : 0), contentDto.contentId});
                }catch (Exception e)
                {
                    Logger.e(TAG, e);
                }
            }
        }

        if (nowVersion < DatabaseVersions.Plus_1_6_3)
        {
            // 更新前のコンテンツは一括で送信済みとする
            db.execSQL("update t_content set log_sended_flg=1, signage_disable_dl=1", new String[0]);
        }

        return script;
    }

    /**
     * Runs sql with args and converts each cursor row to a ContentDto through ContentDao's
     * convert, returning the rows in cursor order; an empty result gives an empty list. The cursor
     * is closed in finally even when convert throws, and the exception then reaches the caller.
     */
    protected List<ContentDto> rawQueryGetDtoList(SQLiteDatabase db, String sql, String[] args)
    {
        ContentDao dao = AbstractDao.getDao(ContentDao.class);

        Cursor cursor = null;
        try
        {
            List<ContentDto> resultList = new ArrayList<ContentDto>();
            // The SQL and its arguments are formatted only when verbose logging is on.
            if (Logger.isVerboseEnabled()) Logger.v(TAG, "%s [%s]", sql, join(args));
            cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext())
            {
                ContentDto dto = dao.convert(cursor);
                resultList.add(dto);
            }
            return resultList;

        }
        finally
        {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Appends each element followed by a comma, so {"a", "b"} gives "a,b," with a trailing comma,
     * and a null element shows as "null"; a null array gives an empty string. Used only for the
     * verbose log line.
     */
    protected String join(Object[] objs)
    {
        if (objs == null) return "";

        StringBuffer buf = new StringBuffer();
        for (Object obj : objs)
        {
            buf.append(obj).append(",");
        }
        return buf.toString();
    }
}

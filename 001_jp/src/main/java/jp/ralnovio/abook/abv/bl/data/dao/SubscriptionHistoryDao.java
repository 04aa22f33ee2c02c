/*
 * Reads and writes rows of t_subscription_history, the local record of subscription purchases.
 * Queries go through the inherited raw-query helpers with SubscriptionHistoryDto.class, and
 * convert fills a DTO from whichever of the table's columns a result row carries. Writes come in
 * three shapes: a full insert or full update from a SubscriptionHistoryDto, with insertOrUpdate
 * choosing between them by purchase token; per-period updates driven by a SubscriptionDto; and a
 * sent-flag cycle in which getUnsentList finds rows with sent_flg 0 and updateAsSent sets the flag
 * to 1 for one id. Timestamps are set in SQL with CURRENT_TIMESTAMP and read back as UTC.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.SubscriptionDto;
import jp.ralnovio.abook.abv.bl.dto.SubscriptionHistoryDto;
import jp.ralnovio.adf.util.DateTimeUtil;

public class SubscriptionHistoryDao extends AbstractDao {
    private static final String TAG = SubscriptionHistoryDao.class.getSimpleName();

    SubscriptionHistoryDao() {
        super();
    }

    /**
     * Each column is looked up by name and copied only when getColumnIndex finds it (not -1), so a
     * narrower select leaves the missing fields at the DTO's defaults.
     */
    @Override public SubscriptionHistoryDto convert(final Cursor c) {
        SubscriptionHistoryDto dto = new SubscriptionHistoryDto();
        final int subscriptionHistoryId = c.getColumnIndex("subscription_history_id");
        if(subscriptionHistoryId != -1) dto.subscriptionHistoryId = c.getInt(subscriptionHistoryId);
        final int purchaseHistoryId = c.getColumnIndex("purchase_history_id");
        if(purchaseHistoryId != -1) dto.purchaseHistoryId = c.getLong(purchaseHistoryId);
        final int contentSetId = c.getColumnIndex("content_set_id");
        if(contentSetId != -1) dto.contentSetId = c.getInt(contentSetId);
        final int contentSetName = c.getColumnIndex("content_set_name");
        if(contentSetName != -1) dto.contentSetName = c.getString(contentSetName);
        final int allFlg = c.getColumnIndex("all_flg");
        if(allFlg != -1) dto.allFlg = c.getInt(allFlg);
        final int productId = c.getColumnIndex("product_id");
        if(productId != -1) dto.productId = c.getString(productId);
        final int orderId = c.getColumnIndex("order_id");
        if(orderId != -1) dto.orderId = c.getString(orderId);
        final int packageName = c.getColumnIndex("package_name");
        if(packageName != -1) dto.packageName = c.getString(packageName);
        final int purchaseTime = c.getColumnIndex("purchase_time");
        if(purchaseTime != -1) dto.purchaseTime = c.getLong(purchaseTime);
        final int purchaseState = c.getColumnIndex("purchase_state");
        if(purchaseState != -1) dto.purchaseState = c.getInt(purchaseState);
        final int developerPayload = c.getColumnIndex("developer_payload");
        if(developerPayload != -1) dto.developerPayload = c.getString(developerPayload);
        final int purchaseToken = c.getColumnIndex("purchase_token");
        if(purchaseToken != -1) dto.purchaseToken = c.getString(purchaseToken);
        final int autoRenewing = c.getColumnIndex("auto_renewing");
        // auto_renewing is stored as an integer and turned into a boolean through toBool.
        if(autoRenewing != -1) dto.autoRenewing = toBool(c.getInt(autoRenewing));
        final int startTimeMillis = c.getColumnIndex("start_time_millis");
        if(startTimeMillis != -1) dto.startTimeMillis = c.getLong(startTimeMillis);
        final int expiryTimeMillis = c.getColumnIndex("expiry_time_millis");
        if(expiryTimeMillis != -1) dto.expiryTimeMillis = c.getLong(expiryTimeMillis);
        final int sentFlg = c.getColumnIndex("sent_flg");
        if(sentFlg != -1) dto.sentFlg = c.getInt(sentFlg);
        final int delFlg = c.getColumnIndex("del_flg");
        if(delFlg != -1) dto.delFlg = c.getInt(delFlg);
        final int insertDate = c.getColumnIndex("insert_date");
        // The UTC zone and this pattern match the text SQLite writes for CURRENT_TIMESTAMP, which
        // insert and the update methods in this class use to fill the date columns.
        if(insertDate != -1) dto.insertDate = DateTimeUtil.toDate(c.getString(insertDate), "UTC", "yyyy-MM-dd HH:mm:ss");
        final int updateDate = c.getColumnIndex("update_date");
        if(updateDate != -1) dto.updateDate = DateTimeUtil.toDate(c.getString(updateDate), "UTC", "yyyy-MM-dd HH:mm:ss");
        return dto;
    }

    // 課金情報の最大連番の次の連番を取得
    public int getSubscriptionHistorMax() {
        // sqlite_sequence holds the last AUTOINCREMENT value per table, so adding 1 gives the id
        // the next insert would receive; for example, a stored seq of 41 yields 42.
        return rawQueryGetInt("select MAX(seq) + 1 AS seq from sqlite_sequence where name=?", new String[]{"t_subscription_history"});
    }

    // 全てのデータ一覧で更新すべき項目一覧
    public List<SubscriptionHistoryDto> getAllValidList() {
        // Only rows flagged all_flg=1 that are not marked deleted are returned.
        return rawQueryGetDtoList("select * from t_subscription_history where all_flg=1 and del_flg<>1", null, SubscriptionHistoryDto.class);
    }

    public List<SubscriptionHistoryDto> getUnsentList() {
        // A row written with sent_flg 0 stays in this list until updateAsSent sets the flag to 1
        // for its id.
        return rawQueryGetDtoList("select * from t_subscription_history where sent_flg=0", null, SubscriptionHistoryDto.class);
    }

    public void updateAsSent(final int subscriptionHistoryId) {
        // Besides the flag, update_date is refreshed so the row records when it was marked sent.
        update("update t_subscription_history set sent_flg=1, update_date=CURRENT_TIMESTAMP where subscription_history_id=?", new Object[]{subscriptionHistoryId});
    }

    public SubscriptionHistoryDto getDto(final int subscriptionHistoryId) {
        // The id is passed as text, because the argument arrays in these queries are String
        // arrays.
        return rawQueryGetDto("select * from t_subscription_history where subscription_history_id=?", new String[]{""+subscriptionHistoryId}, SubscriptionHistoryDto.class);
    }

    public boolean exists(final String purchaseToken) {
        // Only presence matters: a non-null result from the helper counts as an existing row for
        // that token.
        return rawQueryGetString("select purchase_history_id from t_subscription_history where purchase_token=?", new String[]{""+purchaseToken}) != null;
    }

    public SubscriptionHistoryDto findByPurchaseToken(final String purchaseToken) {
        // Looks up by token rather than by id, the same key insertOrUpdate uses to choose between
        // insert and update.
        return rawQueryGetDto("select * from t_subscription_history where purchase_token=?", new String[]{""+purchaseToken}, SubscriptionHistoryDto.class);
    }

    public void insert(final SubscriptionHistoryDto dto) {
        // The id column is written from the DTO too, so getInsertValues must give one value per
        // placeholder in exactly this column order; insert_date and update_date are filled by
        // SQLite.
        insert("insert into t_subscription_history (" +
                        "subscription_history_id, " +
                        "purchase_history_id, " +
                        "content_set_id, " +
                        "content_set_name, " +
                        "all_flg, " +
                        "product_id, " +
                        "order_id, " +
                        "package_name, " +
                        "purchase_time, " +
                        "purchase_state, " +
                        "developer_payload, " +
                        "purchase_token, " +
                        "auto_renewing, " +
                        "start_time_millis, " +
                        "expiry_time_millis, " +
                        "sent_flg, " +
                        "del_flg, " +
                        "insert_date, " +
                        "update_date) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,CURRENT_TIMESTAMP,CURRENT_TIMESTAMP)",
                dto.getInsertValues());
    }

    public void update(final SubscriptionHistoryDto dto) {
        // getUpdateValues must list the set values in this order and end with
        // subscription_history_id for the where clause; update_date is always reset by SQLite,
        // while insert_date is taken from the DTO.
        update("update t_subscription_history set " +
                "purchase_history_id=?, " +
                "content_set_id=?, " +
                "content_set_name=?, " +
                "all_flg=?, " +
                "product_id=?, " +
                "order_id=?, " +
                "package_name=?, " +
                "purchase_time=?, " +
                "purchase_state=?, " +
                "developer_payload=?, " +
                "purchase_token=?, " +
                "auto_renewing=?, " +
                "start_time_millis=?, " +
                "expiry_time_millis=?, " +
                "sent_flg=?, " +
                "del_flg=?, " +
                "insert_date=?, " +
                "update_date=CURRENT_TIMESTAMP " +
                "where " +
                "subscription_history_id=?",
                dto.getUpdateValues());
    }

    // 登録されていなければ登録、登録済みならば情報を更新
    public void insertOrUpdate(final SubscriptionHistoryDto dto) {
        // A null token never reaches exists, so a DTO without a token is always inserted; when the
        // token is found, the update matches the row by the DTO's subscription_history_id, not by
        // the token.
        if (dto.purchaseToken == null || !exists(dto.purchaseToken)) {
            insert(dto);
        } else {
            update(dto);
        }
    }

    // 期間情報ごとにデータベースを更新（未削除で開始時刻のない期間は対象外）
    public void update(final SubscriptionDto dto) {
        // A SubscriptionDto with no period list changes nothing.
        if(dto.historyList == null) return;
        for(SubscriptionDto.Period item: dto.historyList) {
            // Periods without a start time are skipped only while dto.delFlg is 0; for example,
            // delFlg 0 with start 0 is skipped, but delFlg 1 with start 0 still writes start 0 and
            // del_flg 1.
            if(dto.delFlg == 0 && item.start <= 0) continue;
            // Each period targets rows by the shared product id plus its own purchase token, so
            // one SubscriptionDto can update several history rows, all with the same del_flg.
            update("update t_subscription_history set " +
                            "start_time_millis=?, " +
                            "expiry_time_millis=?, " +
                            "del_flg=?, " +
                            "update_date=CURRENT_TIMESTAMP " +
                            "where " +
                            "product_id=? " +
                            "and purchase_token=?",
                    new String[]{""+item.start, ""+item.end, ""+dto.delFlg, dto.productId, item.purchaseToken});
        }
    }
}

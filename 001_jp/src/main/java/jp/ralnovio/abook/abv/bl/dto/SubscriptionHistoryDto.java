/*
 * Purchase history row keyed by subscriptionHistoryId, holding album, product, order and token
 * data with send and delete flags. The insert array has seventeen values and leaves out insertDate
 * and updateDate. The update array has the sixteen other columns, then insertDate, then
 * subscriptionHistoryId, and never includes updateDate.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

public class SubscriptionHistoryDto extends AbstractDto {
    public Integer subscriptionHistoryId;             // 購入履歴No
    public Long purchaseHistoryId;                    // 償却No
    public Integer contentSetId;                      // アルバムID
    public String contentSetName;                     // アルバム名
    public Integer allFlg;                            // アルバム全体購入フラグ
    public String productId;                          // 商品ID
    public String orderId;                            // 注文ID
    public String packageName;                        // パッケージ名
    public Long purchaseTime;                         // 商品所有開始日時
    public Integer purchaseState;                     // 購入状態
    public String developerPayload;                   // 開発者情報
    public String purchaseToken;                      // 購入トークン
    public Boolean autoRenewing;                      // 自動継続状態
    public Long startTimeMillis;                      // 開始日時
    public Long expiryTimeMillis;                     // 商品所有終了日時
    public Integer sentFlg;                           // 購入明細送信フラグ
    public Integer delFlg;                            // 削除フラグ
    public Date insertDate;                             // INSERT日時
    public Date updateDate;                             // UPDATE日時


    @Override
    public String[] getKeyValues() {
        // A null subscriptionHistoryId yields the key "null".
        return new String[]{("" + subscriptionHistoryId)};
    }

    @Override
    public Object[] getInsertValues() {
        // All fields are boxed, so any unset one goes into the array as null.
        return new Object[]{
                subscriptionHistoryId,
                purchaseHistoryId,
                contentSetId,
                contentSetName,
                allFlg,
                productId,
                orderId,
                packageName,
                purchaseTime,
                purchaseState,
                developerPayload,
                purchaseToken,
                autoRenewing,
                startTimeMillis,
                expiryTimeMillis,
                sentFlg,
                delFlg
        };
    }

    @Override
    public Object[] getUpdateValues() {
        // Order is positional: the sixteen non-key columns, then insertDate, then the key last.
        return new Object[]{
                purchaseHistoryId,
                contentSetId,
                contentSetName,
                allFlg,
                productId,
                orderId,
                packageName,
                purchaseTime,
                purchaseState,
                developerPayload,
                purchaseToken,
                autoRenewing,
                startTimeMillis,
                expiryTimeMillis,
                sentFlg,
                delFlg,
                insertDate,
                subscriptionHistoryId
        };
    }
}

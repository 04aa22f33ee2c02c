package jp.ralnovio.abook.abv.bl.acms.type;

/**
 * コンテンツ一覧の並び替えキー。
 */
public enum ContentSortingType {
    /** コンテンツ名 */
    ContentName,
    /** コンテンツ名カナ */
    ContentNameKana,
    /** 配信開始日 */
    DeliveryStartDate,
    /** ダウンロード日 */
    DownloadDate,
    /** 閲覧回数 */
    ReadingCount,
    /** 閲覧日 */
    ReadingDate,
    /** コンテンツサイズ */
    ContentSize,
    /** コンテンツID */
    ContentId
}

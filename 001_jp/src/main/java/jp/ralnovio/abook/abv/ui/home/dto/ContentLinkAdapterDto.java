/*
 * Holds the display state of one content row: its id, thumbnail path and name, check and selection
 * flags that start as false, a viewing status from the nested enum, and a delivery start date.
 */
package jp.ralnovio.abook.abv.ui.home.dto;

import java.util.Date;

public class ContentLinkAdapterDto {
    public long contentId;
    public String thumbnailPath;
    public String contentName;
    public boolean checked = false;
    public boolean checkable = false;
    public boolean selectable = false;
    public ContentStatus contentStatus;
    public Date deliveryStartDate;

    public enum ContentStatus {
        IMPOSSIBLE,     // 閲覧不可(行ごと薄く表示) (閲覧開始日前＆閲覧終了日過ぎ)
        DONE,           // コンテンツ本体の状態が完了
        POSSIBLE,       // 対象から外れ（TYPE:thumbnail,text）
        DOWNLOADING,    // ダウンロード中
        WAITING,        // オフライン待ち
        STREAMING;      // ストリーミング再生中
    }
}

/*
 * Holds one entry of a meeting room list, including a flag for the placeholder row shown when the
 * list is empty.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * 会議室（会議一覧の1件）
 */
public class MeetingDto {
    public int meetingId;
    /** 0:パスワードあり 2:パスワードなし（会議室一覧の種類） */
    public int type;
    public String title;
    public String ownerName;
    public String ownerLoginId;
    /** 参加人数 */
    public int attendees;
    /** 主催者のセッションキー */
    public String presenterskey;
    /** 主催者のアプリバージョン */
    public String appversion;
    /** 作成日時（UTC） */
    public Date createDate;
    /** 一覧が空の時の表示用 */
    public boolean isEmptyView;

    /**
     * 作成日時を端末のタイムゾーンで表示用の文字列にする。
     */
    public String getCreateDateInLocalTime() {
        // A missing creation date gives an empty string instead of passing null to the formatter.
        if (createDate == null) {
            return "";
        }
        return DateTimeUtil.toString(createDate, "yyyy/MM/dd HH:mm");
    }
}

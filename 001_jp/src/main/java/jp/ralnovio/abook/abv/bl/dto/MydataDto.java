/*
 * Holds one row of a mixed list of bookmarks, memos and reading history; item tells which kind it
 * is, and so how the other fields are read.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

/**
 * マイデータ（しおり、メモ、閲覧履歴）一覧の1件。列の意味は item ごとに変わる。
 */
public class MydataDto {
    public long contentId;
    public String contentName;
    /** しおり:ページテキスト、メモ:メモ本文、閲覧履歴:サムネイルパス */
    public String content;
    public Date insertDate;
    public int pageNum;
    /** "bookmark"、"memo"、"readingdate" */
    public String item;
    public boolean favoriteFlg;
    public String memoId;
    public int readingCount;
    public Date readingDate;
    /** 一覧で選択中か */
    public boolean editFlg;
}

/*
 * Holds one memo keyed by memoId; viewX, viewY and contentName are for display only and appear in
 * none of the bound arrays.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

/**
 * メモ（t_content_memo）
 */
public class ContentMemoDto extends AbstractDto {
    public long contentId;
    public String memoId;
    /** ページ番号（0始まり） */
    public int pageNum;
    /** オーサリングサイズでの座標 */
    public int axisX;
    public int axisY;
    public String memo;
    /** コピー中のメモ */
    public boolean copyFlg;
    /** 切り取り（貼り付け時に元のメモを削除） */
    public boolean delFlg;
    public Date insertDate;
    public Date updateDate;

    /** 画面上の座標（DBには保存しない） */
    public int viewX;
    public int viewY;
    /** コンテンツ名（一覧表示用、DBには保存しない） */
    public String contentName;

    @Override
    public Object[] getInsertValues() {
        return new Object[]{contentId, memoId, pageNum, axisX, axisY, memo, copyFlg, delFlg, insertDate, updateDate};
    }

    @Override
    public Object[] getUpdateValues() {
        // memoId moves to the end as the key, so unlike bookmarks an update can change contentId
        // and pageNum.
        return new Object[]{contentId, pageNum, axisX, axisY, memo, copyFlg, delFlg, insertDate, updateDate, memoId};
    }

    @Override
    public String[] getKeyValues() {
        // A memo is identified by memoId alone, not by its page.
        return new String[]{memoId};
    }
}

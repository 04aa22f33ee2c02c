/*
 * Holds one t_content_bookmark row keyed by content ID and page number; contentName is filled when
 * reading and is not among the bound values.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

/**
 * しおり（t_content_bookmark）
 */
public class ContentBookmarkDto extends AbstractDto {
    public long contentId;
    /** ページ番号（0始まり） */
    public int pageNum;
    public String pageText;
    public String pageThumbnailName;
    public Date insertDate;
    public Date updateDate;
    /** コンテンツ名（t_content から） */
    public String contentName;

    @Override
    public Object[] getInsertValues() {
        return new Object[]{contentId, pageNum, pageText, pageThumbnailName, insertDate, updateDate};
    }

    @Override
    public Object[] getUpdateValues() {
        // The two key columns follow the four updated columns, in the same order as getKeyValues.
        return new Object[]{pageText, pageThumbnailName, insertDate, updateDate, contentId, pageNum};
    }

    @Override
    public String[] getKeyValues() {
        return new String[]{"" + contentId, "" + pageNum};
    }
}

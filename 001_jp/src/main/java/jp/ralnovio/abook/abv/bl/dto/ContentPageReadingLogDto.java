/*
 * Holds one per-page reading log row, tied to a content reading log through readingLogId and keyed
 * by pageReadingLogId.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

/**
 * ページ閲覧ログ（l_content_page_reading_log）
 */
public class ContentPageReadingLogDto extends AbstractDto {
    public int pageReadingLogId;
    public int readingLogId;
    public long contentId;
    /** ページ番号（0始まり） */
    public int pageNum;
    /** ContentReadingStatus.type() */
    public int status;
    public Date startDate;
    public Date resumeDate;
    public Date endDate;
    /** 閲覧時間（秒） */
    public int duration;

    @Override
    public Object[] getInsertValues() {
        // pageReadingLogId is bound as the first column, so the caller must set it before insert.
        return new Object[]{pageReadingLogId, readingLogId, contentId, pageNum, status, startDate, resumeDate, endDate, duration};
    }

    @Override
    public Object[] getUpdateValues() {
        // pageReadingLogId moves to the end as the key; the other eight values keep insert order.
        return new Object[]{readingLogId, contentId, pageNum, status, startDate, resumeDate, endDate, duration, pageReadingLogId};
    }

    @Override
    public String[] getKeyValues() {
        return new String[]{"" + pageReadingLogId};
    }
}

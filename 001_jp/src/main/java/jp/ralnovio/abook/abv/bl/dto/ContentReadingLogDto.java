/*
 * Holds one reading session row keyed by readingLogId, with optional location and a mode; the
 * arrays give its ten columns for insert and update.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

/**
 * コンテンツ閲覧ログ（l_content_reading_log）
 */
public class ContentReadingLogDto extends AbstractDto {
    public long contentId;
    public int readingLogId;
    /** ContentReadingStatus.type() */
    public int status;
    public Date startDate;
    public Date resumeDate;
    public Date endDate;
    /** 閲覧時間（秒） */
    public int duration;
    /** 位置情報（無い場合null） */
    public Double latitude;
    /**
     * Boxed like latitude, so a missing location binds null instead of 0.
     */
    public Double longitude;
    public int mode;

    @Override
    public Object[] getInsertValues() {
        // ContentReadingLogDao.insertContentReadingLog の列順（reading_log_id が先頭）
        return new Object[]{readingLogId, contentId, status, startDate, resumeDate, endDate, duration, latitude, longitude, mode};
    }

    @Override
    public Object[] getUpdateValues() {
        // reading_log_id が最後（where句）
        return new Object[]{contentId, status, startDate, resumeDate, endDate, duration, latitude, longitude, mode, readingLogId};
    }

    @Override
    public String[] getKeyValues() {
        // Page and object log rows carry this value in their own readingLogId fields.
        return new String[]{"" + readingLogId};
    }
}

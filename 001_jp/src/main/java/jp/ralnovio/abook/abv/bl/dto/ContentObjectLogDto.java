/*
 * Holds one log row for an action on a page object, linked to a reading log by readingLogId and
 * keyed by objectLogId, and supplies its seventeen columns for insert and update binding.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

/**
 * オブジェクト閲覧ログ（l_content_object_log）
 */
public class ContentObjectLogDto extends AbstractDto {
    public int objectLogId;
    public int readingLogId;
    public Date actionDate;
    /** 継続的な操作の開始日時 */
    public Date resumeDate;
    public long contentId;
    public int pageNum;
    public long objectId;
    public long resourceId;
    public int mediaType;
    public int actionType;
    public String actionValue;
    /** 操作時間（秒） */
    public int actionTime;
    public double locationX;
    public double locationY;
    public int locationHeight;
    public int locationWidth;
    public String eventType;

    @Override
    public Object[] getInsertValues() {
        // Values follow field order, so a new field must be added here and in the update array at
        // matching positions.
        return new Object[]{objectLogId, readingLogId, actionDate, resumeDate, contentId, pageNum, objectId, resourceId,
                mediaType, actionType, actionValue, actionTime, locationX, locationY, locationHeight, locationWidth, eventType};
    }

    @Override
    public Object[] getUpdateValues() {
        // Same as the insert order except that objectLogId moves from first to last as the key.
        return new Object[]{readingLogId, actionDate, resumeDate, contentId, pageNum, objectId, resourceId,
                mediaType, actionType, actionValue, actionTime, locationX, locationY, locationHeight, locationWidth, eventType, objectLogId};
    }

    @Override
    public String[] getKeyValues() {
        return new String[]{"" + objectLogId};
    }
}

/*
 * Schedule row keyed by scheduleId that stores start and end dates, main and sub playlist IDs, and
 * a default flag. The string date and time fields, the playlist objects and showDateFlg are in
 * neither array.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

public class ScheduleDto extends AbstractDto {
    public int scheduleId;
    public Date start;
    public Date end;
    public int playlistId;
    /**
     * Boxed, so unlike playlistId it can hold null.
     */
    public Integer subPlaylistId;
    public String startDate;
    public String endDate;
    public String startTime;
    public String endTime;
    public boolean defaultScheduleFlag;
    public PlaylistDto playList;
    public PlaylistDto subPlayList;
    public boolean showDateFlg = false;

    @Override
    public Object[] getInsertValues() {
        return new Object[]{scheduleId, start, end, playlistId, subPlaylistId, defaultScheduleFlag};
    }

    @Override
    public Object[] getUpdateValues() {
        // scheduleId moves from first to last, after the five changeable values.
        return new Object[]{start, end, playlistId, subPlaylistId, defaultScheduleFlag, scheduleId};
    }

    @Override
    public String[] getKeyValues() {
        return new String[]{("" + scheduleId)};
    }
}

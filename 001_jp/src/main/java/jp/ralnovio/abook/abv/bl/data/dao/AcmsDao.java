/*
 * Reads and writes the m_acms table, which holds server addresses, a URL path, two fetch-date
 * strings and a last password-change announcement date. Reads take the first row a query returns.
 * Each update has no where clause, so it changes every row in the table. The fetch-date setters
 * report whether any row changed.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.AcmsDto;

public class AcmsDao extends AbstractDao {

    AcmsDao() {
        super();
    }

    /**
     * Each column is copied only when getColumnIndex finds it (it returns -1 otherwise), so a
     * partial select such as url_path alone leaves the other fields at their defaults.
     */
    @Override
    protected AcmsDto convert(Cursor c) {
        AcmsDto acms = new AcmsDto();

        int index;

        index = c.getColumnIndex("url_path");
        if(index != -1) {
            acms.urlPath = c.getString(index);
        }

        index = c.getColumnIndex("acms_address");
        if(index != -1) {
            acms.acmsAddress = c.getString(index);
        }

        index = c.getColumnIndex("download_server_address");
        if(index != -1) {
            acms.downloadServerAddress = c.getString(index);
        }

        index = c.getColumnIndex("websocket_server_http_url");
        if(index != -1) {
            acms.websocketServerHttpUrl = c.getString(index);
        }

        index = c.getColumnIndex("websocket_server_ws_url");
        if(index != -1) {
            acms.websocketServerWsUrl = c.getString(index);
        }

        index = c.getColumnIndex("schedulelist_last_fetch_date");
        if(index != -1) {
            acms.scheduleListLastFetchDate = c.getString(index);
        }

        index = c.getColumnIndex("contentversion_last_fetch_date");
        if(index != -1) {
            acms.contentVersionLastFetchDate = c.getString(index);
        }

        return acms;
    }

    /**
     * Returns url_path of the first row, or null when the table is empty.
     */
    public String getUrlPath() {
        String sql = "select url_path from m_acms";
        return rawQueryGetString(sql, null);
    }

    public AcmsDto getAcms() {
        String sql = "select * from m_acms";
        return rawQueryGetDto(sql, null, AcmsDto.class);
    }

    /**
     * The seven placeholders take AcmsDto.getInsertValues in order, which must match the column
     * list.
     */
    public void insert(AcmsDto acms) {
        String sql = "insert into m_acms (url_path, acms_address," +
                "download_server_address, websocket_server_http_url, " +
                "websocket_server_ws_url, schedulelist_last_fetch_date, " +
                "contentversion_last_fetch_date) values (?,?,?,?,?,?,?)";
        insert(sql, acms.getInsertValues());
    }

    /**
     * True when any row's stored date equals today's local date. DATE('NOW','LOCALTIME') yields a
     * yyyy-MM-dd string, so a match requires the column to hold that text.
     */
    public boolean isTodayLastAnnounceChangePasswordDate() {
        String sql = "select COUNT(url_path) AS last_count from m_acms where last_announce_change_password_date=DATE('NOW','LOCALTIME')";

        return (rawQueryGetInt(sql, null) > 0);
    }

    /**
     * Stamps every row with today's local date; the null values array means no parameters are
     * bound.
     */
    public void updateLastAnnounceChangePasswordDate() {
        String sql = "update m_acms set last_announce_change_password_date=DATE('NOW','LOCALTIME')";
        update(sql, null);
    }

    /**
     * Picks the greatest value by SQLite ordering of the stored strings; the result is null when
     * the table has no rows.
     */
    public String selectScheduleListLastFetchDate() {
        String sql = "select schedulelist_last_fetch_date from m_acms order by schedulelist_last_fetch_date desc limit 1";
        String value = rawQueryGetString(sql, null);
        return value == null ? null : value;
    }

    public String selectContentVersionLastFetchDate() {
        String sql = "select contentversion_last_fetch_date from m_acms order by contentversion_last_fetch_date desc limit 1";
        String value = rawQueryGetString(sql, null);
        return value == null ? null : value;
    }

    /**
     * Updates every row and returns true if at least one changed, so an empty table gives false.
     */
    public boolean updateScheduleListLastFetchDate(String value) {
        String sql = "update m_acms set schedulelist_last_fetch_date=?";
        Object[] values = new Object[]{
                value
        };
        return (update(sql, values) > 0);
    }

    public boolean updateContentVersionLastFetchDate(String value) {
        String sql = "update m_acms set contentversion_last_fetch_date=?";
        Object[] values = new Object[]{
                value
        };
        return (update(sql, values) > 0);
    }

    /**
     * Resets both stamps to an empty string rather than null, so the select methods then return ""
     * instead of null.
     */
    public void clearFetchDate() {
        updateScheduleListLastFetchDate("");
        updateContentVersionLastFetchDate("");
    }
}

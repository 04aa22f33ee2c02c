/*
 * Data access for l_content_custom_log rows. Each row is tied to a content id and a reading log id
 * and carries five text parameters and an action date. Rows are read by their own id or by content
 * and reading-log pair, and deleted by either key. Inserts take their id from the table's
 * sqlite_sequence counter plus one. Insert failures are logged as warnings and not rethrown, while
 * updates and deletes report whether any row was affected.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.dto.ContentCustomLogDto;
import jp.ralnovio.adf.util.DateTimeUtil;

public class ContentCustomLogDao extends AbstractDao {

    ContentCustomLogDao() {
        super();
    }

    /**
     * action_date text is parsed as UTC with the yyyy-MM-dd HH:mm:ss pattern; columns missing from
     * the cursor leave their fields at defaults.
     */
    @Override
    protected ContentCustomLogDto convert(Cursor c) {
        ContentCustomLogDto contentCustomLog = new ContentCustomLogDto();
        int index;
        index = c.getColumnIndex("content_custom_log_id");
        if (index != -1) {
            contentCustomLog.content_custom_log_id = c.getInt(index);
        }
        index = c.getColumnIndex("reading_log_id");
        if (index != -1) {
            contentCustomLog.readingLogId = c.getInt(index);
        }
        index = c.getColumnIndex("action_date");
        if (index != -1) {
            contentCustomLog.actionDate = DateTimeUtil.toDate(c.getString(index), "UTC", "yyyy-MM-dd HH:mm:ss");
        }
        index = c.getColumnIndex("content_id");
        if (index != -1) {
            contentCustomLog.contentId = c.getLong(index);
        }
        index = c.getColumnIndex("param1");
        if (index != -1) {
            contentCustomLog.param1 = c.getString(index);
        }
        index = c.getColumnIndex("param2");
        if (index != -1) {
            contentCustomLog.param2 = c.getString(index);
        }
        index = c.getColumnIndex("param3");
        if (index != -1) {
            contentCustomLog.param3 = c.getString(index);
        }
        index = c.getColumnIndex("param4");
        if (index != -1) {
            contentCustomLog.param4 = c.getString(index);
        }
        index = c.getColumnIndex("param5");
        if (index != -1) {
            contentCustomLog.param5 = c.getString(index);
        }
        return contentCustomLog;
    }

    /**
     * Returns null when no row has that id.
     */
    public ContentCustomLogDto getContentCustomLog(int content_custom_log_id) {
        String sql = "select * from l_content_custom_log where content_custom_log_id=?";
        String[] args = new String[]{
                content_custom_log_id + "",
        };
        return rawQueryGetDto(sql, args, ContentCustomLogDto.class);
    }

    /**
     * Returns every log for the pair, or an empty list when none match.
     */
    public List<ContentCustomLogDto> getContentCustomLogs(long contentId, int readingLogId) {
        String sql = "select * from l_content_custom_log where content_id=? and reading_log_id=?";
        String[] args = new String[]{
                contentId + "",
                readingLogId + ""
        };
        return rawQueryGetDtoList(sql, args, ContentCustomLogDto.class);
    }

    public void insertContentCustomLog(ContentCustomLogDto contentCustomLog) {
        try {
            String sql = "insert into l_content_custom_log " +
                    "(content_custom_log_id, reading_log_id, " +
                    "action_date, content_id, param1, param2, param3, " +
                    "param4, param5) values (?,?,?,?,?,?,?,?,?)";
            // The id slot is filled from getCustomLogMax, not from the DTO. The rest follow the
            // column list's order, and actionDate is written as UTC text by bind.
            Object[] objects = new Object[]{
                    getCustomLogMax(),
                    contentCustomLog.readingLogId,
                    contentCustomLog.actionDate,
                    contentCustomLog.contentId,
                    contentCustomLog.param1,
                    contentCustomLog.param2,
                    contentCustomLog.param3,
                    contentCustomLog.param4,
                    contentCustomLog.param5,

            };
            insert(sql, objects);
        } catch (Exception e) {
            // Any exception in this method, including one from getCustomLogMax, is logged under
            // the tag given here and not rethrown.
            Logger.w("ContentObjectLogDao", e.toString());
        }
    }

    public boolean updateContentCustomLog(ContentCustomLogDto contentCustomLog) {
        String sql = "update l_content_custom_log set " +
                "reading_log_id=?, action_date=?, content_id=?, " +
                "param1 = ?, param2 = ?, param3 = ?, param4 = ?, param5 = ? " +
                "where content_custom_log_id=?";
        // getUpdateValues must list the eight set columns and then content_custom_log_id, filling
        // all nine placeholders in order.
        return (update(sql, contentCustomLog.getUpdateValues()) > 0);
    }

    public boolean deleteContentCustomLog(long contentId, int readingLogId) {
        String[] whereArgs = new String[]{
                contentId + "",
                readingLogId + ""
        };
        // Removes every log for the content and reading-log pair; true if at least one row was
        // deleted.
        return (delete("l_content_custom_log", "content_id=? and reading_log_id=?", whereArgs) > 0);
    }

    public boolean deleteContentCustomLog(int contentCustomLogId) {
        String[] whereArgs = new String[]{
                contentCustomLogId + ""
        };
        // Removes the single log with that id; false when no row matched.
        return (delete("l_content_custom_log", "content_custom_log_id = ? ", whereArgs) > 0);
    }

    /**
     * ContentCustomLogのPKとなるIDの次に登録するIDを取得する
     *
     * @return 次に登録するID
     */
    public int getCustomLogMax() {
        // sqlite_sequence holds the largest rowid used by each AUTOINCREMENT table, keyed by table
        // name; for example, a stored seq of 41 makes this return 42.
        String query = "select MAX(seq) AS seq from sqlite_sequence where name= ? ";
        String args[] = new String[]{
                "l_content_custom_log",
        };

        return rawQueryGetInt(query, args) + 1;
    }
}

/*
 * Keeps one t_beacon_history row per major/minor pair. insertOrUpdate first checks for a row with
 * that pair. If one exists, it refreshes that row's update_date. Otherwise it inserts a new row
 * with the next id and both timestamps set to now. The id is read as the current maximum plus one
 * in its own query before the insert.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.BeaconHistoryDto;
import jp.ralnovio.adf.util.DateTimeUtil;

public class BeaconHistoryDao extends AbstractDao {
    private static final String TAG = BeaconHistoryDao.class.getSimpleName();

    BeaconHistoryDao() {
        super();
    }

    @Override
    protected BeaconHistoryDto convert(Cursor c) {
        BeaconHistoryDto model = new BeaconHistoryDto();
        int index;

        index = c.getColumnIndex("beacon_history_id");
        if (index != -1) {
            model.beaconHistoryId = c.getInt(index);
        }

        index = c.getColumnIndex("major");
        if (index != -1) {
            model.major = c.getInt(index);
        }

        index = c.getColumnIndex("minor");
        if (index != -1) {
            model.minor = c.getInt(index);
        }

        index = c.getColumnIndex("insert_date");
        if (index != -1) {
            model.insertDate = DateTimeUtil.toDate(c.getString(index), "UTC", "yyyy-MM-dd HH:mm:ss");
        }

        index = c.getColumnIndex("update_date");
        if (index != -1) {
            model.updateDate = DateTimeUtil.toDate(c.getString(index), "UTC", "yyyy-MM-dd HH:mm:ss");
        }

        return model;
    }


    /**
     * COALESCE turns the null MAX of an empty table into 1; for example, with ids 1 to 5 present,
     * it returns 6.
     */
    public int getNewContentBeaconHistoryId() {
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT ");
        sql.append(" COALESCE(MAX(beacon_history_id)+1,1)");
        sql.append(" FROM t_beacon_history");
        return rawQueryGetInt(sql.toString(), null);
    }

    /**
     * The ints are bound as strings; rawQueryGetString returns null when no row matches.
     */
    public boolean exists(int major, int minor) {
        String sql = "select beacon_history_id from t_beacon_history where major=? and minor=?";
        String[] args = new String[]{
                major + "",
                minor + ""
        };
        return rawQueryGetString(sql, args) != null;
    }

    public void insert(BeaconHistoryDto model) {
        String sql = "insert into t_beacon_history " +
                "(beacon_history_id, major, minor, insert_date, update_date) " +
                "values (?,?,?,?,?)";

        // Overwrites the caller's id and both dates on the passed model before binding, so the
        // caller sees the stored values afterwards.
        model.beaconHistoryId = getNewContentBeaconHistoryId();
        model.insertDate = DateTimeUtil.getCurrentDate();
        model.updateDate = DateTimeUtil.getCurrentDate();

        insert(sql, model.getInsertValues());
    }

    public void update(BeaconHistoryDto model){
        String sql = "update t_beacon_history " +
                "set update_date=? " +
                "where major=? and minor=?";

        // Only update_date changes; getUpdateValues must give the new date, then major and minor,
        // for the three placeholders.
        model.updateDate = DateTimeUtil.getCurrentDate();

        update(sql, model.getUpdateValues());
    }

    public void insertOrUpdate(BeaconHistoryDto model){
        if(exists(model.major, model.minor)){
            update(model);
        }else{
            insert(model);
        }
    }
}

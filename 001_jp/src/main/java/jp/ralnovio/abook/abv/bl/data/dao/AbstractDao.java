/*
 * Base class for the data access objects. It keeps one shared instance per DAO class and reaches
 * the database through the DBConnector singleton. It wraps compiled statements and cursors with
 * verbose logging and with closing in finally blocks. Subclasses build SQL and call the protected
 * helpers. Row-reading helpers turn each cursor row into a DTO through convert, which a subclass
 * overrides to read its own columns. Every write binds its values through bind. The transaction
 * methods act on the database that the connector returns at call time, so beginTransaction is
 * meant to be followed by commit or rollback.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.common.db.SQLiteStatement;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.DBConnector;
import jp.ralnovio.abook.abv.bl.dto.AbstractDto;
import jp.ralnovio.adf.util.DateTimeUtil;

public class AbstractDao {
    private static final String TAG = AbstractDao.class.getSimpleName();

    /**
     * DAO instances keyed by their class; getDao fills it lazily, so later requests for a class
     * reuse the instance stored by an earlier one.
     */
    private static ConcurrentHashMap<Class, AbstractDao> daoMap = new ConcurrentHashMap<Class, AbstractDao>();

    protected DBConnector dbConn;

    public AbstractDao() {
        this.dbConn = DBConnector.getInstance();
    }

    /**
     * Returns the stored instance for daoClass, or creates one through its no-argument constructor
     * and stores it. The DAOs here have package-private constructors; newInstance runs from
     * AbstractDao in the same package, so it can reach them. Reflection errors are rethrown
     * unchecked.
     */
    public static <T extends AbstractDao> T getDao(Class<T> daoClass) {
        AbstractDao job = null;
        if (daoMap.containsKey(daoClass)) {
            job = daoMap.get(daoClass);
        } else {
            try {
                job = daoClass.newInstance();
                daoMap.put(daoClass, job);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        return (T) job;
    }

    public SQLiteDatabase getDatabase() {
        return dbConn.getDatabase();
    }

    public void beginTransaction() {
        SQLiteDatabase dbConnection = dbConn.getDatabase();
        dbConnection.beginTransaction();
    }

    /**
     * Marks the open transaction successful before ending it, so its changes are kept; with no
     * transaction open it does nothing.
     */
    public void commit() {
        SQLiteDatabase dbConnection = dbConn.getDatabase();
        if (dbConnection.inTransaction()) {
            dbConnection.setTransactionSuccessful();
            dbConnection.endTransaction();
        }
    }

    /**
     * Ends the transaction without the setTransactionSuccessful step that commit adds; with no
     * transaction open it does nothing.
     */
    public void rollback() {
        SQLiteDatabase dbConnection = dbConn.getDatabase();
        if (dbConnection.inTransaction()) {
            dbConnection.endTransaction();
        }
    }

    /**
     * Returns the count that the connection's delete reports. The argument list is joined for the
     * log only when verbose logging is on.
     */
    protected long delete(String table, String whereClause, String[] whereArgs) {
        SQLiteDatabase dbConnection = dbConn.getDatabase();
        if (Logger.isVerboseEnabled()) {
            Logger.v(TAG, "table=%s where=%s [%s]", table, whereClause, join(whereArgs));
        }
        return dbConnection.delete(table, whereClause, whereArgs);
    }

    /**
     * Returns what executeInsert reports for one bound insert; the statement is closed even when
     * binding or execution throws.
     */
    protected long execInsert(String sql, Object... values) {
        SQLiteDatabase dbConnection = dbConn.getDatabase();
        SQLiteStatement statement = dbConnection.compileStatement(sql);
        try {
            if (Logger.isVerboseEnabled()) {
                Logger.v(TAG, "%s [%s]", sql, join(values));
            }
            bind(statement, values);

            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    protected void execSql(String sql) {
        SQLiteDatabase dbConnection = dbConn.getDatabase();
        // Logs without an isVerboseEnabled check, because there is no argument list to join.
        Logger.v(TAG, sql);
        dbConnection.execSQL(sql);
    }

    protected void execSql(String sql, Object[] values) {
        SQLiteDatabase dbConnection = dbConn.getDatabase();
        if (Logger.isVerboseEnabled()) {
            Logger.v(TAG, "%s [%s]", sql, join(values));
        }
        dbConnection.execSQL(sql, values);
    }

    /**
     * Renders values for log lines, each followed by a comma; for example {1, "a", null} gives
     * "1,a,null,". A null array gives an empty string.
     */
    protected String join(Object[] values) {
        if (values == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        for (Object v : values) {
            sb.append(v);
            sb.append(",");
        }
        return sb.toString();
    }

    /**
     * Compiles the statement once and, for each model in turn, rebinds it with that model's
     * getInsertValues and executes it. An empty list compiles and runs nothing. Bindings are
     * positional and overwrite the previous model's, so each model should supply a value for every
     * placeholder.
     */
    protected void insert(String sql, List<? extends AbstractDto> modelList) {
        SQLiteDatabase dbConnection = dbConn.getDatabase();
        SQLiteStatement statement = null;
        try {
            statement = dbConnection.compileStatement(sql);

            for (AbstractDto model : modelList) {
                if (Logger.isVerboseEnabled()) {
                    Logger.v(TAG, "%s [%s]", sql, join(model.getInsertValues()));
                }
                bind(statement, model.getInsertValues());

                statement.execute();
            }
        } finally {
            if (statement != null) statement.close();
        }
    }

    /**
     * Single-row form: compiles, binds, executes and closes, returning nothing, because it runs
     * execute rather than executeInsert.
     */
    protected void insert(String sql, Object[] values) {
        SQLiteDatabase dbConnection = dbConn.getDatabase();
        SQLiteStatement statement = null;
        try {
            if (Logger.isVerboseEnabled()) {
                Logger.v(TAG, "%s [%s]", sql, join(values));
            }
            statement = dbConnection.compileStatement(sql);
            bind(statement, values);
            statement.execute();

        } finally {
            if (statement != null) statement.close();
        }

    }

    // 更新件数は select changes() で取得する
    protected long update(String sql, Object[] values) {
        SQLiteDatabase dbConnection = dbConn.getDatabase();
        SQLiteStatement statement = null;
        SQLiteStatement changeNumber = null;
        try {
            if (Logger.isVerboseEnabled()) {
                Logger.v(TAG, "%s [%s]", sql, join(values));
            }

            statement = dbConnection.compileStatement(sql);
            bind(statement, values);
            statement.execute();

            // changes() reports the rows touched by the most recent completed statement on this
            // connection, so it must run right after execute. For example, an update matching 3
            // rows returns 3. A null values array binds nothing, so SQL without placeholders
            // works.
            changeNumber = dbConnection.compileStatement("select changes()");
            return changeNumber.simpleQueryForLong();

        } finally {
            if (statement != null) statement.close();
            if (changeNumber != null) changeNumber.close();
        }

    }

    /**
     * Reads column 0 of the first row as an int; an empty result gives 0, the same as a stored
     * zero.
     */
    public int rawQueryGetInt(String sql, String[] bindArgs) {
        SQLiteDatabase dbConnection = dbConn.getDatabase();
        Cursor cursor = null;
        try {
            if (Logger.isVerboseEnabled()) {
                Logger.v(TAG, "%s [%s]", sql, join(bindArgs));
            }

            cursor = dbConnection.rawQuery(sql, bindArgs);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Collects column 0 of every row as a long in cursor order; no rows yields an empty list, not
     * null.
     */
    public List<Long> rawQueryGetLongList(String sql, String[] bindArgs) {
        SQLiteDatabase dbConnection = dbConn.getDatabase();
        Cursor cursor = null;
        try {
            List<Long> result = new ArrayList<Long>();

            if (Logger.isVerboseEnabled()) {
                Logger.v(TAG, "%s [%s]", sql, join(bindArgs));
            }

            cursor = dbConnection.rawQuery(sql, bindArgs);
            while (cursor.moveToNext()) {
                result.add(cursor.getLong(0));
            }

            return result;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns column 0 of the first row, or null when the query returns no rows.
     */
    public String rawQueryGetString(String sql, String[] bindArgs) {
        SQLiteDatabase dbConnection = dbConn.getDatabase();
        Cursor cursor = null;
        try {
            if (Logger.isVerboseEnabled()) {
                Logger.v(TAG, "%s [%s]", sql, join(bindArgs));
            }

            cursor = dbConnection.rawQuery(sql, bindArgs);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds one DTO per row through the subclass's convert. cType only fixes the element type, so
     * the cast relies on convert returning that type.
     */
    protected <Dto extends AbstractDto> List<Dto> rawQueryGetDtoList(String sql, String[] bindArgs, Class<Dto> cType) {
        SQLiteDatabase dbConnection = dbConn.getDatabase();
        Cursor cursor = null;
        try {
            List<Dto> result = new ArrayList<Dto>();

            if (Logger.isVerboseEnabled()) {
                Logger.v(TAG, "%s [%s]", sql, join(bindArgs));
            }

            cursor = dbConnection.rawQuery(sql, bindArgs);
            while (cursor.moveToNext()) {
                Dto model = (Dto) convert(cursor);
                result.add(model);
            }

            return result;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Converts only the first row; any further rows are ignored, and an empty result gives null.
     */
    protected <Dto extends AbstractDto> Dto rawQueryGetDto(String sql, String[] bindArgs, Class<Dto> cType) {
        SQLiteDatabase dbConnection = dbConn.getDatabase();
        Cursor cursor = null;
        try {
            if (Logger.isVerboseEnabled()) {
                Logger.v(TAG, "%s [%s]", sql, join(bindArgs));
            }

            cursor = dbConnection.rawQuery(sql, bindArgs);
            if (cursor.moveToNext()) {
                Dto model = (Dto) convert(cursor);
                return model;
            }
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Default mapping returns null; each DAO in this package overrides it to fill its own DTO.
     */
    protected AbstractDto convert(Cursor c) {
        return null;
    }

    /**
     * Any nonzero value counts as true; for example 2 and -1 both give true.
     */
    protected boolean toBool(int value) {
        return value == 0 ? false : true;
    }

    /**
     * Maps each Java value to a SQLite parameter type by checking its class in order. Booleans
     * become 1 or 0, Date values become UTC text, byte arrays become blobs, integral wrappers
     * become longs, Float and Double become doubles, and null binds NULL. A null or empty args
     * binds nothing.
     */
    protected void bind(SQLiteStatement statement, Object... args) {
        if (args == null || args.length == 0) return;

        // SQLite parameters are numbered from 1 while the array starts at 0, hence args[i - 1].
        for (int i = 1; i <= args.length; i++) {
            Object obj = args[i - 1];

            if (obj == null) {
                statement.bindNull(i);
            } else if (obj instanceof String) {
                statement.bindString(i, (String) obj);
            } else if (obj instanceof Integer) {
                statement.bindLong(i, (Integer) obj);
            } else if (obj instanceof Boolean) {
                Boolean v = ((Boolean) obj).booleanValue();
                statement.bindLong(i, v ? 1 : 0);
            } else if (obj instanceof Date) {
                // Writes the date as text in the yyyy-MM-dd HH:mm:ss.SSS pattern in UTC, so stored
                // dates keep millisecond precision.
                statement.bindString(i, DateTimeUtil.toStringInTimeZone(DateTimeUtil.dateToSqlDate((Date) obj), "yyyy-MM-dd HH:mm:ss.SSS", "UTC"));
            } else if (obj instanceof java.sql.Date) {
                statement.bindString(i, DateTimeUtil.toStringInTimeZone((java.sql.Date) obj, "yyyy-MM-dd HH:mm:ss.SSS", "UTC"));
            } else if (obj instanceof byte[]) {
                statement.bindBlob(i, (byte[]) obj);
            } else if (obj instanceof Long) {
                statement.bindLong(i, (Long) obj);
            } else if (obj instanceof Short) {
                statement.bindLong(i, (Short) obj);
            } else if (obj instanceof Byte) {
                statement.bindLong(i, (Byte) obj);
            } else if (obj instanceof Float) {
                statement.bindDouble(i, (Float) obj);
            } else if (obj instanceof Double) {
                statement.bindDouble(i, (Double) obj);
            } else {
                // Any other type is bound as its toString text through string concatenation.
                statement.bindString(i, "" + obj);
            }
        }
    }

    /**
     * Builds an SQL IN list written into the query text rather than bound. For example, [3, 7, 9]
     * gives "(3, 7, 9)", and an empty list gives "()".
     */
    protected String generateInClause(List<Long> list) {
        StringBuffer buf = new StringBuffer();
        int len = list.size();
        buf.append("(");
        if (!list.isEmpty()) {
            for (int i = 0; i < len; i++) {
                buf.append(list.get(i));
                if (i < len - 1) {
                    buf.append(", ");
                }
            }
        }
        buf.append(")");
        return buf.toString();
    }

    /**
     * Same format for an int array; for example {1, 2} gives "(1, 2)" and an empty array gives
     * "()".
     */
    protected String generateInClause(int[] list) {
        StringBuffer buf = new StringBuffer();
        int len = list.length;
        buf.append("(");
        for (int i = 0; i < len; i++) {
            buf.append(list[i]);
            if (i < len - 1) {
                buf.append(", ");
            }
        }
        buf.append(")");
        return buf.toString();
    }

    /**
     * Runs SQLite VACUUM to rebuild the file and reclaim free pages. SQLite rejects VACUUM inside
     * an open transaction, so it belongs outside beginTransaction and commit.
     */
    public void vacuum() {
        Logger.i(TAG, "vacuum start.");
        SQLiteDatabase db = dbConn.getDatabase();
        db.execSQL("vacuum");
        Logger.i(TAG, "vacuum end.");
    }
}

/*
 * Adapts a SQLCipher database to the project's SQLiteDatabase interface by forwarding each call to
 * the wrapped instance. Query results are wrapped in StandardCursor and compiled statements in
 * CipherSQLiteStatement, so callers see only the project's Cursor and SQLiteStatement types. The
 * wrapper holds no state beyond the wrapped database, and transactions and closing happen directly
 * on it.
 */
package jp.ralnovio.abook.abv.bl.common.db.impl;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.common.db.SQLiteStatement;

public class CipherSQLiteDatabase implements SQLiteDatabase {

    /**
     * The wrapped database; close() here closes it, so the wrapper and the SQLCipher instance
     * share one lifetime.
     */
    private net.sqlcipher.database.SQLiteDatabase db;

    /**
     * There is no null check, so a null db fails with NullPointerException only at the first call.
     */
    public CipherSQLiteDatabase(net.sqlcipher.database.SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public void beginTransaction() {
        db.beginTransaction();
    }

    @Override
    public void endTransaction() {
        db.endTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    @Override
    public boolean inTransaction() {
        return db.inTransaction();
    }

    @Override
    public void close() {
        db.close();
    }

    @Override
    public Cursor query(String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having,
                        String orderBy) {
        return new StandardCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    @Override
    public Cursor query(String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having,
                        String orderBy, String limit) {
        // The limit is the text of a LIMIT clause without the keyword, for example "10"; null
        // means no limit.
        return new StandardCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new StandardCursor(db.rawQuery(sql, selectionArgs));
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        // Returns the number of rows deleted, as SQLCipher reports it.
        return db.delete(table, whereClause, whereArgs);
    }

    @Override
    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    @Override
    public boolean isOpen() {
        return db.isOpen();
    }

    @Override
    public boolean needUpgrade(int newVersion) {
        // True when newVersion is greater than the version stored in the database.
        return db.needUpgrade(newVersion);
    }

    @Override
    public SQLiteStatement compileStatement(String sql) {
        // Each call compiles a new statement, and the caller must close the returned wrapper.
        return new CipherSQLiteStatement(db.compileStatement(sql));
    }

    @Override
    public Cursor query(boolean distinct, String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        // With distinct true, duplicate result rows are collapsed.
        return new StandardCursor(db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    @Override
    public String getPath() {
        return db.getPath();
    }

    @Override
    public int getVersion() {
        return db.getVersion();
    }
}

/*
 * Declares the database operations the business layer calls, in the shape of the Android and
 * SQLCipher SQLite API. Callers written against it work with any implementation, such as
 * CipherSQLiteDatabase, and get back the project's own Cursor and SQLiteStatement types.
 */
package jp.ralnovio.abook.abv.bl.common.db;

public interface SQLiteDatabase {

    /**
     * Call order is begin, then setTransactionSuccessful, then endTransaction; in the SQLCipher
     * implementation, ending without marking success rolls the work back.
     */
    void beginTransaction();

    void endTransaction();

    void setTransactionSuccessful();

    boolean inTransaction();

    void close();

    Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                 String groupBy, String having, String orderBy);

    Cursor query (String table, String columns[], String selection, String[] selectionArgs,
                  String groupBy, String having, String orderBy, String limit);

    Cursor rawQuery(String sql, String[] selectionArgs);

    int delete (String table, String whereClause, String[] whereArgs);

    void execSQL(String sql);

    void execSQL(String sql, Object[] bindArgs);

    boolean isOpen();

    boolean needUpgrade(int newVersion);

    SQLiteStatement compileStatement(String sql);

    Cursor query(boolean distinct, String table, String[] columns, String selection,
                 String[] selectionArgs, String groupBy, String having, String orderBy, String limit);

    String getPath();

    int getVersion();

}

/*
 * Defines a compiled SQL statement with calls to bind values, execute it, insert, and query a
 * single long or string value.
 */
package jp.ralnovio.abook.abv.bl.common.db;

/**
 * コンパイル済みのSQL文です。メソッドは android.database.sqlite.SQLiteStatement と同じ意味で、
 * バインド位置は 1 から始まります。
 */
public interface SQLiteStatement {

    void execute();

    long executeInsert();

    long simpleQueryForLong();

    String simpleQueryForString();

    void bindNull(int index);

    void bindLong(int index, long value);

    void bindDouble(int index, double value);

    void bindString(int index, String value);

    void bindBlob(int index, byte[] value);

    void close();
}

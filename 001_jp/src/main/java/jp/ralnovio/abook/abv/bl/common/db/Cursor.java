/*
 * Defines a row cursor over query results with the same meaning as Android's Cursor. Callers can
 * then read from JDBC (through JDBCCursor) or Android behind one interface.
 */
package jp.ralnovio.abook.abv.bl.common.db;

/**
 * 検索結果の行を順に読むカーソルです。メソッドは android.database.Cursor と同じ意味です。
 * 位置は最初の行の前から始まるので、moveToFirst または moveToNext してから値を読みます。
 */
public interface Cursor {

    int getCount();

    boolean moveToFirst();

    boolean moveToNext();

    /**
     * 列名の位置を返します。ない場合は -1 です。
     */
    int getColumnIndex(String columnName);

    String getString(int columnIndex);

    short getShort(int columnIndex);

    int getInt(int columnIndex);

    long getLong(int columnIndex);

    double getDouble(int columnIndex);

    byte[] getBlob(int columnIndex);

    boolean isNull(int columnIndex);

    /**
     * In JDBCCursor, reading a value after close throws IllegalStateException.
     */
    void close();
}

/*
 * Adapts an android.database.Cursor to the application's own Cursor interface by forwarding each
 * call unchanged to the wrapped instance, so database code written against the interface can read
 * Android query results. The wrapper keeps no state of its own. Row position, column lookup, value
 * conversion and the closed state all live in the wrapped cursor, and its usual order of calls
 * applies: move to a row before reading columns, and close when done.
 */
package jp.ralnovio.abook.abv.bl.common.db.impl;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;

/**
 * Android 形式のカーソル（SQLCipher のカーソルを含む）を bl.common.db.Cursor として渡します。
 */
public class StandardCursor implements Cursor {

    /**
     * The wrapped cursor, fixed for the wrapper's lifetime; close() on the wrapper closes it.
     */
    private final android.database.Cursor cursor;

    public StandardCursor(android.database.Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public boolean moveToFirst() {
        return cursor.moveToFirst();
    }

    @Override
    public boolean moveToNext() {
        return cursor.moveToNext();
    }

    @Override
    public int getColumnIndex(String columnName) {
        return cursor.getColumnIndex(columnName);
    }

    @Override
    public String getString(int columnIndex) {
        return cursor.getString(columnIndex);
    }

    @Override
    public short getShort(int columnIndex) {
        return cursor.getShort(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) {
        return cursor.getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        return cursor.getLong(columnIndex);
    }

    @Override
    public double getDouble(int columnIndex) {
        return cursor.getDouble(columnIndex);
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        return cursor.getBlob(columnIndex);
    }

    @Override
    public boolean isNull(int columnIndex) {
        return cursor.isNull(columnIndex);
    }

    @Override
    public void close() {
        cursor.close();
    }
}

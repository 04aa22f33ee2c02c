/*
 * Copies every row of a JDBC ResultSet into memory in the constructor, then serves Android-style
 * cursor calls from that copy. The position starts before the first row. moveToFirst and
 * moveToNext set it, and each value read checks the position and the closed flag. Numeric getters
 * accept numbers or text and give 0 for text they can't read. getString and getBlob convert the
 * other way.
 */
package jp.ralnovio.abook.abv.bl.common.db.impl;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;

/**
 * JDBC の検索結果を bl.common.db.Cursor として読みます。
 * 作成時に全行を読み込んで ResultSet とその Statement を閉じるので、移動は前後とも自由です。
 * 値の変換は SQLite（Android）と同じく、数値列の文字列読みや文字列列の数値読みを許します。
 */
public class JDBCCursor implements Cursor {

    private final List<String> columnNames = new ArrayList<String>();
    private final List<Object[]> rows = new ArrayList<Object[]>();
    private int position = -1;
    private boolean closed;

    public JDBCCursor(ResultSet rs) throws SQLException {
        // The Statement is taken before reading starts so that finally can close it even when
        // reading fails.
        Statement stmt = rs.getStatement();
        try {
            ResultSetMetaData meta = rs.getMetaData();
            int columnCount = meta.getColumnCount();
            for (int i = 1; i <= columnCount; i++) {
                // Column labels (AS aliases) are used rather than base names, so getColumnIndex
                // matches names as written in the query.
                columnNames.add(meta.getColumnLabel(i));
            }
            while (rs.next()) {
                Object[] row = new Object[columnCount];
                for (int i = 0; i < columnCount; i++) {
                    // JDBC columns start at 1, while the row array starts at 0.
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
        } finally {
            // After this the cursor holds no JDBC resources, and its own close() only drops the
            // copied rows.
            rs.close();
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public boolean moveToFirst() {
        position = 0;
        // The position becomes 0 even when there are no rows. Value reads then throw
        // IndexOutOfBoundsException, because 0 is not below the size.
        return !rows.isEmpty();
    }

    @Override
    public boolean moveToNext() {
        // The position stops at rows.size(), one past the last row, so repeated calls don't keep
        // raising it. Example: with two rows at position 1, the first call gives 2 and false, and
        // the next stays at 2.
        if (position < rows.size()) {
            position++;
        }
        return position < rows.size();
    }

    @Override
    public int getColumnIndex(String columnName) {
        for (int i = 0; i < columnNames.size(); i++) {
            // Case is ignored, and when labels repeat the first match wins. Example: a join with
            // two id columns returns the earlier one.
            if (columnNames.get(i).equalsIgnoreCase(columnName)) {
                return i;
            }
        }
        return -1;
    }

    private Object value(int columnIndex) {
        if (closed) {
            throw new IllegalStateException("cursor is closed.");
        }
        if (position < 0 || position >= rows.size()) {
            throw new IndexOutOfBoundsException("Index " + position + " requested, with a size of " + rows.size());
        }
        // columnIndex is not range-checked here, so an out-of-range index throws from the array
        // access.
        return rows.get(position)[columnIndex];
    }

    @Override
    public String getString(int columnIndex) {
        Object value = value(columnIndex);
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            // Byte arrays are decoded with the platform's default charset.
            return new String((byte[]) value);
        }
        return value.toString();
    }

    @Override
    public short getShort(int columnIndex) {
        // The narrowing cast keeps the low 16 bits. Example: 70000 read as a short gives 4464.
        return (short) getLong(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) {
        return (int) getLong(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        Object value = value(columnIndex);
        if (value instanceof Number) {
            // Fractions are truncated toward zero, so 2.9 gives 2, the same as the cast of parsed
            // text below.
            return ((Number) value).longValue();
        }
        // Text such as " 42 " becomes 42, while "abc" or null becomes 0.
        return (long) parseNumber(value);
    }

    @Override
    public double getDouble(int columnIndex) {
        Object value = value(columnIndex);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return parseNumber(value);
    }

    /**
     * SQLite と同じく、数値に読めない値（null を含む）は 0 です。
     */
    private static double parseNumber(Object value) {
        if (value == null) {
            return 0;
        }
        try {
            // trim lets padded numbers parse, and Double.parseDouble also takes forms such as
            // "1e3", read as 1000.
            return Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        Object value = value(columnIndex);
        // null passes through as null. Other values become the bytes of their text in the default
        // charset, so 12 gives the bytes of "12".
        if (value == null || value instanceof byte[]) {
            return (byte[]) value;
        }
        return value.toString().getBytes();
    }

    @Override
    public boolean isNull(int columnIndex) {
        return value(columnIndex) == null;
    }

    @Override
    public void close() {
        // After close the rows are emptied, getCount returns 0, and each value read throws
        // IllegalStateException.
        closed = true;
        rows.clear();
    }
}

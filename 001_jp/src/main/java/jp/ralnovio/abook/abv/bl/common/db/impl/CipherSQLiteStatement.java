/*
 * Adapts a SQLCipher compiled statement to the project's SQLiteStatement interface by forwarding
 * each bind and execute call. Values are bound first and then executed. close logs any exception
 * instead of throwing it, so cleanup code that calls it carries on.
 */
package jp.ralnovio.abook.abv.bl.common.db.impl;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteStatement;
import jp.ralnovio.abook.abv.bl.common.log.Logger;

public class CipherSQLiteStatement implements SQLiteStatement {

    private net.sqlcipher.database.SQLiteStatement stmt;

    public CipherSQLiteStatement(net.sqlcipher.database.SQLiteStatement stmt) {
        this.stmt = stmt;
    }

    @Override
    public void execute() {
        stmt.execute();
    }

    @Override
    public long executeInsert() {
        // Returns the row ID of the inserted row, as SQLCipher reports it (-1 on failure).
        return stmt.executeInsert();
    }

    @Override
    public long simpleQueryForLong() {
        return stmt.simpleQueryForLong();
    }

    @Override
    public String simpleQueryForString() {
        return stmt.simpleQueryForString();
    }

    @Override
    public void bindNull(int index) {
        stmt.bindNull(index);
    }

    @Override
    public void bindLong(int index, long value) {
        stmt.bindLong(index, value);
    }

    @Override
    public void bindDouble(int index, double value) {
        stmt.bindDouble(index, value);
    }

    @Override
    public void bindString(int index, String value) {
        // Parameter indexes start at 1, following SQLite, so the first "?" is index 1.
        stmt.bindString(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        stmt.bindBlob(index, value);
    }

    @Override
    public void close() {
        // Exceptions are only logged here, so a caller closing several statements in a row isn't
        // stopped by one failure.
        try {
            stmt.close();
        } catch (Exception e) {
            Logger.e("CipherSQLiteStatement", "close error.", e);
        }
    }
}

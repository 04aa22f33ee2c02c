/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteStatement (the native SQLCipher library can't
 * run here). Each call is handed on to android.database.sqlite.SQLiteStatement.
 */
package net.sqlcipher.database;

/**
 * Hands each call on to a wrapped Android SQLiteStatement; unlike SQLCipher's class, it extends no
 * SQLiteProgram and lacks executeUpdateDelete.
 */
public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement stmt;

    SQLiteStatement(android.database.sqlite.SQLiteStatement stmt) {
        this.stmt = stmt;
    }

    public void execute() {
        stmt.execute();
    }

    public long executeInsert() {
        return stmt.executeInsert();
    }

    public long simpleQueryForLong() {
        return stmt.simpleQueryForLong();
    }

    public String simpleQueryForString() {
        return stmt.simpleQueryForString();
    }

    public void bindNull(int index) {
        stmt.bindNull(index);
    }

    public void bindLong(int index, long value) {
        stmt.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        stmt.bindDouble(index, value);
    }

    public void bindString(int index, String value) {
        stmt.bindString(index, value);
    }

    public void bindBlob(int index, byte[] value) {
        stmt.bindBlob(index, value);
    }

    public void close() {
        stmt.close();
    }
}

/*
 * Opens and returns a ready database; CipherSQLiteOpenHelper implements it.
 */
package jp.ralnovio.abook.abv.bl.common.db;

public interface SQLiteOpenHelper {

    public SQLiteDatabase openDatabase();
}

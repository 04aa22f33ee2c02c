/*
 * Opens the app's encrypted SQLite database through SQLCipher's open helper. openDatabase loads
 * the native libraries once per instance, then stores a new ABVDataOpenHelper in the shared static
 * field, and only then opens the database. That order matters because getWritableDatabase runs
 * onCreate or onUpgrade when needed, and both delegate to that field. Afterwards the helper's
 * isCreated result decides whether the wrapped database is returned or an exception is raised.
 */
package jp.ralnovio.abook.abv.bl.common.db.impl;

import android.content.Context;

import jp.ralnovio.abook.abv.bl.common.exception.ABVRuntimeException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataOpenHelper;

public class CipherSQLiteOpenHelper extends net.sqlcipher.database.SQLiteOpenHelper implements jp.ralnovio.abook.abv.bl.common.db.SQLiteOpenHelper {

    /**
     * This field is static, so all instances share it, and each openDatabase call replaces it;
     * isCreated and getLastError read whichever helper was stored last.
     */
    public static ABVDataOpenHelper abhelper;
    private static final String TAG = "CipherSQLiteOpenHelper";
    private Context context;
    /**
     * This is per instance, so a second helper instance calls loadLibs again.
     */
    private boolean isLibLoaded = false;

    public CipherSQLiteOpenHelper(Context context, String databaseName, int databaseVersion) {
        super(context, databaseName, null, databaseVersion);
        this.context = context;
    }

    @Override
    public void onCreate(net.sqlcipher.database.SQLiteDatabase db) {
        // DB作成処理
        abhelper.onCreate(new CipherSQLiteDatabase(db));
    }

    @Override
    public void onUpgrade(net.sqlcipher.database.SQLiteDatabase db, int oldVersion, int newVersion) {
        // DBアップグレード処理
        abhelper.onUpgrade(new CipherSQLiteDatabase(db), oldVersion, newVersion);
    }

    public boolean isCreated() {
        return abhelper.isCreated();
    }

    public Throwable getLastError() {
        return abhelper.getLastError();
    }

    @Override
    public jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase openDatabase() {
        // 暗号化DBのオープン
        if (context == null) throw new ABVRuntimeException("Android context is null. You must call init()");
        if (! isLibLoaded) {
            Logger.i("ABook", "SQLCipher loadLibs !!!");
            net.sqlcipher.database.SQLiteDatabase.loadLibs(context);
            isLibLoaded = true;
        }

        // This must be assigned before getWritableDatabase, because the onCreate and onUpgrade
        // callbacks triggered there read abhelper.
        abhelper = new ABVDataOpenHelper();

        Logger.i(TAG, "open cipher database start.");
        net.sqlcipher.database.SQLiteDatabase baseDb = this.getWritableDatabase("DB_PASSPHRASE_PLACEHOLDER");
        CipherSQLiteDatabase db = new CipherSQLiteDatabase(baseDb);
        Logger.i(TAG, "open cipher database completed");

        // If creation or upgrade failed inside ABVDataOpenHelper, its recorded error becomes the
        // cause of the thrown exception.
        if (! isCreated())
            throw new ABVRuntimeException("Can't open or create database.", getLastError());

        return db;
    }

}

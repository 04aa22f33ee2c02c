/*
 * Keeps one connection to the local database for the whole process, behind a singleton that is
 * created lazily. init picks the helper for the requested type and closes any open database.
 * getDatabase opens the database on first use and reopens it after it was closed, so init must run
 * before any getDatabase call. On the first JDBC open, the code checks sqlite_master and creates
 * the schema when no table exists. init, getDatabase and close all synchronize on the instance, so
 * their calls never interleave.
 */
package jp.ralnovio.abook.abv.bl.data;

import android.content.Context;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.common.db.SQLiteOpenHelper;
import jp.ralnovio.abook.abv.bl.common.db.impl.CipherSQLiteOpenHelper;
import jp.ralnovio.abook.abv.bl.common.db.impl.JDBCSQLiteDatabase;
import jp.ralnovio.abook.abv.bl.common.db.impl.JDBCSQLiteOpenHelper;
import jp.ralnovio.abook.abv.bl.common.log.Logger;

/**
 * アプリのローカルDBへの接続を1つだけ持ちます。init でDBの種類（db_type）を決め、
 * getDatabase の初回にDBを開きます（テーブルがなければ作成します）。
 * <ul>
 * <li>db_type 0（DbTypeCipher）: SQLCipher の暗号化DB（Android）。作成・更新は SQLiteOpenHelper が行います。</li>
 * <li>db_type 1（DbTypeJDBC）: JDBC（sqlite-jdbc）のDBファイル。JDBCのDBはバージョンを持たないので、
 * テーブルが1つもない場合に作成します。</li>
 * </ul>
 */
public class DBConnector {
    private static final String TAG = "DBConnector";

    /**
     * DBファイル名
     */
    public static final String DatabaseName = "ABVJE.db";

    /**
     * DBのバージョン（最新）
     */
    public static final int DatabaseVersion = DatabaseVersions.Plus_1_9_4_1;

    public static final int DbTypeCipher = 0;
    public static final int DbTypeJDBC = 1;

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to an object that is not fully built.
     */
    private static volatile DBConnector instance;

    /**
     * Set only by init and replaced on each call to init; while it is null, getDatabase throws.
     */
    private SQLiteOpenHelper openHelper;
    /**
     * Null before the first getDatabase call and after close; getDatabase fills it from
     * openHelper.
     */
    private SQLiteDatabase database;

    private DBConnector() {
    }

    public static DBConnector getInstance() {
        if (instance == null) {
            synchronized (DBConnector.class) {
                if (instance == null) {
                    instance = new DBConnector();
                }
            }
        }
        return instance;
    }

    /**
     * 使うDBを決めます。開いているDBがあれば閉じます。
     * @param context アプリのコンテキスト（DBファイルはアプリのデータベースフォルダに置きます）
     * @param dbType DbTypeCipher または DbTypeJDBC
     */
    public synchronized void init(Context context, int dbType) {
        // Closing first means a database opened through the previous helper does not stay open
        // after that helper is replaced.
        close();
        if (dbType == DbTypeJDBC) {
            String path = context.getDatabasePath(DatabaseName).getPath();
            // Creates the databases folder before its path is passed to the JDBC helper; a folder
            // that already exists is left as it is.
            context.getDatabasePath(DatabaseName).getParentFile().mkdirs();
            openHelper = new JDBCSQLiteOpenHelper(path, DatabaseVersion);
        } else {
            // Any dbType other than DbTypeJDBC, including an unknown value, falls through to the
            // cipher helper.
            openHelper = new CipherSQLiteOpenHelper(context, DatabaseName, DatabaseVersion);
        }
        Logger.i(TAG, "database type : %s", dbType == DbTypeJDBC ? "jdbc" : "cipher");
    }

    /**
     * 開いているDBを返します。まだ開いていなければ開き、閉じていれば開き直します。
     * @throws IllegalStateException init が呼ばれていない場合
     */
    public synchronized SQLiteDatabase getDatabase() {
        if (openHelper == null) {
            throw new IllegalStateException("DBConnector is not initialized. You must call init()");
        }
        if (database == null) {
            database = openHelper.openDatabase();
            if (openHelper instanceof JDBCSQLiteOpenHelper) {
                createTablesIfEmpty((JDBCSQLiteOpenHelper) openHelper, database);
            }
        } else if (!database.isOpen()) {
            // JDBCのDBはトランザクションの終了で接続を閉じるので開き直す
            if (database instanceof JDBCSQLiteDatabase) {
                // Reopening the same object keeps references that callers already hold usable; the
                // checked SQLException is rethrown as an unchecked one.
                try {
                    ((JDBCSQLiteDatabase) database).open();
                } catch (java.sql.SQLException e) {
                    throw new RuntimeException(e);
                }
            } else {
                database = openHelper.openDatabase();
            }
        }
        return database;
    }

    private static void createTablesIfEmpty(JDBCSQLiteOpenHelper helper, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select count(*) from sqlite_master where type = 'table'", null);
        // An empty result counts as zero tables, which leads to the schema being created.
        int tableCount = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        if (tableCount == 0) {
            helper.onCreate(db);
            // onCreate reports failure through isCreated and getLastError rather than by throwing,
            // so this check turns that failure into an exception.
            if (!helper.isCreated()) {
                throw new RuntimeException("Can't create database.", helper.getLastError());
            }
        }
    }

    /**
     * DBを閉じます。次の getDatabase で開き直します。
     */
    public synchronized void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        // Cleared even when the database was already closed, so the next getDatabase opens a fresh
        // database through the helper instead of reopening the old object.
        database = null;
    }
}

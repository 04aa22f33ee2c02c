/*
 * Adapts the database opening contract to the JDBC-backed SQLite database. openDatabase puts a new
 * ABVDataOpenHelper into the static abhelper field and loads the shared JDBCSQLiteDatabase from
 * the given name. onCreate, onUpgrade, isCreated and getLastError all delegate to whatever helper
 * that static field holds at the time they are called, so they are normally used after
 * openDatabase.
 */
package jp.ralnovio.abook.abv.bl.common.db.impl;

import java.sql.SQLException;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.common.db.SQLiteOpenHelper;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataOpenHelper;

public class JDBCSQLiteOpenHelper implements SQLiteOpenHelper {
	
	private static final String TAG = "JDBCSQLiteOpenHelper";
	
	private String name;
	private int version;
	
	/**
	 * Public and static, so it is shared by every instance and replaced on each openDatabase call.
	 */
	public static ABVDataOpenHelper abhelper;
	
	public JDBCSQLiteOpenHelper(String name, int version) {
		this.name = name;
		this.version = version;
	}
	
	public void onCreate(SQLiteDatabase db) {
		abhelper.onCreate(db);
	}
	
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		abhelper.onUpgrade(db, oldVersion, newVersion);
	}
	
	public boolean isCreated() {
		return abhelper.isCreated();
	}

	public Throwable getLastError() {
		return abhelper.getLastError();
	}

	@Override
	public SQLiteDatabase openDatabase() {
		abhelper = new ABVDataOpenHelper();
		Logger.i(TAG, "open jdbc database start.");
		SQLiteDatabase db = JDBCSQLiteDatabase.getInstance();
		try {
			((JDBCSQLiteDatabase)db).load(this.name);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		Logger.i(TAG, "open jdbc database completed.");
		return db;
	}

}

package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;

/**
 * Each table subclass supplies its create, upgrade and migration statements; upgrade and migration
 * methods here may return null as well as a list.
 */
public abstract class SQLiteTableScript {
	
	/**
	 * テーブル生成SQL文を取得する
	 * 
	 * @param newVersion データベースの現在のバージョン
	 * @return 実行するSQL文のリスト
	 */
	public abstract List<String> getCreateScript(int newVersion);
	
	/**
	 * DBバージョンが上がった際に実行するSQL文を取得する
	 * 
	 * @param oldVersion DBのバージョン
	 * @param newVersion change後のDBのバージョン
	 * @return 実行するSQL文のリスト
	 */
	public abstract List<String> getUpgradeScript(int oldVersion, int newVersion);
	
	/**
	 * テーブル内でデータ移行などの処理が必要な場合に実装
	 * 
	 * @param dbFrom 移行前データベース
	 * @param oldVersion DBのバージョン
	 * @param newVersion change後のDBのバージョン
	 * @param params 外部パラメータ
	 * @return 実行するSQL文のリスト
	 */
	public abstract List<String> getMigrationScript(SQLiteDatabase dbFrom, int oldVersion, int newVersion, Object[] params);

}

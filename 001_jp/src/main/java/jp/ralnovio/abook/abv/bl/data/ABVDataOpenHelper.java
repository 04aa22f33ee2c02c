/*
 * Builds the ordered set of table scripts for the current environment and runs their create, or
 * upgrade and migration, SQL against the given database. Each run happens inside one transaction.
 * onCreate asks every script for DDL at the database's version; onUpgrade asks each script for
 * upgrade SQL and then migration SQL between the two versions. Exceptions are not thrown to the
 * caller: they are recorded in lastError and createFailed, which callers read through getLastError
 * and isCreated after a run.
 */
package jp.ralnovio.abook.abv.bl.data;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.tables.LContentCustomLog;
import jp.ralnovio.abook.abv.bl.data.tables.LContentObjectLog;
import jp.ralnovio.abook.abv.bl.data.tables.LContentPageReadingLog;
import jp.ralnovio.abook.abv.bl.data.tables.LContentReadingLog;
import jp.ralnovio.abook.abv.bl.data.tables.MAcms;
import jp.ralnovio.abook.abv.bl.data.tables.MAppConfig;
import jp.ralnovio.abook.abv.bl.data.tables.MCategory;
import jp.ralnovio.abook.abv.bl.data.tables.MContract;
import jp.ralnovio.abook.abv.bl.data.tables.MGroup;
import jp.ralnovio.abook.abv.bl.data.tables.MMemberInfo;
import jp.ralnovio.abook.abv.bl.data.tables.MPasswordLockInfo;
import jp.ralnovio.abook.abv.bl.data.tables.MSeeGroup;
import jp.ralnovio.abook.abv.bl.data.tables.MSeeUser;
import jp.ralnovio.abook.abv.bl.data.tables.MServiceOption;
import jp.ralnovio.abook.abv.bl.data.tables.MSite;
import jp.ralnovio.abook.abv.bl.data.tables.MWorkerGroup;
import jp.ralnovio.abook.abv.bl.data.tables.RContentCategory;
import jp.ralnovio.abook.abv.bl.data.tables.RContentFolder;
import jp.ralnovio.abook.abv.bl.data.tables.RContentGroup;
import jp.ralnovio.abook.abv.bl.data.tables.RProjectContent;
import jp.ralnovio.abook.abv.bl.data.tables.RSeeUserGroup;
import jp.ralnovio.abook.abv.bl.data.tables.SQLiteTableScript;
import jp.ralnovio.abook.abv.bl.data.tables.TBeaconHistory;
import jp.ralnovio.abook.abv.bl.data.tables.TContent;
import jp.ralnovio.abook.abv.bl.data.tables.TContentBookmark;
import jp.ralnovio.abook.abv.bl.data.tables.TContentDownloadQueue;
import jp.ralnovio.abook.abv.bl.data.tables.TContentIdConv;
import jp.ralnovio.abook.abv.bl.data.tables.TContentMarking;
import jp.ralnovio.abook.abv.bl.data.tables.TContentMemo;
import jp.ralnovio.abook.abv.bl.data.tables.TContentOldPdf;
import jp.ralnovio.abook.abv.bl.data.tables.TContentPage;
import jp.ralnovio.abook.abv.bl.data.tables.TContentResource;
import jp.ralnovio.abook.abv.bl.data.tables.TContentServerSearched;
import jp.ralnovio.abook.abv.bl.data.tables.TContentTag;
import jp.ralnovio.abook.abv.bl.data.tables.TEnquete;
import jp.ralnovio.abook.abv.bl.data.tables.TFolder;
import jp.ralnovio.abook.abv.bl.data.tables.TInspectTaskReport;
import jp.ralnovio.abook.abv.bl.data.tables.TInteractiveInfo;
import jp.ralnovio.abook.abv.bl.data.tables.TLock;
import jp.ralnovio.abook.abv.bl.data.tables.TMarkingSetting;
import jp.ralnovio.abook.abv.bl.data.tables.TPlaylist;
import jp.ralnovio.abook.abv.bl.data.tables.TPlaylistDetail;
import jp.ralnovio.abook.abv.bl.data.tables.TProject;
import jp.ralnovio.abook.abv.bl.data.tables.TPushMessage;
import jp.ralnovio.abook.abv.bl.data.tables.TSchedule;
import jp.ralnovio.abook.abv.bl.data.tables.TSearchHistory;
import jp.ralnovio.abook.abv.bl.data.tables.TSubscriptionHistory;
import jp.ralnovio.abook.abv.bl.data.tables.TTask;
import jp.ralnovio.abook.abv.bl.data.tables.TTaskDirections;
import jp.ralnovio.abook.abv.bl.data.tables.TTaskDirectionsItems;
import jp.ralnovio.abook.abv.bl.data.tables.TTaskReport;
import jp.ralnovio.abook.abv.bl.data.tables.TTaskReportItems;
import jp.ralnovio.abook.abv.bl.data.tables.TTaskReportSend;
import jp.ralnovio.adf.util.StringUtil;

/**
 * ABV顧客データのDBスクリプトを管理します。
 */
public class ABVDataOpenHelper
{



	/** ログ用のタグ */
	private static final String TAG = "DATA";

	/**
	 * 最後に作成時に起こったエラーを保持します。
	 */
	private Throwable lastError = null;

	/**
	 * 最後に作成時に起こったエラーを返します。
	 */
	public Throwable getLastError()
	{
		// A success does not clear this, so after a failure followed by a success it still holds
		// the old error.
		return lastError;
	}

	/**
	 * False before any run, so isCreated reports true until onCreate or onUpgrade fails.
	 */
	private boolean createFailed = false;

	/**
	 * クラスの中で作成されたScriptによって、最後のデータベースの作成が成功しているどうかを返します。
	 */
	public boolean isCreated()
	{
		return !createFailed;
	}

	/**
	 * 作成・更新対象のテーブルスクリプトを実行順に返します。
	 */
	private List<SQLiteTableScript> getTableScripts()
	{
		// List order is the execution order, so a table another table's script relies on must come
		// earlier. The list is rebuilt on each call from the environment flags read at that
		// moment.
		List<SQLiteTableScript> result = new ArrayList<SQLiteTableScript>();
		result.add(new TContent());
		result.add(new MMemberInfo());
		result.add(new MGroup());
		result.add(new MCategory());
		result.add(new TFolder());
		result.add(new RContentCategory());
		result.add(new RContentGroup());
		result.add(new RContentFolder());
		result.add(new TContentDownloadQueue());
		result.add(new TContentTag());
		result.add(new LContentReadingLog());
		result.add(new LContentPageReadingLog());
		result.add(new LContentObjectLog());
		result.add(new LContentCustomLog());
		result.add(new TLock());
		result.add(new MPasswordLockInfo());
		result.add(new TContentOldPdf());
		result.add(new TContentServerSearched());
        result.add(new TSearchHistory());

		// reader用テーブル
		if (ABVEnvironment.getInstance().isReader) {
			result.add(new MSite());
			result.add(new MContract());
			result.add(new TContentIdConv());
			result.add(new TBeaconHistory());
		}

		if (ABVEnvironment.getInstance().isSeeMode) {
			result.add(new MSeeUser());
			result.add(new MSeeGroup());
			result.add(new RSeeUserGroup());
		}

		result.add(new MAcms());
		result.add(new MAppConfig());
		result.add(new TContentResource());

		result.add(new TContentBookmark());

		result.add(new TContentPage());

		result.add(new TContentMemo());

		// 差し込み印刷
		result.add(new TContentMarking());

		result.add(new MServiceOption());

		result.add(new TMarkingSetting());

		// アンケート
		result.add(new TEnquete());

		// 購読履歴
		result.add(new TSubscriptionHistory());

		// ABookCheck用テーブル
		if (ABVEnvironment.getInstance().isABookCheck()) {
			result.add(new MWorkerGroup());
			result.add(new TProject());
			result.add(new RProjectContent());
			result.add(new TTask());
			result.add(new TTaskDirections());
			result.add(new TTaskDirectionsItems());
			result.add(new TTaskReport());
			result.add(new TTaskReportSend());
			result.add(new TTaskReportItems());
			result.add(new TPushMessage());
			result.add(new TInspectTaskReport());
		}

		result.add(new TPlaylist());
		result.add(new TPlaylistDetail());
		result.add(new TSchedule());
		result.add(new TInteractiveInfo());

		return result;
	}

	public void onCreate(SQLiteDatabase db)
	{
		// The database's current version is passed to getCreateScript, so each script can emit the
		// DDL for that version.
		Logger.i(TAG, "create database version " + db.getVersion());
		List<SQLiteTableScript> scripts = getTableScripts();

		try
		{
			// setTransactionSuccessful is reached only after every statement has run, so an
			// exception skips it before endTransaction in finally closes the transaction.
			db.beginTransaction();

			for (SQLiteTableScript script : scripts)
			{
				List<String> createScript = script.getCreateScript(db.getVersion());
				for (String cs : createScript)
				{
					// Null or blank statements are skipped rather than sent to execSQL.
					if (StringUtil.isNullOrWhiteSpace(cs))
					{
						continue;
					}
					Logger.d(TAG, cs);
					db.execSQL(cs);
				}
			}

			db.setTransactionSuccessful();
			createFailed = false;
		}
		catch (Exception e)
		{
			// The error is only recorded, not logged; callers must check isCreated and
			// getLastError.
			lastError = e;
			createFailed = true;
		}
		finally
		{
			db.endTransaction();
		}
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Logger.i(TAG, String.format("upgrade database to version %d from version : %d", newVersion, oldVersion));
		List<SQLiteTableScript> scripts = getTableScripts();
		try
		{
			db.beginTransaction();

			// テーブル等のスクリプトを取得する

			for (SQLiteTableScript script : scripts)
			{
				// A null list means this table has no schema change between the two versions.
				List<String> upgradeScript = script.getUpgradeScript(oldVersion, newVersion);
				if(upgradeScript != null)
				{
					for (String s : upgradeScript)
					{
						if (StringUtil.isNullOrWhiteSpace(s))
						{
							continue;
						}
						Logger.d(TAG, s);
						db.execSQL(s);
					}
				}
				// Migration SQL is requested after the table's upgrade SQL has run, and the db is
				// passed so the script can base it on current data. The final argument is always
				// null here.
				List<String> migrationScript = script.getMigrationScript(db, oldVersion, newVersion, null);
				if(migrationScript != null)
				{
					for (String s : migrationScript)
					{
						if (StringUtil.isNullOrWhiteSpace(s))
						{
							continue;
						}
						Logger.d(TAG, s);
						db.execSQL(s);
					}
				}
			}

			db.setTransactionSuccessful();
			// Reset to false on success, so isCreated reflects only the latest run.
			createFailed = false;
		}
		catch (Exception e)
		{
			// Unlike onCreate, an upgrade failure is also logged before being recorded.
			Logger.e(TAG, e);
			lastError = e;
			createFailed = true;
		}
		finally
		{
			db.endTransaction();
		}
	}



}

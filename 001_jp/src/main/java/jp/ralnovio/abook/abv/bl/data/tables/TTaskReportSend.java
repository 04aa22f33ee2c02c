/*
 * Supplies the SQL for t_task_report_send and moves existing report data into it. The create
 * script builds the table, and the upgrade adds it for databases older than Plus_1_9_3_5. For
 * those same versions, the migration copies every t_task_report row whose data_send_flg is 1 into
 * the new table with a fresh id. It also copies that report's attached files into a directory for
 * each send. For versions from Plus_1_9_3_5 up to, but not including, Plus_1_9_4, the migration
 * instead returns ALTER statements that add two columns.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;
import jp.ralnovio.adf.util.FileUtil;
import jp.ralnovio.adf.util.StringUtil;

public class TTaskReportSend extends SQLiteTableScript {
	@Override
	public List<String> getCreateScript(int dataBaseVersion) {
		List<String> scripts = new ArrayList<>();
		StringBuffer query = new StringBuffer();
		query.append(" CREATE TABLE t_task_report_send ( ")
			.append("        task_report_send_id INTEGER NOT NULL ")
			.append("      , task_key TEXT NOT NULL ")
			.append("      , task_report_id INTEGER DEFAULT 0 ")
			.append("      , report_start_date DATETIME ")
			.append("      , json_data TEXT NOT NULL ")
			.append("      , save_date DATE NOT NULL ")
			.append("      , delete_flg BOOLEAN NOT NULL DEFAULT 0 ")
			.append(" ) ");
		scripts.add(query.toString());
		return scripts;
	}

	@Override
	public List<String> getUpgradeScript(int dataBaseVersion, int newDataBaseVersion) {
		List<String> scripts = new ArrayList<>();
		if(dataBaseVersion < DatabaseVersions.Plus_1_9_3_5){
			scripts.addAll(getCreateScript(newDataBaseVersion));
		}
		return scripts;
	}

	@Override
	public List<String> getMigrationScript(SQLiteDatabase db, int dataBaseVersion, int newDataBaseVersion, Object... object) {
		try {
			List<String> scripts = new ArrayList<>();
			if (dataBaseVersion < DatabaseVersions.Plus_1_9_3_5) {
				// The inner join supplies project_id, which the file paths below need. It also
				// skips report rows whose task_key has no row in t_task.
				final String strSqlSearch =
					"select tt.project_id, ttr.task_key, ttr.json_data " +
						"from t_task_report ttr inner join t_task tt ON tt.task_key == ttr.task_key " +
						"WHERE ttr.data_send_flg = 1";
				// This block reads t_task_report and t_task and writes t_task_report_send, so all
				// three tables must already exist when it runs.
				final Cursor cursor = db.rawQuery(strSqlSearch, null);
				try {
					if (cursor.moveToFirst()) {
						do {
							long projectId = cursor.getLong(0);
							String strTaskKey = cursor.getString(1);
							String strJsonData = cursor.getString(2);

							// The aggregate always returns exactly one row. On an empty table,
							// ifnull turns the null maximum into 0, giving id 1; after that insert
							// the next query gives 2, so ids follow the order of the report rows.
							final String strSqlSearch2 = "select cast(ifnull(max(task_report_send_id),0) + 1 as integer) task_report_send_id from t_task_report_send";
							final Cursor cursor2 = db.rawQuery(strSqlSearch2, null);
							try {
								if (cursor2.moveToFirst()) {
									do {
										try {
											int nextSendId = cursor2.getInt(0);

											// task_report_id and report_start_date are not set, so
											// new rows get 0 and null; save_date is the current
											// time from datetime().
											String strSqlInsert = "insert into t_task_report_send (task_report_send_id, task_key, json_data, save_date, delete_flg) values (?,?,?,datetime(),0)";
											db.execSQL(strSqlInsert, new String[]{StringUtil.toString(nextSendId), strTaskKey, strJsonData});

											// 報告データ関連ユーザーが添付したファイルのコピー
											String strSrcPath = ABVEnvironment.getInstance().getProjectDirectionOrReportDirPath(projectId, strTaskKey, false);
											File file1 = new File(strSrcPath);
											if (file1.exists()) {
												String destPath = ABVEnvironment.getInstance().getProjectTaskReportSendDirFilePath(projectId, strTaskKey, nextSendId);

												// Deleting the destination first means files left
												// from an earlier run for the same send id are not
												// kept beside the new copies.
												FileUtil.delete(destPath);
												FileUtil.createNewDirectory(destPath);

												String[] arrString = file1.list();
												for (String str : arrString) {
													FileUtil.copy(strSrcPath + "/" + str, destPath + "/" + str, true);
												}
											}
										} catch (IOException e) {
											// A failure is logged, and the loop moves on to the
											// next report row. An insert made before a failed file
											// copy is not undone here.
											Logger.e(String.format("TTaskReportSend, failed migration of t_task_report_send, projectId=%d, taskKey=%s, IOException.", projectId, strTaskKey), e);
										} catch (NullPointerException e) {
											Logger.e(String.format("TTaskReportSend, failed migration of t_task_report_send, projectId=%d, taskKey=%s, NullPointerException.", projectId, strTaskKey), e);
										} catch (Exception e) {
											Logger.e(String.format("TTaskReportSend, failed migration of t_task_report_send, projectId=%d, taskKey=%s, Exception.", projectId, strTaskKey), e);
										}
									} while (cursor2.moveToNext());
								}
							} finally {
								if (cursor2 != null) cursor2.close();
							}
						} while (cursor.moveToNext());
					}
				} finally {
					if (cursor != null) cursor.close();
				}
			}

			// These statements are returned, not executed, for tables created before Plus_1_9_4
			// without these two columns. Databases older than Plus_1_9_3_5 already get both
			// columns from the create script.
			if (dataBaseVersion >= DatabaseVersions.Plus_1_9_3_5 && dataBaseVersion < DatabaseVersions.Plus_1_9_4) {// 項目を追加
				scripts.add(" ALTER TABLE t_task_report_send ADD COLUMN task_report_id INTEGER DEFAULT 0 ");
				scripts.add(" ALTER TABLE t_task_report_send ADD COLUMN report_start_date DATETIME ");
			}


			return scripts;
		}
		catch(Exception e)
		{
			throw e;
		}

	}
}

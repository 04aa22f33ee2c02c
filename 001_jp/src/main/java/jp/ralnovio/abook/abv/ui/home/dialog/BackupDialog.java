/*
 * Shows a dialog where the user picks which of memo, marking and bookmark data to back up, then
 * uploads that data in a background AsyncTask while showing progress. onCreate enables only the
 * items that have existing data. The start click builds a selection array and a type code, and the
 * task notifies the server, generates files, uploads them one by one, deletes them locally and
 * notifies completion. The background thread reports to the UI through a three-slot array of
 * total, current count and error code. One button starts the backup and, once its label changes,
 * asks for confirmation and stops it.
 */
package jp.ralnovio.abook.abv.ui.home.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.BackupRestoreLogic;
import jp.ralnovio.abook.abv.bl.logic.BookmarkLogic;
import jp.ralnovio.abook.abv.bl.logic.MarkingLogic;
import jp.ralnovio.abook.abv.bl.logic.MemoLogic;
import jp.ralnovio.abook.abv.cl.helper.BackupFileHelper;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.home.activity.ABookSettingFragment;

/**
 * 백업 다이얼로그
 *
 */
public class BackupDialog extends Dialog {
	private static final String TAG = "BackupDialog";

	/**
	 * Shared by the background task for the start and finish notices, uploads and local file
	 * deletion, and by both end callbacks to record the backup time.
	 */
	private BackupRestoreLogic brLogic;

	private Button btnStart;
	private Button btnClose;

	/**
	 * Kept in a field so that doInBackground and the stop-confirmation handler can cancel the same
	 * running task.
	 */
	private AsyncTask<Void, Integer, Integer> backupTask;

	private ProgressBar pb;

	private TextView tvProText;
	private TextView tvRateText;

	private CheckedTextView memo;
	private CheckedTextView marking;
	private CheckedTextView bookmark;
	/**
	 * Holds the memo, marking and bookmark choices in that fixed order (indices 0, 1, 2) and is
	 * passed to the file generator.
	 */
	private boolean[] backupList;

	private ABookSettingFragment context;
	/**
	 * True from the start click until onPostExecute; the stop confirmation only cancels while it
	 * is set.
	 */
	private boolean backup_start = false;
	/**
	 * Written on the UI thread and read by the upload loop, which checks it before each file
	 * because cancel(false) does not interrupt the worker.
	 */
	private boolean isCanceled = false;

	public BackupDialog(ABookSettingFragment context) {
		super(context.getActivity());
		this.context = context;
		brLogic = AbstractLogic.getLogic(BackupRestoreLogic.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);

		setContentView(R.layout.ac_backup_dialog);

		btnStart = (Button) findViewById(R.id.backup_btn);

		pb = (ProgressBar) findViewById(R.id.progress_backup_download);

		tvProText = (TextView) findViewById(R.id.backup_progress);
		tvRateText = (TextView) findViewById(R.id.progress_backup_rate);

		memo = (CheckedTextView) findViewById(R.id.item_memo);
		marking = (CheckedTextView) findViewById(R.id.item_marking);
		bookmark = (CheckedTextView) findViewById(R.id.item_bookmark);

		btnClose = (Button) findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BackupDialog.this.dismiss();
			}
		});

		// These checks decide which items can be chosen; an item with no data stays unchecked and
		// disabled.
		boolean memoExist = AbstractLogic.getLogic(MemoLogic.class).isMemoExist();
		boolean markingExist = AbstractLogic.getLogic(MarkingLogic.class).isMarkingExist();
		boolean bookmarkExist = AbstractLogic.getLogic(BookmarkLogic.class).isBookmarkExist();

		if(memoExist){
			memo.setChecked(true);
			memo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((CheckedTextView)view).toggle();
				}
			});
		}else{
			memo.setEnabled(false);
		}

		if(markingExist){
			marking.setChecked(true);
			marking.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((CheckedTextView)view).toggle();
				}
			});
		}else{
			marking.setEnabled(false);
		}

		if(bookmarkExist){
			bookmark.setChecked(true);
			bookmark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((CheckedTextView)view).toggle();
				}
			});
		}else{
			bookmark.setEnabled(false);
		}

		// If no data of any kind exists, the start button gets no listener and is disabled.
		if(memoExist || markingExist || bookmarkExist){
			btnStart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					backup_start = true;

					// Rebuilt on every click, so the choices are read fresh each time.
					backupList = new boolean[3];

					int i = 0;
					// num becomes a bit sum of the choices (memo 1, marking 2, bookmark 4); for
					// example memo plus bookmark gives 1 + 4 = 5, sent as "5".
					int num = 0;

					if(memo.isChecked()){
						backupList[i++] = true;
						num++;
					}else {
						backupList[i++] = false;
					}
					if(marking.isChecked()){
						backupList[i++] = true;
						num+=2;
					}else{
						backupList[i++] = false;
					}
					if(bookmark.isChecked()){
						backupList[i++] = true;
						num+=4;
					}else{
						backupList[i++] = false;
					}
					final String fileType = Integer.toString(num);
					// A code of "0" means nothing is checked, so the user is warned and no task
					// starts.
					if(fileType.equals("0")){
						ABVToastUtil.showMakeText(context.getActivity(), R.string.br_check_alert, Toast.LENGTH_SHORT);
						return;
					}

					// The button label decides the action: the start label creates and runs a new
					// task, and the stop label leads to the cancel confirmation.
					if(btnStart.getText().equals(context.getActivity().getResources().getString(R.string.commencement))){
						backupTask = new AsyncTask<Void, Integer, Integer>(){
							// Total_count，Now_count，error code
							Integer[] prog = {0,0,0};
							// prog slot 0 is the total file count, slot 1 the number uploaded, and
							// slot 2 an error code, where 0 means plain progress.
							@Override
							protected void onPreExecute() {
								// Total_count
								prog[0] = 0;
								// Now_count
								prog[1] = 0;
								// error code
								prog[2] = 0;

								// Resets the bar and the cancel flag so that a second run starts
								// from zero after an earlier stop.
								pb.setProgress(0);
								pb.incrementProgressBy(0);

								isCanceled = false;

								pb.setVisibility(View.VISIBLE);
								btnStart.setText(R.string.backup_stop);
								tvProText.setVisibility(View.VISIBLE);
								tvRateText.setVisibility(View.VISIBLE);
								tvProText.setText("");
								tvRateText.setText("");
							}

							@Override
							protected Integer doInBackground(Void... params) {
								try {
									// With no network, error code 1 is published and the task is
									// cancelled, so onCancelled runs instead of onPostExecute.
									if(ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()){
										if(Integer.parseInt(fileType)!=0){
											//백업할 파일 생성
											BackupFileHelper backupFileHelper = new BackupFileHelper();
											Logger.d("type 값 체크", "TYPE : " +fileType);

											int now_count = 0;

											//백업 시작 통지
											if(!brLogic.notifyBackupStart(fileType).equals("success")){
												// If the start notice does not return "success",
												// code 2 is reported and the task stops before any
												// file is made.
												prog[2] = 2;
												// A clone is published because onProgressUpdate runs
												// later on the UI thread, and the shared prog array
												// may change before it reads the values.
												publishProgress(prog.clone());
												backupTask.cancel(false);
												return prog[0];
											}

											// The returned count sets the loop bound and the bar
											// maximum, and the loop uploads the first total_count
											// entries of the directory listing.
											final int total_count = backupFileHelper.backupFileGenerate(backupList);

											// 업로드 할 파일 file리스트 생성
											String path = ABVEnvironment.getInstance().getBackupFileDirectoryPath();
											File file = new File(path);
											File[] files = file.listFiles();

											// ProgressBar must be changed on the UI thread, and
											// doInBackground runs on a worker thread.
											context.getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													pb.setMax(total_count);
												}
											});

											prog[0] = total_count;
											prog[1] = now_count;

											publishProgress(prog.clone());

											// 생성된 파일 업로드
											for(int i=0; i<total_count; i++){
												// After a stop, the loop breaks but still falls
												// through to the local file deletion and the finish
												// notice below.
												if(!isCanceled){
													// A failed upload deletes the local files, reports
													// code 4 and cancels, so the remaining files are
													// skipped.
													if(!brLogic.uploadBackupFile(files[i])){
														brLogic.deleteBackupFile();
														prog[2] = 4;
														publishProgress(prog.clone());
														backupTask.cancel(false);
														break;
													}
													now_count++;
													prog[1] = now_count;
													publishProgress(prog.clone());
													Logger.d("isCanceled","isCanceled : " +isCanceled);
												}else{
													break;
												}
											}

											// Runs after a full loop, a break or a failure, so the
											// generated files never stay after the attempt.
											brLogic.deleteBackupFile();

											// A finish notice other than "success" reports code 5
											// but does not cancel, so onPostExecute still runs.
											if(!brLogic.notifyBackupFinish(fileType).equals("success")){
												prog[2] = 5;
												publishProgress(prog.clone());
											}
										}else{
											backupTask.cancel(false);
										}
									}else{
										Logger.d("네트워크 확인", "네트워크 연결 끊김");
										prog[2] = 1;
										publishProgress(prog.clone());
										backupTask.cancel(false);
									}
								} catch (Exception e) {
									Logger.e(TAG, "backupTask", e);
									backupTask.cancel(false);
									ABVToastUtil.showMakeText(context.getActivity(), R.string.ERROR, Toast.LENGTH_SHORT);
								}
								return prog[0];
							}

							@Override
							protected void onProgressUpdate(Integer... values) {
								// Code 0 updates the bar and counter text, and any other code only
								// shows the matching toast.
								if(values[2] == 0){
									int total_count = values[0];
									int now_count = values[1];

									Logger.d("total_count", "Total_count : " +total_count);
									Logger.d("now_count", "Now_count : " +now_count);
									Logger.d("progress_bar max_count", "progress_bar max_count : " +pb.getMax());

									pb.setProgress(now_count);

									if(isCanceled){
										tvProText.setText( context.getResources().getString(R.string.backup_pause) + " " + now_count + " / " + total_count );
									}else{
										tvProText.setText( context.getResources().getString(R.string.backup_ing) + " " + now_count + " / " + total_count );
									}

									// Guards against dividing by zero when no files were
									// generated.
									if(total_count != 0){
										float max_count = ((float)now_count / (float)total_count)*100;
										Logger.d("MAX Count", "Max count : " +max_count);
										// For example, 1 of 3 gives 33.33…, which formats to "33
										// %".
										String progressValue = String.format("%.0f", max_count);
										tvRateText.setText(progressValue + " %");
									}
								}else{
									switch(values[2]){
										case 1 :
											ABVToastUtil.showMakeText(context.getActivity(), R.string.msg_network_offline, Toast.LENGTH_SHORT);
											break;
										case 2 :
											ABVToastUtil.showMakeText(context.getActivity(), R.string.backup_start_alert, Toast.LENGTH_SHORT);
											break;
										case 3 :
											ABVToastUtil.showMakeText(context.getActivity(), R.string.backup_file_alert, Toast.LENGTH_SHORT);
											break;
										case 4 :
											ABVToastUtil.showMakeText(context.getActivity(), R.string.backup_upload_alert, Toast.LENGTH_SHORT);
											break;
										case 5 :
											ABVToastUtil.showMakeText(context.getActivity(), R.string.backup_noti_alert, Toast.LENGTH_SHORT);
											break;
										case 6 :
											ABVToastUtil.showMakeText(context.getActivity(), R.string.backup_memo_alert, Toast.LENGTH_SHORT);
											break;
										case 7 :
											ABVToastUtil.showMakeText(context.getActivity(), R.string.backup_marking_alert, Toast.LENGTH_SHORT);
											break;
										case 8 :
											ABVToastUtil.showMakeText(context.getActivity(), R.string.backup_select_alert, Toast.LENGTH_SHORT);
											break;
									}
								}
							}

							@Override
							protected void onPostExecute(Integer total_count) {
								// Only reached when the task was not cancelled; the returned total
								// is shown as both numerator and denominator of the finished
								// count.
								backup_start = false;
								btnStart.setText(R.string.commencement);
								tvProText.setText(context.getResources().getString(R.string.backup_complete) + " " + total_count + " / " + total_count);
								btnClose.setVisibility(View.VISIBLE);
								try {
									// The success path passes 1 here, and onCancelled passes 2.
									brLogic.setBackupRestoreTime("backup", 1);
									context.setDataManager();
								} catch (IOException e) {
									Logger.e(TAG, "setDataManager", e);
									ABVToastUtil.showMakeText(context.getActivity(), R.string.STORAGE_ACCESS_ERROR, Toast.LENGTH_SHORT);
								}
							}

							@Override
							protected void onCancelled() {
								// Also set when the task cancels itself on an error, so later
								// progress text uses the pause wording.
								isCanceled = true;
								btnStart.setText(R.string.commencement);
								btnClose.setVisibility(View.VISIBLE);
								try {
									brLogic.setBackupRestoreTime("backup", 2);
									context.setDataManager();
								} catch (Exception e) {
									Logger.e(TAG, "setDataManager", e);
									ABVToastUtil.showMakeText(context.getActivity(), R.string.STORAGE_ACCESS_ERROR, Toast.LENGTH_SHORT);
								}
							}
						};

						// The label is also changed here because execute returns at once, so the
						// next click opens the stop confirmation.
						backupTask.execute();
						btnStart.setText(R.string.backup_stop);
					}else{
						if(btnStart.getText().equals(context.getResources().getString(R.string.backup_stop))){
							getContext();
							ABookAlertDialog ad = AlertDialogUtil.createAlertDialog(context.getActivity(), R.string.back);
							ad.setMessage(R.string.backup_cancel_message);
							ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Cancels only if a backup is running and the bar has not
									// reached its maximum, so a task that has just finished is not
									// marked as stopped.
									if(backup_start && pb.getProgress() != pb.getMax()){
										isCanceled = true;
										backupTask.cancel(false);

										// Switches the existing counter text from the in-progress
										// wording to the pause wording, keeping the shown numbers.
										String str = (String) tvProText.getText();
										str = str.replace( context.getResources().getString(R.string.backup_ing),  context.getResources().getString(R.string.backup_pause));
										tvProText.setText(str);
									}
								}
							});

							ad.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {}
							});
							context.showAlertDialog(ad);
						}
					}
				}
			});
		}else{
			btnStart.setEnabled(false);
		}
	}
}

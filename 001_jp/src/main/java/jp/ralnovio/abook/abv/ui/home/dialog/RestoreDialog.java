/*
 * Lets the user pick which backed-up data (memo, marking, bookmark) to restore, then downloads and
 * restores each picked file in a background AsyncTask while showing progress. Which items can be
 * picked comes from brLogic.isRestoreItem for the given backup list. The start button also serves
 * as the stop button: its current label decides whether a click starts the task or asks to confirm
 * a stop. The click handlers and the task share the restore_start and isCanceled flags. When the
 * task finishes or is cancelled, it records the restore time through brLogic and calls the
 * fragment's setDataManager.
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

import java.io.IOException;

import jp.ralnovio.abook.abv.bl.acms.client.json.GetBackupFileListJSON;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.BackupRestoreLogic;
import jp.ralnovio.abook.abv.cl.helper.BackupFileHelper;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.home.activity.ABookSettingFragment;

/**
 * 백업 복원 진행상태와 진행상태에 따른 이벤트 기능을 수행하는 클래스
 */
public class RestoreDialog extends Dialog {

	private static final String TAG = "RestoreDialog";
	private Button btnStart;
	private Button btnClose;
	private CheckedTextView memo, marking, bookmark;
	private ProgressBar progressBar;
	/**
	 * A new task is built on each start click. Both the background code and the stop confirmation
	 * call cancel(false) on it.
	 */
	private AsyncTask<Void, Integer, Integer[]> restoreTask;
	private BackupRestoreLogic brLogic;

	private TextView tvProText;
	private TextView tvRateText;
	private GetBackupFileListJSON backupFileListJson;

	/**
	 * Set to true by the start click and cleared in onPostExecute or onCancelled. The stop
	 * confirmation only acts while it is true.
	 */
	private boolean restore_start = false;
	/**
	 * Checked by the background loop before each file. A stop request therefore ends the loop
	 * after the current file's download and restore return.
	 */
	private boolean isCanceled = false;

	private ABookSettingFragment context;

	/**
	 * The dialog is attached to the fragment's activity. The fragment is kept to reach resources,
	 * toasts, showAlertDialog and setDataManager.
	 */
	public RestoreDialog(ABookSettingFragment dataSettingActivity, GetBackupFileListJSON backupFileListJson) {
		super(dataSettingActivity.getActivity());
		context = dataSettingActivity;
		this.backupFileListJson = backupFileListJson;
		brLogic = AbstractLogic.getLogic(BackupRestoreLogic.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A touch outside the dialog does not dismiss it, so the close button is the visible way
		// out. That button is hidden while a restore runs.
		setCanceledOnTouchOutside(false);

		setContentView(R.layout.ac_restore_dialog);

		btnStart = (Button) this.findViewById(R.id.restore_btn);
		progressBar = (ProgressBar) this.findViewById(R.id.progress_restore_download);
		tvProText = (TextView) this.findViewById(R.id.restore_progress);
		tvRateText = (TextView) this.findViewById(R.id.progress_restore_rate);
		memo = (CheckedTextView) this.findViewById(R.id.item_memo);
		marking = (CheckedTextView) this.findViewById(R.id.item_marking);
		bookmark = (CheckedTextView) this.findViewById(R.id.item_bookmark);

		btnClose = (Button) findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Index 0 is memo, 1 is marking and 2 is bookmark. An item without a backup stays
		// unchecked and gets no click listener, so the user cannot turn it on.
		boolean[] restoreItem = brLogic.isRestoreItem(backupFileListJson);

		if (restoreItem[0]) {
			memo.setChecked(true);
			memo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckedTextView ckt = (CheckedTextView) v;
					ckt.toggle();
				}
			});
		}
		if (restoreItem[1]) {
			marking.setChecked(true);
			marking.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckedTextView ckt = (CheckedTextView) v;
					ckt.toggle();
				}
			});
		}
		if (restoreItem[2]) {
			bookmark.setChecked(true);
			bookmark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckedTextView ckt = (CheckedTextView) v;
					ckt.toggle();
				}
			});
		}
		// With nothing restorable, the start button is disabled and never gets a listener.
		if (!restoreItem[0] && !restoreItem[1] && !restoreItem[2]) {
			btnStart.setEnabled(false);
		} else {
			btnStart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					restore_start = true;
					int total_count = 0;
					boolean[] checkList = new boolean[3];
					// Builds a bit mask: memo adds 1, marking 2, bookmark 4. For example, memo
					// plus bookmark gives 5 with total_count 2. A mask of 0 means nothing is
					// checked, so a toast is shown and no task starts.
					int fileType = 0;
					if (memo.isChecked()) {
						fileType++;
						total_count++;
						checkList[0] = true;
					} else {
						checkList[0] = false;
					}
					if (marking.isChecked()) {
						fileType = fileType + 2;
						total_count++;
						checkList[1] = true;
					} else {
						checkList[1] = false;
					}
					if (bookmark.isChecked()) {
						fileType = fileType + 4;
						total_count++;
						checkList[2] = true;
					} else {
						checkList[2] = false;
					}
					String fileType_copy = Integer.toString(fileType);
					if (fileType_copy.equals("0")) {
						ABVToastUtil.showMakeText(context.getActivity(), R.string.br_check_alert, Toast.LENGTH_SHORT);
						return;
					}
					// The button label selects the action: the commencement label starts a
					// restore, and the restore_stop label opens a stop confirmation.
					if (btnStart.getText().equals(context.getResources().getString(R.string.commencement))) {
						final int totalCount = total_count;

						restoreTask = new AsyncTask<Void, Integer, Integer[]>() {
							// prog layout: [0] total files, [1] files done, [2] error code where 0
							// means none. Each publishProgress sends a clone, so the UI thread
							// gets a snapshot that is not changed by later writes.
							Integer[] prog = new Integer[3];
							// result[0] is set to totalCount only when the restore loop runs;
							// onPostExecute prints it.
							Integer[] result = new Integer[3];

							@Override
							protected void onPreExecute() {
								btnClose.setVisibility(View.INVISIBLE);
								prog[0] = 0;
								prog[1] = 0;
								prog[2] = 0;
								progressBar.setProgress(0);
								progressBar.incrementProgressBy(0);
								isCanceled = false;

								progressBar.setVisibility(View.VISIBLE);
								btnStart.setText(R.string.restore_stop);
								tvProText.setVisibility(View.VISIBLE);
								tvRateText.setVisibility(View.VISIBLE);
								tvProText.setText("");
								tvRateText.setText("");
							}

							@Override
							protected Integer[] doInBackground(Void... params) {
								try {
									// cancel(false) only flags the task. The method keeps running
									// the code below, and at the end onCancelled runs instead of
									// onPostExecute.
									if (!ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()) {
										Logger.d("네트워크 확인", "네트워크 연결 끊김");
										prog[2] = 1;
										publishProgress(prog.clone());
										restoreTask.cancel(false);
									}

									int count = 0;
									if (Integer.parseInt(fileType_copy) == 0) {
										restoreTask.cancel(false);
									} else {
										BackupFileHelper bfhelper = new BackupFileHelper();

										// The progress bar maximum is set through runOnUiThread
										// because views are updated on the main thread.
										context.getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												progressBar.setMax(totalCount);
											}
										});
										prog[0] = totalCount;
										prog[1] = count;
										publishProgress(prog.clone());
										// Goes through memo, marking and bookmark in that order.
										// Their codes 1, 2 and 4 match the bits built in the click
										// handler, and each file name is passed to the helper.
										for (int i = 0; i <= 2; i++) {
											if (!isCanceled) {
												String fileTypeCode = "";
												String fileName = "";
												if (i == 0) {
													fileTypeCode = "1";
													fileName = "ContentMemo.json";
												} else if (i == 1) {
													fileTypeCode = "2";
													fileName = "Marking.json";
												} else if (i == 2) {
													fileTypeCode = "4";
													fileName = "Bookmark.json";
												}

												if (checkList[i]) {
													// Both the download and the restore must return true
													// to count the file. Otherwise error code 6 is
													// published, cancellation is requested and the loop
													// stops.
													if (brLogic.getBackupFile(fileTypeCode) && bfhelper.restoreBackupFile(Integer.parseInt(fileTypeCode), fileName)) {
														count++;
														prog[1] = count;
														publishProgress(prog.clone());
													} else {
														prog[2] = 6;
														publishProgress(prog.clone());
														restoreTask.cancel(false);
														break;
													}
												}
											} else {
												break;
											}
										}
										result[0] = totalCount;
									}
								} catch (Exception e) {
									// Any exception also requests cancellation, so onCancelled
									// records the restore time with status 2.
									Logger.e(TAG, "restoreTask", e);
									restoreTask.cancel(false);
									ABVToastUtil.showMakeText(context.getActivity(), R.string.ERROR, Toast.LENGTH_SHORT);
								}
								return result;
							}

							@Override
							protected void onProgressUpdate(Integer... values) {
								// Code 0 is a normal progress update. Any other value is an error
								// code handled by the switch below.
								if (values[2] == 0) {
									int total_count = values[0];
									int now_count = values[1];

									Logger.d("total_count", "Total_count : " + total_count);
									Logger.d("now_count", "Now_count : " + now_count);
									Logger.d("progress_bar max_count", "progress_bar max_count : " + progressBar.getMax());

									progressBar.setProgress(now_count);
									// After a stop request, the label uses the paused text instead
									// of the in-progress text.
									if (!isCanceled) {
										tvProText.setText(context.getResources().getString(R.string.restore_ing) + " " + now_count + " / " + total_count);
									} else {
										tvProText.setText(context.getResources().getString(R.string.restore_pause) + " " + now_count + " / " + total_count);
									}

									// The zero check avoids dividing by zero. For example, 1 of 3
									// gives 33.33, which "%.0f" shows as "33 %".
									if(total_count!=0){
										float rate = (now_count / (float) total_count) * 100;
										Logger.d("MAX Count", "Max count : " + rate);
										String rate_string = String.format("%.0f", rate);
										tvRateText.setText(rate_string + " %");
									}


								} else {
									// Maps error codes to toasts: 1 is no network and 6 is a
									// failed download or restore.
									switch (values[2]) {
										case 1:// 네트워크 끊김
											ABVToastUtil.showMakeText(context.getActivity(), R.string.msg_network_offline, Toast.LENGTH_SHORT);
											break;
										case 2:
											ABVToastUtil.showMakeText(context.getActivity(), R.string.restore_none_list, Toast.LENGTH_SHORT);
											break;
										case 3:
											ABVToastUtil.showMakeText(context.getActivity(), R.string.restore_none_list, Toast.LENGTH_SHORT);
											break;
										case 4:
											ABVToastUtil.showMakeText(context.getActivity(), R.string.restore_none_memo, Toast.LENGTH_SHORT);
											break;
										case 5:
											ABVToastUtil.showMakeText(context.getActivity(), R.string.restore_none_marking, Toast.LENGTH_SHORT);
											break;
										case 6:// 파일다운로드를 실패한 케이스
											ABVToastUtil.showMakeText(context.getActivity(), R.string.restore_fail_down, Toast.LENGTH_SHORT);
											break;
									}
								}
							}

							@Override
							protected void onPostExecute(Integer[] result) {
								restore_start = false;
								btnStart.setText(R.string.commencement);
								// Shows result[0] on both sides, for example "3 / 3".
								tvProText.setText(context.getResources().getString(R.string.restore_complete) + " " + result[0] + " / " + result[0]);
								btnClose.setVisibility(View.VISIBLE);
								try {
									// Status 1 is recorded on completion and 2 on cancellation. An
									// IOException from recording or refreshing is shown as a
									// storage error toast.
									brLogic.setBackupRestoreTime("restore", 1);
									context.setDataManager();
								} catch (IOException e) {
									Logger.e(TAG, "setDataManager", e);
									ABVToastUtil.showMakeText(context.getActivity(), R.string.STORAGE_ACCESS_ERROR, Toast.LENGTH_SHORT);
								}
							}

							@Override
							protected void onCancelled() {
								// Runs on the main thread after a cancel request. It resets the
								// button so the next click starts a new task.
								isCanceled = true;
								restore_start = false;
								btnStart.setText(R.string.commencement);
								btnClose.setVisibility(View.VISIBLE);
								try {
									brLogic.setBackupRestoreTime("restore", 2);
									context.setDataManager();
								} catch (IOException e) {
									Logger.e(TAG, "setDataManager", e);
									ABVToastUtil.showMakeText(context.getActivity(), R.string.STORAGE_ACCESS_ERROR, Toast.LENGTH_SHORT);
								}
							}
						};

						restoreTask.execute();
						btnStart.setText(R.string.restore_stop);
					} else if (btnStart.getText().equals(context.getResources().getString(R.string.restore_stop))) {
						// Asks for confirmation before stopping. Choosing no does nothing, and the
						// task keeps running.
						ABookAlertDialog builder = AlertDialogUtil.createAlertDialog(context.getActivity(), R.string.restore);
						builder.setMessage(R.string.restore_cancel_message);
						builder.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if (restore_start) {
											// Acts only while a restore is running and the
											// progress bar has not reached its maximum, meaning
											// not every file is restored yet. Setting isCanceled
											// stops the loop before the next file. The in-progress
											// text in the label is swapped for the paused text.
											if (progressBar.getProgress() != progressBar.getMax()) {
												isCanceled = true;
												restoreTask.cancel(false);
												btnStart.setText(R.string.commencement);
												String per_txt = (String) tvProText.getText();
												per_txt = per_txt.replace(context.getResources().getString(R.string.restore_ing), context.getResources().getString(R.string.restore_pause));
												tvProText.setText(per_txt);
											}
										}
									}
								});
						builder.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

									}
								});

						context.showAlertDialog(builder);
					}
				}
			});
		}
	}
}

/*
 * Opens a report form file for a project task in a native report viewer and, when the user closes
 * an editable form, saves the edits back. onCreate reads the task from the intent extras and
 * resolves the form path through OzdFileHelper. It also derives the final and temporary save
 * names, then builds a "#"-separated parameter string and creates the viewer inside the layout.
 * The two native libraries are loaded once per process and tracked by static flags. Saving exports
 * silently to a temp file and then moves it over the saved file; other helpers export a PDF into
 * the content cache and offer it by mail through a content URI.
 */
package jp.ralnovio.abook.abv.ui.viewer.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

import jp.ralnovio.abook.abv.bl.acms.client.json.DownloadedContentInfoJSON;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.launcher.android.PDFFileProvider;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.helper.ProgressDialogHelper;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.home.helper.OzdFileHelper;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.FileUtil;
import jp.ralnovio.adf.util.StringUtil;

import oz.api.OZReportAPI;
import oz.api.OZReportCommandListener;
import oz.api.OZReportViewer;

public class CheckOZDViewActivity extends ABVContentViewActivity {

	private static final String TAG = "CheckOZDViewActivity";
	private String mOzdFileName;
	/**
	 * Refers to this activity so that anonymous listeners can pass it as a Context.
	 */
	private final Context mContext = this;
	private OZReportViewer mOzReportViewer;
	/**
	 * Static, so the load state is shared by every instance in the process; a failed load leaves
	 * its flag false, and the next open retries it.
	 */
	private static boolean mIsViewerLoad = false;
	private static boolean mIsSkiaLoad = false;
	private String mOzFileName;
	private String mOzFilePath;
	/**
	 * True means preview only: the close button then skips saving.
	 */
	private boolean mReadOnlyFlg;
	private long mProjectId;
	private String mTaskKey;
	private String mSaveOzdFileName;
	private String mSaveOzdTempFileName;
	private boolean mDirectionFlg;
	private String mReportFileName;
	private int mTaskReportId;
	private String mReportStartDate;

	@Override
	public void onCreate(Bundle savedInstanceState){

		Logger.i("CheckOZDViewActivity", "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ac_ozd_webview);
		readingLogFlg = false;

		//infoから値を取得
		Intent intent 	= getIntent();
		// Missing extras fall back to -1 for ids, 0 for the report id and false for the flags; the
		// string extras may be null.
		this.contentId = intent.getLongExtra("contentId", -1);
		mProjectId 		= intent.getLongExtra("projectId",-1);
		mTaskKey 		= intent.getStringExtra("taskKey");
		mReadOnlyFlg 	= intent.getBooleanExtra("readOnlyFlg",false);
		mDirectionFlg 	= intent.getBooleanExtra("directionFlg",false);
		mTaskReportId 	= intent.getIntExtra("taskReportId",0);
		mReportStartDate = intent.getStringExtra("reportStartDate");
		mReportFileName = intent.getStringExtra("fileName");

		// The title joins the form kind with the mode, for example the direction-form title
		// followed by the preview title.
		String headerName = (mDirectionFlg)?getRString(R.string.title_project_direction_form):getRString(R.string.title_project_report_form);
		String action = (mReadOnlyFlg)?getRString(R.string.title_preview):getRString(R.string.title_input);

		TextView tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText(headerName+action);

		//閉じるボタンをタップした時の処理
		Button btnClose = (Button)findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an editable form with a live viewer is saved; if that save fails, a toast
				// is shown and the activity stays open instead of finishing.
				if(!mReadOnlyFlg && mOzReportViewer != null && !saveTempOzdFile()){
					ABVToastUtil.showMakeText(mContext, R.string.msg_ozd_save_fail, Toast.LENGTH_LONG);
					return;
				}
				finishActivity();
			}
		});
		mOzFilePath = OzdFileHelper.getOzFilePath(mProjectId, contentId, mTaskKey,mDirectionFlg,mTaskReportId,mReportStartDate, mReportFileName);
		Logger.i(TAG, "********mOzFilePath = %s" + mOzFilePath);

		// Without a path no viewer is created, so a later tap on close finishes without trying to
		// save.
		if(mOzFilePath == null) {
			ABVToastUtil.showMakeText(CheckOZDViewActivity.this, "ozFilePath null", Toast.LENGTH_LONG);
			return;
		}

		File file = new File(mOzFilePath);

		mOzFileName   = file.getName();
		mSaveOzdFileName = OzdFileHelper.getSaveOzFileName(mDirectionFlg, mReportFileName);
		mSaveOzdTempFileName = FileUtil.getFilenameWithoutExt(mSaveOzdFileName) + "_tmp.ozd";
		if(!loadOzdDocument(file)){
			ABVToastUtil.showMakeText(CheckOZDViewActivity.this, "OZD Load Fail", Toast.LENGTH_LONG);
			return ;
		}

	}

	/**
	 * OZDファイルを読み込む
	 * @param file PATH
	 * @return 正否
	 */
	private boolean loadOzdDocument(File file) {
		// Disposes any earlier viewer before creating another, so only one native viewer is
		// attached to the layout.
		if(mOzReportViewer != null) {
			mOzReportViewer.dispose();
			mOzReportViewer = null;
		}

		// viewer open
		return openViewer(getParameter(file));
	}

	/**
	 * pathファイル情報を取得
	 * @param file PATH
	 * @return Ozd params
	 */
	private String getParameter(File file){

		String param = "";

		// connection
		if(file.getPath().indexOf("ozd") > 0){
			// Entries are key=value pairs ended by "#", matching the delimiter passed to
			// createViewer; for "/d/a.ozd" the result is
			// "connection.openfile=/d/a.ozd#viewer.exportcommand=true#toolbar.etc=false#".
			param += "connection.openfile=" + file.getPath() + "#";
		}else {
			param += "connection.formfromserver=false#";
			param += "connection.reportname=" + mOzFileName + "#";
			param += "repository_agent.local.root_path=" + file.getParent() + "#";
		}

		// viewer
		param += "viewer.exportcommand=true#";
		param += "toolbar.etc=false#";

		return param;
	}


	/**
	 * OZDReportを設定する
	 * @param param Ozd params
	 * @return 正否
	 */
	private boolean openViewer(String param){
		boolean isLoad = false;

		// 読み込み
		if(!mIsSkiaLoad || !mIsViewerLoad){
			isLoad = loadLibrary();
		}else{
			isLoad = true;
		}

		// 結果判断
		if(isLoad){
			// Returns true only when both libraries are loaded and the viewer and its Document are
			// non-null; every other outcome returns false.
			if(mIsSkiaLoad && mIsViewerLoad){
				mOzReportViewer = OZReportAPI.createViewer((ViewGroup)findViewById(R.id.ozd_layout), new OZReportCommandListenrEx(), param, "#");
				if(mOzReportViewer != null && mOzReportViewer.Document() != null){
					return true;
				}
			}else{
				// OZD library load fail.
				Logger.w(TAG, "failed to get library for OZD");
			}
		}else {
			return false;
		}

		return false;
	}

	/**
	 * OZD viewer load library
	 * @return Bool
	 */
	private boolean loadLibrary(){
		// skia_android is loaded before ozrv, and if it fails ozrv is not attempted; catching
		// Throwable also catches UnsatisfiedLinkError, so a missing library returns false instead
		// of crashing.
		if(!mIsSkiaLoad){
			try{
				System.loadLibrary("skia_android");
				mIsSkiaLoad = true;
			}catch(Throwable t){
				Logger.e(TAG, "[loadLibrary]:skia_android:",t );
				return false;
			}
		}

		if(!mIsViewerLoad){
			try{
				System.loadLibrary("ozrv");
				mIsViewerLoad = true;
			}catch(Throwable t){
				Logger.e(TAG, "[loadLibrary]:ozrv:",t );
				return false;
			}
		}

		return true;
	}

	/**
	 * Listener that logs viewer export commands
	 */
	private class OZReportCommandListenrEx extends OZReportCommandListener{
		@Override
		public void OZExportCommand(String msgID, String data1, String data2,
									String data3, String data4) {
			// msgID is not logged; only the four data values are.
			Logger.i("OZExportCommand", String.format("%s %s %s %s", data1,data2,data3,data4));
		}
	}

	/**
	 * Builds the silent export parameters for the given format
	 */
	private String getSaveParam(String type){
		// Produces
		// "export.mode=silent#export.filename=NAME#export.path=DIR#export.confirmsave=false#export.format=TYPE#".
		StringBuilder param = new StringBuilder();

		param.append("export.mode=silent#");
		param.append("export.filename=" + FileUtil.getFilenameWithoutExt(mOzdFileName));
			param.append("#");
		// The "ozd" format goes to the saved-form directory; any other format goes to the content
		// cache, which is where getOriginFilePath later looks for the PDF.
		if(type.equals("ozd")){
			String savePath = ABVEnvironment.getInstance().getSavedOzdDirectoryPath(contentId,true);
			param.append("export.path=" + savePath );
		}else{
			String savePath = ABVEnvironment.getInstance().getContentCacheDirectoryPath(contentId);
			param.append("export.path=" + savePath) ;
		}
		param.append("#export.confirmsave=false#export.format=").append(type).append("#");;

		return param.toString();
	}

	/**
	 * ozd exporter viewer execute
	 * @param param Ozd params
	 * @return Bool
	 */
	private boolean exportViewer(String param){
		if(mOzReportViewer != null){
			// The script result is not checked, so true only means the save command was issued.
			mOzReportViewer.ScriptEx("save",param,"#");
		}else{
			Logger.w(TAG, "mOzReportViewer doesn't exist");
			ABVToastUtil.showMakeText(mContext,R.string.no_ozd_viewer,Toast.LENGTH_SHORT);
			return false;
		}

		return true;
	}


	@Override
	protected void onDestroy() {
		Logger.d(TAG, "onDestroy");
		if(mOzReportViewer != null) {
			mOzReportViewer.dispose();
			mOzReportViewer = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key finishes directly without the temp save that the close button performs.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finishActivity();
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void finishActivity() {
		this.finish();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void showPdfSendMailDialog(final DownloadedContentInfoJSON object) {
		ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, getString(R.string.pdf_mail), getString(R.string.mail_submit));
		dialog.setNegativeButton( R.string.cancel, null);
		// OK first dismisses the dialog, then exports the PDF to the cache and sends it only if
		// the export command was issued.
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (exportViewer(getSaveParam("pdf"))) {
					sendPDF(object);
				}
			}
		});

		dialog.show();

	}
	private void sendPDF(DownloadedContentInfoJSON object){
		// PDFファイルプロバイダ用、有効期限を決める
		// 現在時刻を取得し、時間を加算する
		PDFFileProvider.expired = DateTimeUtil.add(new Date(), DateTimeUtil.DateUnit.Minute , 60);

		String filename = getPdfFileName();
		String orgFilePath = getOriginFilePath(filename);
		File file = new File(orgFilePath);
		// The URI points at the PDF through the package's provider authority, using the content id
		// and the file name as path segments.
		Uri uri = Uri.parse("content://" + getPackageName() + ".pdffileprovider/" + this.contentId + "/" + filename);

		// The limit is 20 × 1024 × 1024 = 20,971,520 bytes; a larger file gets a toast and no
		// intent is started.
		if(file.length() > 1024 * 1024 * 20){ //filesize over 20M
			ABVToastUtil.showMakeText(mContext, R.string.mail_size_over, Toast.LENGTH_SHORT);
		}else{
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_SUBJECT, object.contentName);
			intent.putExtra(Intent.EXTRA_TEXT, object.contentName + getResources().getString(R.string.send_to));
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(intent);
		}
	}

	private void downloadOzdFileFromServerDialog() {
	}

	private void functionWithServerPopup(View anchor){
	}

	private void checkSyncFile() {
		ProgressDialogHelper.showProgressPopup(this, false);

		// The date lookup runs on CommonExecutor off the UI thread, and the dialog is posted back
		// with runOnUiThread because views may only be touched from the UI thread.
		CommonExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String date = OzdFileHelper.getOzdFileDate(contentId,objectId);
					ProgressDialogHelper.closeProgressPopup();

					if(StringUtil.isNullOrEmpty(date)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								sendOzdFileToServerDialog();
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								sendOzdFileToServerDialog();
							}
						});
					}

				} catch (NetworkDisconnectedException e) {
					e.printStackTrace();
				} catch (AcmsException e) {
					e.printStackTrace();
				}
			}
		});

	}

	private void sendOzdFileToServerDialog() {
	}

	private void deletePdfinCache(){
		String filename = getPdfFileName();
		String origin = getOriginFilePath(filename);
		if(FileUtil.exists(origin)){
			FileUtil.delete(origin);
		}
	}
	private String getSavedFilePath(String filename){
		return ABVEnvironment.getInstance().getSavedOzdDirectoryPath(this.contentId, false) + "/" + filename;
	}
	private String getOriginFilePath(String filename){
		return ABVEnvironment.getInstance().getContentCacheDirectoryPath(this.contentId) + "/" + filename;
	}

	private String getPdfFileName(){
		return FileUtil.getFilenameWithoutExt(mOzdFileName) + ".pdf";
	}


	/**
	 * Requires a non-null viewer, which the close button checks before calling. The form is
	 * exported into the task's temp directory under the temp name and moved over the saved name
	 * only after the export succeeds. A ScriptEx result of -1 and a failed move both return false.
	 */
	private boolean saveTempOzdFile() {
		int ret=0;
		String exportfilename = "export.filename=" + FileUtil.getFilenameWithoutExt(mSaveOzdTempFileName) + "#";
		String exportPath = "export.path="+ OzdFileHelper.getTempTaskDirPath(contentId, mTaskKey) + "#";

		ret = mOzReportViewer.ScriptEx("save", "export.mode=silent#" + exportfilename + exportPath + "export.confirmsave=false#export.format=ozd","#");

		if(ret == -1){
			Logger.e("temp ozd save fail");
			return false;
		}

		if(!OzdFileHelper.moveTempOzdFileToOzdFile(contentId,mTaskKey,mSaveOzdTempFileName,mSaveOzdFileName)){
			Logger.e("temp ozd move fail");
			return false;
		}

		return true;
	}

	private void showDataSendToServerDialog() {
	}

	private void sendOzdDataToServer(long contentId,long projectId, String taskKey,String ozdFileName, String ozdFilePath,int taskReportId){
	}
}

/*
 * Downloads the app update package inside a foreground IntentService and opens the package
 * installer when the download is done. onCreate creates a low-importance notification channel and
 * calls startForeground. onHandleIntent builds the download URL from the environment and the data
 * cache, deletes any old file, downloads synchronously on the worker thread, and then either
 * starts the installer or shows an error toast on the main thread. onDestroy removes the
 * notification when the service stops.
 */
package jp.ralnovio.abook.abv.launcher.android;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;

import jp.ralnovio.abook.abv.bl.acms.type.AcmsApis;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.adf.net.http.HttpDownloadState;
import jp.ralnovio.adf.net.http.HttpFileDownloader;
import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * アプリ更新ファイル（APK）のバックグラウンドダウンロード（Android O 以降）。
 * O 以降はバックグラウンドから DownloadManager の完了通知（OnAppDownloadReceiver）を受けられないため、
 * フォアグラウンドサービスとして APK をダウンロードし、完了後にインストーラを起動する。
 * 保存先とファイル名は O 未満の DownloadManager 経路と同じ（外部 Download フォルダの abook_plus.apk）。
 */
public class BackgroundDownloadService extends IntentService {
	private static final String TAG = "BackgroundDownloadService";
	/**
	 * Id of the foreground notification, which is also removed in onDestroy.
	 */
	private static final int NOTIFICATION_ID = 1001;
	/**
	 * Package-private fixed name for the downloaded file.
	 */
	static final String APK_FILE_NAME = "abook_plus.apk";

	public BackgroundDownloadService() {
		super("BackgroundDownloadService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// startForegroundService で起動されたため、すぐにフォアグラウンドへ移る
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel id is the package name; creating a channel whose id already exists does not
		// add a second one, so each onCreate can make this call.
		String channelId = getApplicationContext().getPackageName();
		manager.createNotificationChannel(new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		Notification notification = new Notification.Builder(this, channelId)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.app_update))
				.setContentText(getString(R.string.downloading))
				.build();
		startForeground(NOTIFICATION_ID, notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ABVEnvironment env = ABVEnvironment.getInstance();
		ABVDataCache dataCache = ABVDataCache.getInstance();
		// URL は DownloadManager 経路と同じ（アプリIDの位置にセッションID、バージョンの位置に現在日時）
		String nowDateTime = DateTimeUtil.toString(DateTimeUtil.getCurrentTimestamp(), "yyyyMMddHHmmss000");
		// This requires member info to be cached, because its sid is read directly.
		String downloadUrl = AcmsApis.getDownloadApplicationFileUrl(env.acmsAddress, dataCache.getUrlPath(), dataCache.getMemberInfo().sid, nowDateTime);
		Logger.d(TAG, "downloadUrl=%s", downloadUrl);

		// The file goes in the app's own external Downloads directory under a fixed name, so each
		// run replaces the file from the previous run.
		File outputFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_FILE_NAME);
		// 前回のダウンロードで残ったファイルを削除する
		if (outputFile.exists()) {
			outputFile.delete();
		}
		// Creates the folder if it is missing.
		outputFile.getParentFile().mkdirs();

		HttpFileDownloader downloader = new HttpFileDownloader(downloadUrl, null, outputFile.getAbsolutePath());
		// Blocks until the download ends, which is allowed here because onHandleIntent runs off
		// the main thread.
		downloader.downloadSync();
		// Success needs both the finished state and the file on disk; anything else logs the state
		// and error and shows a toast.
		if (downloader.getState() == HttpDownloadState.finished && outputFile.exists()) {
			Logger.i(TAG, "download finished. %s", outputFile.getAbsolutePath());
			startInstaller(outputFile);
		} else {
			Logger.e(TAG, "download failed. state=" + downloader.getState(), downloader.getError());
			showToast(R.string.download_error);
		}
	}

	@Override
	public void onDestroy() {
		// Passing true also removes the download notification.
		stopForeground(true);
		super.onDestroy();
	}

	/**
	 * ダウンロードした APK のインストーラを起動する（FileProvider 経由の content URI）。
	 */
	private void startInstaller(File apkFile) {
		try {
			// The authority is the package name plus ".provider", so it must match a FileProvider
			// declared in the manifest whose paths cover this file.
			Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", apkFile);
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(contentUri, "application/vnd.android.package-archive");
			// NEW_TASK is needed to start an activity from a service context; the read grant lets
			// the installer open the content URI.
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(install);
		} catch (Exception e) {
			Logger.e(TAG, "start installer failed.", e);
			showToast(R.string.download_error);
		}
	}

	private void showToast(final int resId) {
		// Toasts are posted to the main looper because onHandleIntent runs on a worker thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_LONG).show();
			}
		});
	}
}

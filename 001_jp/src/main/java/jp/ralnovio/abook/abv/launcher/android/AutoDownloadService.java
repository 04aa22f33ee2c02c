/*
 * Runs on each repeating alarm and decides whether an automatic download is due. If it is due, it
 * queues a content-list refresh after a random number of minutes and then the download five
 * minutes later. Preferences under "autodownload_info" hold the content-open pause flag, the
 * waiting flag and the last start time. A static flag records whether this process still has the
 * delayed runs queued.
 */
package jp.ralnovio.abook.abv.launcher.android;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.Random;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.LogLevel;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.download.ContentDownloader;
import jp.ralnovio.abook.abv.bl.download.ContentRefresher;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;

public class AutoDownloadService extends IntentService {

	/**
	 * Created while the service is constructed on the main thread, so the posted runnables run on
	 * the main looper after onHandleIntent's worker thread has returned.
	 */
	private final Handler mHandler = new Handler();
    private Runnable refreshContentList;
    private Runnable downloadStart;

    private final long ONE_MINUTE = 60 * 1000;
    private final long ONE_DAY = 24 * 60 * ONE_MINUTE;
    private long autoDownloadStartTime;
    // Whether this process still holds a queued run (lost if the process is killed)
    private static volatile boolean sDownloadPosted = false;
    
    private static final String TAG = "AutoDownloadService";
    
	public AutoDownloadService() {
		super("AutoDownloadService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Logger.d(TAG,"ServiceStart");
		
		// When the extra is absent, the current time is used, so the start counts as due right
		// now.
		autoDownloadStartTime = intent.getLongExtra("AUTO_DOWNLOAD_START_TIME", System.currentTimeMillis());
		// The alarm keeps the start time of the day it was set; it recurs daily, so the latest
		// start that is due is used.
		while (autoDownloadStartTime + ONE_DAY <= System.currentTimeMillis()) {
			autoDownloadStartTime += ONE_DAY;
		}
		SharedPreferences pref = getSharedPreferences("autodownload_info", MODE_PRIVATE);
		boolean autoDownloadWaitting = pref.getBoolean("autoDownloadWaitting", false);
		// The alarm repeats every 15 minutes. The waiting flag keeps a run that is already queued
		// in this process from being queued again, and the check is skipped while content is open.
		if((!autoDownloadWaitting || !sDownloadPosted) && !checkPauseStatus() && checkAutoDownloadTime()) {
			setTimeDownloadRandom();
		}
	}
	
	/**
	 * ポーズ状態かどうか：コンテントオープン中かどうか
	 * @return
	 */
	private boolean checkPauseStatus() {
		SharedPreferences pref = getSharedPreferences("autodownload_info", MODE_PRIVATE);
		boolean contentOpen = pref.getBoolean("contentOpen", false);
		return contentOpen;
	}
	
	/**
	 * 自動ダウンロード時間を過ぎていて、前回の実行時間より後かどうか
	 * 
	 * @return 上記を満たす場合 true（実行待ちフラグを保存する）
	 */
	private boolean checkAutoDownloadTime(){
		boolean result = false;
		
		SharedPreferences pref = getSharedPreferences("autodownload_info", MODE_PRIVATE);
		long currentStartedTime = pref.getLong("autoDownloadStartedTime", 0);
		
		// Due means the start has passed and is newer than the last recorded run; the stored
		// default of 0 lets the first due start pass.
		if(autoDownloadStartTime <= System.currentTimeMillis() && autoDownloadStartTime > currentStartedTime){

			SharedPreferences.Editor editor = pref.edit();
			// 実行待ちフラグを保存
			editor.putBoolean("autoDownloadWaitting", true);
			editor.commit();
			result = true;
		}
		
		return result;
	}
	
	private void setTimeDownloadRandom(){
		
		int minuites = getResources().getInteger(R.integer.set_random_time); 
		// Picks a whole number of minutes from 0 up to one less than the resource value; a value
		// that is not positive makes nextInt throw IllegalArgumentException.
		int included_maxone_minuites = (new Random()).nextInt(minuites);

		refreshContentList = new Runnable() {
			
			@Override
			public void run() {
				//Refresh
				final ContentRefresher refresher = ContentRefresher.getInstance();
				try {
					// Failures are logged and swallowed, so the download posted for later still
					// runs.
					refresher.refreshContentList(null);
					// The toast is shown only when the configured log level is debug or more
					// detailed.
					if(ABVEnvironment.getInstance().getLogLevel().level()<=LogLevel.debug.level()){
						ABVToastUtil.showMakeText(AutoDownloadService.this.getBaseContext(), "自動ダウンロードサービス開始", 0);
					}
					Logger.d(TAG, "自動ダウンロードサービス開始");
				} catch (Exception e) {
					Logger.e(TAG, "onHandleIntent refreshContentList", e);
				}
				
			}
		};
		
		downloadStart = new Runnable() {
			
			@Override
			public void run() {
				// ダウンロード
				final ContentDownloader downloader = ContentDownloader.getInstance();
				downloader.autoDownload();
				
				Logger.d(TAG, "AutoDownloadCall");
				
				SharedPreferences pref = getSharedPreferences("autodownload_info", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				// 実行時間を保存
				editor.putLong("autoDownloadStartedTime", System.currentTimeMillis());
				// 実行待ちフラグを解除
				editor.putBoolean("autoDownloadWaitting", false);
				editor.commit();
				// Cleared together with the stored waiting flag so the next due start can be
				// queued.
				sDownloadPosted = false;
			}
		};
		


		Logger.i(TAG, "DownloadStartTime: After " + included_maxone_minuites + " minute");
		// ランダムな分数後にコンテンツ一覧を更新し、その5分後に自動ダウンロード開始
		sDownloadPosted = true;
		mHandler.postDelayed(refreshContentList, included_maxone_minuites * ONE_MINUTE);
		// Both delays count from the same moment, so the download starts five minutes after the
		// refresh; for example, 3 random minutes gives 3 and 8 minutes.
		mHandler.postDelayed(downloadStart, (included_maxone_minuites + 5) * ONE_MINUTE);

	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}

/*
 * Shared base for HTML and link content screens. Subclasses call commonOnCreate after
 * setContentView and forward load progress and response status to the common handlers. A picked
 * image goes through a confirm dialog. It is then resolved to a file path and sent with
 * ProjectLogic.sendScene on CommonExecutor. The returned id is handed to the page's
 * CHK.afterEntryScene on the UI handler. setLocation stores the device coordinates and then, on
 * the UI handler, either reloads LINKURL with them or passes them to the page script. It can first
 * wait on a worker thread until isPageFinished turns true.
 */
package jp.ralnovio.abook.abv.ui.viewer.activity;

import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;

import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ProjectLogic;
import jp.ralnovio.abook.abv.cl.util.LocationManagerUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.home.helper.ABookCheckWebViewHelper;

/**
 * HTML・リンクコンテンツ（WebView版・Crosswalk版）の表示画面の基底クラス。
 * <p>
 * 共通のツールバー（閉じる、閲覧履歴、サブメニュー、Webの戻る・進む、ツールバーの開閉、リンク元に戻る、
 * ミーティングのボタン）と読み込みの進捗、ページ読み込み時のエラー、位置情報、
 * パノラマ編集のシーン登録を扱います。
 */
public abstract class ParentWebViewActivity extends ABVContentViewActivity {
	private static final String TAG = "ParentWebViewActivity";

	/** ページの読み込みを待つ間隔（ミリ秒） */
	private static final int PAGE_WAIT_INTERVAL = 100;

	protected View closeButton;
	protected View historyListBtn;
	protected View btnWebBack;
	protected View btnWebForward;
	protected View btnWebClose;
	protected View btnLinkOriginalBack;
	protected View mBtnRemoteStart;
	protected View promoteBtn;
	protected View pauseBtn;
	protected ProgressBar mProgress;

	/** 位置情報（取得前はnull） */
	protected Double latitude;
	protected Double longitude;
	/** ページの読み込みが終わったか */
	protected volatile boolean isPageFinished;

	/** 読み込みエラーを表示済みか */
	private boolean mLoadErrorShown;

	/**
	 * 共通のツールバーのビューを取得します（setContentView の後に呼ぶ）。
	 */
	protected void commonOnCreate() {
		closeButton = findViewById(R.id.closeBtn);
		historyListBtn = findViewById(R.id.btn_history_list);
		// subMenuBtn and exitMeetingBtn are inherited fields that are also bound here.
		subMenuBtn = (ImageButton) findViewById(R.id.btn_sub_menu);
		btnWebBack = findViewById(R.id.btnWebBack);
		btnWebForward = findViewById(R.id.btnWebForward);
		btnWebClose = findViewById(R.id.btnWebClose);
		btnLinkOriginalBack = findViewById(R.id.btn_link_original_back);
		mBtnRemoteStart = findViewById(R.id.btn_remote_start);
		exitMeetingBtn = (ImageButton) findViewById(R.id.btn_exitMeeting);
		promoteBtn = findViewById(R.id.btn_promote);
		pauseBtn = findViewById(R.id.btn_remote_pause);
		mProgress = (ProgressBar) findViewById(R.id.refresh_prog);

		// Starting state: the link-back button is hidden and web back and forward are disabled.
		btnLinkOriginalBack.setVisibility(View.GONE);
		btnWebBack.setEnabled(false);
		btnWebForward.setEnabled(false);
	}

	/**
	 * 読み込みの進捗（0〜100）に合わせて進捗バーを出し入れします。
	 */
	protected void commonProgressChanged(int newProgress) {
		// The progress bar is null when the layout has no refresh_prog view; progress is then
		// ignored.
		if (mProgress == null) {
			return;
		}
		// Example: 42 shows the bar and 100 hides it; any value of 100 or more hides it.
		mProgress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
	}

	/**
	 * パノラマ編集の画面の読み込みでエラー（400以上）が返った場合、知らせて画面を閉じます。
	 */
	protected void commonOnReceivedResponseHeaders(String url, int statusCode) {
		// Codes below 400, such as 200 or 304, are ignored. A 404 shows the dialog once, and its
		// OK button closes the whole screen.
		if (statusCode < 400 || mLoadErrorShown) {
			return;
		}
		Logger.e(TAG, "load failed. status=%s url=%s", statusCode, url);
		mLoadErrorShown = true;
		ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, getString(R.string.error), getString(R.string.error_msg_open_pano_edit));
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				finishActivity();
			}
		});
		showAlertDialog(dialog);
	}

	/**
	 * 選んだ画像をパノラマ編集のシーンとして登録するか確認し、登録して結果を編集画面に返します。
	 */
	protected void confirmEntrySceneDialog(final Uri imageUri) {
		ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, getString(R.string.confirm), getString(R.string.msg_confirm_entry_scene));
		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				entryScene(imageUri);
			}
		});
		dialog.setNegativeButton(R.string.no, null);
		showAlertDialog(dialog);
	}

	private void entryScene(final Uri imageUri) {
		// The path is null for a null Uri or when the media lookup finds nothing; a missing file
		// gives the same failure toast and no upload.
		final String path = toFilePath(imageUri);
		if (path == null || !new File(path).exists()) {
			ABVToastUtil.showMakeText(this, R.string.msg_sence_regist_failed, Toast.LENGTH_SHORT);
			return;
		}
		// The progress popup shown here is closed in the posted UI task for both success and
		// failure.
		showProgressPopup();
		CommonExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Integer resourceId = null;
				// Any exception from sendScene leaves resourceId null, which leads to the
				// API-failure toast.
				try {
					resourceId = AbstractLogic.getLogic(ProjectLogic.class).sendScene(new File(path));
				} catch (Exception e) {
					Logger.e(TAG, "sendScene failed. path=" + path, e);
				}
				final Integer sceneId = resourceId;
				handler.post(new Runnable() {
					@Override
					public void run() {
						closeProgressPopup();
						if (sceneId == null) {
							ABVToastUtil.showMakeText(ParentWebViewActivity.this, R.string.msg_sence_regist_api_failed, Toast.LENGTH_SHORT);
						} else {
							// Example: scene id 15 loads "javascript:CHK.afterEntryScene(15)".
							webViewLoadUrl(String.format("javascript:CHK.afterEntryScene(%d)", sceneId));
						}
					}
				});
			}
		});
	}

	/**
	 * 現在地を取り、ページに渡します。
	 * @param isReload ページを現在地付きで読み込み直す場合true
	 * @param isWaitPageFinished ページの読み込み完了を待ってから渡す場合true
	 */
	protected void setLocation(final boolean isReload, final boolean isWaitPageFinished) {
		// A location failure is only logged: no coordinates are stored and the page is not told.
		new LocationManagerUtil(this, new LocationManagerUtil.LocationManagerUtilListener() {
			@Override
			public void onGetLocationFailed() {
				Logger.w(TAG, "onGetLocationFailed");
			}

			@Override
			public void onGetLocation(Location location) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				CommonExecutor.execute(new Runnable() {
					@Override
					public void run() {
						// The wait ends when waiting is not requested, the page has finished, or
						// the activity is finishing or destroyed. In every one of these cases the
						// task still posts. An interrupt returns without posting.
						while (isWaitPageFinished && !isPageFinished && !isFinishing() && !isDestroyed()) {
							try {
								Thread.sleep(PAGE_WAIT_INTERVAL);
							} catch (InterruptedException e) {
								return;
							}
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (isReload) {
									// Appends with "&", so LINKURL is expected to carry a query
									// already. Example: latitude 1.5 and longitude 2.5 give
									// LINKURL + "&reload=true&latitude=1.5&longitude=2.5".
									webViewLoadUrl(getIntent().getStringExtra("LINKURL") + "&reload=true&latitude=" + latitude + "&longitude=" + longitude);
								} else {
									webViewLoadUrl("javascript:setLocation(" + latitude + "," + longitude + ")");
								}
							}
						});
					}
				});
			}
		}).startLocationService();
	}

	/**
	 * For a content Uri, queries the MediaStore DATA column and lets the helper turn the cursor
	 * into a path. Any other scheme, such as file, returns the Uri's own path.
	 */
	private String toFilePath(Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			return ABookCheckWebViewHelper.getInstance().contentSchemeUriToFilePath(cursor);
		}
		return uri.getPath();
	}
}

/*
 * Base activity for screens that show a content or an object inside one. onCreate copies the
 * launch intent's extras into fields, loads the owning project when a projectId is given, and
 * registers the screen with activityHandlingHelper as a content or an object view depending on
 * objectId. Across the lifecycle, onResume starts or resumes a reading log, onStop pauses it in
 * the background, and onDestroy ends it and unregisters the screen, so subclasses must settle
 * readingLogFlg before onResume. Content links keep a stack of (contentId, page) pairs in the UI
 * data cache so that going back reopens the linking content. Commands from the field web screen
 * are dispatched by their cmd parameter to hook methods that subclasses override.
 */
package jp.ralnovio.abook.abv.ui.common.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.Callback;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.Constant;
import jp.ralnovio.abook.abv.bl.common.constant.ABookKeys;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.ProjectDao;
import jp.ralnovio.abook.abv.bl.download.ContentFileExtractor;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.ProjectDto;
import jp.ralnovio.abook.abv.bl.dto.ProjectTaskDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentReadingLogLogic;
import jp.ralnovio.abook.abv.bl.websocket.MeetingManager;
import jp.ralnovio.abook.abv.cl.environment.DeviceInfo;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.cl.util.AndroidStringUtil;
import jp.ralnovio.abook.abv.cl.util.ContentLogUtil;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.appinfo.options.Options;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.common.util.KioskLocker;
import jp.ralnovio.abook.abv.ui.common.view.ABVPopupListWindow;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.helper.ABookCheckWebViewHelper;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.abook.abv.ui.home.helper.ContentViewHelper;
import jp.ralnovio.abook.abv.ui.see.helper.SeeModeManager;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.FoxitPdfCore;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.FileUtil;
import jp.ralnovio.adf.util.StringUtil;

import org.json.adf.JSONObject;

/**
 * コンテンツ（およびコンテンツ内のオブジェクト）を表示する画面の基底クラス
 * <p>
 * 起動インテントからコンテンツID・オブジェクトID・ページ・プロジェクト情報などを読み込み、
 * 閲覧ログ、ミーティング（リモート）、インタラクティブモードのタイマー、コンテンツリンク、
 * 閲覧履歴、A-Book Check の現場画面との連携など、各ビューアに共通の処理を提供します。
 */
public abstract class ABVContentViewActivity extends ABVAuthenticatedActivity {

	private static final String TAG = "ABVContentViewActivity";

	/** 閲覧履歴に表示する最大件数 */
	private static final int HISTORY_LIST_MAX = 10;

	/** インタラクティブモードの戻るボタンの表示時間（ミリ秒） */
	private static final int INTERACTIVE_BACK_BUTTON_TIME = 3000;

	/** 表示するコンテンツID */
	public long contentId = -1L;
	/** コンテンツ内のオブジェクトから開いた場合のオブジェクトID（コンテンツそのものの場合は-1） */
	public long objectId = -1L;
	/** オブジェクトが置かれているページ番号（コンテンツそのものの場合は-1） */
	protected int objectPageNumber = -1;
	/** 開くページ番号 */
	public int pageNo;
	/** コンテンツの展開先ディレクトリ */
	protected String mContentDir;
	/** パノラマ等のファイルパス */
	protected String path;
	/** 表示中のページ番号 */
	protected int mCurrentPageNumber;

	/** コンテンツが所属するプロジェクトのID（プロジェクト外の場合はnull） */
	public Long mProjectId;
	/**
	 * Loaded in onCreate only when the projectId extra is above -1. It stays null otherwise, and
	 * commonShouldOverrideUrlLoading then stops before its project-only commands.
	 */
	protected ProjectDto projectDto;
	/**
	 * Stays 0 when there is no project, which keeps the task list button hidden in
	 * commonConfigureRemote.
	 */
	protected int mProjectType;
	/**
	 * True only when the screen is opened with a non-default open type for a project whose type is
	 * 3.
	 */
	protected boolean isProjectPdf;
	/** プロジェクトの現場画面（タスク一覧・フォーム）のURL */
	protected String linkUrl;
	/** 現場ファイル（taskHotspot.json 等）の格納先 */
	protected String mContentPath;
	/** 現場画面の種類（Constant.XWalkOpenType） */
	protected int mXWalkOpenType = Constant.XWalkOpenType.DEFAULT;
	/** 現場画面から通知された表示状態 */
	protected int mStatusCode;
	/** 報告書更新タイプ */
	protected int reportUpdateType;
	/** A-Book Check でコンテンツリンクから開いたかどうか */
	public boolean isLinkedContent;

	/** インタラクティブモードかどうか */
	public boolean isInteractiveMode;
	/** 閲覧ログのモード（0:通常、1:インタラクティブ） */
	protected int signageMode;
	/** 閲覧ログを記録するかどうか */
	protected boolean readingLogFlg = true;
	/** 閲覧ログID（記録しない場合は-1） */
	protected int readingLogId = -1;
	/** 直読モードのサイトID */
	protected int siteId;

	/**
	 * The meeting state read by switchMeetingExitButton, setMeetingParticipantCount and
	 * isMoveToHomeWhenCallingByPromoter all comes from this one shared instance.
	 */
	protected MeetingManager meetingManager = MeetingManager.getInstance();
	/**
	 * Each activity has its own locker, and onDestroy unlocks it.
	 */
	protected KioskLocker kioskLocker = new KioskLocker();

	/** 画面終了処理中フラグ */
	protected boolean mActivityFinishFlg = false;

	/**
	 * Kept in a field so the history popup's item listener can dismiss the same window it belongs
	 * to.
	 */
	protected ABVPopupListWindow mShowedPopupWindow;
	protected ABookAlertDialog beaconDialog;

	/** オブジェクトIDごとに開いているポップアップ（ダイアログ、動画、アンケート等） */
	public Map<Long, Object> objectIdPopupMap = new ConcurrentHashMap<Long, Object>();

	// ツールバーの共通ボタン（レイアウトは各画面で設定）
	protected ImageButton subMenuBtn;
	/**
	 * switchMeetingExitButton does nothing while this is null, so a subclass must assign it from
	 * its layout first.
	 */
	protected ImageButton exitMeetingBtn;
	/**
	 * These toolbar buttons are either found lazily in commonConfigureRemote or assigned and wired
	 * in createCheckToolbar.
	 */
	protected ImageButton helpButton;
	protected ImageButton taskListButton;
	protected ImageButton projectHomeButton;
	protected TextView projectNameTitle;

	/** ミーティング参加者数の表示 */
	private TextView mParticipantCountView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// A value of -1 for contentId, objectId or pageNumber marks the extra as absent, while
		// page defaults to 0.
		contentId = intent.getLongExtra("contentId", -1L);
		objectId = intent.getLongExtra("objectId", -1L);
		objectPageNumber = intent.getIntExtra("pageNumber", -1);
		pageNo = intent.getIntExtra("page", 0);
		mContentDir = intent.getStringExtra(FILEPATH);
		path = intent.getStringExtra("path");
		linkUrl = intent.getStringExtra("LINKURL");
		isInteractiveMode = intent.getBooleanExtra(INTERACTIVE_MODE, false);
		isLinkedContent = intent.getBooleanExtra("isLinkedContent", false);
		mXWalkOpenType = intent.getIntExtra(Constant.ABookCheck.XWALK_OPEN_TYPE, Constant.XWalkOpenType.DEFAULT);
		// 1 for interactive mode, 0 otherwise. The same value is passed when the log is started,
		// paused and ended, so all three calls agree on the mode.
		signageMode = isInteractiveMode ? 1 : 0;

		if (ABVEnvironment.getInstance().isReader) {
			// Integer division drops the remainder, so every content id in [k·FOLD, (k+1)·FOLD)
			// maps to site k.
			siteId = (int) (contentId / Constant.ReaderConstant.SITEID_IN_CONTENTID_FOLD);
		}

		// 所属プロジェクト
		if (intent.hasExtra("projectId")) {
			// If the extra is present but equals -1, mProjectId becomes -1 rather than null and no
			// project is loaded. Only an absent extra leaves it null.
			mProjectId = intent.getLongExtra("projectId", -1L);
			if (mProjectId > -1L) {
				projectDto = AbstractDao.getDao(ProjectDao.class).getProjectJoinContent(mProjectId);
			}
		}
		if (projectDto != null) {
			mProjectType = projectDto.projectType;
			reportUpdateType = projectDto.reportUpdateType;
			// 図面（PDF）プロジェクトを現場画面から開いた場合
			isProjectPdf = mXWalkOpenType != Constant.XWalkOpenType.DEFAULT && projectDto.projectType == 3;
			if (isProjectPdf) {
				try {
					// A failure here is only logged. mContentPath then stays null, and
					// commonShouldOverrideUrlLoading falls back to the project directory.
					mContentPath = ABVEnvironment.getInstance().getTaskPdfDirName(
							ContentFileExtractor.getInstance().getContentCacheDirWithExtract(projectDto.contentId));
				} catch (Exception e) {
					Logger.e(TAG, "getContentCacheDirWithExtract failed. contentId=" + projectDto.contentId, e);
				}
			}
		}

		// onDestroy repeats this same test to pick the list to remove from, so objectId must not
		// change while the screen is alive.
		if (objectId == -1L) {
			activityHandlingHelper.setContentViewActivity(this);
		} else {
			activityHandlingHelper.setObjectViewActivity(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 閲覧ログの開始（再開）。各画面のonCreateでreadingLogFlgが落とされた場合は記録しない
		if (readingLogFlg) {
			// readingLogId is -1 only before the first successful start, so the reading date is
			// stamped once per opening and not on every return from the background. Each resume
			// starts or resumes the log and stores the returned id.
			if (readingLogId == -1) {
				// 開いた時の閲覧日（閲覧履歴・最近読んだコンテンツ）
				AbstractDao.getDao(ContentDao.class).updateContentReadingDate(DateTimeUtil.getCurrentTimestamp(), contentId);
			}
			readingLogId = ContentLogUtil.getInstance().startContentReadLog(this, contentId, signageMode,
					PreferenceUtil.getUserPref(this, "permissionAccessLocation", false));
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// バックグラウンドに回った場合は閲覧ログを一時停止する
		if (readingLogFlg && readingLogId != -1 && !isFinishing() && !DeviceInfo.isForegrdound(getApplicationContext())) {
			AbstractLogic.getLogic(ContentReadingLogLogic.class).pauseContentReadLog(contentId, signageMode);
		}
	}

	@Override
	protected void onDestroy() {
		if (readingLogFlg && readingLogId != -1) {
			// The log is ended only when a start returned a valid id.
			AbstractLogic.getLogic(ContentReadingLogLogic.class).endContentReadLog(contentId, signageMode);
		}
		if (kioskLocker != null) {
			kioskLocker.unlock();
		}
		// Uses the same objectId test as onCreate, so the removal matches the list the screen was
		// added to.
		if (objectId == -1L) {
			activityHandlingHelper.removeContentViewActivity(this);
		} else {
			activityHandlingHelper.removeObjectViewActivity(this);
		}
		super.onDestroy();
	}

	public long getContentId() {
		return contentId;
	}

	public long getObjectId() {
		return objectId;
	}

	/**
	 * コンテンツの展開先ディレクトリ
	 */
	public String getContentDir() {
		return mContentDir;
	}

	/**
	 * 表示中のページ番号（ページのない画面は0）
	 */
	public int getCurrentPageNumber() {
		return mCurrentPageNumber;
	}

	public boolean isProjectPdf() {
		return isProjectPdf;
	}

	/**
	 * 図面プロジェクトを指示者として開いているかどうか
	 */
	public boolean isDirector() {
		return mXWalkOpenType == Constant.XWalkOpenType.TASK_DERECTION;
	}

	/**
	 * コンテンツの読み込みに失敗した場合の処理。エラーを通知して画面を閉じる。
	 */
	protected void initError() {
		// Shows error E107 as a toast, then closes the screen.
		handleErrorMessageToast(ErrorCode.E107);
		finish();
	}

	/**
	 * コンテンツディレクトリのPDFファイルを開く準備をします。
	 * @param fileName PDFファイル名
	 * @return ファイルが存在しない場合はnull
	 */
	protected FoxitPdfCore initPdf(String fileName) throws IOException {
		// The name is joined onto the intent's content directory. A missing file returns null
		// instead of throwing, so callers must check for null. Errors from opening the PDF itself
		// surface as IOException.
		String pdfPath = mContentDir + File.separator + fileName;
		if (!FileUtil.exists(pdfPath)) {
			Logger.e(TAG, "pdf not found. path=" + pdfPath);
			return null;
		}
		return new FoxitPdfCore(getApplicationContext(), pdfPath);
	}

	/**
	 * コンテンツの有効性を確認し、有効ならダウンロードします（確認は裏で行い、結果は待たない）。
	 */
	@Override
	public boolean contentValidCheckAndDownload(final long contentId) {
		// The check runs on the background executor and true is returned at once, so the return
		// value says nothing about validity. The download starts only when the check returns 0.
		CommonExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (contentValidCheckAndShowMessage(contentId, 1) == 0) {
					contentDownload(contentId);
				}
			}
		});
		return true;
	}

	/**
	 * エラーメッセージをダイアログで表示します。
	 */
	protected void errorMessageDialog(android.content.Context context, int titleId, ErrorCode code) {
		ErrorMessage.showErrorMessageDialog(context, titleId, code);
	}

	//region フック（各画面で必要に応じて上書き）

	/**
	 * ミーティングの状態に合わせて画面を設定します。
	 */
	public void configureRemote() {
	}

	/**
	 * 現場画面（A-Book Check）用のツールバーを設定します。
	 */
	protected void commonConfigureRemote() {
		// A button is looked up only if it is not already set, so buttons wired by
		// createCheckToolbar are kept.
		if (helpButton == null) {
			helpButton = (ImageButton) findViewById(R.id.btn_help);
		}
		if (projectHomeButton == null) {
			projectHomeButton = (ImageButton) findViewById(R.id.btn_project_home);
		}
		if (taskListButton == null) {
			taskListButton = (ImageButton) findViewById(R.id.btn_show_task_list);
		}
		// Help and home are shown for any non-default open type. The task list also needs a
		// project type other than 0.
		int visibility = mXWalkOpenType == Constant.XWalkOpenType.DEFAULT ? View.GONE : View.VISIBLE;
		if (helpButton != null) {
			helpButton.setVisibility(visibility);
		}
		if (projectHomeButton != null) {
			projectHomeButton.setVisibility(visibility);
		}
		if (taskListButton != null) {
			taskListButton.setVisibility(mXWalkOpenType != Constant.XWalkOpenType.DEFAULT && mProjectType != 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * ミーティングから受けた操作を反映します。
	 */
	public void performRemoteEvent(JSONObject json) {
	}

	/**
	 * 画面終了前の解放処理
	 */
	protected void releaseInit() {
		// Only sets the finish flag. A subclass override keeps this flag only if it calls super.
		mActivityFinishFlg = true;
	}

	/**
	 * 再生中の音声・動画などを止めて表示を元に戻します。
	 */
	protected void allReset() {
	}

	/**
	 * 画面を閉じます。
	 */
	protected void finishActivity() {
		finish();
	}

	/**
	 * リンク先コンテンツがない場合にコンテンツ詳細を開きます。
	 */
	protected void showDetailOpenAlert() {
		// Opens the detail of the current content at the current page.
		contentDetailActivityMove(getContentId(), getClass().getName(), getCurrentPageNumber(), true);
	}

	/**
	 * 現場画面にスクリプト・URLを読み込ませます。
	 */
	protected void webViewLoadUrl(String url) {
	}

	/**
	 * 現場画面からの通知を図面に反映します。
	 */
	protected void onActionProjectPdfWebView(Map<String, String> param, ProjectTaskDto projectTaskDto) {
	}

	/**
	 * タスク一覧を表示します。
	 */
	public void showTaskList() {
	}

	//endregion

	//region 戻る・コンテンツリンク

	/**
	 * リンク元のコンテンツに戻ります。リンク元がない場合は画面を閉じます。
	 */
	protected void goToBack() {
		// Works as a stack whose last entry is the most recent linking content. Each entry is
		// {contentId, page}.
		List<long[]> returnList = getABVUIDataCache().getReturnContentIdList();
		if (returnList.isEmpty()) {
			finishActivity();
			return;
		}
		// Pops the entry. The number left decides the final argument below, that is, whether the
		// reopened content still has its own return target.
		long[] origin = returnList.remove(returnList.size() - 1);
		Logger.d(TAG, "goToBack contentId=%s page=%s", origin[0], origin[1]);
		// This screen closes first, and then the popped content reopens at its saved page. For
		// example, with the stack [[10,2],[20,5]], content 20 opens at page 5 with true passed,
		// because [10,2] remains.
		finish();
		if (ABVEnvironment.getInstance().isABookCheck() && isLinkedContent) {
			// リンク元もリンクから開いたものならリンクとして開き直す
			activityHandlingHelper.startContentActivityForLinkedConent(mProjectId, origin[0], (int) origin[1], false, !returnList.isEmpty());
		} else {
			activityHandlingHelper.startContentActivity(origin[0], (int) origin[1]);
		}
	}

	/**
	 * 戻るキー：コンテンツリンクで開いた場合はリンク元へ、それ以外は画面を閉じます。
	 */
	protected void moveToBack() {
		// moveToBack and goToBack both end in finishActivity when the stack is empty.
		if (getABVUIDataCache().getReturnContentIdList().isEmpty()) {
			finishActivity();
		} else {
			goToBack();
		}
	}

	public void setReturnContentIdList(long contentId, int pageNumber) {
		getABVUIDataCache().setReturnContentIdList(contentId, pageNumber);
	}

	public void resetReturnContentIdList() {
		getABVUIDataCache().resetReturnContentIdList();
	}

	/**
	 * コンテンツリンクのリンク先を確認し、開けるものは開きます。
	 * @param linkContentId リンク先コンテンツID
	 * @param page 開くページ（0起点）
	 * @return リンク先を開いた場合true
	 */
	public boolean linkDownloadChecked(long linkContentId, int page) {
		// The status from the helper chooses the branch. Only the first two statuses open the
		// target.
		int status = ContentViewHelper.getInstance().linkDownloadChecked(linkContentId);
		Logger.d(TAG, "linkDownloadChecked linkContentId=%s status=%s", linkContentId, status);
		// Used only by the download-confirm branches below.
		ContentDto linkContent = contentDao.getContent(linkContentId);
		switch (status) {
			case ContentViewHelper.LinkContentStatus.DownloadedContent:
			case ContentViewHelper.LinkContentStatus.StreamingContent:
				// 戻り先としてリンク元を記録してからリンク先を開く
				setReturnContentIdList(getContentId(), getCurrentPageNumber());
				// When checkPanoContent returns true for the current content, this screen is left
				// open under the link target instead of being finished.
				if (!checkPanoContent(getContentId())) {
					finish();
				}
				activityHandlingHelper.startContentActivity(linkContentId, page);
				return true;
			case ContentViewHelper.LinkContentStatus.UpdateContent:
				// The fourth argument is true for an update and false for a first download. The
				// paused-download state is passed through.
				activityHandlingHelper.showDownloadConfirm(linkContentId, linkContent.contentName, page, true, linkContent.isDownloadPaused());
				return false;
			case ContentViewHelper.LinkContentStatus.DownloadContent:
				activityHandlingHelper.showDownloadConfirm(linkContentId, linkContent.contentName, page, false, linkContent.isDownloadPaused());
				return false;
			case ContentViewHelper.LinkContentStatus.DownloadingContent:
				ABVToastUtil.showMakeText(this, R.string.link_download_waiting, Toast.LENGTH_SHORT);
				return false;
			case ContentViewHelper.LinkContentStatus.FolderLock:
				ABVToastUtil.showMakeText(this, R.string.link_lock_folder, Toast.LENGTH_SHORT);
				return false;
			case ContentViewHelper.LinkContentStatus.BeforeReleaseDate:
				ABVToastUtil.showMakeText(this, R.string.msg_cannot_open_content_link, Toast.LENGTH_SHORT);
				return false;
			case ContentViewHelper.LinkContentStatus.ShowDetailContent:
				showDetailOpenAlert();
				return false;
			default:
				ABVToastUtil.showMakeText(this, R.string.link_new_nonexits, Toast.LENGTH_SHORT);
				return false;
		}
	}

	/**
	 * 最近閲覧したコンテンツの一覧を表示し、選んだコンテンツを開きます。
	 */
	protected void showHistoryList(View anchor) {
		final List<ContentDto> historyList = new ArrayList<ContentDto>();
		// One extra row is fetched because the current content may be among them and is skipped.
		// For example, 11 rows that include the current content leave 10. Contents that are not
		// downloaded are skipped as well, so fewer may be shown.
		for (ContentDto dto : contentDao.getReadingDateContents(HISTORY_LIST_MAX + 1)) {
			if (dto.contentId != getContentId() && dto.downloadedFlg && historyList.size() < HISTORY_LIST_MAX) {
				historyList.add(dto);
			}
		}
		if (historyList.isEmpty()) {
			ABVToastUtil.showMakeText(this, R.string.no_content_history, Toast.LENGTH_SHORT);
			return;
		}
		String[] names = new String[historyList.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = historyList.get(i).contentName;
		}
		mShowedPopupWindow = new ABVPopupListWindow(this, getString(R.string.content_read_history));
		// The width comes from the normal or the large popup dimension, depending on isNormalSize.
		mShowedPopupWindow.setWidth(getRDimensionSize(isNormalSize() ? R.dimen.popup_size_normal : R.dimen.popup_size_large));
		mShowedPopupWindow.setRepresentNames(names);
		mShowedPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mShowedPopupWindow.dismiss();
				ContentDto dto = historyList.get(position);
				// releaseInit sets the finish flag before the screen closes. The chosen content
				// then opens at its last viewed page.
				releaseInit();
				finish();
				activityHandlingHelper.startContentActivity(dto.contentId, contentDao.getLastViewedPageNum(dto.contentId));
			}
		});
		mShowedPopupWindow.showAsDropDown(anchor);
	}

	/**
	 * サブメニューに「お気に入り」を出すかどうか
	 */
	protected boolean isShowFavoriteItem() {
		// Favorites are offered only when the option value is exactly 1.
		if (Options.getInstance(this).getFilerFavorite() != 1) {
			return false;
		}
		// A-Book Check ではお気に入りを使わない
		return !(ABVDataCache.getInstance().serviceOption.isABookCheck() && ABVEnvironment.getInstance().isABookCheck());
	}

	/**
	 * 画面終了時にホーム画面へ移るかどうか（ミーティングの発表者操作で開かれ、下にホーム画面がない場合）
	 */
	protected boolean isMoveToHomeWhenCallingByPromoter() {
		// True while connected to a meeting with no home screen registered in the helper.
		return meetingManager.isConnected() && !activityHandlingHelper.contains(HomeUIActivity.class);
	}

	//endregion

	//region ミーティング

	/**
	 * ミーティング終了ボタンの表示を切り替えます（発表者として参加中のみ表示）。
	 */
	public void switchMeetingExitButton() {
		if (exitMeetingBtn == null) {
			return;
		}
		// Shown only while the meeting manager reports it can send.
		exitMeetingBtn.setVisibility(meetingManager.isSendable() ? View.VISIBLE : View.GONE);
	}

	/**
	 * ミーティングから退出するか確認します。
	 */
	protected void showMeetingExitDialog() {
		ABookAlertDialog alertDialog = AlertDialogUtil.createAlertDialog(this, R.string.confirm);
		alertDialog.setMessage(AndroidStringUtil.format(this, R.string.msg_confirm_exit_meeting_room, R.string.meeting_leave));
		alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The connection is closed and the saved meeting info is cleared, then
				// configureRemote lets the subclass redraw for the no-meeting state.
				meetingManager.close();
				activityHandlingHelper.saveMeetingInfo(null, null, null, false);
				configureRemote();
			}
		});
		alertDialog.setNegativeButton(R.string.no, null);
		showAlertDialog(alertDialog);
	}

	/**
	 * 発表者（共同編集）権限をリクエストします。
	 */
	protected void sendPromoteRequest() {
		JSONObject json = new JSONObject();
		// The request carries this user's login id. The toast only confirms that the request was
		// sent, not that it was granted.
		json.put("loginId", ABVDataCache.getInstance().getMemberInfo().loginId);
		meetingManager.sendWs("presenterRequest", null, null, null, json);
		ABVToastUtil.showMakeText(this, R.string.msg_request_promotion, Toast.LENGTH_SHORT);
	}

	/**
	 * ミーティングの参加者数を画面右下に表示・非表示します。
	 */
	protected void setMeetingParticipantCount(boolean isVisible, View parent) {
		if (!(parent instanceof ViewGroup)) {
			return;
		}
		ViewGroup group = (ViewGroup) parent;
		// The view is detached from any previous parent first, so repeated calls never add it
		// twice, and a call that hides it just leaves it detached.
		if (mParticipantCountView != null && mParticipantCountView.getParent() != null) {
			((ViewGroup) mParticipantCountView.getParent()).removeView(mParticipantCountView);
		}
		// Hidden also when not connected or when there is no joined meeting, whatever isVisible
		// says.
		if (!isVisible || !meetingManager.isConnected() || meetingManager.getJoinedMeetingDto() == null) {
			return;
		}
		// Created once and reused, with only the text refreshed on each call.
		if (mParticipantCountView == null) {
			mParticipantCountView = new TextView(this);
			mParticipantCountView.setTextColor(Color.WHITE);
			// Semi-transparent black behind white text.
			mParticipantCountView.setBackgroundColor(0x80000000);
			mParticipantCountView.setPadding(10, 5, 10, 5);
		}
		mParticipantCountView.setText(getString(R.string.meeting_participant_count) + ": " + meetingManager.getJoinedMeetingDto().attendees);
		// Only a FrameLayout parent gets bottom-right placement. Other groups append the view with
		// their default layout.
		if (group instanceof FrameLayout) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			group.addView(mParticipantCountView, params);
		} else {
			group.addView(mParticipantCountView);
		}
	}

	/**
	 * 通話中の場合、通話画面に戻ります。
	 */
	protected void showPhoneScreen() {
		if (SeePreferenceHelper.getInstance().isCalling()) {
			SeeModeManager.getInstance().expanseScreen();
		}
	}

	/**
	 * カーソルモードが有効かどうか
	 */
	protected boolean isCursorModeEnable() {
		return PreferenceUtil.get(this, "cursorEnable", false);
	}

	//endregion

	//region インタラクティブモード

	/**
	 * インタラクティブモード終了タイマーを、サービスオプションの待ち時間で設定し直します。
	 */
	public void resetInteractiveTimer() {
		// Uses the service option's interval with startOnly false, so the timer is always set.
		resetInteractiveTimer(ABVDataCache.getInstance().serviceOption.getModeInterval(), false);
	}

	/**
	 * インタラクティブモード終了タイマーを指定秒数で設定し直します。
	 * @param duration 秒
	 * @param startOnly タイマーが未設定の場合は設定しない
	 */
	public void resetInteractiveTimer(int duration, boolean startOnly) {
		// Every timer method returns at once outside interactive mode.
		if (!isInteractiveMode) {
			return;
		}
		activityHandlingHelper.resetTimer(duration, startOnly);
	}

	/**
	 * 設定済みのタイマー期限を忘れ、次の設定を必ず反映させます。
	 */
	protected void clearInteractiveTimer() {
		if (!isInteractiveMode) {
			return;
		}
		activityHandlingHelper.resetScheduledTime();
	}

	/**
	 * タイマーを止めます（音声再生中など）。
	 */
	protected void stopInteractiveTimer() {
		if (!isInteractiveMode) {
			return;
		}
		// A duration of 0 stops the timer.
		activityHandlingHelper.resetTimer(0, false);
	}

	/**
	 * インタラクティブモードで閲覧を終える戻るボタンを作ります。一定時間で消えます。
	 */
	protected View showInteractiveBackButton() {
		final ImageButton backButton = new ImageButton(this);
		backButton.setBackgroundResource(R.drawable.btn_back_interactive);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				releaseInit();
				activityHandlingHelper.finishAllContentViewActivity(false);
			}
		});
		// The button is removed 3000 ms later if it has a parent by then. The caller must add the
		// returned view itself.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (backButton.getParent() != null) {
					((ViewGroup) backButton.getParent()).removeView(backButton);
				}
			}
		}, INTERACTIVE_BACK_BUTTON_TIME);
		return backButton;
	}

	//endregion

	//region A-Book Check 現場画面との連携

	/**
	 * 現場画面の abookcheck-api 呼び出しを処理します。
	 * タスク（指示・報告）の保存、表示状態の変更、ページ移動を受け付け、結果を現場画面と図面に返します。
	 */
	public void commonShouldOverrideUrlLoading(Uri uri, final ProjectTaskDto projectTaskDto) {
		// Query parameters are copied into a map. A repeated key keeps only its first value, as
		// getQueryParameter returns.
		final Map<String, String> param = new HashMap<String, String>();
		for (String key : uri.getQueryParameterNames()) {
			param.put(key, uri.getQueryParameter(key));
		}
		final String cmd = param.get("cmd");
		Logger.d(TAG, "commonShouldOverrideUrlLoading cmd=%s param=%s", cmd, param);
		if (StringUtil.isNullOrEmpty(cmd)) {
			return;
		}
		if (cmd.equals("changeDisplayStatus")) {
			String status = param.get("status");
			// An empty status becomes 0. A non-numeric status throws NumberFormatException.
			mStatusCode = StringUtil.isNullOrEmpty(status) ? 0 : Integer.parseInt(status);
			onActionProjectPdfWebView(param, projectTaskDto);
			return;
		}
		// These three commands work without a project, and everything after the check below needs
		// one.
		if (cmd.equals("movePage")) {
			onActionProjectPdfWebView(param, projectTaskDto);
			return;
		}
		if (cmd.equals("showTaskList")) {
			showTaskList();
			return;
		}
		if (mProjectId == null || projectDto == null) {
			Logger.w(TAG, "commonShouldOverrideUrlLoading: no project. cmd=" + cmd);
			return;
		}
		final String taskKey = param.get("taskKey");
		// 帳票（OZ）を開く。show は入力、preview は参照のみ。報告の複数報告書は報告IDと報告開始日で開く
		if (cmd.equals(ABookKeys.CMD_SHOW_REPORT_OZD) || cmd.equals(ABookKeys.CMD_PREVIEW_REPORT_OZD)
				|| cmd.equals(ABookKeys.CMD_SHOW_DIRECTION_OZD) || cmd.equals(ABookKeys.CMD_PREVIEW_DIRECTION_OZD)) {
			// Preview commands are read-only and DIRECTION commands are directions. For example,
			// CMD_PREVIEW_DIRECTION_OZD gives readOnly true and direction true.
			boolean readOnly = cmd.equals(ABookKeys.CMD_PREVIEW_REPORT_OZD) || cmd.equals(ABookKeys.CMD_PREVIEW_DIRECTION_OZD);
			boolean direction = cmd.equals(ABookKeys.CMD_SHOW_DIRECTION_OZD) || cmd.equals(ABookKeys.CMD_PREVIEW_DIRECTION_OZD);
			// Only reports with a non-empty reportStartDate use the overload that parses
			// taskReportId.
			if (!direction && !StringUtil.isNullOrEmpty(param.get("reportStartDate"))) {
				activityHandlingHelper.startOZViewerActivity(this, mProjectId, projectDto.contentId, taskKey, readOnly,
						Integer.parseInt(param.get("taskReportId")), param.get("reportStartDate"), param.get("fileName"));
			} else {
				activityHandlingHelper.startOZViewerActivity(this, mProjectId, projectDto.contentId, taskKey, readOnly, direction, param.get("fileName"));
			}
			return;
		}
		// A missing taskId becomes 0.
		long taskId = StringUtil.isNullOrEmpty(param.get("taskId")) ? 0L : Long.parseLong(param.get("taskId"));
		boolean isMultiReport = projectDto.projectReportType == Constant.ProjectReportType.INSPECT_REPORT;
		// mContentPath is set only for a project PDF whose extraction succeeded. Otherwise the
		// project directory is used.
		String rootDirPath = mContentPath != null ? mContentPath : ABVEnvironment.getInstance().getProjectDirFile(mProjectId);
		try {
			ABookCheckWebViewHelper.getInstance().doABookCheckParam(this, cmd, taskKey, reportUpdateType, param, mProjectId,
					rootDirPath, taskId, isMultiReport, new Callback() {
						@Override
						public Object callback(Object result) {
							// Any result that is not Boolean true is reported as false.
							final boolean sendFlag = result instanceof Boolean && (Boolean) result;
							// The result is posted to the UI thread because the web view and
							// drawing updates must run there.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// 現場画面へ処理結果を返す
									webViewLoadUrl(String.format("javascript:CHK.afterABookCheckApi('%s', '%s', %s)", cmd, taskKey, sendFlag));
									onActionProjectPdfWebView(param, projectTaskDto);
								}
							});
							return null;
						}
					});
		} catch (IOException e) {
			// Only an IOException thrown synchronously by doABookCheckParam is caught here.
			Logger.e(TAG, "doABookCheckParam failed. cmd=" + cmd, e);
			handleErrorMessageToast(ErrorCode.E107);
		}
	}

	/**
	 * 現場画面から受け取った添付画像（data URL）を一時ファイルに保存し、その場所を現場画面に返します。
	 */
	public void commonAttachedDataUrl(String dataUrl) {
		// The file name is the current time in milliseconds, inside the temporary attachment
		// directory.
		String destPath = ABVEnvironment.getInstance().getCacheTempAttachedImageDirPath() + "/" + System.currentTimeMillis() + ".jpg";
		try {
			ABookCheckWebViewHelper.getInstance().decodeToImage(dataUrl, destPath);
			// The saved image is handed back to the page as a file URI.
			webViewLoadUrl(String.format("javascript:CHK.setAttachedFile('%s')", Uri.fromFile(new File(destPath))));
		} catch (IOException e) {
			Logger.e(TAG, "commonAttachedDataUrl failed.", e);
			ErrorMessage.showErrorMessageToast(getApplicationContext(), ErrorCode.E107);
		}
	}

	/**
	 * カメラ・ギャラリーから選ばれた画像の向きを補正し、添付用の一時ファイルとして返します。
	 * @return 添付するファイルのUri（画像を読めない場合はnull）
	 */
	protected Uri attachmentImageProcessing(Uri uri) throws IOException {
		if (uri == null) {
			return null;
		}
		String srcPath;
		// For a content URI, the file path is read from the MediaStore DATA column. Any other
		// scheme uses the URI path directly.
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			srcPath = ABookCheckWebViewHelper.getInstance().contentSchemeUriToFilePath(cursor);
		} else {
			srcPath = uri.getPath();
		}
		if (srcPath == null) {
			return null;
		}
		ABookCheckWebViewHelper helper = ABookCheckWebViewHelper.getInstance();
		// The rotation angle is read from the image, and a rotated copy is written into the
		// temporary attachment directory. A null file gives a null result.
		int degree = helper.rotateBitmapOrientation(srcPath);
		File file = helper.rotateBitmapToImageFile(degree, srcPath, ABVEnvironment.getInstance().getCacheTempAttachedImageDirPath());
		return file == null ? null : Uri.fromFile(file);
	}

	/**
	 * 現場用のツールバー（プロジェクト名・ホーム・ヘルプ・タスク一覧）を設定します。
	 */
	protected void createCheckToolbar() {
		// Each toolbar view is optional, and ones missing from the layout are skipped.
		projectNameTitle = (TextView) findViewById(R.id.txt_project_name);
		if (projectNameTitle != null && projectDto != null) {
			projectNameTitle.setText(projectDto.projectName);
		}
		projectHomeButton = (ImageButton) findViewById(R.id.btn_project_home);
		if (projectHomeButton != null) {
			projectHomeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					releaseInit();
					finishActivity();
				}
			});
		}
		taskListButton = (ImageButton) findViewById(R.id.btn_show_task_list);
		if (taskListButton != null) {
			taskListButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTaskList();
				}
			});
		}
		helpButton = (ImageButton) findViewById(R.id.btn_help);
		if (helpButton != null) {
			helpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Directors and reporters get different help pages.
					showHelpViewDialog(isDirector() ? Constant.HelpViewType.DrawingProjectDirector : Constant.HelpViewType.DrawingProjectReporter);
				}
			});
		}
	}

	//endregion
}

/*
 * Opens one content item for viewing and paging, either as a PDF rendered through FoxitPdfCore or
 * as unzipped page content described only by its content JSON. onCreate runs the whole setup in
 * order: it reads the content JSON, loads the PDF-side JSON files and the document (retrying with
 * a stored password when needed), fixes the page count, base page size and per-page image memory
 * budget, and then builds the UI. Any failure along the way calls initError and returns early.
 * onResume restarts page BGM and the page read log. Gesture listeners turn scrolls and flings into
 * page moves, guarded by seek, enquete and disallow flags, and the marking listener moves pages
 * and then rebuilds the marking overlay after a delay.
 */
package jp.ralnovio.abook.abv.ui.viewer.activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.foxit.sdk.PDFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import jp.ralnovio.abook.abv.bl.acms.client.json.DownloadedContentInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ContentJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.PDFLinkJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.PageInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.TaskHotspotJSON;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.ContentFileUtil;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentPageDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.ContentPageDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentReadingLogLogic;
import jp.ralnovio.abook.abv.cl.helper.ContentMarkingFileHelper;
import jp.ralnovio.abook.abv.cl.util.ContentLogUtil;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.vo.Size;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.abook.abv.ui.see.Interface.MovePageInterface;
import jp.ralnovio.abook.abv.ui.see.Interface.UnAuthorizedContentListener;
import jp.ralnovio.abook.abv.ui.viewer.adapter.PDFIndexInfoJSON;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.FoxitPdfCore;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PdfImageProvider;
import jp.ralnovio.abook.abv.ui.viewer.view.ABVMediaPlayer;
import jp.ralnovio.abook.abv.ui.viewer.view.Action3DImageView;
import jp.ralnovio.abook.abv.ui.viewer.view.EnqueteLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.FullVideoView;
import jp.ralnovio.abook.abv.ui.viewer.view.MarkingLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.MarkingView;
import jp.ralnovio.abook.abv.ui.viewer.view.PageScrollView;
import jp.ralnovio.abook.abv.ui.viewer.view.ProjectTaskLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.ThumbnailSeekBarLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.ZoomRelativeLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.action.PageActionList;
import jp.ralnovio.abook.abv.ui.viewer.view.action.TapMediaPlayer;
import jp.ralnovio.abook.abv.ui.viewer.view.action.VideoMountAction;
import jp.ralnovio.adf.util.FileUtil;
import org.json.adf.JSONException;

public class ContentViewActivity extends ABVContentViewActivity {
	private final static String TAG = "ContentViewActivity";

	/** スクロール状態 */
	enum ScrollStatus {
		/**
		 * Starting value of mScrollStatus. onScroll later sets SCROLL and an accepted onFling sets
		 * FLING.
		 */
		NONE,
		SCROLL,
		FLING
	}

	/** VideoView */
	private static final int VIDEOVIEW = 100;
	/** WebView */
	private static final int WEBVIEW = 200;
	/** Preview */
	private static final int PREVIEW = 300;

	/**
	 * The map is static, so every instance of this activity shares it. onCreate clears it, so a
	 * newly created viewer starts empty and drops entries left by an earlier one.
	 */
	public static HashMap<Long, EnqueteLayout> enqueteMap = new HashMap<Long, EnqueteLayout>();

	private ContentJSON mContentJSON;
	/**
	 * These are read from outline.json, link.json and pageInfo.json in mContentDir only when the
	 * content is a PDF. For unzipped content they stay null.
	 */
	private PDFIndexInfoJSON mPDFIndexInfoJSON;
	private PDFLinkJSON mPDFLinkJSON;
	private PageInfoJSON mPageInfoJSON;
	private TaskHotspotJSON mTaskHotspotJSON;

	private ABVMediaPlayer contentBGMPlayer;
	/**
	 * Packed ARGB value: alpha 0x80 (about half opacity) over full red and full blue, giving a
	 * translucent magenta.
	 */
	private static final int HIGHLIGHT_COLOR = 0x80FF00FF;

	private PageScrollView mPageScrollView;
	/**
	 * Starts at 1 and is overwritten in onCreate by the PDF's countPages() or the JSON's
	 * getTotalPageNum(). Page indices are zero-based, so the last page is mAllPageCount - 1, as
	 * the marking navigation checks.
	 */
	private int mAllPageCount = 1;
	private RelativeLayout mPageNumberLayout;
	private ImageView mLargeImageView;
	private MarkingLayout mMarkingLayout;
	private RelativeLayout mContentWrapLayout;
	private LinearLayout mScaleZoomLayout;
	private ThumbnailSeekBarLayout mSeekBarLayout;
	protected ImageButton btnMoveOrClickToggleIcon;
	protected ImageButton  btnPinToggleIcon;
	protected ImageButton btnHideTaskDirectBtn;
	private ToggleButton tbtnMarking;
	private ImageButton mHistoryBtn;
	private ImageButton mExitBtn;
	private ImageButton mLinkOriginalBackBtn;
	private ImageButton mBtnMeetingRoomSetting;
	private ImageButton mBtnRemoteStart;
	private ProgressBar m_progress;
	protected ImageButton btnScaleZoom01;
	protected ImageButton btnScaleZoom02;
	protected ImageButton btnScaleZoom03;
	protected ImageButton btnScaleZoomPlus;
	protected ImageButton btnScaleZoomMinus;

	private MmainLayout mMainLayout;
	private View mToolBar;
	private View subscriberToolBar;
	private RelativeLayout overlapLayout;
	private ListView resultListView;
	private ToggleButton slide;
	private EnqueteLayout enqueteLayout;
	private FullVideoView fullVideoView;
	private ProjectTaskLayout projectTaskLayout;
	private TapMediaPlayer tapPlayer;
	private ContentDto mContentDto;
	private SharedPreferences pref;
	public ValueCallback<Uri[]> mUploadMessage;

	private GestureDetector mActivityGestureDetector;
	private ScaleGestureDetector mActivityScaleDetector;

	private ContentPageDao contentPageDao = AbstractDao.getDao(ContentPageDao.class);

	private ScrollStatus mScrollStatus = ScrollStatus.NONE;
	/**
	 * Horizontal start-minus-end distance of the latest scroll, so it is positive when the finger
	 * moves left. For example, 500 to 200 gives 300.
	 */
	private float mScrollDistance;
	private float mMinDistance;
	private int mLThumViewSize;

	private boolean isSeeking = false;
	private boolean isMarking = false;
	private boolean isVideoMax = false;

	/**
	 * Memory budget for one page's images, set once in onCreate from the VM heap limit.
	 */
	private long availableImageBytePerPage;
	private boolean addPageViewFinish;
	private boolean smoothScrollToFinish;

	private boolean isLandscapeView;
	private boolean hasMultiPages;
	private boolean preViewFlg;

	private boolean isAnotherViewOpenFlg = false;

	private Dialog mSearchDialog;
	private List<String> mSearchWordList = null;

	private Bitmap baseBitmap = null;

	/**
	 * Delay in milliseconds between a marking-driven moveTo and rebuilding the marking layout on
	 * the new page.
	 */
	private int intervalAddOrRemovePage = 200;

	private boolean contentLinkStatus = false;
	private boolean isEnquete = false;
	private boolean isEnqueteLeft = false;
	private boolean isEnqueteFullScreen;

	private boolean isDisallowMovePage = false;
	private boolean isOpenedProjectTask = false;

	// Touch 関連の iVar
	private boolean touchFlg = false;
	private boolean playTapSoundFlg = false;
	private boolean moveBtnFlg = false;

	/** ページ最終判定用フラグ */
	private boolean mEndFlg = false;

	// BGM 関連の iVar
	/** ページ設定BGM/SE */
	private boolean pageBgmFlg = false;
	/** 背景音（BGM設定）の有無判定フラグ  */
	private boolean contentsBgmFlg = false;
	/** 背景音ファイル名 */
	private String contentsBgmFilePath = null;
	/** ページ毎のBGMファイルパス */
	private SparseArray<String> pageBGMPathList;
	/** ページ設定BGM/SE Player */
	private ABVMediaPlayer pageBGMPlayer;
	/** ページ設定BGM/SE 前回再生ファイル名 */
	private String preSoundFilePath;

	/**
	 * Stays null for unzipped content. For PDF content a null core after initPdf aborts onCreate
	 * through initError.
	 */
	private FoxitPdfCore mFoxitPdfCore = null;
	private PdfImageProvider mPdfImageProvider = null;

	/**
	 * Base page size shared by all pages. For a PDF it is page 0's size, otherwise the width and
	 * height from the content JSON. isLandscapeView is derived from it.
	 */
	private Size mBaseFileSize;

	private ConcurrentHashMap<Long, View> objectIdButtonMap = new ConcurrentHashMap<Long, View>();

	/**
	 * Becomes true only when onCreate reaches its end. Every early return through initError leaves
	 * it false.
	 */
	private boolean onCreateFinish = false;

	private SparseArray<ZoomRelativeLayout> mShowPageLayout = new SparseArray<ZoomRelativeLayout>();

	private boolean testMode = false;

	public boolean isEnqueteOpening = false;

	public boolean mShowPinFlg = true;

	public boolean mMoveTaskFlg = false;

	public boolean mScaleFlg = false;

	// 検索時のエラーコード
	private boolean searchErrorFlag = false;
	private int searchErrorCode = 0;

	private ArrayList<ContentPageDto> pageDtoList = new ArrayList<ContentPageDto>();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Logs before super.onCreate, using the id that getContentId already provides at this
		// point.
		Logger.i(TAG, "[onCreate]:contentId=" + getContentId());
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// These lists are created before any early return, so onResume's loop over mPageActionList
		// still finds a non-null list even when loading fails.
		pageBGMPathList = new SparseArray<String>();
		mPageActionList = new ArrayList<PageActionList>();
		mMarkingViewList = new ArrayList<MarkingView>();

		mActivityGestureDetector = new GestureDetector(getApplicationContext(),
				mGestureListener);

		mActivityScaleDetector = new ScaleGestureDetector(
				getApplicationContext(), mScaleListener);

		pref = PreferenceManager.getDefaultSharedPreferences(this);

		// Clearing the static map here stops enquete layouts from a previously opened viewer
		// leaking into this one.
		enqueteMap.clear();

		// get json object from contentDir
		try {
			// In reader mode the stored contentId is first converted with
			// ContentLogic.getCmsContentId before the JSON is looked up.
			if (ABVEnvironment.getInstance().isReader == true) {
				mContentJSON = contentLogic.getContentInfoJson(mContentDir,
						ContentLogic.getCmsContentId(contentId));
			} else {
				mContentJSON = contentLogic
						.getContentInfoJson(mContentDir, contentId);
			}
		} catch (IOException e) {
			Logger.e(TAG, "getContentInfoJson failed. contentDir="
					+ mContentDir, e);
		} catch (JSONException e) {
			Logger.e(TAG, "getContentInfoJson failed. contentDir="
					+ mContentDir, e);
		}
		// Both caught exceptions leave mContentJSON null, so this single check covers read
		// failures, parse failures and a null result alike.
		if (mContentJSON == null) {
			Logger.e(TAG, "Content JSON Data is Null.contentDir="
					+ mContentDir);
			initError();
			return;
		}

		if (mContentJSON.isPdf()) {
			try {
				mPDFIndexInfoJSON = new PDFIndexInfoJSON(
						FileUtil.readTextFile(mContentDir
								+ "/outline.json"));

				mPDFLinkJSON = new PDFLinkJSON(FileUtil
						.readTextFile(mContentDir
								+ "/link.json"));

				mPageInfoJSON = new PageInfoJSON(FileUtil
						.readTextFile(mContentDir
								+ "/pageInfo.json"));

				// Task hotspot data is loaded only for project PDFs, after the three shared PDF
				// JSON files have been read.
				if(isProjectPdf()){
					getTaskHotspotJSON();
				}

			} catch (IOException e) {
				Logger.e(TAG, "read json failed.", e);
				initError();
				return;
			} catch (OutOfMemoryError e) {
				ABVToastUtil.showMakeText(getApplicationContext(),
						R.string.OUT_OF_MEMORY, Toast.LENGTH_SHORT);
				Logger.e(TAG, "[OutOfMemoryError]", e);
				initError();
				return;
			} catch (JSONException e) {
				Logger.e(TAG, "read json failed.", e);
				initError();
				return;
			}
			String fileName = mContentJSON.getPdfFileName();
			if(Logger.isDebugEnabled()){
				// lastIndexOf returns -1 when the file name has no dot. The value is only logged.
				Logger.d(TAG, "[onCreate]:fileName=%s, lastIndex=%s",
						fileName,fileName.lastIndexOf("."));
			}
			try {
				mFoxitPdfCore = initPdf(fileName);
			} catch (Exception e) {
				Logger.e(TAG, "initPdf error.", e);
			}

			if(mFoxitPdfCore == null){
				initError();
				return;
			}
			// Load pdf.
			try {
				// The document is opened first without a password. A true result sends the code to
				// a second load using the password saved in the downloaded content info. If no
				// password was saved, viewing is aborted.
				if (mFoxitPdfCore.loadPDFDoc(null)) {
					DownloadedContentInfoJSON downloadedContentInfoJSON = ContentFileUtil
							.getDownloadedContentInfoJSON(contentId);

					if (downloadedContentInfoJSON.pdfPassword != null) {
						mFoxitPdfCore.loadPDFDoc(downloadedContentInfoJSON.pdfPassword
								.getBytes());
					} else {
						Logger.e(TAG,
								"pdfPassword is null. contentId="
										+ contentId);
						initError();
						return;
					}
				}
			} catch (PDFException e) {
				Logger.e(TAG, "FoxitPdfCore load failed.", e);
				initError();
				return;
			} catch (Exception e) {
				Logger.e(TAG, "read json failed.", e);
				initError();
				return;
			}

			try {
				// Page 0's size becomes the base size for every page, and countPages fixes how
				// many pages can be shown.
				mAllPageCount = mFoxitPdfCore.countPages();
				mBaseFileSize = new Size(mFoxitPdfCore.getPageSize(0));
			} catch (PDFException e) {
				Logger.e(TAG, "FoxitPdfCore getPageSize failed.", e);
				initError();
				return;
			}

			// A mismatch only logs a warning. The PDF's own page count stays in mAllPageCount.
			if (mAllPageCount != mContentJSON.getPageCount()) {
				Logger.w(TAG, "PDF page count is not equal Json Page Count");
			}
		} else { // unzipped
			// Unzipped content takes both its size and its page count straight from the content
			// JSON, with no file opened.
			int width = mContentJSON.getWidth();
			int height = mContentJSON.getHeight();
			mBaseFileSize = new Size(width, height);
			mAllPageCount = mContentJSON.getTotalPageNum();
		}

		// Landscape only when the page is strictly wider than tall. For example, 1024x768 gives
		// true, while a square page gives false.
		isLandscapeView = mBaseFileSize.width > mBaseFileSize.height;

		// get available size per page
		// available = maxMemory * 0.8 / 3

		long maxMemory = Runtime.getRuntime().maxMemory();
		Logger.i(TAG, "maxMemory=" + maxMemory);
		// Worked example: a 256 MiB heap (268435456 bytes) gives 268435456 * 0.8 / 3 ≈ 71582788
		// bytes per page after the cast truncates the fraction.
		availableImageBytePerPage = (long) (maxMemory * 0.8 / 3);

		// get content dto
		mContentDto = AbstractDao.getDao(ContentDao.class).getContent(
				contentId);

		// ui init or restore
		try {
			// The UI is built only after the JSON, the document, the sizes and mContentDto are
			// ready. Any exception while building it is treated like a load failure.
			onCreateUIProcess(false);
		} catch (Exception e) {
			Logger.e(TAG, "onCreateUIProcess error.", e);
			initError();
			return;
		}

		// The preference defaults to true, so the marking toggle is changed only when false has
		// been stored.
		Boolean displayMarking = PreferenceUtil.get(ContentViewActivity.this, "displayMarking", true);
		if(!displayMarking) {
			tbtnMarking.setChecked(false);
		}

		onCreateFinish = true;

		// The read log is prepared only after setup has fully succeeded, so failed opens are never
		// logged as reads.
		AbstractLogic.getLogic(ContentReadingLogLogic.class).prepareContentReadLog(contentId,
				signageMode);

		clearInteractiveTimer();

	}

	@Override
	protected void onResume() {
		Logger.i(TAG, "onResume");
		super.onResume();

		// Runs on every resume, including the first, so the current page's BGM or SE restarts
		// after the app returns to the foreground.
		playPageBGMSound(mCurrentPageNumber);

		// Start (re-start) ContentRead log.
		ContentLogUtil.getInstance().startContentPageReadLog(contentId,
				readingLogId, mCurrentPageNumber);

		// Copies the current readingLogId into every video mount, video change and 3D image
		// action. Their logs then belong to the read log session started just above.
		for (PageActionList pActionList : mPageActionList) {

			for (VideoMountAction action : pActionList.arrayVideoMount) {
				action.readingLogId = readingLogId;
			}
			for (VideoMountAction action : pActionList.arrayVideoChange) {
				action.readingLogId = readingLogId;
			}
			for (Action3DImageView action : pActionList.array3DImage) {
				action.readingLogId = readingLogId;
			}
		}
	}

	@Override
	public void finish() {
		Logger.i(TAG, "finish");
		// Saves the last viewed page before super.finish, so reopening the content can return to
		// this page.
		contentDao.updateLastViewedPage(getContentId(), mCurrentPageNumber);
		setPortraitIfNormal();

		//リモートのマーキングファイルを消す
		ContentMarkingFileHelper helper = new ContentMarkingFileHelper();
		// The remote marking file for this content is deleted on every finish, whichever path
		// leads here.
		helper.deleteRemoteMarkingFile(contentId);

		super.finish();
	}

	/**
	 * Releases viewer resources and finishes this activity, then closes the other viewers. In
	 * check mode with linked content only the linked viewers are closed; otherwise all content
	 * viewers are closed. A promoter-launched viewer then returns to the home screen.
	 */
	protected void exitActivity() {
		Logger.d(TAG, "exitActivity");
		releaseInit();
		finish();
		if (ABVEnvironment.getInstance().isABookCheck()
				&& isLinkedContent) {
			ActivityHandlingHelper
					.getInstance().finishAllLinkContentViewActivity();
		} else {
			ActivityHandlingHelper
					.getInstance().finishAllContentViewActivity(
							false);
		}


		if (isMoveToHomeWhenCallingByPromoter()) {
			Intent intent = new Intent(this, HomeUIActivity.class);
			startActivity(intent);
		}
	}

	/** ページ操作配列 */
	private ArrayList<PageActionList> mPageActionList;

	/** マーキングで使う配列 */
	private List<MarkingView> mMarkingViewList;

	private long mLastActionButtonClickTime = 0;

	/**
	 * 画面スクロールに関する処理 ScaleListener.
	 */
	private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			Logger.d(TAG, "--------------scale begin");
			// Public flag that stays true between scale begin and scale end, so other code can
			// tell a pinch is in progress.
			mScaleFlg = true;
			return super.onScaleBegin(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			mScaleFlg = false;
			Logger.d(TAG, "--------------scale end");
		}
	};

	/**
	 * 画面スクロールに関する処理 GestureListener.
	 */
	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
			// While the thumbnail seek bar is being dragged, scrolls never move pages.
			if (mSeekBarLayout != null && mSeekBarLayout.isSeeking()){
				return false;
			}

			// A full-screen enquete takes all scroll input away from page navigation.
			if(isEnquete
					&& isEnqueteFullScreen){
				return false;
			}
			// isDisallowMovePage and isSeeking each swallow exactly one scroll and then reset, so
			// the next scroll is handled normally.
			if (isDisallowMovePage ) {
				isDisallowMovePage = false;
			}else if (isSeeking) {
				isSeeking = false;
			} else {
				// Video keeps playing while the page is zoomed or an enquete is opening, because
				// the scroll then pans or belongs to the enquete rather than turning the page.
				if(!mPageScrollView.isZooming() && !isEnqueteOpening){
					stopVideo();
				}
				if (e1 != null && e2 != null) {
					mScrollDistance = e1.getX() - e2.getX();
				}
				mScrollStatus = ScrollStatus.SCROLL;
				Logger.d(TAG, "[SimpleOnGestureListener]:[onScroll]:mScrollDistance=" + mScrollDistance);
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// 直前のイベントから700ms以内のフリックは無視する
			if (System.currentTimeMillis() - mFromOverEventPointTime < 700L) {
				return false;
			}

			// This runs before the enquete and disallow checks, so a fling that is then refused
			// can still stop the video.
			if(!mPageScrollView.isZooming() && !isEnqueteOpening){
				stopVideo();
			}
			if(isEnquete
					&& isEnqueteFullScreen){
				return false;
			}
			// Unlike onScroll, the flag is left set here, so flings stay refused until something
			// else clears it.
			if (isDisallowMovePage) {
				isDisallowMovePage = true;
			} else if (isSeeking) {
				isSeeking = false;
			} else {
				Logger.v(TAG, "[SimpleOnGestureListener]:[onFling]");
				if (e1 != null && e2 != null) {
					// The page move is decided from the fling's start and end x positions, and is
					// skipped when either event is missing.
					scrollToPage(e1.getX(), e2.getX());
				}
				mScrollStatus = ScrollStatus.FLING;
				// Recording the time only on an accepted fling is what spaces page flips at least
				// 700 ms apart.
				mFromOverEventPointTime = System.currentTimeMillis();
				return true;
			}
			return false;
		}
	};

	/**
	 * 権限のないコンテンツの通知を受けて警告ダイアログを表示する
	 */
	private UnAuthorizedContentListener unAuthorizedContentListener = new UnAuthorizedContentListener() {
		@Override
		public void unAuthorizedContentNotification(String message) {
			showUnAuthorizedContentWarningDialog(message);
		}
	};

	/**
	 * マーキング画面からのページ移動
	 */
	private MovePageInterface movePageListener = new MovePageInterface() {
		// Moves one page forward, then waits intervalAddOrRemovePage ms before redrawing the
		// marking layout on the new page. Back is enabled because a previous page now exists. Next
		// is disabled on the last index; for example, with 10 pages, landing on index 9 disables
		// it.
		@Override
		public void nextPage() {
			showProgressPopup();
			moveTo(1);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mMarkingLayout.setBackPageStatus(true);
					if (mCurrentPageNumber >= mAllPageCount - 1) {
						mMarkingLayout.setNextPageStatus(false);
					}
					closeMarkingLayout();
					showMarkingLayout();
					closeProgressPopup();
				}
			}, intervalAddOrRemovePage);
		}

		@Override
		public void backPage() {
			showProgressPopup();
			moveTo(-1);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mMarkingLayout.setNextPageStatus(true);
					// Index 0 is the first page, so reaching it disables the back button, while
					// next is re-enabled after any backward move.
					if (mCurrentPageNumber <= 0) {
						mMarkingLayout.setBackPageStatus(false);
					}
					closeMarkingLayout();
					showMarkingLayout();
					closeProgressPopup();
				}
			}, intervalAddOrRemovePage);
		}
	};

	//Scroll時に演出をキャンセルするために時間
	private long mFromOverEventPointTime = System.currentTimeMillis();

	public static final int THUMB_STICK_SIZE = 10 ;

}

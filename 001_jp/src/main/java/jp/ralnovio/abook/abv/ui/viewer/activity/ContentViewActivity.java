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
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.foxit.sdk.PDFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import jp.ralnovio.abook.abv.bl.acms.client.json.DownloadedContentInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.MarkingJson;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ActionInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ContentJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.LocationJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.MediaInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.PDFLinkJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.PageInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.PageObjectJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.TaskHotspotJSON;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.exception.ExceptionHandler;
import jp.ralnovio.abook.abv.bl.common.exception.SearchLogicException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.ContentFileUtil;
import jp.ralnovio.abook.abv.bl.common.util.JsonUtil;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentPageDao;
import jp.ralnovio.abook.abv.bl.download.ContentFileExtractor;
import jp.ralnovio.abook.abv.bl.dto.ContentBookmarkDto;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.ContentPageDto;
import jp.ralnovio.abook.abv.bl.dto.ContentSearchDto;
import jp.ralnovio.abook.abv.bl.dto.ProjectTaskDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentReadingLogLogic;
import jp.ralnovio.abook.abv.bl.logic.ContractLogic;
import jp.ralnovio.abook.abv.bl.logic.EnqueteLogic;
import jp.ralnovio.abook.abv.cl.environment.DeviceInfo;
import jp.ralnovio.abook.abv.cl.helper.ContentMarkingFileHelper;
import jp.ralnovio.abook.abv.cl.helper.PreferenceHelper;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.cl.util.AndroidStringUtil;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.cl.util.ContentLogUtil;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.PDFFileProvider;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.common.appinfo.AppColor;
import jp.ralnovio.abook.abv.ui.common.appinfo.options.Options;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.dialog.OverlayDialog;
import jp.ralnovio.abook.abv.ui.common.helper.ABVViewUnbindHelper;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.common.util.ClipboardUtil;
import jp.ralnovio.abook.abv.ui.common.view.ABVEditText;
import jp.ralnovio.abook.abv.ui.common.view.ABVPopupListWindow;
import jp.ralnovio.abook.abv.ui.common.vo.Size;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.helper.ABookCheckWebViewHelper;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.abook.abv.ui.see.Interface.MovePageInterface;
import jp.ralnovio.abook.abv.ui.see.Interface.UnAuthorizedContentListener;
import jp.ralnovio.abook.abv.ui.signage.dto.MoveContentPage;
import jp.ralnovio.abook.abv.ui.viewer.adapter.ContentBookmarkAdapter;
import jp.ralnovio.abook.abv.ui.viewer.adapter.ContentSearchPageAdapter;
import jp.ralnovio.abook.abv.ui.viewer.adapter.PDFIndexDialog;
import jp.ralnovio.abook.abv.ui.viewer.adapter.PDFIndexInfoJSON;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.FoxitPdfCore;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PDFPageView;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PdfImageProvider;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PdfThumbnailProvider;
import jp.ralnovio.abook.abv.ui.viewer.view.ABVMediaPlayer;
import jp.ralnovio.abook.abv.ui.viewer.view.Action3DImageView;
import jp.ralnovio.abook.abv.ui.viewer.view.ActionButton;
import jp.ralnovio.abook.abv.ui.viewer.view.ActionImageView;
import jp.ralnovio.abook.abv.ui.viewer.view.ActionProjectTaskCode;
import jp.ralnovio.abook.abv.ui.viewer.view.ActionProjectTaskPin;
import jp.ralnovio.abook.abv.ui.viewer.view.EnqueteLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.EnqueteWebView;
import jp.ralnovio.abook.abv.ui.viewer.view.FullVideoView;
import jp.ralnovio.abook.abv.ui.viewer.view.MarkingLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.MarkingView;
import jp.ralnovio.abook.abv.ui.viewer.view.PageScrollView;
import jp.ralnovio.abook.abv.ui.viewer.view.PageView;
import jp.ralnovio.abook.abv.ui.viewer.view.ProjectTaskLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.ThumbnailSeekBarLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.ZoomRelativeLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.action.ImageChangeAction;
import jp.ralnovio.abook.abv.ui.viewer.view.action.PageActionList;
import jp.ralnovio.abook.abv.ui.viewer.view.action.RichTextHtmlAction;
import jp.ralnovio.abook.abv.ui.viewer.view.action.TapMediaPlayer;
import jp.ralnovio.abook.abv.ui.viewer.view.action.VideoMountAction;
import jp.ralnovio.adf.net.http.HttpDownloadSimpleNotification;
import jp.ralnovio.adf.net.http.HttpDownloadState;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.FileUtil;
import jp.ralnovio.adf.util.StringUtil;
import org.json.adf.JSONArray;
import org.json.adf.JSONException;
import org.json.adf.JSONObject;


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

	/*
	 * Shows paged content as full-screen page views placed side by side in a horizontal scroll view,
	 * and adapts its toolbars and overlay to the current remote-meeting state. A configuration change
	 * tears down the whole view tree and calls onCreateUIProcess again. That method sizes the screen,
	 * builds the layouts, toolbar, seek bar and remote overlay, then calls addFirstPages.
	 * addFirstPages picks the start page, scrolls to it and loads the neighbouring pages. touchFlg is
	 * shared by two asynchronous callbacks and stays set until both of them have run.
	 */
	/*
	 * Most view fields are recreated on every rebuild, so a reference held across
	 * onConfigurationChanged points at a discarded view.
	 */

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Stays false for the whole rebuild and becomes true only after any open enquete has been
		// restored at the end.
		onCreateFinish = false;
		isEnqueteOpening = false;

		// The popup is anchored to toolbar views that are about to be thrown away, so it is
		// dismissed first.
		if (mShowedPopupWindow != null && mShowedPopupWindow.isShowing()) {
			mShowedPopupWindow.dismiss();
		}

		// A finishing activity skips the rebuild, but the enquete check below still runs.
		if (!mActivityFinishFlg) {
			Logger.d("ContentViewActivity", "[onConfigurationChanged]:newConfig=" + newConfig);
			// Cached page layouts were sized for the old orientation, so they are dropped before
			// new ones are built.
			mShowPageLayout.clear();

			isVideoMax = false;

			// 動画停止
			stopVideo();

			// 動画View削除
			if (fullVideoView != null) {
				fullVideoView.close();
				fullVideoView = null;
			}

			if (mContentWrapLayout != null) {
				removeViews();
			}

			if (mPageScrollView != null) {
				mPageScrollView.removeAllViews();
			}

			removeLargeThumView();

			if (mMainLayout != null) {
				mMainLayout.removeAllViews();
			}

			// Page actions belong to the removed page views and are registered again when pages
			// are re-added.
			mPageActionList.clear();

			// 画面再生
			onCreateUIProcess(true);
		}

		// The WebView and its action info are taken out before removeAllViews, so the same WebView
		// instance is handed back to showEnqueteLayout.
		if (isEnquete && enqueteLayout != null) {
			EnqueteWebView webView = enqueteLayout.getWebView();
			ActionInfoJSON actionInfoJSON = enqueteLayout.getActionInfoJSON();
			enqueteLayout.removeAllViews();

			// アンケート再生
			showEnqueteLayout(webView, actionInfoJSON);
		} else {
			isEnquete = false;
		}

		onCreateFinish = true;
	}

	/**
	 * Order matters here. configureSize must come first because mDisplaySize feeds the scroll
	 * width and the seek bar. createToolBar must run before initRemoteLayout, which looks up
	 * btn_exitMeeting in mToolBar. initRemoteLayout must precede configureRemote, which uses
	 * overlapLayout.
	 */
	private void onCreateUIProcess(final boolean isRotation) {
		Logger.i(ContentViewActivity.class.getSimpleName(), "mCurrentPageNumber="
				+ mCurrentPageNumber);

		// サイズ初期化
		configureSize();

		// Main Layout
		mMainLayout = new MmainLayout(getApplicationContext());
		SurfaceView surfaceView = new SurfaceView(this);
		// Zero-by-zero layout params, so the surface takes no visible space.
		ViewGroup.LayoutParams surfaceViewlp = new ViewGroup.LayoutParams(0, 0);
		mMainLayout.addView(surfaceView, surfaceViewlp);

		// コンテンツ Wrap Layout
		mContentWrapLayout = new RelativeLayout(getApplicationContext());

		// ページ切り替え スクロールビュー
		mPageScrollView = new PageScrollView(getApplicationContext());
		mPageScrollView.setHorizontalScrollBarEnabled(false);
		// スクロールビューにコンテンツ Wrap Layoutを追加
		ViewGroup.LayoutParams scrollWrapLayoutLp = new ViewGroup.LayoutParams(
				mAllPageCount * mDisplaySize.width, ViewGroup.LayoutParams.MATCH_PARENT);
		// Each page gets one screen-width slot; with 3 pages at 1280 px the wrap layout is 3840 px
		// wide and page n starts at n × 1280.
		mPageScrollView.addView(mContentWrapLayout, scrollWrapLayoutLp);

		// インタラクティブの場合の制御
		if (isInteractiveMode && (mContentDto.disableSwipe)){
			// A fixed scroll view does not change pages by swiping; the remote code sets and
			// clears the same flag.
			mPageScrollView.setFixFlag(true);
		}

		RelativeLayout.LayoutParams scrollParams = createParam(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		scrollParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		// ページ切り替え スクロールビューをメインレイアウトに追加
		mMainLayout.addView(mPageScrollView, scrollParams);

		createToolBar();

		//ラージサムネイルView
		hasMultiPages = mAllPageCount > 1;
		//複数ページがあり、インタラクティブモードでない場合
		if (hasMultiPages && !isInteractiveMode) {
			// Large Thum枠 Layout
			mPageNumberLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.page_number,
					null);

			// The seek bar is 70 dp tall, or 35 dp on normal-size screens.
			int height = (int) (70 * getResources().getDisplayMetrics().density);

			if (isNormalSize()) {
				height = (int) (35 * getResources().getDisplayMetrics().density);
			}

			// Keeps a 200:70 aspect ratio; at density 2 the height is 140 px and the large
			// thumbnail is 400 px wide.
			mLThumViewSize = (int) (height * 200f / 70f);
			// テンプレートのサムネイルView
			mSeekBarLayout = new ThumbnailSeekBarLayout(this,
					mFoxitPdfCore, getContentId(), mAllPageCount,
					isLandscapeView, mDisplaySize.width, mDisplaySize.height, isNormalSize(), mPageNumberLayout);
			mSeekBarLayout.setId(R.id.seekbar_layout_id);
			mSeekBarLayout.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams layoutParams = createParam(ViewGroup.LayoutParams.MATCH_PARENT,
					height);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mMainLayout.addView(mSeekBarLayout, layoutParams);

			//ページ枠
			mPageNumberLayout.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams lp = createParam(ViewGroup.LayoutParams.MATCH_PARENT,
					(int) (convertDensitySize(50) + 0.5f));
			lp.setMargins(0, 0, 0, 10);
			// Needs the id set on the seek bar above, otherwise the ABOVE rule has nothing to
			// anchor to.
			lp.addRule(RelativeLayout.ABOVE, mSeekBarLayout.getId());
			mMainLayout.addView(mPageNumberLayout, lp);
		}

		if (isProjectPdf()) {
			createScaleZoomBar();
		}

		// Viewひょうじ
		setContentView(mMainLayout);

		// コントウビュー追加
		addFirstPages(isRotation);

		// The remote overlay and cursor handling exist only in non-interactive mode;
		// configureRemote depends on overlapLayout from initRemoteLayout.
		if (!isInteractiveMode) {
			//リモートレイアウト初期化
			initRemoteLayout();
			// An enabled cursor mode is switched off on each rebuild: false is stored under
			// cursorEnable and the slide toggle is checked.
			if (isCursorModeEnable()) {
				initCursorModeOff();
			}
			configureRemote();

			// Marking that was open before the rebuild is reopened on the new layout, with the
			// flag cleared before the call.
			if (isMarking) {
				isMarking = false;
				showMarkingLayout();
			}
		}

		// 背景音再生
		try {
			// A JSON error in the content BGM is logged and shown as a toast, and the rest of
			// setup still continues.
			moveCheckContentBGM();
		} catch (JSONException bgmJsonExp) {
			Logger.e(ContentViewActivity.class.getSimpleName(), "moveCheckContentBGM error.",
					bgmJsonExp);
			handleErrorMessageToast(String.format(getString(R.string.C_E_CONTENT_2001), "bgm"));
		}

		// ページBGM再生
		if (pageBgmFlg) {
			playPageBGMSound(mCurrentPageNumber);
		}

		// addFirstPages paused the provider while the layout was being built; it resumes only
		// here, after everything is in place.
		if (mPdfImageProvider != null)
			mPdfImageProvider.setPauseTask(false);

		if (isProjectPdf()) {
			createCheckToolbar();
			commonConfigureRemote();
			// Records whether the project task panel is showing once the check toolbar has been
			// set up.
			isOpenedProjectTask = projectTaskLayout.getVisibility() == View.VISIBLE;
		}
	}

	private void configureSize() {
		// Runs before anything else in the rebuild, so mDisplaySize reflects the current
		// orientation.
		setDisplaySize();

		if (isInteractiveMode) {
			PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
			mDisplaySize = preferenceHelper.getDisplaySizeForSignage(mDisplaySize);
		}

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);// 画面の大きさを取得
		// Physical screen width in inches: width in pixels divided by horizontal dpi.
		double x = metrics.widthPixels / metrics.xdpi;
		// 当たり判定の幅の計算
		if (isInteractiveMode && x >= 10) {
			// Large interactive screens (10 inches or wider) use a fixed 50 dp threshold.
			// Otherwise the threshold is a third of the display width, integer-divided: 1000 px
			// gives 333.
			mMinDistance = getPixelFromDp(50);
		} else {
			mMinDistance = mDisplaySize.width / 3;
		}
	}

	/**
	 * Fills a page-sized ARGB_8888 bitmap with one colour for pages that have no image file.
	 */
	private Bitmap createBackgroundForNoFile(Size pageSize) {
		Bitmap main = Bitmap.createBitmap(pageSize.width, pageSize.height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(main);
		Paint paint = new Paint();
		// Only a six-character RRGGBB string is used; "FF8000" gives r=255, g=128, b=0 with the
		// alpha from the JSON. Null or any other length falls back to opaque white.
		if (mContentJSON.getBackgroundColor() != null
				&& mContentJSON.getBackgroundColor().length() == 6) {
			int r = Integer.parseInt(mContentJSON.getBackgroundColor().substring(0, 2), 16);
			int g = Integer.parseInt(mContentJSON.getBackgroundColor().substring(2, 4), 16);
			int b = Integer.parseInt(mContentJSON.getBackgroundColor().substring(4, 6), 16);
			paint.setARGB(mContentJSON.getBackgroundAlpha(), r, g, b);
		} else {
			paint.setColor(Color.WHITE);
		}
		canvas.drawRect(new RectF(0, 0, pageSize.width, pageSize.height), paint);

		return main;
	}

	//region Remote

	@Override
	public void configureRemote() {
		// configureCursorMode runs first and may fix scrolling; the branches below then override
		// it. Not connected leaves the viewer unlimited. Connected but not subscribed also
		// unlimits, turns cursor mode off, switches the exit button and frees scrolling.
		// Subscribed and paused unlimits, frees scrolling and turns off remote drawing. Subscribed
		// and not paused shows the overlay, hides the toolbar and slide toggle, and locks
		// scrolling.
		configureCursorMode();
		if (meetingManager.isConnected()) {
			if (meetingManager.isSubscribed()) {
				if (meetingManager.isPaused()) {
					unlimitViewer();
					mPageScrollView.setFixFlag(false);
					mMainLayout.setRemoteDraw(false);
				} else {
					limitViewer();
					slide.setVisibility(View.INVISIBLE);
					mPageScrollView.setFixFlag(true);
				}
				// In both subscribed states the remote-start button replaces the exit and history
				// buttons.
				mBtnRemoteStart.setVisibility(View.VISIBLE);
				mExitBtn.setVisibility(View.INVISIBLE);
				mHistoryBtn.setVisibility(View.GONE);
			} else {
				unlimitViewer();
				initCursorModeOff();
				switchMeetingExitButton();
				mPageScrollView.setFixFlag(false);
			}
		} else {
			unlimitViewer();
		}
	}

	private void initCursorModeOff() {
		//カーソルモード禁止
		PreferenceUtil.put(this, "cursorEnable", false);
		//スライドモードにしておく
		slide.setChecked(true);
	}

	private void configureCursorMode() {
		if (isCursorModeEnable()) {
			slide.setVisibility(View.VISIBLE);
			// While the cursor is in use, page scrolling is locked so touches do not move the
			// page.
			mPageScrollView.setFixFlag(true);
		} else {
			slide.setVisibility(View.GONE);
		}
	}

	private void limitViewer() {
		// The full-screen overlay takes every touch, so the viewer cannot be operated while
		// following a remote session.
		mToolBar.setVisibility(View.INVISIBLE);
		overlapLayout.setVisibility(View.VISIBLE);
		if (mSeekBarLayout != null) {
			mSeekBarLayout.setVisibility(View.INVISIBLE);
		}
	}

	private void unlimitViewer() {
		// The exit and history buttons below are only ever switched to VISIBLE here; if their
		// option is not 1 they keep whatever visibility they had.
		overlapLayout.setVisibility(View.GONE);
		mBtnRemoteStart.setVisibility(View.GONE);
		if (meetingManager.isSubscribed()) {
			mBtnMeetingRoomSetting.setVisibility(View.GONE);
		}
		// Submitter時はABookCheckの場合のみ非表示
		if (meetingManager.isSendable()) {
			// For a sendable participant the meeting-room button is hidden only when the service
			// option and the environment both report ABookCheck.
			if (ABVDataCache.getInstance().serviceOption.isABookCheck() && ABVEnvironment.getInstance().isABookCheck()) {
				mBtnMeetingRoomSetting.setVisibility(View.GONE);
			} else {
				mBtnMeetingRoomSetting.setVisibility(View.VISIBLE);
			}
		}
		int menuExit = Options.getInstance(this).getViewerMenuExit();
		if (menuExit == 1
				&& !isProjectPdf()) {
			mExitBtn.setVisibility(View.VISIBLE);
		}
		int menuHistory = Options.getInstance(this).getViewerMenuHistory();
		if (menuHistory == 1 && !ABVEnvironment.getInstance().isABookCheck()) {
			mHistoryBtn.setVisibility(View.VISIBLE);
		}
	}

	private void initRemoteLayout() {
		// Rebuilt on every rebuild, so the tap timestamp kept by its listener starts again at
		// zero.
		overlapLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams params =
				createParam(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		subscriberToolBar = getLayoutInflater().inflate(R.layout.content_view_remote_toolbar, null);
		subscriberToolBar.setVisibility(View.GONE);
		RelativeLayout.LayoutParams toolbarParams =
				createParam(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		overlapLayout.addView(subscriberToolBar, toolbarParams);
		overlapLayout.setOnTouchListener(new View.OnTouchListener() {
			private long prevTime;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Logger.v(ContentViewActivity.class.getSimpleName(), "overlap onTouch");

					// 連続タップは無視する
					if (System.currentTimeMillis() - prevTime < 300) {
						return true;
					}
					prevTime = System.currentTimeMillis();

					TranslateAnimation anim;
					if (subscriberToolBar.getVisibility() == View.GONE) {
						subscriberToolBar.setVisibility(View.VISIBLE);
						anim = new TranslateAnimation(0, 0, -subscriberToolBar.getHeight(), 0);
						Logger.d("ContentViewActivity",
								"[singleTapMotion]:[subscriberToolBar]:VISIBLE");

						// ページ数表示
						if (!meetingManager.isSubscribed() && hasMultiPages) {
							if (mPageNumberLayout != null) {
								mPageNumberLayout.setVisibility(View.VISIBLE);
							}
						}
					} else {
						subscriberToolBar.setVisibility(View.GONE);
						Logger.d("ContentViewActivity",
								"[singleTapMotion]:[subscriberToolBar]:GONE");
						anim = new TranslateAnimation(0, 0, 0, -subscriberToolBar.getHeight());
						// シークバーとページ数を非表示に設定
						if (mSeekBarLayout != null) {
							mSeekBarLayout.setVisibility(View.INVISIBLE);
						}
						if (mPageNumberLayout != null) {
							mPageNumberLayout.setVisibility(View.INVISIBLE);
						}
					}
					anim.setDuration(500);
					return true;
			}
		});
		mMainLayout.addView(overlapLayout, params);

		TextView titleTxt = (TextView) subscriberToolBar.findViewById(R.id.txt_content_title);
		titleTxt.setText(mContentDto.contentName);

		ImageButton exitBtn = (ImageButton) subscriberToolBar.findViewById(R.id.btn_exit);
		exitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.v(ContentViewActivity.class.getSimpleName(), "exit onClick");
				showMeetingExitDialog();
			}
		});

		final ImageButton meetingRoomSettingBtn =
				(ImageButton) subscriberToolBar.findViewById(R.id.btn_meetingroom_setting);
		meetingRoomSettingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.v(ContentViewActivity.class.getSimpleName(), "meetingRoomSettingBtn onClick");
				// Kept in mShowedPopupWindow so that a configuration change can dismiss it.
				mShowedPopupWindow =
						new ABVPopupListWindow(ContentViewActivity.this,
								R.layout.popup_meetingroom_setting);
				mShowedPopupWindow.setWidth(getRDimensionSize(R.dimen.popup_size_xlarge));
				CheckedTextView markingShare = (CheckedTextView) mShowedPopupWindow
						.findViewById(R.id.checkedMarkingShare);
				// マーキング共有 非表示
				markingShare.setVisibility(View.GONE);

				CheckedTextView markingAutoSave =
						(CheckedTextView) mShowedPopupWindow
								.findViewById(R.id.checkedMarkingAutoSave);
				final boolean isMarkingAutoSave =
						PreferenceUtil.get(ContentViewActivity.this,
								"meetingMarkingAutoSaveFlag", false);
				markingAutoSave.setChecked(isMarkingAutoSave);
				markingAutoSave.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckedTextView checkedTextView = (CheckedTextView) v;
						// CheckedTextView does not toggle itself on click, so the state is flipped
						// and saved by hand.
						boolean isChecked = !checkedTextView.isChecked();
						checkedTextView.setChecked(isChecked);
						put("meetingMarkingAutoSaveFlag", isChecked);
					}
				});

				mShowedPopupWindow.showAsDropDown(v);
			}
		});
		if (ABVDataCache.getInstance().serviceOption.isABookCheck()
				&& ABVEnvironment.getInstance().isABookCheck()) {
			meetingRoomSettingBtn.setVisibility(View.GONE);
		}

		ImageButton promoteBtn = (ImageButton) subscriberToolBar.findViewById(R.id.btn_promote);
		promoteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.v(ContentViewActivity.class.getSimpleName(), "promote onClick");
				// When getSeeRoomMemberInfo returns 1, a warning is shown and no promote request
				// is sent.
				if (getABVApplication().getSeeRoomMemberInfo() == 1) {
					showWarningDialog(getString(R.string.can_not_promotion));
				} else {
					sendPromoteRequest();
					subscriberToolBar.setVisibility(View.GONE);
				}
			}
		});

		ImageButton remotePauseBtn =
				(ImageButton) subscriberToolBar.findViewById(R.id.btn_remote_pause);
		remotePauseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.v(ContentViewActivity.class.getSimpleName(), "remoteOnOff onClick");
				// With paused set, configureRemote takes the paused branch: the overlay goes away
				// and scrolling is freed. Open marking is then closed; otherwise every marking
				// view is reloaded.
				meetingManager.setPaused(true);
				configureRemote();
				if (isMarking) {
					closeMarkingLayout();
				} else {
					for (MarkingView markingView : mMarkingViewList) {
						markingView.reLoad();
					}
				}
			}
		});

		// Looked up in mToolBar, so createToolBar must already have run.
		exitMeetingBtn = (ImageButton) mToolBar.findViewById(R.id.btn_exitMeeting);
		exitMeetingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.v(ContentViewActivity.class.getSimpleName(), "exit onClick");
				showMeetingExitDialog();
			}
		});
	}

	public void showWarningDialog(String message) {
		ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, getString(R.string.calling), message);
		dialog.setPositiveButton(R.string.ok, null);
		dialog.show();
	}
	//endregion

	/** ページ追加 */
	private void addFirstPages(boolean isRotation) {
		// touchFlg is cleared only by whichever of the two callbacks below finishes second. Each
		// sets its own done flag and checks the other's.
		touchFlg = true;
		addPageViewFinish = false;
		smoothScrollToFinish = false;

		Intent intent = getIntent();
		// The intent extra is removed so that later rebuilds ignore it.
		int jumpPage = intent.getIntExtra("page", -1);

		intent.removeExtra("page");

		// A non-zero current page, for example after rotation, wins over the extra. Otherwise the
		// extra is clamped: with 10 pages, 12 becomes 9 and the default -1 becomes 0.
		if (mCurrentPageNumber != 0) {
			jumpPage = mCurrentPageNumber;
		} else {
			if (jumpPage >= mAllPageCount) {
				jumpPage = mAllPageCount - 1;
			} else if (jumpPage < 0) {
				jumpPage = 0;
			}
		}

		if (mContentJSON.isPdf() && getResources().getBoolean(R.bool.pdf_image_output)) {

			// Created once and reused; on a rebuild, pending work is cancelled instead. The
			// provider stays paused until onCreateUIProcess finishes.
			if (mPdfImageProvider == null) {
				mPdfImageProvider = new PdfImageProvider(mFoxitPdfCore);
			} else {
				mPdfImageProvider.cancelAll(false);
			}
			if (hasMultiPages && !isInteractiveMode) {
				mSeekBarLayout.setPdfImageProvider(mPdfImageProvider);
			}
			mPdfImageProvider.setPauseTask(true);

			Size imageSize = mDisplaySize;
			// Signage content on a signage service renders PDF images at the size from preferences
			// rather than the display size.
			if (ABVDataCache.getInstance().serviceOption.isSignage()
					&& mContentDto.signage == 1){
				PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
				imageSize = preferenceHelper.getPdfImageSize(mDisplaySize);
			}

			mPdfImageProvider.createImage(contentId, jumpPage, imageSize);
		}


		Logger.d("ContentViewActivity", "jumpPage=" + jumpPage);
		mCurrentPageNumber = jumpPage;

		// 移動履歴追加
		getABVApplication().setMoveStack(getContentId(), mCurrentPageNumber);

		// ページ対応のRelativeLayoutを取得して追加
		addPageView(mCurrentPageNumber, isRotation);
		// The neighbouring pages load 500 ms later, next page first and then previous, each only
		// if it exists; on page 0 of 3 only page 1 is added.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mAllPageCount > mCurrentPageNumber + 1) {
					int nextPageNumber = mCurrentPageNumber + 1;
					// ページ対応のRelativeLayoutを取得して追加
					addPageView(nextPageNumber);
				}
				if (mCurrentPageNumber > 0) {
					int previousPageNumber = mCurrentPageNumber - 1;
					// ページ対応のRelativeLayoutを取得して追加
					addPageView(previousPageNumber);
				}
				addPageViewFinish = true;
				if (smoothScrollToFinish) {
					touchFlg = false;
				}
			}
		}, 500);

		// Posted so it runs after layout; page 2 on a 1080 px screen scrolls to x = 2160.
		mPageScrollView.post(new Runnable() {
			@Override
			public void run() {
				mPageScrollView.smoothScrollTo(mCurrentPageNumber * mDisplaySize.width, 0);
				smoothScrollToFinish = true;
				if (addPageViewFinish) {
					touchFlg = false;
				}
			}
		});
	}

	/**
	 * SharedPreferencesにboolean値を保存
	 */
	private void put(String key, boolean value) {
		// commit writes synchronously and blocks until the value is stored.
		pref.edit().putBoolean(key, value).commit();
	}

	/*
	 * Builds the content viewer's top toolbar. It inflates the toolbar hidden, wires a click handler
	 * for each button, and hides the buttons that the Options menu flags, project-PDF mode, the check
	 * environment or the meeting connection rule out. The handlers read shared activity state such as
	 * mCurrentPageNumber, mShowedPopupWindow, meetingManager, bookmarkLogic and contentLogic when they
	 * are clicked, not when the toolbar is built. createToolBar dereferences mContentDto, mContentJSON
	 * and mMainLayout, so these must be set before it runs. The popup menus are rebuilt on every
	 * click, so their items always match the current preferences and favorite state.
	 */
	/*
	 * Content viewer screen; the members here hold the toolbar views and the content state that the
	 * toolbar handlers read.
	 */

    /**
     * Order matters: the toolbar is inflated first so every findViewById resolves, it is added to
     * mMainLayout only after all handlers are wired, and the linked-content block at the end
     * overrides earlier visibility choices, so it must stay last.
     */
    private void createToolBar() {
        mToolBar = getLayoutInflater().inflate(R.layout.content_view_toolbar, null);
        mToolBar.setVisibility(View.GONE);

        mExitBtn = (ImageButton) mToolBar.findViewById(R.id.btn_exit);
        mExitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("ContentViewActivity", "[exit] click!!");
                exitActivity();
            }
        });
        // The exit button is hidden when the exit menu option is 0 or in project-PDF mode.
        if (Options.getInstance(this).getViewerMenuExit() == 0 || isProjectPdf()) {
            mExitBtn.setVisibility(View.GONE);
        }

        mLinkOriginalBackBtn = (ImageButton) mToolBar.findViewById(R.id.btn_link_original_back);
        mLinkOriginalBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("ContentViewActivity", "[btn_link_original_back] click!!");
                goToBack();
            }
        });

        mHistoryBtn = (ImageButton) mToolBar.findViewById(R.id.btn_history_list);
        mHistoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistoryList(v);
            }
        });

        // History is also hidden whenever the environment is the check edition, whatever the
        // option says.
        if (Options.getInstance(this).getViewerMenuHistory() == 0 || ABVEnvironment.getInstance().isABookCheck()) {
            mHistoryBtn.setVisibility(View.GONE);
        }

        ImageButton indexListBtn = (ImageButton) mToolBar.findViewById(R.id.btn_index_list);
        // The button appears if either the bookmark or the index option equals 1, outside
        // project-PDF mode; which entries appear is decided on each click.
        if ((Options.getInstance(this).getViewerMenuBookmark() == 1 || Options.getInstance(this).getViewerMenuIndex() == 1) && !isProjectPdf()) {
            indexListBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mShowedPopupWindow = new ABVPopupListWindow(ContentViewActivity.this);
                    if (isNormalSize()) {
                        mShowedPopupWindow.setWidth(getRDimensionSize(R.dimen.popup_size_normal));
                    } else {
                        mShowedPopupWindow.setWidth(getRDimensionSize(R.dimen.popup_size_large));
                    }
                    // Example: bookmark=1 and index=1 on PDF content gives [bookmark, index]; on
                    // non-PDF content only [bookmark]; with bookmark=0 on non-PDF content the list
                    // is empty.
                    final List<String> menuNameList = new ArrayList<String>();
                    if (Options.getInstance(ContentViewActivity.this).getViewerMenuBookmark() == 1) {
                        menuNameList.add(getRString(R.string.bookmark));
                    }
                    if (Options.getInstance(ContentViewActivity.this).getViewerMenuIndex() == 1 && mContentJSON.isPdf()) {
                        menuNameList.add(getRString(R.string.index));
                    }
                    mShowedPopupWindow.setRepresentNames(menuNameList);
                    mShowedPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            // Items are matched by their label, not by position, because the
                            // list's makeup varies with the options and content type.
                            if (menuNameList.get(position).equals(getRString(R.string.bookmark))) {
                                showBookmarkDialog();
                            } else if (menuNameList.get(position).equals(getRString(R.string.index))) {
                                try {
                                    showPDFIndexkDialog();
                                } catch (JSONException e) {
                                    Logger.e("ContentViewActivity", "PDFIndexDialog error.", e);
                                    // A parse failure of the PDF index shows a content error
                                    // toast, with "idx" formatted into the message, instead of the
                                    // dialog.
                                    handleErrorMessageToast(String.format(getString(R.string.C_E_CONTENT_2001), "idx"));
                                }
                            }
                            // The popup is dismissed after any item, including the failed index
                            // path.
                            mShowedPopupWindow.dismiss();
                        }
                    });
                    mShowedPopupWindow.showAsDropDown(v);
                }
            });
        } else {
            indexListBtn.setVisibility(View.GONE);
        }

        mBtnMeetingRoomSetting = (ImageButton) mToolBar.findViewById(R.id.btn_meetingroom_setting);
        // Meeting room settings need a live meeting connection at build time and a marking option
        // of exactly 1; a later connection does not re-enable the button.
        if (meetingManager.isConnected() && Options.getInstance(this).getViewerMenuMarking() == 1 && !isProjectPdf()) {
            mBtnMeetingRoomSetting.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Logger.v("ContentViewActivity", "mBtnMeetingRoomSetting onClick");
                    mShowedPopupWindow = new ABVPopupListWindow(ContentViewActivity.this, R.layout.popup_meetingroom_setting);
                    mShowedPopupWindow.setWidth(getRDimensionSize(R.dimen.popup_size_xlarge));
                    
                    CheckedTextView checkedMarkingShare = ((CheckedTextView)mShowedPopupWindow.findViewById(R.id.checkedMarkingShare));
                    // Each checkbox starts from its persisted flag, and a missing flag defaults to
                    // false.
                    checkedMarkingShare.setChecked(PreferenceUtil.get(ContentViewActivity.this,"chairmanMarkingShareFlag",false));
                    checkedMarkingShare.setOnClickListener(new View.OnClickListener() {
        				
        				@Override
        				public void onClick(View v) {
        					
        					CheckedTextView checkedText = (CheckedTextView) v;
        					
        					// The click does not toggle the CheckedTextView by itself; the handler
        					// inverts the state, shows it and stores it.
        					boolean nowFlag = !checkedText.isChecked();
        					checkedText.setChecked(nowFlag);
        					// The new value is written under the same key that PreferenceUtil.get
        					// reads when the popup is next opened.
        					ContentViewActivity.this.put("chairmanMarkingShareFlag",nowFlag);
        					
        				}
        			});
                    
                    CheckedTextView checkedMarkingAutoSave = ((CheckedTextView)mShowedPopupWindow.findViewById(R.id.checkedMarkingAutoSave));
                    checkedMarkingAutoSave.setChecked(PreferenceUtil.get(ContentViewActivity.this,"meetingMarkingAutoSaveFlag",false)); // デフォルトは自動保存しない
                    checkedMarkingAutoSave.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                        	CheckedTextView checkedText = (CheckedTextView) v;

                        	boolean nowFlag = !checkedText.isChecked();
                        	checkedText.setChecked(nowFlag);
        					// Stored under "meetingMarkingAutoSaveFlag", the key read above, so
        					// the popup reopens showing the last choice.
        					ContentViewActivity.this.put("meetingMarkingAutoSaveFlag",nowFlag);
                        	
                        }
                    });
                    mShowedPopupWindow.showAsDropDown(v);
                }
            });
        } else {
            mBtnMeetingRoomSetting.setVisibility(View.GONE);
        }
        // Applied after the branch above, so it hides the button even when a meeting is connected,
        // if both the service option and the environment are the check edition.
        if (ABVDataCache.getInstance().serviceOption.isABookCheck() && ABVEnvironment.getInstance().isABookCheck()) {
            mBtnMeetingRoomSetting.setVisibility(View.GONE);
        }

        ImageButton searchBtn = (ImageButton) mToolBar.findViewById(R.id.btn_search);
        // Search needs the option equal to 1 and no project-PDF mode; non-PDF content hides it
        // again further down.
        if (Options.getInstance(this).getViewerMenuSearch() == 1 && !isProjectPdf()) {
            searchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSearchListDialog(null);
                }
            });
        } else {
            searchBtn.setVisibility(View.GONE);
        }

        ImageButton markingBtn = (ImageButton) mToolBar.findViewById(R.id.btn_marking);
        // Any non-zero marking option enables this button, unlike the meeting-room check, which
        // needs exactly 1.
        if (Options.getInstance(this).getViewerMenuMarking() != 0 && !isProjectPdf()) {
            markingBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (isEnquete) {
                        showEnqueteMessageDialog();
                    } else {
                        showMarkingLayout();
                    }
                }
            });
        } else {
            markingBtn.setVisibility(View.GONE);
        }

        TextView titleView = (TextView) mToolBar.findViewById(R.id.txt_content_title);
        titleView.setText(mContentDto.contentName);

        // Captured once as a final value for the bookmark handler; the page number, by contrast,
        // is read at click time.
        final long bookContentId = getContentId();

        final ImageButton bookmarkBtn = (ImageButton) mToolBar.findViewById(R.id.btn_bookmark);
        if (Options.getInstance(this).getViewerMenuBookmark() == 1 && !isProjectPdf()) {
            bookmarkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d("ContentViewActivity", "mCurrentPageNumber=" + mCurrentPageNumber);
                    // Unauthorized content only shows a warning, and no bookmark is added or
                    // removed.
                    if (mContentDto.isUnAuthorizedContent) {
                        showUnAuthorizedContentWarningDialog(getString(R.string.bookmark_unusabke));
                    } else {
                        // Toggles the bookmark for the current page: an existing bookmark is
                        // deleted at once; otherwise one is inserted and its thumbnails are
                        // cached.
                        if (isExistBookmark(mCurrentPageNumber)) {
                            Logger.d("ContentViewActivity", "ic_bookmark_off");
                            bookmarkLogic.deleteContentBookmark(bookContentId, mCurrentPageNumber);
                            bookmarkBtn.setBackgroundResource(R.drawable.ic_bookmark_off);
                        } else {
                            Logger.d("ContentViewActivity", "ic_bookmark_on");
                            // Thumbnail rendering runs on the executor, so the bookmark insert and
                            // the button update below do not wait for it.
                            CommonExecutor.execute(new Runnable() {
                                @Override
                                public void run() {

                                    // サムネイルキャッシュ用
                                    PdfThumbnailProvider pdfThumbnailProvider = new PdfThumbnailProvider(getApplicationContext(), mFoxitPdfCore, getContentId(), isNormalSize());
                                    pdfThumbnailProvider.setPdfImageProvider(mPdfImageProvider);
                                    pdfThumbnailProvider.setIsLandscape(isLandscapeView);

                                    try {
                                        // Both variants of the boolean flag are rendered so both
                                        // are cached; the bitmaps themselves are not kept and are
                                        // recycled at once.
                                        Bitmap bitmap = pdfThumbnailProvider.getThumbnail(mCurrentPageNumber, true);
                                        Bitmap subBitmap = pdfThumbnailProvider.getThumbnail(mCurrentPageNumber, false);
                                        bitmap.recycle();
                                        subBitmap.recycle();

                                    } catch (Exception e) {
                                        Logger.e("ContentViewActivity", "PdfThumbnailProvider", e);
                                        // The error toast is posted through handler because this
                                        // catch runs on the executor thread.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ErrorMessage.showErrorMessageToast(getApplicationContext(), ErrorCode.E107);
                                            }
                                        });
                                    }

                                }
                            });

                            // The bookmark is keyed by content id and current page number; it is
                            // inserted on the UI thread, whether or not the thumbnail work
                            // succeeds.
                            ContentBookmarkDto contentBookmarkDto = new ContentBookmarkDto();
                            contentBookmarkDto.contentId = bookContentId;
                            contentBookmarkDto.pageNum = mCurrentPageNumber;
                            bookmarkLogic.insertContentBookmark(contentBookmarkDto);
                            bookmarkBtn.setBackgroundResource(R.drawable.ic_bookmark_on);
                            // The drop animation gives visual feedback that a bookmark was added;
                            // deletion only swaps the icon.
                            Animation contentViewDown = AnimationUtils.loadAnimation(
                                    getApplicationContext(),
                                    R.anim.content_view_down);
                            bookmarkBtn.startAnimation(contentViewDown);
                        }
                    }
                }
            });
        } else {
            bookmarkBtn.setVisibility(View.GONE);
        }

        subMenuBtn = (ImageButton) mToolBar.findViewById(R.id.btn_sub_menu);
        if (!isProjectPdf()) {
            // The sub-menu is wired if any one of favorite, PDF text copy, cursor, share or PDF
            // mail is enabled.
            if (Options.getInstance(this).getFilerFavorite() == 1 || (Options.getInstance(this).getViewerMenuTextcopy() == 1 && mContentJSON.isPdf()) || Options.getInstance(this).getViewerMenuCursor() == 1
                    || Options.getInstance(this).getViewerMenuShare(contentId) == 1 || Options.getInstance(this).getViewerMenuPdfSendMail(getContentId()) == 1) {
                subMenuBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mShowedPopupWindow = new ABVPopupListWindow(ContentViewActivity.this);
                        if (isNormalSize()) {
                            mShowedPopupWindow.setWidth(getRDimensionSize(R.dimen.popup_size_normal));
                        } else {
                            mShowedPopupWindow.setWidth(getRDimensionSize(R.dimen.popup_size_large));
                        }

                        final List<String> menuNameList = new ArrayList<String>();
                        // i counts the entries added, and each optional entry records its own
                        // position. Entries not added keep -1, which never equals a clicked
                        // position (0 or more). Example: favorite hidden, text copy on a PDF and
                        // cursor enabled give textCopyIndex=0 and cursorIndex=1, so clicking
                        // position 1 toggles the cursor.
                        int i = 0;
                        int favoriteIndex = -1;
                        int textCopyIndex = -1;
                        int cursorIndex = -1;
                        int pdfSendMailIndex = -1;
                        int contentShare = -1;
                        int backToPhoneCall = -1;

                        // Favorite state is read once per popup opening; the click handler sets
                        // the opposite state and picks the toast text from this snapshot.
                        final boolean isExist = contentLogic.isExsitContentFavorite(getContentId());

                        if (isShowFavoriteItem()) {
                            if (isExist) {
                                menuNameList.add(getRString(R.string.remove_favorite_content));
                            } else {
                                menuNameList.add(getRString(R.string.add_favorite_content));
                            }
                            favoriteIndex = i++;
                        }
                        if (Options.getInstance(ContentViewActivity.this).getViewerMenuTextcopy() == 1
                                && mContentJSON.isPdf()) {
                            menuNameList.add(getRString(R.string.text_copy));
                            textCopyIndex = i++;
                        }
                        if (Options.getInstance(ContentViewActivity.this).getViewerMenuCursor() == 1) {
                            // The label names the action the click will perform: "OFF" while
                            // cursor mode is enabled, "ON" otherwise.
                            String isValid = isCursorModeEnable() ? "OFF" : "ON";

                            menuNameList.add(getRString(R.string.cursor) + isValid);
                            cursorIndex = i++;
                        }
                        if (Options.getInstance(ContentViewActivity.this).getViewerMenuShare(contentId) == 1) {
                            ContentDto contentDto = AbstractDao
                                    .getDao(ContentDao.class)
                                    .getContent(contentId);

                            // Sharing is offered only in the business edition or when the stored
                            // content has a share URL; the content row is re-read from the DAO
                            // here and again on click.
                            if (ABVDataCache.getInstance().serviceOption.isBizEdition() || hasShareUrl(contentDto)) {
                                menuNameList.add(getRString(R.string.content_share));
                                contentShare = i++;
                            }
                        }
                        if (Options.getInstance(ContentViewActivity.this).getViewerMenuPdfSendMail(getContentId()) == 1) {
                            menuNameList.add(getRString(R.string.pdf_mail));
                            pdfSendMailIndex = i++;
                        }
                        if (SeePreferenceHelper.getInstance().isCalling()) {
                            menuNameList.add(getString(R.string.back_call_screen));
                            backToPhoneCall = i++;
                        }
                        mShowedPopupWindow.setRepresentNames(menuNameList);

                        // The positions are copied into final locals so the anonymous listener can
                        // capture them.
                        final int favoriteItemPos = favoriteIndex;
                        final int textCopyPos = textCopyIndex;
                        final int cursorPos = cursorIndex;
                        final int contentShareItemPos = contentShare;
                        final int pdfSendMailItemPos = pdfSendMailIndex;
                        final int backToPhoneCallItemPos = backToPhoneCall;

                        mShowedPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                if (position == favoriteItemPos) {
                                    contentLogic.setFavoriteContent(getContentId(), !isExist);
                                    if (isExist) {
                                        ABVToastUtil.showMakeText(getApplicationContext(), AndroidStringUtil.format(getApplicationContext(), R.string.favorite_delete_complete, R.string.favorite), Toast.LENGTH_SHORT);
                                    } else {
                                        ABVToastUtil.showMakeText(getApplicationContext(), AndroidStringUtil.format(getApplicationContext(), R.string.favorite_add_complete, R.string.favorite), Toast.LENGTH_SHORT);
                                    }
                                } else if (position == textCopyPos) {
                                    showTextDialog(mCurrentPageNumber);
                                } else if (position == cursorPos) {
                                    // Flips the persisted "cursorEnable" preference. Setting the
                                    // slider to the inverse fires its change listener, which
                                    // updates the scroll fix flag and may notify the meeting, and
                                    // configureCursorMode then applies the new mode.
                                    boolean before = PreferenceUtil.get(ContentViewActivity.this, "cursorEnable", false);
                                    boolean after = !before;

                                    PreferenceUtil.put(ContentViewActivity.this, "cursorEnable", after);

                                    // カーソルのスライダーの変更
                                    slide.setChecked(after ? false : true);
                                    // カーソルモードの変更
                                    configureCursorMode();
                                } else if (position == contentShareItemPos) {

                                    ContentDto contentDto = AbstractDao
                                            .getDao(ContentDao.class)
                                            .getContent(contentId);

                                    doWithContentShare(contentDto);

                                } else if (position == pdfSendMailItemPos) {
                                    // PDF mail checks the contract service first, then the
                                    // per-content send flag, and only then opens the send dialog;
                                    // any exception is only logged, and the popup still closes.
                                    try {
                                        ContractLogic contractLogic = AbstractLogic.getLogic(ContractLogic.class);
                                        DownloadedContentInfoJSON downloadedContentInfoJSON = ContentFileUtil.getDownloadedContentInfoJSON(getContentId());
                                        if (!contractLogic.getPdfSendMail()) {
                                            ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(ContentViewActivity.this, getString(R.string.pdf_mail), getString(R.string.mail_no_service));
                                            dialog.setNegativeButton(R.string.ok, null);
                                            dialog.show();
                                        } else if (!downloadedContentInfoJSON.pdfSendMailFlg) {
                                            ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(ContentViewActivity.this, getString(R.string.pdf_mail), getString(R.string.mail_no_content));
                                            dialog.setNegativeButton(R.string.ok, null);
                                            dialog.show();
                                        } else {
                                            showPdfSendMailDialog(downloadedContentInfoJSON);
                                        }
                                    } catch (Exception e) {
                                        Logger.e("ContentViewActivity", "error", e);
                                    }
                                } else if (position == backToPhoneCallItemPos) {
                                    showPhoneScreen();
                                }
                                mShowedPopupWindow.dismiss();
                            }
                        });

                        mShowedPopupWindow.showAsDropDown(subMenuBtn);
                    }
                });
            } else {
                // With no sub-menu option enabled, the button keeps its place in the layout but is
                // collapsed to zero width and has no listener.
                subMenuBtn.getLayoutParams().width = 0;
            }
        } else {
            subMenuBtn.setVisibility(View.GONE);
        }

        // slide is assigned here, after the sub-menu handler that calls slide.setChecked; that
        // handler only runs on a click, after this method has finished.
        slide = (ToggleButton) mToolBar.findViewById(R.id.tbtn_slide);
        if (!isProjectPdf()) {
            slide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {

                    // Checked means cursor mode off, so the scroll view is fixed only when the
                    // slider is unchecked; the same inverted value is broadcast as isCursorMode
                    // with the current page if the meeting can send.
                    mPageScrollView.setFixFlag(!isChecked);

                    if (meetingManager.isSendable()) {
                        JSONObject value = new JSONObject();
                        value.put("isCursorMode", !isChecked);

                        meetingManager.sendWs("cursorMode", getContentId(), mCurrentPageNumber, null, value);
                    }
                }
            });
        } else {
            slide.setVisibility(View.GONE);
        }

        // マーキングの表示切り替え
        tbtnMarking = (ToggleButton) mToolBar.findViewById(R.id.tbtn_marking);
        if (!isProjectPdf()) {

            tbtnMarking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {

                    // The choice is persisted before it is applied, so the visibility survives a
                    // reopen of the viewer.
                    PreferenceUtil.put(ContentViewActivity.this, "displayMarking", isChecked);
                    setMarkingViewVisibility(isChecked);
                }
            });
        } else {
            tbtnMarking.setVisibility(View.GONE);
        }

        // 遠隔ページに戻すボタン
        mBtnRemoteStart = (ImageButton) mToolBar.findViewById(R.id.btn_remote_start);
        if (!isProjectPdf()) {

            mBtnRemoteStart.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Resuming the remote page un-pauses the meeting, hides the page-number
                    // overlay, reapplies the remote configuration and reloads every marking view
                    // to match.
                    meetingManager.setPaused(false);

                    mPageNumberLayout.setVisibility(View.INVISIBLE);

                    configureRemote();

                    for (MarkingView markingView : mMarkingViewList) {
                        markingView.reLoad();
                    }
                }
            });
        } else {
            mBtnRemoteStart.setVisibility(View.GONE);
        }

        // The toolbar spans the full width at the top of the main layout, with its height wrapping
        // its content.
        RelativeLayout.LayoutParams params = createParam(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mMainLayout.addView(mToolBar, params);

        // Search is hidden for non-PDF content even if the option enabled it above.
        if (!mContentJSON.isPdf()) {
            searchBtn.setVisibility(View.GONE);
        }

        if (isProjectPdf()) {
            // PDFプロジェクトの場合のみプログレスバーを取得
            m_progress = (ProgressBar) mToolBar.findViewById(R.id.refresh_prog);
        }

        // A択で紐付けコンテンツを表示している場合
        if (ABVEnvironment.getInstance().isABookCheck() && isLinkedContent) {
            // For linked content of type pdf, none or other, the toolbar is cut down to the exit
            // button, restyled as a first-back button, plus the link back button; other content
            // types keep the normal toolbar.
            ContentDto dto = AbstractDao.getDao(ContentDao.class).getContent(contentId);
            if ("pdf".equals(dto.contentType) || "none".equals(dto.contentType) || "other".equals(dto.contentType)) {
                mExitBtn.setBackgroundResource(R.drawable.btn_first_back);
                mLinkOriginalBackBtn.setVisibility(View.VISIBLE);

                mHistoryBtn.setVisibility(View.GONE);

                indexListBtn.setVisibility(View.GONE);

                mBtnMeetingRoomSetting.setVisibility(View.GONE);

                searchBtn.setVisibility(View.GONE);

                markingBtn.setVisibility(View.GONE);

                titleView.setVisibility(View.GONE);

                bookmarkBtn.setVisibility(View.GONE);

                subMenuBtn.setVisibility(View.GONE);

                tbtnMarking.setVisibility(View.GONE);

                mBtnRemoteStart.setVisibility(View.GONE);

            }
        }

    }

	/*
	 * Shows a document's pages in a horizontal page scroller, routes touch input between pinch zoom,
	 * gestures and page snapping, toggles the toolbar, seek bar and page counter on single taps, and
	 * offers the PDF by mail through a content provider URI. Each touch passes through
	 * dispatchTouchEvent, which pauses PDF image loading while the event runs. The event is then sent
	 * whole to the views (marking or maximized video), to the current page layout (while scaling) or
	 * to the gesture detector, and the scroller is snapped to a page on release. The back key checks,
	 * in order, maximized video, marking, survey, full screen video and meeting before leaving.
	 * onDestroy stops media, ends the page read log, releases page views and cancels pending PDF image
	 * tasks.
	 */
	/*
	 * The flags isMarking, isEnquete, isVideoMax, isInteractiveMode and mScaleFlg choose which branch
	 * touch, tap and back key handling take, so each must reflect the current mode.
	 */

	/**
	 * The local file path is used only to measure the PDF's size. What is mailed is the content
	 * URI under this package's pdffileprovider authority, so the receiving app reads the file
	 * through the provider rather than by path.
	 */
	private void showPdfSendMailDialog(final DownloadedContentInfoJSON contentInfo) {

		// メール送信
		final String pdfFileName = mContentJSON.getPdfFileName();
		final String filePath = mContentDir + "/" + pdfFileName;
		final File sendPDF = new File(filePath);

		final Uri uri = Uri.parse("content://" + getPackageName() + ".pdffileprovider/" + contentId + "/" + pdfFileName);
		ABookAlertDialog dialog;
		// Files over 20971520 bytes (20 × 1024 × 1024) get only an OK notice and nothing is sent.
		// A missing file has length 0, so it takes the send branch.
		if (sendPDF.length() > 20971520L) {
			dialog = AlertDialogUtil.createAlertDialog(
					ContentViewActivity.this,
					getString(R.string.pdf_mail),
					getString(R.string.mail_size_over));
			// A null listener means OK only dismisses the notice.
			dialog.setPositiveButton(R.string.ok,
					null);
		} else {
			dialog = AlertDialogUtil.createAlertDialog(
					ContentViewActivity.this,
					getString(R.string.pdf_mail),
					getString(R.string.mail_submit));
			dialog.setNegativeButton(R.string.cancel,
					null);
			dialog.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							sendPDF(contentInfo, uri);
						}
					});
		}
		dialog.show();
	}

	/**
	 * The expiry is stored in a static field of PDFFileProvider, so it is shared with the
	 * provider. It is set to now plus 60 minutes before the intent starts, giving the mail app
	 * that window to read the attachment.
	 */
	private void sendPDF(DownloadedContentInfoJSON contentInfo, Uri uri) {
		// １時間後に期限切れにする
		PDFFileProvider.expired = DateTimeUtil.add(new Date(), DateTimeUtil.DateUnit.Minute, 60);
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("plain/text");
		//件名を付ける
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, contentInfo.contentName);
		//本文を付ける
		sendIntent.putExtra(Intent.EXTRA_TEXT, contentInfo.contentName+getResources().getString(R.string.send_to));
		//PDFファイルを添付する
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		// The subject is the content name, the body is the name followed by the send_to string,
		// and the attachment is the provider URI.
		startActivity(sendIntent);
	}

	/**
	 * Shows (VISIBLE) or removes from layout (GONE) every marking view. When the meeting can send,
	 * it also broadcasts {"action":"VISIBLE"} or {"action":"INVISIBLE"} on the "marking" channel
	 * with the content id and current page, so other participants can follow the same state.
	 */
	private void setMarkingViewVisibility(boolean isVisibility) {
		for(MarkingView marking : mMarkingViewList) {
			if(isVisibility) {
				marking.setVisibility(View.VISIBLE);
			} else {
				marking.setVisibility(View.GONE);
			}
		}
		// 会議中は表示・非表示を送信する
		if(meetingManager.isSendable()) {
			JSONObject msgJSON = new JSONObject();
			if(isVisibility) {
				msgJSON.put("action", "VISIBLE");
			} else {
				msgJSON.put("action", "INVISIBLE");
			}
			meetingManager.sendWs("marking", Long.valueOf(contentId), Integer.valueOf(mCurrentPageNumber), null, msgJSON);
		}
	}

	/**
	 * Draws a speech bubble bitmap mLThumViewSize wide and mLThumViewSize + y + 10 tall. The
	 * rounded body fills the top mLThumViewSize + y pixels, and the last 10 are left for a
	 * downward arrow. For example, size 200 and y 40 give a 200×250 bitmap whose body ends at 240
	 * with the arrow tip at 250. The view is added to mMainLayout at margins l, t, and
	 * removeLargeThumView detaches the view held in mLargeImageView.
	 */
	public void createLargeThumView(int pageNum, int l, int t, int arrowMarginLeft, int y, Drawable drawable) {
		int insideBorderSize = 10;

		Bitmap bg = Bitmap.createBitmap(mLThumViewSize, mLThumViewSize + y + insideBorderSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bg);

		// draw background of Large thumbnail
		Paint paint = new Paint();
		paint.setColor(0xD025120C);
		paint.setAntiAlias(true);
		RectF thumbRect = new RectF(0, 0, mLThumViewSize, mLThumViewSize + y);
		canvas.drawRoundRect(thumbRect, 10, 10, paint);

		//draw arrow
		Path path = new Path();
		// The arrow's base spans 20 px, from arrowMarginLeft − 10 to arrowMarginLeft + 10, along
		// the body's bottom edge, and its tip lies 10 px lower at arrowMarginLeft.
		path.moveTo(arrowMarginLeft - 10, mLThumViewSize + y);
		path.lineTo(arrowMarginLeft, mLThumViewSize + y + insideBorderSize);
		path.lineTo(arrowMarginLeft + 10, mLThumViewSize + y);
		path.close();
		canvas.drawPath(path, paint);

		//draw page number
		Paint paintFront = new Paint();
		paintFront.setColor(Color.WHITE);
		paintFront.setTextSize(15);
		String pageNumberStr = "Page " + (pageNum+1);
		// pageNum is zero-based, so it is shown plus one. The x position centres the text roughly
		// by allowing 4 px per half character: "Page 12" (7 chars) in a 200 px bubble starts at
		// 100 − 28 = 72. The y position is halfway through the extra height y and is raised 13 px
		// in landscape.
		canvas.drawText(pageNumberStr, mLThumViewSize/2 - pageNumberStr.length()*4, mLThumViewSize + y/2 - (isLandscapeView?13:0), paintFront);

		// draw small thumbnail
		drawable.draw(canvas);

		mLargeImageView = new ImageView(this);
		mLargeImageView.setImageBitmap(bg);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mLThumViewSize, mLThumViewSize + y + insideBorderSize);
		params.setMargins(l, t, 0, 0);
		mMainLayout.addView(mLargeImageView, params);
	}

	/**
	 * Does nothing when no large thumbnail is shown. Clearing the image before removal drops the
	 * ImageView's hold on the bubble bitmap.
	 */
	public void removeLargeThumView() {
		if(mLargeImageView != null) {
			mLargeImageView.setImageDrawable(null);
			mMainLayout.removeView(mLargeImageView);
			mLargeImageView = null;
		}
	}

	@Override
	protected void allReset() {
		if(isEnquete) {
			isEnquete = false;
			mMainLayout.removeView(enqueteLayout);
		}
		stopSound();
		stopVideo();
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private RelativeLayout.LayoutParams createParam(int width, int height) {
		return new RelativeLayout.LayoutParams(width, height);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Logger.d("ContentViewActivity", "KeyEvent.KEYCODE_BACK");
			if (ABVEnvironment.getInstance().isABookCheck() && mProjectId != null && mProjectId > -1) {
				putUserPref("syncTargetProjectId", mProjectId.longValue());
			}

			if(isVideoMax){
				videoMaxToDefault();
			} else if(isMarking) {
				mMarkingLayout.showSaveDialog();
			} else if(isEnquete) {
				enqueteLayout.showEnqueteDialog();
			} else {
				if(null != fullVideoView) {//フルスクリーンの動画表示から戻る
					fullVideoView.close();//動画を閉じる
					fullVideoView = null;
				} else {

					// When subscribed to a meeting, leaving waits for the confirmation dialog, so
					// no reset happens here.
					if (meetingManager.isSubscribed()) {
						showMeetingExitDialog();
						return false;
					} else {
						allReset();
						mActivityFinishFlg = true;
						// ABook Check
						if (ABVEnvironment.getInstance().isABookCheck() && isLinkedContent) {
							goToBack();
						} else {
							moveToBack();
						}
					}
				}
			}
			return false;

		default:
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	protected void onStop() {
		if (!DeviceInfo.isForegrdound(getApplicationContext())) {
			ContentLogUtil.getInstance().pauseContentPageReadLog(contentId, mCurrentPageNumber, readingLogId);
		}
		super.onStop();
		Logger.d("ContentViewActivity", "onStop");
	}

	@Override
	protected void onDestroy() {
		Logger.d("ContentViewActivity", "onDestroy");
		stopSound();
		stopVideo();

		resetMediaPlayer(tapPlayer);
		tapPlayer = null;
		resetMediaPlayer(pageBGMPlayer);
		pageBGMPlayer = null;
		resetMediaPlayer(contentBGMPlayer);
		contentBGMPlayer = null;

		if(fullVideoView != null) {
			fullVideoView.close();
			fullVideoView = null;
		}
		objectIdButtonMap.clear();
		objectIdPopupMap.clear();
		ContentLogUtil.getInstance().endContentPageReadLog(contentId, mCurrentPageNumber, readingLogId);
		super.onDestroy();

		removeViews();
		ABVViewUnbindHelper.unbindReferences(mMainLayout);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if(mPdfImageProvider != null) {
			mPdfImageProvider.cancelAll(true);
		}

	}

	/**
	 * Visits children from last to first so that removing one does not shift the indices of those
	 * not yet visited. Each RelativeLayout page releases its first PDFPageView child, then all its
	 * children are removed; other child types stay. Any exception is logged with an error toast,
	 * and the seek bar is still destroyed afterwards.
	 */
	private void removeViews(){
		try {
			if (mContentWrapLayout != null) {
				int childCount = mContentWrapLayout.getChildCount();
				// 全ての子要素を取得して、呼び出し
				for (int i = childCount - 1; i >= 0; i--) {
					View child = mContentWrapLayout.getChildAt(i);
					if (child instanceof RelativeLayout) {
						RelativeLayout rl = (RelativeLayout) child;
						Logger.v("ContentViewActivity", "memory:[removePage]:pageNumber=%s, instance=%s", rl.getId(), rl);
						for (int j=0; j<rl.getChildCount(); j++) {
							if (rl.getChildAt(j) instanceof PDFPageView) {
								PDFPageView pageView = (PDFPageView) rl.getChildAt(j);
								pageView.releaseResources();
								break;
							}
						}

						rl.removeAllViews();
						mContentWrapLayout.removeView(child);
					}
				}
			}
		} catch (Exception e) {
			Logger.e("ContentViewActivity", "removeViews failed.", e);
			ABVToastUtil.showMakeText(getApplicationContext(), R.string.ERROR, Toast.LENGTH_SHORT);
		}

		if (mSeekBarLayout != null) {
			mSeekBarLayout.destroy();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		try {
			if(touchFlg) return false;

			boolean result = false;
			Logger.d("ContentViewActivity", "[dispatchTouchEvent]:start");
			if(mPdfImageProvider != null) mPdfImageProvider.setPauseTask(true);

			Logger.d("ContentViewActivity", "isVideoMax" + isVideoMax);
			mMainLayout.drawCursor(event.getAction(), event.getX(),
					event.getY());

			// In these modes events go straight down the view hierarchy, skipping zoom, gestures
			// and page snapping.
			if (isMarking || isVideoMax) {
				super.dispatchTouchEvent(event);
				return true;
			}

			//-------------------------------------------
			//	pinch in/out
			//-------------------------------------------
			mActivityScaleDetector.onTouchEvent(event);

			try {
				if (!mScaleFlg) {
					super.dispatchTouchEvent(event);
					result = mActivityGestureDetector.onTouchEvent(event);
				} else {
					// While scaling, only the page layout whose id equals mCurrentPageNumber
					// receives the event. The cast assumes every child is a RelativeLayout; a
					// ClassCastException falls to the outer catch.
					for (int i = 0 ; i < mContentWrapLayout.getChildCount(); i++) {
						RelativeLayout currentPageLayout = (RelativeLayout) mContentWrapLayout.getChildAt(i);
						if (currentPageLayout.getId() == mCurrentPageNumber) {
							Logger.i("ContentViewActivity", "memory:[removePage]:pageNumber="+currentPageLayout.getId()+", instance="+currentPageLayout);
							result = currentPageLayout.dispatchTouchEvent(event);//カレントページのズーム処理を行う
						}
					}
				}
			} catch (IllegalArgumentException e) {
				// タッチイベントエラー(pointerIndex out of range)の回避処理
				if (e.getMessage() != null && e.getMessage().contains("pointerIndex out of range")) {
					Logger.w("ContentViewActivity", "[dispatchTouchEvent] event" + event.toString() + " Exception=" + e.toString());
				} else {
					throw e;
				}
			}

			// Masking strips the pointer index bits, so ACTION_POINTER_UP matches whichever finger
			// lifted.
			final int action = event.getAction() & MotionEvent.ACTION_MASK;
			if (action == MotionEvent.ACTION_POINTER_UP) {
				Logger.d("ContentViewActivity", "[dispatchTouchEvent]:action=" + action);
				mFromOverEventPointTime = System.currentTimeMillis();
			}

			//----------------------------------------------
			//  スクロール状態の場合、強制的に画面移動させる
			//----------------------------------------------
			if (action == MotionEvent.ACTION_UP
					&& mScrollStatus == ScrollStatus.SCROLL
					&& mPageScrollView.isScrollable()) {

				// A drag longer than mMinDistance either way turns the page through scrollToPage
				// with the signed distance. A shorter drag slides back to the current page's left
				// edge, page × width: page 3 at width 800 gives x = 2400.
				if (Math.abs(mScrollDistance) > mMinDistance) {
					Logger.d(
							"ContentViewActivity",
							"mScrollDistance=%s, mMinDistance=%s",
							mScrollDistance,
							mMinDistance);
					scrollToPage((int) mScrollDistance);
				} else {

					Logger.d("ContentViewActivity", "smoothScrollTo");
					int scrollX = mCurrentPageNumber * mDisplaySize.width;
					mPageScrollView.smoothScrollTo(scrollX, 0);
				}
				mScrollStatus = ScrollStatus.NONE;
			}
			Logger.d("ContentViewActivity", "[dispatchTouchEvent]:end:result=" + result);

			return result;

		} catch (Exception e) {
			Logger.e("ContentViewActivity", "[dispatchTouchEvent]:e=" + e.getMessage(), e);
			ABVToastUtil.showMakeText(getApplicationContext(), R.string.ERROR, Toast.LENGTH_SHORT);
		} finally {
			// Runs on every exit from the try, including the touchFlg return that comes before the
			// pause, so loading is always resumed.
			if(mPdfImageProvider != null) mPdfImageProvider.setPauseTask(false);
		}
		return false;
	}

	/**
	 * Does nothing in interactive mode. Bars are shown or hidden only outside a meeting or while
	 * it is paused, but the content below still refreshes. Showing builds seek bar thumbnails,
	 * sets the bookmark icon, updates the page counter, and shows the marking button only when the
	 * current page's MarkingView has marking. Hiding removes the large thumbnail.
	 */
	public void setToolbarVisable(boolean isVisable) {
		Logger.d("ContentViewActivity", "[setToolbarVisable]:isVisable=" + isVisable);
		if (isInteractiveMode) {
			return;
		}

		if (!meetingManager.isSubscribed() || meetingManager.isPaused()) {
			setBarVisible(isVisable);
		}
		TextView current = (TextView) mToolBar.findViewById(R.id.txt_content_title);
		current.requestFocus();

		if (isVisable) {
			if (hasMultiPages) {
				mSeekBarLayout.createThumbnail();
				mSeekBarLayout.showMidThum(mCurrentPageNumber);
			}
			ImageButton btn_bookmark = (ImageButton)mToolBar.findViewById(R.id.btn_bookmark);
			if (isExistBookmark(mCurrentPageNumber)) {
				Logger.d("ContentViewActivity", "ic_bookmark_on");
				btn_bookmark.setBackgroundResource(R.drawable.ic_bookmark_on);
			} else {
				Logger.d("ContentViewActivity", "ic_bookmark_off");
				btn_bookmark.setBackgroundResource(R.drawable.ic_bookmark_off);
			}

			//ToolBarの"塗"ボタンも同様の処理を行う。
			for (MarkingView marking : mMarkingViewList) {
				if (marking.getPageNum() == mCurrentPageNumber) {
					if(marking.isMarkingExist()) {
						tbtnMarking.setVisibility(View.VISIBLE);
					} else {
						tbtnMarking.setVisibility(View.GONE);
					}
				}
			}

			if (hasMultiPages) {
				setCurrentPageNumber();
			}
		} else {
			if (hasMultiPages) {
				removeLargeThumView();
				mSeekBarLayout.clearImageView();
			}
		}

		setMeetingParticipantCount(isVisable, mToolBar);
	}

	/**
	 * The toolbar becomes GONE but the seek bar and page number become INVISIBLE, so those two
	 * keep their layout space.
	 */
	public void setBarVisible(boolean isVisable) {
		int mode = (isVisable) ? View.VISIBLE : View.GONE;

		mToolBar.setVisibility(mode);

		if(hasMultiPages) {
			mode = (isVisable) ? View.VISIBLE : View.INVISIBLE;

			mSeekBarLayout.setVisibility(mode);
			mPageNumberLayout.setVisibility(mode);
		}
	}

	/**
	 * Showing hides the project and task buttons and, if the exit meeting button is visible, hides
	 * it and pins the help button to the right edge. Hiding restores them and, when the meeting
	 * can send, places help left of the exit button. The 5 dp margin is density × 5, so density
	 * 2.0 gives 10 px.
	 */
	public void setToolbarVisableForTask(boolean isVisable) {
		int mode = (isVisable) ? View.VISIBLE : View.GONE;

		if (isVisable) {
			projectHomeButton.setVisibility(View.INVISIBLE);
			taskListButton.setVisibility(View.INVISIBLE);
			if (exitMeetingBtn != null && exitMeetingBtn.getVisibility() == View.VISIBLE) {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				layoutParams.rightMargin = (int)(getResources().getDisplayMetrics().density * 5);
				helpButton.setLayoutParams(layoutParams);
				exitMeetingBtn.setVisibility(View.GONE);
			}
			// When isNormalSize is false, the toolbar is raised above its siblings so page views
			// do not cover it.
			if (!isNormalSize()) {
				mToolBar.bringToFront();
			}
		} else {
			projectHomeButton.setVisibility(View.VISIBLE);
			taskListButton.setVisibility(View.VISIBLE);
			if (exitMeetingBtn != null) {
				if (meetingManager.isSendable()) {
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.btn_exitMeeting);
					layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					layoutParams.rightMargin = (int)(getResources().getDisplayMetrics().density * 5);
					helpButton.setLayoutParams(layoutParams);
					exitMeetingBtn.setVisibility(View.VISIBLE);
				}
			}
		}

		mToolBar.setVisibility(mode);
	}

	/**
	 * mCurrentPageNumber is zero-based: index 4 of 12 pages shows "5 / 12". Nothing happens before
	 * mPageNumberLayout exists.
	 */
	private void setCurrentPageNumber() {
		final TextView pageInfoTextView;
		if(mPageNumberLayout != null) {
			pageInfoTextView = (TextView)mPageNumberLayout.findViewById(R.id.txt_page_number);
			pageInfoTextView.setBackgroundDrawable(getRDrawable(R.drawable.rounded_edittext));
			pageInfoTextView.setText((mCurrentPageNumber+1)+" / "+mAllPageCount);
		}
	}

	/**
	 * Whether the bars are shown or hidden depends on whether the toolbar is currently GONE. Task
	 * mode handles the tap itself and returns; survey and interactive modes ignore it. While
	 * zooming, a non-project PDF toasts the current page's zoom, so a scale factor of 1.5 shows
	 * "150%".
	 */
	public void singleTapMotion() {
		if (isOpenedProjectTask) {
			//プロジェクトの時
			TranslateAnimation animation;
			if (mToolBar.getVisibility() == View.GONE) {
				setToolbarVisableForTask(true);
				animation = new TranslateAnimation(0, 0, -mToolBar.getHeight(), 0);
			} else {
				setToolbarVisableForTask(false);
				animation = new TranslateAnimation(0, 0, 0, -mToolBar.getHeight());
			}
			animation.setDuration(500);

			if (hasMultiPages) {
				TranslateAnimation seekTranslateAnimation;
				if (mToolBar.getVisibility() == View.GONE) {
					seekTranslateAnimation = new TranslateAnimation(0, mDisplaySize.height,
							(mDisplaySize.height - mSeekBarLayout.getHeight()), 0);
				} else {
					seekTranslateAnimation = new TranslateAnimation(0,
							(mDisplaySize.height - mSeekBarLayout.getHeight()), mDisplaySize.height, 0);
				}
				seekTranslateAnimation.setDuration(500);
			}
			return;
		}

		if (isEnquete || isInteractiveMode) {
			return;
		}

		Logger.d("ContentViewActivity", "[singleTapMotion]:isOnClick=false");

		if(mPageScrollView.isZooming()) {
			if(!isProjectPdf) {
				ZoomRelativeLayout zoomRelativeLayout = mShowPageLayout.get(mCurrentPageNumber);
				// A page not yet registered in mShowPageLayout is logged and the tap is ignored.
				if (zoomRelativeLayout == null) {
					Logger.e("ContentViewActivity", "zoomRelativeLayout is null");
					return;
				} else {
					int wholeZoomRate = (int) (100f * mShowPageLayout.get(mCurrentPageNumber).getScaleFactor());
					Toast toast= Toast.makeText(getApplicationContext(), String.format("%d%%", wholeZoomRate), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		} else {
			TranslateAnimation animation;
			if (mToolBar.getVisibility() == View.GONE) {
				setToolbarVisable(true);
				animation = new TranslateAnimation(0, 0, -mToolBar.getHeight(), 0);
				Logger.d("ContentViewActivity", "[singleTapMotion]:[mToolBar]:VISIBLE");
			} else {
				setToolbarVisable(false);
				Logger.d("ContentViewActivity", "[singleTapMotion]:[mToolBar]:GONE");
				animation = new TranslateAnimation(0, 0, 0, -mToolBar.getHeight());
			}
			animation.setDuration(500);

			if(hasMultiPages) {
				TranslateAnimation seekTranslateAnimation;
				if (mToolBar.getVisibility() == View.GONE) {
					seekTranslateAnimation = new TranslateAnimation(0, mDisplaySize.height,
							(mDisplaySize.height - mSeekBarLayout.getHeight()), 0);
				} else {
					seekTranslateAnimation = new TranslateAnimation(0,
							(mDisplaySize.height - mSeekBarLayout.getHeight()), mDisplaySize.height, 0);
				}
				seekTranslateAnimation.setDuration(500);
			}
		}
	}

	/**
	 * Adds the page with false as the second argument.
	 */
	private void addPageView(int pageNum) {
		addPageView(pageNum, false);
	}

	/*
	 * Builds and runs a paged content viewer. Each page gets its own RelativeLayout, placed at an x
	 * offset of display width times page number inside mContentWrapLayout. That layout holds a page
	 * view (a Foxit-rendered PDF page or a plain page with a generated background) and a
	 * ZoomRelativeLayout overlay for link buttons, actions, markings and search highlights. moveTo
	 * changes mCurrentPageNumber and scrolls mPageScrollView to the matching offset. After a short
	 * delay it also adds the page one step further in the travel direction and removes the one two
	 * steps behind, so only pages near the current one stay built. mShowPageLayout, mPageActionList
	 * and mMarkingViewList are filled by addPageView and emptied by removePage, and both must agree on
	 * the same page numbers.
	 */
	/*
	 * コンテンツダウンロード後の閲覧画面
	 */
    /**
     * Fits a page size into a fixed landscape or portrait editing area, keeping its aspect ratio.
     * For example, a 612x792 page is portrait, so the area is 768x1004. The scale is min(768/612,
     * 1004/792) = min(1.255, 1.268) = 1.255, giving 768 x 993.9.
     */
    private static class PDFAuthoringSize {
        private static final float EDIT_VIEW_LAND_WIDTH = 1024;
        private static final float EDIT_VIEW_LAND_HEIGHT = 748;
        private static final float EDIT_VIEW_PORT_WIDTH = 768;
        private static final float EDIT_VIEW_PORT_HEIGHT = 1004;

        public float width;
        public float height;
        public PDFAuthoringSize(Size orgSize){
            float authWidth;
            float authHeight;

            // A square page (equal width and height) falls to the portrait branch.
            if (orgSize.width > orgSize.height) {
                authWidth = EDIT_VIEW_LAND_WIDTH;
                authHeight = EDIT_VIEW_LAND_HEIGHT;
            }else{
                authWidth = EDIT_VIEW_PORT_WIDTH;
                authHeight = EDIT_VIEW_PORT_HEIGHT;
            }
            // Taking the smaller ratio makes the page touch one edge of the area and stay inside
            // the other.
            float scale = Math.min(authWidth / orgSize.width, authHeight / orgSize.height);
            this.width = orgSize.width * scale;
            this.height = orgSize.height * scale;
        }

    }


    /**
     * addPage処理
     */
    private void addPageView(final int pageNumber, boolean isTaskStart) {
        // Out-of-range numbers are ignored, so moveTo can ask for the page past either end without
        // a check.
        if (pageNumber < 0 || pageNumber >= mAllPageCount) {
            return;
        }

        Logger.d("ContentViewActivity", "[addPageView]start:page=%s", (pageNumber + 1));

        // The estimate is the display area times 4 bytes per pixel times 2, plus the decoded ARGB
        // size of the page's media files. For example, 1080x1920 gives 16,588,800 bytes before the
        // media are added.
        boolean canCacheImage = (mDisplaySize.width * mDisplaySize.height * 4 * 2 + calcImageSize(pageNumber)) < availableImageBytePerPage;

        // The override only logs when a PDFPageView is removed. The actual cleanup is done by the
        // hierarchy listener below.
        RelativeLayout pageLayout = new RelativeLayout(this) {
            @Override
            public void removeView(View view) {
                if (view instanceof PDFPageView) {
                    Logger.v("ContentViewActivity", "pageLayout.removeView");
                }
                super.removeView(view);
            }
        };

        // テキストや動画等 表示アクションをセットするリストに格納
        mPageActionList.add(new PageActionList(pageNumber));

        // Memory: 子Viewが削除された場合のリソース解放
        pageLayout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewRemoved(View parent, View child) {
                // Removing a PDFPageView frees its render resources. Removing any other ViewGroup
                // empties it, which fires the same cleanup down its own children if they carry
                // such listeners.
                if (child instanceof PDFPageView) {
                    Logger.v("ContentViewActivity", "pageLayout.onChildViewRemoved:PDFPageView:%s", pageNumber);
                    ((PDFPageView) child).releaseResources();
                } else if (child instanceof ViewGroup) {
                    Logger.v("ContentViewActivity", "pageLayout.onChildViewRemoved:ViewGroup:%s", pageNumber);
                    ((ViewGroup) child).removeAllViews();
                }
            }

            @Override
            public void onChildViewAdded(View parent, View child) {
            }
        });

        // The page number is stored as the view id, and removePage finds this layout again by
        // matching that id.
        pageLayout.setId(pageNumber);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(mDisplaySize.width, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The left margin places the page side by side with the others. For example, width 1080
        // and page 3 give a margin of 3240, the same x that moveTo scrolls to.
        params1.setMargins(mDisplaySize.width * pageNumber, 0, 0, 0);
        mContentWrapLayout.addView(pageLayout, params1);


        // ページビュー(PDFビュー or BtoCビュー)を作成
        Size pageSize = null;
        PageView pageView = null;
        if (mContentJSON.isPdf()) {
            // PDF
            try {
                pageSize = new Size(mFoxitPdfCore.getPageSize(pageNumber));
            } catch (PDFException e) {
                Logger.e("ContentViewActivity", "getPageSize fail", e);
                // PDFファイルが壊れている場合はこのページのレイアウトを作成せずにスキップする
            }
            // Returns after the page layout and its action list entry have already been added, so
            // removePage can still find and remove them for this page.
            if (pageSize == null) {
                return;
            }
            pageView = new PDFPageView(this, mFoxitPdfCore, mPdfImageProvider, pageSize, pageNumber, mDisplaySize, pageLayout, contentId, isProjectPdf);
            ((PDFPageView) pageView).setPage();
        } else {
            // BtoC
            pageSize = mBaseFileSize;
            // Non-PDF pages all use mBaseFileSize and show a background bitmap built for the
            // view's initial size.
            pageView = new PageView(this, pageSize, pageNumber, mDisplaySize.width, mDisplaySize.height, pageLayout, false);
            ((PageView) pageView).setImageBitmap(createBackgroundForNoFile(((PageView) pageView).getInitSize()));
        }
        pageLayout.addView(pageView, mDisplaySize.width, mDisplaySize.height);

        // ZoomLayout
        final ZoomRelativeLayout zoomLayout = new ZoomRelativeLayout(this, isProjectPdf());
        zoomLayout.setPageSize(pageSize);
        zoomLayout.setPageNumber(pageNumber);
        zoomLayout.setContentDto(mContentDto);
        zoomLayout.setPageMargin(mDisplaySize.width, mDisplaySize.height);
        zoomLayout.setPageScrollView(mPageScrollView);
        // The authoring scale fits the editing-area size onto the display. Continuing the 612x792
        // example on a 1080x1920 display, it is min(1080/768, 1920/993.9) = min(1.406, 1.932) =
        // 1.406.
        PDFAuthoringSize pdfAuthoringSize = new PDFAuthoringSize(pageSize);
        zoomLayout.setAuthoringScale(Math.min(mDisplaySize.width / pdfAuthoringSize.width, mDisplaySize.height / pdfAuthoringSize.height));
        zoomLayout.setUnAuthorizedContentListener(unAuthorizedContentListener);

        if (isInteractiveMode) {
            zoomLayout.setInteractiveMode();
        }

        // Per-page authoring sizes come from page info when present. Otherwise every page uses the
        // base file size.
        if (mPageInfoJSON != null) {
            PageInfoJSON.PageInfoJSONData pageData = mPageInfoJSON.getPageData(pageNumber);
            zoomLayout.setAuthoringPageSize(pageData.pageWidth, pageData.pageHeight);
        } else {
            zoomLayout.setAuthoringPageSize(mBaseFileSize.width, mBaseFileSize.height);
        }

        addPDFLinkActionInfo(zoomLayout, pageNumber);
        // テキストや動画等 表示アクションをセット
        addActionInfo(zoomLayout, pageNumber, canCacheImage);

        if (isProjectPdf()) {
            createProjectTaskLayout(zoomLayout, pageNumber, isTaskStart);
        }

        // Markings are attached only outside interactive mode.
        if (!isInteractiveMode) {
            // マーキングビューをセット
            addMarkingView(zoomLayout, pageNumber);
        }

        addSearchResult(zoomLayout, pageNumber);

        // For PDF content the overlay starts hidden.
        if (mContentJSON.isPdf()) {
            zoomLayout.setVisibility(View.GONE);
        }

        RelativeLayout.LayoutParams pageLayoutParams = new RelativeLayout.LayoutParams(mDisplaySize.width, mDisplaySize.height);
        pageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        pageLayout.addView(zoomLayout, pageLayoutParams);

        // Registered last, so a page whose size could not be read never gets an entry here.
        mShowPageLayout.put(pageNumber, zoomLayout);

        Logger.v("ContentViewActivity", "[addPageView]end:page=%s", pageNumber);
    }

    /**
     * ページ内オブジェクトで利用しているイメージバイト数の合計を返す
     */
    private long calcImageSize(final int pageNumber) {

        // Returns 0 when the page has no object list. Objects without mediaInfo.fileName are
        // skipped through the caught JSONException.
        JSONArray pageObject = mContentJSON.getPageObject(pageNumber);
        if (pageObject == null) {
            return 0;
        }

        // mediaInfoに配置されているfileNameのリストを作成
        ArrayList<String> fileList = new ArrayList<String>();
        for (int i = 0; i < pageObject.length(); i++) {
            JSONObject object = pageObject.getJSONObject(i);

            try {
                fileList.add(mContentDir + "/" + object.getJSONObject("mediaInfo").getString("fileName"));
            } catch (JSONException e) {
                // ignore nop.
            }
        }

        // Sums the decoded bitmap sizes as ARGB_8888, matching the 4 bytes per pixel used in
        // addPageView.
        return BitmapUtil.getTotalBitmapSize(fileList, Bitmap.Config.ARGB_8888);
    }

    /**
     * 隣のページ表示
     */
    private void scrollToPage(int to) {
        Logger.v("ContentViewActivity", "[scrollToPage]:direct=%s isScrollable=%s", to, mPageScrollView.isScrollable());
        // When the scroll view reports it cannot scroll, nothing happens: no video stop, no
        // toolbar change, no page move.
        if (mPageScrollView.isScrollable()) {
            stopVideo();
            setToolbarVisable(false);
            // Any value that is not negative, including 0, moves forward.
            if (to < 0) {
                moveTo(-1);
                Logger.v("ContentViewActivity", "[scrollToPage]:left=%s", mCurrentPageNumber);
            } else {
                moveTo(1);
                Logger.v("ContentViewActivity", "[scrollToPage]:right=%s", mCurrentPageNumber);
            }

            // Plays the BGM for whatever page moveTo left current. If moveTo rejected the move,
            // this is still the old page.
            playPageBGMSound(mCurrentPageNumber);
        }
    }

    private void scrollToPage(float startX, float endX) {
        // The sign gives the direction. For example, startX 300 and endX 120 give 180, which moves
        // forward; a rightward drag gives a negative value and moves back.
        int to = (int) (startX - endX);
        scrollToPage(to);
    }

    private void resetMediaPlayer(final ABVMediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            // Stops only a player that is playing, then always resets and releases it, so the
            // caller must not reuse the instance.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.reset();
            mediaPlayer.release();
        }
    }

    /**
     * 選択したページを表示
     */
    private void moveTo(final int count) {
        Logger.d("ContentViewActivity", "mCurrentPageNumber" + mCurrentPageNumber);
        final int prevPageNumber = mCurrentPageNumber;
        final int pageNum = mCurrentPageNumber + count;
        // count is a step relative to the current page. A target outside the page range only logs
        // and leaves all state unchanged.
        if (pageNum >= 0 && pageNum < mAllPageCount) {
            mCurrentPageNumber = pageNum;
            // 遷移後のページをメモリに保持しておく
            getABVApplication().setMoveStack(getContentId(), mCurrentPageNumber);

            ContentLogUtil.getInstance().contentPageMove(contentId, readingLogId, prevPageNumber, pageNum);

            // Content BGM is restarted only when it is enabled, has a path and is not already
            // playing, so an ongoing track continues across pages.
            if(contentsBgmFlg && !StringUtil.isNullOrEmpty(contentsBgmFilePath)) {
				if(!contentBGMPlayer.isPlaying()) {
					if(contentBGMPlayer != null) {
						contentBGMPlayer.stop();
						contentBGMPlayer.reset();
						contentBGMPlayer.release();
						contentBGMPlayer = null;
					}
					// A new player is built from the file path for each restart. A failure to load
					// shows an error toast and leaves the new player unstarted.
					contentBGMPlayer = new ABVMediaPlayer(true);
					try {
						Logger.v("ContentViewActivity","[addMusic]:MediaPlayer Content BGM");
						contentBGMPlayer.setDataSource(contentsBgmFilePath);
						contentBGMPlayer.prepare();
						contentBGMPlayer.start();
					} catch (IOException e) {
						Logger.e("ContentViewActivity", "Can't play content BGM", e);
						// ERROR再生できない
						ABVToastUtil.showMakeText(getApplicationContext(), R.string.ERROR, Toast.LENGTH_SHORT);
					}
				}
            }

            // ミーティングンのマーキング対応
            if (meetingManager.isSendable()) {
            	JSONObject action = new JSONObject();
            	// When marking is active, an END marking action for the previous page is sent
            	// before the movePage message.
            	if(isMarking) {
            		// マーキングしている場合
            		action.put("action", "END");
            		meetingManager.sendWs("marking", getContentId(),
            				prevPageNumber, null, action);
            	}
            	meetingManager.sendWs("movePage", getContentId(),
            			pageNum, null, null);
			}

            // 遅延してremovePage/addPageを行う
            final Handler handlerRemove = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Removes the page two steps behind the new one. For example, current 5 and
                    // count 1 give new page 6: page 4 is removed here and page 7 is added below,
                    // leaving 5, 6 and 7 built.
                    removePage(prevPageNumber - count);
                }
            };
            handlerRemove.postDelayed(runnable, intervalAddOrRemovePage);

            final Handler handlerAdd = new Handler();
            Runnable addPageRunnable = new Runnable() {
                @Override
                public void run() {
                    addPageView(pageNum + count);
                }
            };
            handlerAdd.postDelayed(addPageRunnable, intervalAddOrRemovePage);

            // ページに表示のみ移動する
            mPageScrollView.post(new Runnable() {
                @Override
                public void run() {
                    // Posted to the scroll view so the scroll runs on its message queue after the
                    // current layout pass. The x target matches the left margin used in
                    // addPageView.
                    mPageScrollView.smoothScrollTo(pageNum * mDisplaySize.width, 0);
                }
            });
            setCurrentPageNumber();

            playPageBGMSound(pageNum);

            playTapSoundFlg = false;

            // This runs only when the move was marked as coming from a button. It stops video,
            // shows then hides the toolbar, and clears the flag.
            if (moveBtnFlg) {
                stopVideo();
                setToolbarVisable(true);
                setToolbarVisable(false);
                moveBtnFlg = false;
            }

            // スクロール状態をリセット
            resetScrollStatus();

            Logger.d("ContentViewActivity", "[moveTo]:show page=" + pageNum);
        } else {
            Logger.d("ContentViewActivity", "### pass move to");
        }
    }

    /**
     * ページをメモリから削除
     */
    private void removePage(final int pageNumber) {
        // The same range check as addPageView, so moveTo's removal of a page beyond either end is
        // a no-op.
        if (pageNumber < 0 || pageNumber >= mAllPageCount) {
            return;
        }
        Logger.d("ContentViewActivity", "removePage: " + (pageNumber + 1));

        // メモリから削除
        // テキストや動画等 表示アクションをクリア
        int listIndex = getPageContentArrayIndex(pageNumber);
        // A negative index means the page has no action list entry, and action cleanup is skipped.
        if (listIndex >= 0) {
            // ページに動画が含まれている場合は動画のリソースを解放する
            if (mPageActionList.get(listIndex).arrayVideoMount != null) {
                for (int i = 0; i < mPageActionList.get(listIndex).arrayVideoMount.size(); i++) {
                    mPageActionList.get(listIndex).arrayVideoMount.get(i).stopVideo();
                }
            }

            if (mPageActionList.get(listIndex).arrayVideoChange != null) {
                for (int i = 0; i < mPageActionList.get(listIndex).arrayVideoChange.size(); i++) {
                    mPageActionList.get(listIndex).arrayVideoChange.get(i).stopVideo();
                }
            }

            // テキストや動画等 表示アクションをクリア
            mPageActionList.get(listIndex).clear();
            mPageActionList.remove(listIndex);
        }

        // マーキングView
        for (int i = 0; i < mMarkingViewList.size(); i++) {
            if (mMarkingViewList.get(i).getPageNum() == pageNumber) {
                mMarkingViewList.remove(i);
                break;
            }
        }

        // レイアウトの削除
        for (int i = 0; i < mContentWrapLayout.getChildCount(); i++) {
            // Only RelativeLayout children are page containers, and their ids are page numbers.
            if (!(mContentWrapLayout.getChildAt(i) instanceof RelativeLayout)) {
                continue;
            }

            RelativeLayout pageLayout = (RelativeLayout) mContentWrapLayout.getChildAt(i);
            if (pageLayout.getId() == pageNumber) {
                Logger.v("ContentViewActivity", "memory:[removePage]:pageNumber=%s, instance=%s", pageLayout.getId(), pageLayout);

                // PDFPageViewのリソースを解放する
                for (int j = 0; j < pageLayout.getChildCount(); j++) {
                    // PDF resources are freed here explicitly, before removeAllViews also triggers
                    // the hierarchy listener on each child.
                    final View view = pageLayout.getChildAt(j);
                    if (view instanceof PDFPageView) {
                        ((PDFPageView) view).releaseResources();
                    }
                }

                // この pageLayout のサブビューを削除
                pageLayout.removeAllViews();

                // 親レイアウトより削除
                mContentWrapLayout.removeView(pageLayout);
                break;
            }
        }

        // Dropped last, after the layout has left the view tree.
        mShowPageLayout.remove(pageNumber);

    }


    /**
     * 検索結果を表示する
     */
    private void addSearchResult(final ZoomRelativeLayout layout, final int pageNumber) {
        List<ContentPageDto> list = pageDtoList;
        for (ContentPageDto dto : list) {
            // ContentPageDto.pageNum is one-based, so page index 2 matches pageNum 3. Only the
            // first matching dto is used, and pages without a dto get no highlights.
            if (dto.pageNum != pageNumber + 1) {
                continue;
            }


            if (mSearchWordList != null) {
                for (String searchWord : mSearchWordList) {
                    // Each search word is searched separately on this page, and every returned
                    // rectangle gets its own highlight view.
                    List<com.foxit.sdk.common.fxcrt.RectF> rectList = mFoxitPdfCore.searchPage(pageNumber, searchWord);
                    if (rectList != null) {
                        final int size = rectList.size();
                        for (int rec = 0; rec < size; rec++) {
                            setSearchResult(layout, rectList.get(rec));
                        }
                    }
                }
            }
            break;
        }
    }


    private void setSearchResult(final ZoomRelativeLayout layout, final com.foxit.sdk.common.fxcrt.RectF rectF) {
        Logger.v("ContentViewActivity", "[setSearchResult]:=%s", rectF);

        // 画像の大きさを再計算
        float scale = layout.getPDFPageScale();
        int bitmapWidth = (int) (rectF.width() * scale);
        int bitmapHeight = (int) (rectF.height() * scale);
        int left = (int) (rectF.getLeft() * scale);
        int top = mDisplaySize.height - (int) (rectF.getTop() * scale);

        // A rectangle that scales to 0 width or height gets no view.
        if (bitmapWidth == 0 || bitmapHeight == 0) {
            return;
        }

        if (baseBitmap == null) {
            baseBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(baseBitmap);
            Paint p = new Paint();
            // 半透明のハイライト色
            p.setColor(0x80FF00FF);
            c.drawRect(0, 0, 10, 10, p);
        }

        // The small tile is stretched without filtering to the hit size, so one solid tile serves
        // every highlight.
        Bitmap highlightBitmap = Bitmap.createScaledBitmap(baseBitmap, bitmapWidth, bitmapHeight, false);
        ImageView search = new ImageView(this);
        search.setImageBitmap(highlightBitmap);
        search.setScaleType(ImageView.ScaleType.MATRIX);
        RelativeLayout.LayoutParams searchParams = new RelativeLayout.LayoutParams(bitmapWidth, bitmapHeight);
        // The page margin of the zoom layout offsets the highlight to where the page is drawn
        // inside it.
        searchParams.setMargins(left + layout.getContentPageMargin().left, (top - layout.getContentPageMargin().top), 0, 0);
        Logger.v("ContentViewActivity", "[setSearchResult]:=%s", searchParams);
        layout.addView(search, searchParams);
    }


    /**
     * PDFリンクアクションセット
     */
    private void addPDFLinkActionInfo(final ZoomRelativeLayout layout, final int pageNumber) {
        Logger.d("ContentViewActivity", "[addPDFLinkActionInfo]:page=" + pageNumber);
        if (mPDFLinkJSON == null) {
            return;
        }

        // Link data is looked up by one-based page number.
        JSONArray jsonArray = mPDFLinkJSON.getPageObject(pageNumber + 1);
        if (jsonArray == null) {
            return;
        }

        ZoomRelativeLayout.ViewMargin margin = layout.getContentPageMargin();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                ActionButton btn = new ActionButton(getApplicationContext());
                // The contract setting chooses between a visible tinted button and a fully
                // transparent one.
                if (AbstractLogic.getLogic(ContractLogic.class).getPdfLinkDisp()) {
                    btn.setBackgroundColor(Color.parseColor("#304ABFD3"));
                } else {
                    btn.setBackgroundColor(Color.TRANSPARENT);
                }

                JSONObject object = jsonArray.getJSONObject(i);
                // Link rectangle values are converted to display pixels by the layout, and the
                // page margin is added to the position.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layout.getResizedForDisplayScale(object.getInt("linkLocationWidth")), layout.getResizedForDisplayScale(object.getInt("linkLocationHeight")));
                params.setMargins(margin.left + layout.getResizedForDisplayScale(object.getInt("linkLocationX")), margin.top + layout.getResizedForDisplayScale(object.getInt("linkLocationY")), 0, 0);
                btn.setLayoutParams(params);
                layout.addView(btn);

                // The one-based target page is turned into the zero-based index that jumpToPage
                // receives.
                final int destPageNumber = object.getInt("destPageNumber") - 1;
                final String destURI = object.getString("destURI");
                // Kind 0 jumps to a page and kind 1 opens a URI. Other kinds keep the button but
                // give it no click listener.
                switch (object.getInt("linkKind")) {
                    case 0:
                        // ページ移動
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                jumpToPage(destPageNumber);
                            }
                        });
                        break;
                    case 1:
                        // URL
                        if (destURI.length() > "mailto:".length() && "mailto:".equals(destURI.substring(0, "mailto:".length()))) {
                            final String mailAddress = destURI.substring("mailto:".length(), destURI.length());
                            // メール
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sendEmail("", mailAddress);
                                }
                            });
                        } else {
                            // ブラウザ
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showWebView(destURI, "0", pageNumber,0,-1);
                                    if (meetingManager.isSendable()) {
                                    	JSONObject content = new JSONObject();
                                    	content.put("url", destURI);
                                    	// The browser flag is true only when the URI starts with
                                    	// "https".
                                    	content.put("browser", destURI.startsWith("https"));
                                    	meetingManager.sendWs("linkUrlAction", getContentId(), pageNumber, null, content);
									}
                                }
                            });
                        }
                        break;
                    default:
                        // 未対応
                        break;
                }
            } catch (JSONException e) {
                Logger.e("ContentViewActivity", "addPDFLinkActionInfo error. pageNumber=" + pageNumber + " i=" + i, e);
                String content = pageNumber + ":" + i;
                handleErrorMessageToast(String.format(getString(R.string.C_E_CONTENT_2001), content));
            } catch (Exception e) {
                Logger.e("ContentViewActivity", "error", e);
                ABVToastUtil.showMakeText(getApplicationContext(), R.string.ERROR, Toast.LENGTH_SHORT);
            }
        }
    }

	/*
	 * Builds the tappable and media objects of one content page from its JSON and carries out the
	 * action of a tapped button. addActionInfo reads the page's object array from mContentJSON and
	 * routes each object by media type to an add method. Button-like objects go through addButton,
	 * which uses makeActionButton to create, size and place an ActionButton and register it in
	 * objectIdButtonMap. Each button's click listener passes a shared one-second throttle and then
	 * calls handleAction, which switches on the action type. The enquete path shares isEnquete,
	 * isEnqueteOpening, enqueteLayout and the static enqueteMap, and the back-page path uses the
	 * application's page stack.
	 */

    // アクションボタンを生成します
    private void addActionInfo(ZoomRelativeLayout contentPageView, int pageIdx, boolean isThumbnail) {
        // Objects are added to contentPageView in array order, except triggers, which are
        // collected and added in a second pass after every other object of the page is in place;
        // the memo layer comes last.
        Logger.d("ContentViewActivity", "[addActionInfo]:page=" + pageIdx);

        // A null array means the page has no objects; the loops are skipped but the memo step
        // below still runs.
        JSONArray objectArray = mContentJSON.getPageObject(pageIdx);
        if (objectArray != null) {
            ArrayList<PageObjectJSON> triggerList = new ArrayList<PageObjectJSON>();

            // Each element is parsed in its own try block, so one malformed object shows a toast
            // tagged "page:index" and the rest of the page is still built.
            for (int i = 0; i < objectArray.length(); i++) {
                // JSON Obejct生成
                try {
                    PageObjectJSON json = new PageObjectJSON(objectArray.getJSONObject(i));
                    // The page index is stored on the object so click handlers and logs created
                    // later can report which page it came from.
                    json.setPageNumber(pageIdx);
                    // Media types not listed here are skipped without any log or error.
                    switch (json.getMediaType()) {
                    case 1://ボタン
                        Logger.v("ContentViewActivity", "BUTTON_TYPE");
                        // Plain buttons are further filtered by action type in isShowable, unlike
                        // the enquete, exam and quiz media below, which only check their own
                        // service option.
                        if (isShowable(json)) {
                            addButton(contentPageView, json, isThumbnail, i);
                        }
                        break;

                    case 11://アンケート
                        Logger.v("ContentViewActivity", "ENQUETE_TYPE");
    					if (ABVDataCache.getInstance().serviceOption
    							.isEnquete()) {
                            addButton(contentPageView, json, isThumbnail, i);
                        }
                        break;

                    case 3://音楽再生
                        Logger.v("ContentViewActivity", "MUSIC_TYPE");
                        addMusic(contentPageView, json);
                        break;

                    case 2://動画再生
                        Logger.v("ContentViewActivity", "VIDEO_TYPE");
                        addVideo(contentPageView, json);
                        break;

                    case 6://他画像上タップ
                        Logger.v("ContentViewActivity", "TRIGGER_TYPE");
                        // Triggers are only collected here; they are attached in the loop after
                        // this one.
                        triggerList.add(json);
                        break;

                    case 4://画像差替
                        Logger.v("ContentViewActivity", "CHANGE_IMAGE_TYPE");
                        addChangeImage(contentPageView, json);
                        break;

                    case 5://動画差替
                        Logger.v("ContentViewActivity", "CHANGE_VIDEO_TYPE");
                        addChangeVideo(contentPageView, json);
                        break;

                    case 7://テキスト
                        Logger.v("ContentViewActivity", "RICH_TEXT_TYPE");
                        addRichText(contentPageView, json);
                        break;
                    case 9://HTML
                        Logger.v("ContentViewActivity", "HTML_TYPE");
                        // HTML objects become buttons with no service-option check;
                        // makeActionButton gives them the HTML image or a default icon.
                        addButton(contentPageView, json, isThumbnail, i);
                        break;
                    case 12://テスト
                        Logger.v("ContentViewActivity", "EXAM_TYPE");
    					if (ABVDataCache.getInstance().serviceOption
    							.isExam()) {
                            addButton(contentPageView, json, isThumbnail, i);
                        }
                        break;

                    case 13://クイズ
                        Logger.v("ContentViewActivity", "QUIZ_TYPE");
    					if (ABVDataCache.getInstance().serviceOption
    							.isQuiz()) {
                            addButton(contentPageView, json, isThumbnail, i);
                        }
                        break;
					case 8://3D
                            Logger.v("ContentViewActivity", "VIEW3D_TYPE");
                            addView3D(contentPageView, json);
                             break;
                    }
                } catch (JSONException e) {
                    Logger.e("ContentViewActivity", "addActionInfo error. pageNumber=" + pageIdx + " i=" + i, e);
                    handleErrorMessageToast(String.format(getString(R.string.C_E_CONTENT_2001), pageIdx + ":" + i));
                }
            }

            // This second pass catches any Exception, not just JSONException, and the toast tag
            // uses the trigger's position in triggerList, not its index in the page array.
            for (int j = 0; j < triggerList.size(); j++) {
                try {
                    // コンテンツにTriggerがあれば設定する。
                    addTigger(contentPageView, triggerList.get(j));
                } catch (Exception e) {
                    Logger.e("ContentViewActivity", "addActionInfo error. pageNumber=" + pageIdx + " j=" + j, e);
                    handleErrorMessageToast(String.format(getString(R.string.C_E_CONTENT_2001), pageIdx + ":" + j));
                }
            }
        }

        // The memo layer is added only outside interactive mode, and always after all objects, so
        // it ends up above them.
        if (!isInteractiveMode) {
            contentPageView.addMemo();
        }
    }

    /**
     * Returns false when a service option disables the action: enquete (12), exam (14) and quiz
     * (15) need their options; in signage without admin mode, mail (6) is hidden and a link URL
     * (3) is shown only if its browser type is null or "0", so browser type "1" there hides the
     * button. Every other action type returns true.
     */
    private boolean isShowable(PageObjectJSON json) {
        int actionType = json.getActionInfo().getActionType();
        switch (actionType) {
        case 12: // アンケート
            if (!ABVDataCache.getInstance().serviceOption.isEnquete()) {
                return false;
            }
            break;

        case 14: // テスト
            if (!ABVDataCache.getInstance().serviceOption.isExam()) {
                return false;
            }
            break;

        case 15: // クイズ
            if (!ABVDataCache.getInstance().serviceOption.isQuiz()) {
                return false;
            }
            break;
        case 3: // リンクURL
            if (ABVDataCache.getInstance().serviceOption.isSignage() && !getABVUIDataCache().isAdminMode()) {
                String browserType = json.getActionInfo().getBrowserType();

                return browserType == null
                        || browserType.equals("0");
            }
            break;

        case 6: // メール
            if (ABVDataCache.getInstance().serviceOption.isSignage() && !getABVUIDataCache().isAdminMode()) {
                return false;
            }
            break;
        }

        return true;
    }

    /**
     * アクションボタンを生成します。
     */
    private void addButton(ZoomRelativeLayout contentPageView, final PageObjectJSON json, boolean isThumbnail, final int i) {
        // The button is created and positioned by makeActionButton, added to the page, then given
        // a click listener that throttles and calls handleAction.
        Logger.d("ContentViewActivity", "[addButton]:type=" + json.getActionInfo().getActionType());
        // The page margin is passed down so button coordinates are offset from the page's drawn
        // area rather than the view's corner.
        ZoomRelativeLayout.ViewMargin viewMargin = contentPageView.getContentPageMargin();
        Logger.d("ContentViewActivity", "addButton.margin=%s", viewMargin);
        final ActionButton button = makeActionButton(json, viewMargin, isThumbnail, contentPageView);
        String buttonText = null;
        // Enquete (11), exam (12) and quiz (13) buttons get a text label on top of the shared
        // background image; the enquete label comes from resources, the others are fixed strings.
        if (json.getMediaType() == 11
                || json.getMediaType() == 13
                || json.getMediaType() ==  12) {
            // テキスト指定
            if (json.getMediaType() == 11) {
                buttonText = getRString(R.string.enquete);
            } else if (json.getMediaType() == 12) {
                buttonText = "EXAM";
            } else if (json.getMediaType() ==  13){
                buttonText = "QUIZ";
            }
            button.setText(buttonText);
            contentPageView.addView(button);
        } else {
            contentPageView.addView(button);
        }

        // Copied into a final local so the anonymous listener can report the page in its error log
        // and toast.
        final int pageNumber = json.getPageNumber();

        // クリックイベント設定
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// 1秒間に1アクションのみ有効にする
				if (SystemClock.elapsedRealtime() - mLastActionButtonClickTime < 1000) {
					return;
				}
				mLastActionButtonClickTime = SystemClock.elapsedRealtime();

            	try {
                    handleAction((ActionButton) v, json);
                } catch (JSONException e) {
                    Logger.e("ContentViewActivity", "handleAction error. pageNumber=" + pageNumber + " i=" + i, e);
                    handleErrorMessageToast(String.format(getString(R.string.C_E_CONTENT_2001), pageNumber + ":" + i));
                }
            }
        });
    }

    /**
     * アクションボタンを生成して、設定します。
     */
    private ActionButton makeActionButton(PageObjectJSON json,
            ZoomRelativeLayout.ViewMargin viewMagin, boolean isThumbnail,
            ZoomRelativeLayout contentPageView) {
        // The location gives both the decode size for non-thumbnail images and the scaled layout
        // size and offset set at the end of this method.
        LocationJSON locationJson = json.getLocation();

        ActionButton imageButton = new ActionButton(getApplicationContext());

        // メールアクションの場合はMapに保存しない。
        if (json.getActionInfo().getActionType() != 6) {
            objectIdButtonMap.put(json.getActionInfo().getObjectId(), imageButton);
        }

        // ボタン画像を設定
        imageButton.setBackgroundColor(getRColor(AppColor.getTransparent()));
        if (json.getMediaType() == 11
                || json.getMediaType() == 13
                || json.getMediaType() == 12) {
            // Enquete, exam and quiz buttons all share the same htmlback image, and addButton adds
            // their text label.
            imageButton.setImageResource(R.drawable.htmlback);
        } else if (json.getMediaType() == 9) {
            // The HTML button image path comes from contentLogic; a null or empty path falls back
            // to the btn_html drawable.
            String path = contentLogic.getHtmlImagePath(getContentId(), json.getActionInfo().getHtml());

            try {
            	if (StringUtil.isNullOrEmpty(path)) {
            		imageButton.setImageResource(R.drawable.btn_html);
            	} else {
                	// Thumbnails decode the whole image in ARGB_4444, while full pages decode
                	// resized to the object's location width and height in ARGB_8888.
                	if (isThumbnail) {
                		Bitmap bmp;
                		bmp = BitmapUtil.getBitmap(path,
    							Bitmap.Config.ARGB_4444);
                		Drawable drawable = new BitmapDrawable(getResources(), bmp);
                		imageButton.setBackgroundDrawable(drawable);
                	} else {
                        Bitmap bm = BitmapUtil
                                .getResizedBitmap(path, json
                                        .getLocation().getWidth(), json
                                        .getLocation().getHeight(),
                                        Bitmap.Config.ARGB_8888);

    					Drawable drawable = new BitmapDrawable(getResources(),
    							bm);
                        imageButton.setBackgroundDrawable(drawable);
    				}
            	}
            } catch (OutOfMemoryError e) {
                // On OutOfMemoryError only a toast is shown; the button is still placed and sized,
                // just without its image.
                Logger.e("ContentViewActivity", "imgBtn.setBackgroundDrawable/setImageResource failed.", e);
                ABVToastUtil.showMakeText(getApplicationContext(), R.string.OUT_OF_MEMORY, Toast.LENGTH_SHORT);
            }
        } else {
            Logger.v("ContentViewActivity", "[makeActionButton]:ELSE=%s", json.getMediaType());

            // 画像ファイル
            String imageFileName = json.getMediaInfo().getFileName();
            // Without a file name the button stays transparent but still covers its area and takes
            // taps.
            if (imageFileName != null) {
                // Image files are resolved relative to the content directory.
                String filePath = mContentDir + "/" + imageFileName;

                try {
                if (isThumbnail) {
                    Bitmap bmp = BitmapUtil.getBitmap(filePath,
                            Bitmap.Config.ARGB_4444);
                    Drawable drawable = new BitmapDrawable(getResources(), bmp);
                    //ボタン背景に設定します
                    imageButton.setBackgroundDrawable(drawable);

                } else {
                    Bitmap resizeBmp = BitmapUtil.getResizedBitmap(filePath,
                            json.getLocation().getWidth(),
                            json.getLocation().getHeight(), Bitmap.Config.ARGB_8888);
                    Drawable drawable = new BitmapDrawable(getResources(), resizeBmp);
                    //ボタン背景に設定します
                    imageButton.setBackgroundDrawable(drawable);
                }
                } catch (OutOfMemoryError e) {
                    Logger.e("ContentViewActivity", "imgBtn.setBackgroundDrawable failed.", e);
                    ABVToastUtil.showMakeText(getApplicationContext(), R.string.OUT_OF_MEMORY, Toast.LENGTH_SHORT);
                }
            }
        }

        // ViewGroup.LayoutParams設定
        RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(
                contentPageView.getResizedForDisplayScale(locationJson.getWidth()),
                contentPageView.getResizedForDisplayScale(locationJson.getHeight()));
        // ボタン表示座標設定
        params.setMargins(viewMagin.left
                + contentPageView.getResizedForDisplayScale(locationJson.getX()),
                viewMagin.top
                + contentPageView.getResizedForDisplayScale(locationJson.getY()),
                0, 0);

        // Width and height are the location size scaled for display, and the top-left margins are
        // the page margin plus the scaled x and y; with a left margin of 40 and a scaled x of 100,
        // the button's left edge sits at 140.
        imageButton.setLayoutParams(params);

        return imageButton;
    }

    // ボタンアクション処理を行います。
    private void handleAction(ActionButton v, PageObjectJSON json) {
        // Order of work: the call check, forwarding to the meeting, writing the object log, then
        // the action itself.
        ActionInfoJSON actionInfo = json.getActionInfo();
        int pageNumber = json.getPageNumber();

        // 通話中の場合
        if (SeePreferenceHelper.getInstance().isCalling()) {
            // During a call, video (1) and sound (2) actions are refused with a dialog before
            // anything is logged or sent to the meeting.
            if (actionInfo.getActionType() == 1) {
                showWarningDialog(getString(R.string.not_play_video));
                return;
            } else if (actionInfo.getActionType() == 2) {
                showWarningDialog(getString(R.string.not_play_sound));
                return;
            }
        }

        // When the meeting can send, every action except mail (6) and content link (10) is
        // forwarded with the page and object id.
        if (meetingManager.isSendable()) {
            if (actionInfo.getActionType() != 6
                    && actionInfo.getActionType() != 10) {
                meetingManager.sendWs("action", getContentId(), pageNumber, actionInfo.getObjectId(), null);
            }
        }

        // Stays -1 for music (2), which writes no object log; other actions pass the new log id on
        // to the viewers they open.
        int contentObjectId = -1;
        if (actionInfo.getActionType() != 2) {
            contentObjectId = ContentLogUtil
                    .getInstance().insertContentObjectLog(
                            contentId, readingLogId, json);
        }

        switch (actionInfo.getActionType()) {
        case 1://動画再生
        	Logger.d("ContentViewActivity", "VIDEO_ACTION");
            String filePath = mContentDir + "/" + actionInfo.getVideoFileName();

            // Sound and any running video are stopped first, so only the new video plays.
            stopSound();// Sound再生停止
            stopVideo();// Video再生停止

            showVideoView(filePath, pageNumber, actionInfo.getObjectId(),
                    contentObjectId);
            break;

        case 2://音楽再生
        	Logger.d("ContentViewActivity", "MUSIC_ACTION");

            if (SeePreferenceHelper.getInstance().isCalling()) { // 通話中の場合
                showWarningDialog(getString(R.string.not_play_sound));
            } else {
                // The music path is resolved against mContentDir, as video paths are.
                playTapSound(mContentDir + "/" + actionInfo.getMusicFileName(), json);
            }
            break;

        case 3://リンクURL
        	Logger.d("ContentViewActivity", "LINKURL_ACTION");
            showWebView(actionInfo.getLinkUrl(), actionInfo.getBrowserType(), pageNumber,
                    actionInfo.getObjectId(), contentObjectId);
            break;

        case 4://プレビュー
        	Logger.d("ContentViewActivity", "PREVIEW_ACTION");
            showPreview(actionInfo.getPreviewImages(), actionInfo.getObjectId(), contentObjectId);
            break;

        case 8://吹き出し
        	Logger.d("ContentViewActivity", "BALLOON_ACTION");
            showBalloon(actionInfo.getContentHTML(), pageNumber, actionInfo.getObjectId());
            break;

        case 5://ページジャンプ
        	Logger.d("ContentViewActivity", "JUMPPAGE_ACTION:" + actionInfo.getJumpPage());
            // The jump target is 1-based and jumpToPage takes a 0-based index, so jump page 3
            // becomes index 2.
            jumpToPage(actionInfo.getJumpPage() - 1);
            break;

        case 6://メール
        	Logger.d("ContentViewActivity", "EMAIL_ACTION");
            sendEmail(actionInfo.getEmailSubject(), actionInfo.getEmailAddress());
            break;

        // Enquete, exam and quiz share one path; the inner switch only chooses a log line.
        case 12: //アンケート
        case 14:    //テスト
        case 15:    //クイズ
            switch (actionInfo.getActionType()) {
            case 12: //アンケート
            	Logger.d("ContentViewActivity", "ENQUETE_ACTION");
                break;
            case 15:    //クイズ
            	Logger.d("ContentViewActivity", "QUIZ_ACTION");
                break;
            }
            Logger.d("ContentViewActivity", "EXAM_ACTION");

            // Nothing opens while an enquete layout is already shown or when the action's enquete
            // string is empty.
            if (isEnquete || actionInfo.getEnquete().equals("")) {
                return;
            }

            long objectId = actionInfo.getObjectId();
            long enqueteId = actionInfo.getEnqueteId();

            // With a reply limit, an existing local answer for this content and object, or (when
            // re-editing is allowed) an existing record for the enquete id, shows an "already
            // answered" dialog titled for enquete, exam or quiz and stops.
            if (actionInfo.getReplyLimit() == 1) { // アクションの設定値（回答制限：有）
                try {
            		EnqueteLogic enqueteLogic = AbstractLogic.getLogic(EnqueteLogic.class);
                    boolean isLocalExistence   = enqueteLogic.getLimitEnquete(getContentId(), objectId);
                    boolean isReEditExistence  = false;
                    if (actionInfo.getSaveAs() == 1) {// アクションの設定値（再編辑：有）
                        if (enqueteLogic.getCheckEnqueteId(getContentId(), enqueteId)) {
                            isReEditExistence  = true;
                        }
                    }

                    if (isLocalExistence || isReEditExistence) {
                        // メッセージ設定
                        String title   = null;
                        String message = null;
                        switch (actionInfo.getActionType()) {
                        case 12: //アンケート
                            title   = getRString(R.string.enquete);
                            message = getRString(R.string.enquete_over);
                            break;
                        case 14: //テスト
                            title   = getRString(R.string.exam);
                            message = getRString(R.string.exam_over);
                            break;
                        case 15: //クイズ
                            title   = getRString(R.string.quiz);
                            message = getRString(R.string.quiz_over);
                            break;
                        }

                        ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this,title);
                        dialog.setMessage(message);
                        dialog.setNegativeButton(R.string.confirm, null);
                        dialog.show();
                        return;
                    }

                } catch (Exception e) {
                    // If the check throws, an error toast is shown and execution continues, so the
                    // enquete still opens below.
                    Logger.e("Enquete service fail", e);
                    ABVToastUtil.showMakeText(getApplicationContext(),
                            R.string.ERROR, Toast.LENGTH_SHORT);
                }
            }

            //[Logic]同じアンケート内容を一時保持
            if (actionInfo.getSaveAs() == 1) {// アクションの設定値（再編辑：有）
                // When re-editing is allowed and a layout for this enquete id is cached, that
                // layout is reattached to mMainLayout with the toolbar hidden and both flags set,
                // and no new layout is built.
                if (enqueteMap.containsKey(actionInfo.getEnqueteId())) {
                    setToolbarVisable(false);
                    isEnqueteOpening = true;
                    enqueteLayout=enqueteMap.get(actionInfo.getEnqueteId());
                    mMainLayout.addView(enqueteLayout);
                    isEnquete = true;
                    return;
                }
            }

            try {
                // Otherwise a new layout is built from the action info; JSON errors give a content
                // error toast, any other exception a generic one.
                showEnqueteLayout(null, actionInfo);
            } catch (JSONException e) {
                Logger.e("showEnqueteLayout failed. pageNumber=" + pageNumber, e);
                handleErrorMessageToast(String.format(getString(R.string.C_E_CONTENT_2001), pageNumber));
            } catch (Exception e) {
                Logger.e("showEnqueteLayout failed.", e);
                handleErrorMessageToast(R.string.ERROR);
            }
            break;//end ENQUETE

        case 7://他ページ画像上タップ
        	Logger.d("ContentViewActivity", "TRIGGER_ACTION");

            break;

        case 13://ビーコンアクション
        	Logger.d("ContentViewActivity", "BEACON_ACTION");
            long objectBeaconId = actionInfo.getObjectId();
            // A second beacon popup is not opened if one is already recorded for this object in
            // objectIdPopupMap or a beacon dialog is showing.
            if (objectIdPopupMap.containsKey(objectBeaconId) || (beaconDialog != null && beaconDialog.isShowing())) {
                Logger.d("ContentViewActivity", "Already Open Beacon Dialog");
                break;
            }

            // showBeacon may return null, in which case no cancel handling is set up.
            beaconDialog = showBeacon(contentId, actionInfo.getContentURL(), objectBeaconId, isInteractiveMode);
            if (beaconDialog == null) {
                Logger.d("ContentViewActivity", "beaconDialog is null");
            } else {
                // Cancel notifies the meeting when sending is possible, removes the object's entry
                // from objectIdPopupMap so it can open again, and dismisses the dialog.
                beaconDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (meetingManager.isSendable()) {
                            meetingManager.sendWs("closePopup", getContentId(), pageNumber, objectBeaconId, null);
                        }
                        objectIdPopupMap.remove(objectBeaconId);
                        beaconDialog.dismiss();
                    }
                });
            }
            break;

        case 10://コンテンツへのリンク
        	Logger.d("ContentViewActivity", "CONTENTLINK_ACTION");

            // With the payment option on, content links do nothing at all.
            if (ABVDataCache.getInstance().serviceOption.isPayment()) {
                return;
            }
            long linkContentId;
            // In reader mode the link's content id is converted with the site id; otherwise it is
            // used as is.
            if (ABVEnvironment.getInstance().isReader) {
            	linkContentId = ContentLogic.getReaderContentId(siteId, actionInfo.getContentId());
            } else {
            	linkContentId = actionInfo.getContentId();
            }
            // In interactive mode the target must pass checkValidContentLink, or a toast is shown
            // and nothing opens.
            if (isInteractiveMode && !checkValidContentLink(linkContentId)) {
                ABVToastUtil.showMakeText(this, R.string.msg_not_support_content_link_type, Toast.LENGTH_SHORT);
                return;
            }
            // The link's page number is 1-based and is passed on as a 0-based index.
            linkDownloadChecked(linkContentId, (int)actionInfo.getPageNo() - 1);
            break;

        case 11://HTMLページ表示
        	Logger.d("ContentViewActivity", "HTML_ACTION");
			// Set before the HTML activity starts.
			preViewFlg = true;
            // The HTML file path for this content is resolved by contentLogic and passed, with the
            // page, object and log ids, to the HTML web activity.
            String webPageUrl = contentLogic.getHtmleFilePath(getContentId(), actionInfo.getHtml(), true);

            ActivityHandlingHelper.getInstance().startHTMLWebActivity(
                    this, null, webPageUrl, getContentId(), WEBVIEW,
                    pageNumber, actionInfo.getObjectId(),
                    contentObjectId, isInteractiveMode, readingLogId);
            break;

        // Memo (99), like trigger (7), only logs here.
        case 99://メモ
        	Logger.d("ContentViewActivity", "MEMO_ACTION");
            break;

        case 22://戻る(1ページ)
        	Logger.d("ContentViewActivity", "BACK_PAGE_ACTION");
            jumpBackPage();
            break;

        case 23://戻る(コンテンツ)
        	Logger.d("ContentViewActivity", "BACK_CONTENT_ACTION");
            jumpBackContent();
            break;
        }
    }

    private void jumpBackPage() {
    	// Looks up the previous page entry for this content and the current page; null means there
    	// is nothing to go back to and nothing happens.
    	MoveContentPage stackItemPage = getABVApplication().getBackPage(contentId, mCurrentPageNumber);
        if (stackItemPage != null){
            // The application is marked as going back before the jump, and then the stored page
            // number is passed to jumpToPage.
            getABVApplication().setIsBackPage();
            jumpToPage(stackItemPage.pageNum);
        }
    }

	/*
	 * Shows a paged content viewer that moves between pages and builds each page's interactive
	 * objects. A page move keeps a window of page views around the current page, has the PDF image
	 * provider render the target page, plays content and page music, writes a page-move log and sends
	 * the move to a meeting. Page objects are placed from their scaled locations and stored in the
	 * per-page lists in mPageActionList, found through getPageContentArrayIndex. They are also keyed
	 * by object ID in objectIdButtonMap. A trigger is wired only to an image-change view or
	 * video-mount action that was built on the same page view before it.
	 */

    /**
     * 現在表示しているページ数を設定しのを移動する
     *
     * @param start ページ
     */
    public void jumpToPage(int start) {

        //ロギング（終了）
        stopVideo();
        Logger.i("ContentViewActivity", "[jumpToPage]:start=" + start + ", childCount=" + mContentWrapLayout.getChildCount());

        // touchFlg stays true until the posted scroll runnable runs, so taps that arrive before
        // the scroll starts are dropped.
        if (start == mCurrentPageNumber || touchFlg) {
            return;
        }

        touchFlg = true;
        final ContentLogUtil logUtil = ContentLogUtil.getInstance();
        logUtil.contentPageMove(contentId, readingLogId, mCurrentPageNumber, start);

        if (mPdfImageProvider != null) {
            // Pending renders for the old page are cancelled before the target page is requested.
            mPdfImageProvider.cancelAll(true);
            Size nSize = mDisplaySize;
            if (ABVDataCache.getInstance().serviceOption.isSignage() && mContentDto.signage == 1) {
                nSize = PreferenceHelper.getInstance().getPdfImageSize(mDisplaySize);
            }
            mPdfImageProvider.createImage(contentId, start, nSize);
        }

        // Updates mCurrentPageNumber to start at once, so the scroll offset, move stack and
        // meeting message below all see the new page.
        addOrRemovePages(start);
        mPageScrollView.setZoomingFlag(false);
        mPageScrollView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        int page = mDisplaySize.width * mCurrentPageNumber;
                        mPageScrollView.smoothScrollTo(page, 0);
                        // Cleared only here, after the scroll has been issued, which re-enables
                        // jumpToPage.
                        touchFlg = false;
                    }
                });

        if (mToolBar.getVisibility() == View.VISIBLE) {
            if (mSeekBarLayout != null && mSeekBarLayout.getVisibility() == View.VISIBLE) {
                setToolbarVisable(true);
            }
        }

        // コンテンツ専用BGMの再生
        if (contentsBgmFlg && !StringUtil.isNullOrEmpty(contentsBgmFilePath) && !contentBGMPlayer.isPlaying()) {
            // Any earlier player is stopped, reset and released before a new one is made, so only
            // one content music player exists.
            if (contentBGMPlayer != null) {
                contentBGMPlayer.stop();
                contentBGMPlayer.reset();
                contentBGMPlayer.release();
                contentBGMPlayer = null;
            }

            contentBGMPlayer = new ABVMediaPlayer(true);
            try {
                Logger.v("ContentViewActivity", "[addMusic]:MediaPlayer Content BGM");
                contentBGMPlayer.setDataSource(contentsBgmFilePath);
                // prepare() is synchronous here, so start() follows only after the file is loaded.
                // A failure shows an error toast, and the page move still completes.
                contentBGMPlayer.prepare();
                contentBGMPlayer.start();
            } catch (IOException e) {
                Logger.e("ContentViewActivity", "Can't play content BGM", e);
                ABVToastUtil.showMakeText(this.getApplicationContext(), R.string.ERROR, Toast.LENGTH_SHORT);
            }
        }

        // ページ毎BGMの再生
        playPageBGMSound(start);

        playTapSoundFlg = false;

        // Records the page now shown (already start) on the application's move stack.
        getABVApplication().setMoveStack(contentId, mCurrentPageNumber);

        setCurrentPageNumber();

        // Broadcasts the target page to other meeting participants only when the meeting manager
        // allows sending.
        if (meetingManager.isSendable()) {
            meetingManager.sendWs("movePage", getContentId(), start, null, null);
        }
    }

    private void jumpBackContent() {
        // Null means no earlier content is recorded for this content ID, and nothing happens.
        MoveContentPage page = getABVApplication().getBackContent(contentId);
        if (page != null) {
            linkDownloadChecked(page.contentId, page.pageNum);
        }
    }

    // ページ一覧から飛んで、ページが連続してないときは残存しているページを一旦すべて削除する
    private void addOrRemoveSearchPages(int start) {

        // The old page is captured before mCurrentPageNumber changes so that the delayed runnable
        // can remove the old neighbours.
        final int before = mCurrentPageNumber;
        mCurrentPageNumber = start;

        // 移動先が現在のページに近いとき、移動先のページを一旦削除して追加し直す
        final int compareStart = start;
        // For a target next to or equal to the current page, the existing view is removed and
        // re-added. Example: before 5, start 6 removes and re-adds page 6.
        if (Math.abs(start - before) < 2) {
            removePage(compareStart);
        }
        addPageView(compareStart);

        // After 500 ms the old page and its neighbours are removed, except one equal to the
        // target, and the target's neighbours are added. In the before 5, start 6 case this
        // removes 5 and 4, then adds 7 and 5.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (before != compareStart) {
                    removePage(before);
                }
                if (compareStart != before + 1) {
                    removePage(before + 1);
                }
                if (compareStart != before - 1) {
                    removePage(before - 1);
                }
                addPageView(compareStart + 1);
                addPageView(compareStart - 1);
            }
        }, 500);
    }

    // 3ページ以上離れた既存のページを削除する
    private void addOrRemovePages(int start) {
        // The old page is captured before mCurrentPageNumber is moved, for use in the delayed
        // runnable.
        final int before = mCurrentPageNumber;
        mCurrentPageNumber = start;
        final int compareStart = start;

        // A one-page move assumes the target view is already there as a neighbour. Any other
        // distance adds the target at once so that it can show before the delayed cleanup.
        if (Math.abs(compareStart - before) != 1) {
            addPageView(compareStart);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped for a forward move of 1 or 2, where the target's left neighbour already
                // exists. Otherwise adds it and removes the page after the old one. Example:
                // before 5, start 9 adds 8 and removes 6.
                if (!((compareStart - before == 1) || (compareStart - before == 2))) {
                    addPageView(compareStart - 1);
                    removePage(before + 1);
                }

                // Mirror of the previous step for backward moves. Example: before 5, start 6 adds
                // 7 and removes 4, leaving pages 5, 6 and 7.
                if (!((compareStart - before == -1) || (compareStart - before == -2))) {
                    addPageView(compareStart + 1);
                    removePage(before - 1);
                }

                // The old page is kept only when it becomes a neighbour of the target. Example:
                // before 5, start 7 removes 5 and leaves 6, 7 and 8.
                if (Math.abs(compareStart - before) != 1) {
                    removePage(before);
                }
            }
        }, 500);
    }

    /**
     * 検索結果などから指定ページへ移動する
     *
     * @param index  ジャンプするコンテンツ相対ページ
     */
    public void forceJumpToPage(int index) {
        // Unlike jumpToPage, this method has no same-page or in-progress guard and does not stop
        // video or start music. It uses the search-style window rebuild.
        Logger.i("ContentViewActivity", "[forcejumpToPage]:start=" + index + ", childCount=" + mContentWrapLayout.getChildCount());

        final ContentLogUtil logUtil = ContentLogUtil.getInstance();
        logUtil.contentPageMove(contentId, readingLogId, mCurrentPageNumber, index);
        addOrRemoveSearchPages(index);

        mPageScrollView.setZoomingFlag(false);
        mPageScrollView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        int page = mDisplaySize.width * mCurrentPageNumber;
                        mPageScrollView.smoothScrollTo(page, 0);
                    }
                });

        if (meetingManager.isSendable()) {
            meetingManager.sendWs("movePage", getContentId(), index, null, null);
        }
    }

    /************
     * 画像変化ボタンの追加
     *
     * @param contentPageView 画像変化ボタン保持するビュー
     * @param pageObject      ページ情報
     ************/
    private void addChangeImage(ZoomRelativeLayout contentPageView, final PageObjectJSON pageObject) {
        // The x and y offsets are scaled to the display and shifted by the page margin. Width and
        // height are scaled only.
        final LocationJSON location = pageObject.getLocation();
        //リサイズ
        int pw = contentPageView.getResizedForDisplayScale(location.getX()) + contentPageView.getContentPageMargin().left;
        int ph = contentPageView.getResizedForDisplayScale(location.getY()) + contentPageView.getContentPageMargin().top;
        int pwi = contentPageView.getResizedForDisplayScale(location.getWidth());
        int phi = contentPageView.getResizedForDisplayScale(location.getHeight());

        final MediaInfoJSON mediaInfo = pageObject.getMediaInfo();
        List<String> fileNames = mediaInfo.getMediaFileNames();

        // An image object without files adds no view and no action.
        if (fileNames.isEmpty()) {
            return;
        }
        boolean keepAspect = false;
        // An aspect type of 1 keeps the image's aspect ratio. Any other value does not.
        if (mediaInfo.getAspectType() == 1) {
            keepAspect = true;
        }
        // Trigger type 1 builds a tap-cycling flipper. Any other type builds a static image view
        // that addTigger later finds by target ID.
        if (mediaInfo.getTriggerType() == 1) {
            String[] filePath = new String[fileNames.size()];
            long fileResourceIds[] = mediaInfo.getMediaResourceIds();
            for (int i = 0; i < filePath.length; i++) {
                filePath[i] = mContentDir + "/" + fileNames.get(i);
            }
            final int pageNumber = pageObject.getPageNumber();
            //クリックすると別ファイルの画像に切り替える（画像差し替え型）
            int contentPageArrayIndex = getPageContentArrayIndex(pageNumber);
            mPageActionList.get(contentPageArrayIndex).arrayChangeImageTap.add(new ImageChangeAction());

            // Index of the action just appended, captured by the click listener to address this
            // same action.
            final int index = mPageActionList.get(contentPageArrayIndex).arrayChangeImageTap.size() - 1;
            final long pageObjectId = pageObject.getActionInfo().getObjectId();
            mPageActionList.get(contentPageArrayIndex).arrayChangeImageTap.get(index).addImageChangeTap(getApplicationContext(), pw, ph, pwi, phi, 1.0f, filePath,
                    fileResourceIds, contentPageView, index, pageNumber, keepAspect);
            // 画像変化イベントに必要なview取得
            objectIdButtonMap.put(pageObjectId, mPageActionList.get(contentPageArrayIndex).arrayChangeImageTap.get(index).mViewFlipper);
            mPageActionList.get(contentPageArrayIndex).arrayChangeImageTap.get(index).mViewFlipper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //ズーム中だったらクリック防ぐ
                    ZoomRelativeLayout parent = (ZoomRelativeLayout) v.getParent();
                    // Taps are ignored while the page is zoomed.
                    if (parent.isZooming()) {
                        return;
                    }
                    // The list is looked up by the page now shown, not by this object's
                    // pageNumber, so the captured index refers to the current page's list.
                    int contentPageArrayIndex = getPageContentArrayIndex(mCurrentPageNumber);

                    if (mPageActionList.get(contentPageArrayIndex).arrayChangeImageTap.size()
                            == 0) {
                        return;
                    }
                    // 次の画像に進める
                    long resourceId = mPageActionList.get(contentPageArrayIndex).arrayChangeImageTap.get(index).goNext(getApplicationContext());
                    if (meetingManager.isSendable()) {
                        JSONObject options = new JSONObject();
                        // The action is sent with the current time in milliseconds as its
                        // timestamp option.
                        options.put("timeStamp", System.currentTimeMillis());
                        meetingManager.sendWs("action", getContentId(), pageNumber, pageObjectId, options);
                    }

                    //ロギング（終了）
                    final ContentLogUtil logUtil = ContentLogUtil.getInstance();
                    logUtil.insertContentObjectLog(contentId, readingLogId, pageObject, resourceId);
                }
            });
        } else {
            //押さないと画像変化しない（画像切替型）
            String filePath = mContentDir + "/" + fileNames.get(0);
            // The view shows the first file. The whole file list and target ID are stored so that
            // a trigger can later swap in the image at its target index.
            ActionImageView image = (new ImageChangeAction()).addImageChangeView(getApplicationContext(), pw, ph, pwi, phi, 1.0f, filePath, contentPageView, keepAspect);
            image.setID(mediaInfo.getTargetId());
            image.setFileNames(fileNames);
        }
    }

    /************
     * 動画マウントボタンの追加
     *
     * @param contentPageView 動画マウントボタン保持するビュー
     * @param pageObject      ページ情報
     ************/
    private void addChangeVideo(ZoomRelativeLayout contentPageView, final PageObjectJSON pageObject) {

        final LocationJSON location = pageObject.getLocation();
        //リサイズ
        int pw = contentPageView.getResizedForDisplayScale(location.getX()) + contentPageView.getContentPageMargin().left;
        int ph = contentPageView.getResizedForDisplayScale(location.getY()) + contentPageView.getContentPageMargin().top;
        int pwi = contentPageView.getResizedForDisplayScale(location.getWidth());
        int phi = contentPageView.getResizedForDisplayScale(location.getHeight());

        VideoMountAction videoMountView = new VideoMountAction(this, getContentId(), pageObject
                , contentPageView, readingLogId);
        videoMountView.setChangeVideo(true);
        // The view is placed with the same scaled position and size as the other objects.
        videoMountView.configureVideoView(pw, ph, pwi, phi, 1.0f, null);
        int contentPageArrayIndex = getPageContentArrayIndex(pageObject.getPageNumber());
        // The index is the list size before the add at the end of this method, so it equals this
        // action's position in arrayVideoChange.
        videoMountView.setIndex(mPageActionList.get(contentPageArrayIndex).arrayVideoChange.size());
        videoMountView.setID(pageObject.getMediaInfo().getTargetId());
        videoMountView.setFileNames(pageObject.getMediaInfo().getMediaFileNames());
        videoMountView.addVideoIcon(1.0f, "22");
        videoMountView.setActionListener(new VideoMountAction.VideoMountActionListener() {
            @Override
            public void changeStatus(int index, String filePath, int status) {
                // 1006: 動画最大化
                isVideoMax = status == VideoMountAction.STATUS_MAX;

                //動画Maxの場合、ズームとページ遷移禁止にする
                mPageScrollView.setVideoMaxFlag(isVideoMax);
                if (isVideoMax) {
                    stopCurrentPageMountVideo(null, true);
                    // When a video is maximized, the other videos on the page are stopped, except
                    // this change video at its index, and the toolbar is hidden.
                    stopCurrentPageChangeVideo(index, true);
                    setToolbarVisable(false);
                } else {
                    // Leaving maximized state hides the surface view for this index.
                    setSurfaceViewVisible(false, index);
                }
            }
        });
        videoMountView.setSeekBarListener(new VideoMountAction.SeekBarTouchListener() {
            @Override
            public void onStartTrackingTouch() {
                // Page scrolling is fixed while the video seek bar is dragged and released when
                // the drag ends.
                mPageScrollView.setFixFlag(true);
            }

            @Override
            public void onStopTrackingTouch() {
                mPageScrollView.setFixFlag(false);
            }
        });
        //配列に格納
        mPageActionList.get(contentPageArrayIndex).arrayVideoChange.add(videoMountView);
    }


    /************
     * トリガーの追加
     *
     * @param contentPageView トリガーボタン保持するビュー
     * @param pageObject      ページ情報
     ************/
    private void addTigger(ZoomRelativeLayout contentPageView, final PageObjectJSON pageObject) {
        Logger.v("ContentViewActivity", "[addTigger]");

        final LocationJSON location = pageObject.getLocation();
        //リサイズ
        int pw = contentPageView.getResizedForDisplayScale(location.getX()) + contentPageView.getContentPageMargin().left;
        int ph = contentPageView.getResizedForDisplayScale(location.getY()) + contentPageView.getContentPageMargin().top;
        int pwi = contentPageView.getResizedForDisplayScale(location.getWidth());
        int phi = contentPageView.getResizedForDisplayScale(location.getHeight());
        // The trigger's own button image file, not its target.
        String tiggerButton = pageObject.getMediaInfo().getFileName();
        // トリガーボタンの画像ファイルパス
        String filePath = mContentDir + "/" + tiggerButton;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pwi, phi);
        params.setMargins(pw, ph, 0, 0);
        ActionButton image = new ActionButton(getApplicationContext());
        final long pageObjectId = pageObject.getActionInfo().getObjectId();
        final int pageNumber = pageObject.getPageNumber();

        // Registered before the click wiring, so a button without a matching target is still
        // mapped.
        objectIdButtonMap.put(pageObjectId, image);

        image.setPadding(0, 0, 0, 0);

        BitmapDrawable background = null;
        try {
            // An OutOfMemoryError leaves the background null. The button is still added and wired.
            background = new BitmapDrawable(getResources(), BitmapUtil.getResizedBitmap(filePath, pwi, phi, Bitmap.Config.RGB_565, false));
        } catch (OutOfMemoryError e) {
            Logger.e("ContentViewActivity", "[OutOfMemoryError]", e);
            ABVToastUtil.showMakeText(getApplicationContext(), R.string.OUT_OF_MEMORY, Toast.LENGTH_SHORT);
        }
        image.setBackgroundDrawable(background);
        contentPageView.addView(image, params);

        ActionInfoJSON actionInfo = pageObject.getActionInfo();
        // Looks for a static image-change view whose ID matches the action's target ID. Only views
        // already on this page view can match.
        for (int i = 0; i < contentPageView.getChildCount(); i++) {
            View view = contentPageView.getChildAt(i);
            if (!(view instanceof ActionImageView)) continue;

            ActionImageView viewImage = (ActionImageView) view;
            if (viewImage.getID() == actionInfo.getTargetId()) {
                // The replacement image path is resolved once, at setup, from the target index.
                final String viewImageFile = mContentDir + "/" + viewImage.getFileName(actionInfo.getTargetIndex());

                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View pushImage) {
                        // The tap counts only when getTouchScrollPosition returns true.
                        boolean scrollFlag = getTouchScrollPosition();
                        if (scrollFlag) {
                            if (meetingManager.isSendable()) {
                                meetingManager.sendWs("action", getContentId(), pageNumber, pageObjectId, null);
                            }

                            // insert logging
                            ContentLogUtil logUtil = ContentLogUtil.getInstance();
                            logUtil.insertContentObjectLog(contentId, readingLogId, pageObject);
                            // 押したあとの画像
                            Bitmap changeImageBitmap = BitmapUtil.getResizedBitmap(viewImageFile, viewImage
                                    .getWidth(), viewImage.getHeight(), Bitmap.Config.RGB_565);
                            viewImage.setImageBitmap(changeImageBitmap);
                            // The bitmap is decoded at the target view's current size and the page
                            // is redrawn.
                            contentPageView.invalidate();
                        }
                    }
                });
                // The first matching image view wins, and the video search below is skipped.
                return;
            }
        }

        // Reached only when no image view matched. The trigger then looks for a video-change
        // action with the same target ID.
        int contentPageArrayIndex = getPageContentArrayIndex(pageNumber);
        Logger.d("ContentViewActivity", "getPageContentArrayIndex(pageObject.getPageNumber()) : " + getPageContentArrayIndex(pageNumber));

        // 動画押すとき
        if (mPageActionList.get(contentPageArrayIndex).arrayVideoChange != null) {

            for (int i = 0; i < mPageActionList.get(contentPageArrayIndex).arrayVideoChange.size(); i++) {
                final VideoMountAction videoChangeButtonAction = mPageActionList.get(contentPageArrayIndex).arrayVideoChange.get(i);
                if (actionInfo.getTargetId() != videoChangeButtonAction.getID()) continue;

                final int targetIndex = actionInfo.getTargetIndex();

                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isCalling = SeePreferenceHelper.getInstance().isCalling();
                        // No video is started while a call is in progress. A warning dialog is
                        // shown instead.
                        if (isCalling) {
                            showWarningDialog(getString(R.string.not_play_video));
                            return;
                        }

                        if (meetingManager.isSendable()) {
                            meetingManager.sendWs("action", getContentId(), pageNumber, pageObjectId, null);
                        }

                        // insert action log
                        long resourceId = pageObject.getMediaInfo().getMovieResourceId();
                        // The log ID returned for this action is passed to start() together with
                        // the file at the trigger's target index.
                        int logId = ContentLogUtil.getInstance().insertContentObjectLog(contentId, readingLogId, pageObject, resourceId);
                        String filePath_ = mContentDir + "/" + videoChangeButtonAction.getFileName(targetIndex);
                        Logger.d("ContentViewActivity", "[AddImageChangeButton]:filePath_=" + filePath_);
                        videoChangeButtonAction.start(filePath_, 0, logId);
                    }
                });

                // The first matching video action is also registered in objectIdPopupMap under the
                // trigger's object ID. With no match at all, the button gets no click listener.
                objectIdPopupMap.put(pageObjectId, videoChangeButtonAction);
                return;
            }
        }
    }

	/*
	 * Builds the interactive objects of a content page inside a zoomable layout and controls their
	 * playback: inline and page-level videos, 3D image views, rich text, tap sounds, page and
	 * content-wide BGM, and drawing overlays. Each add method turns the object's authored location
	 * into display pixels by scaling it with the layout and adding the page margin. It then files the
	 * created action in the PageActionList chosen by getPageContentArrayIndex. Clickable containers
	 * are also kept in objectIdButtonMap by object id. Playback is exclusive: choosing a video stops
	 * sound and all videos first, and maximizing an inline video stops the other videos on the current
	 * page.
	 */
	/*
	 * Holds per-page action lists and media players as instance state, so every add method must run on
	 * a fully initialised activity whose mPageActionList already has an entry for each page index.
	 */


	/**
	 * コンテンツ内の動画プレイヤーの追加
	 */
	private void addVideo(ZoomRelativeLayout layout,final PageObjectJSON pageObject) {

		// Converts authored coordinates to screen pixels; for instance, if scaling maps 100 to 150
		// and margin.left is 20, x becomes 170. Width and height get no margin.
		LocationJSON l = pageObject.getLocation();

		ZoomRelativeLayout.ViewMargin margin = layout.getContentPageMargin();
		int x = layout.getResizedForDisplayScale(l.getX()) + margin.left;
		int y = layout.getResizedForDisplayScale(l.getY()) + margin.top;
		int w = layout.getResizedForDisplayScale(l.getWidth());
		int h = layout.getResizedForDisplayScale(l.getHeight());

	
		// Final so the listeners below can capture it; it selects the PageActionList for the
		// object's page.
		final int pageidx = getPageContentArrayIndex(pageObject.getPageNumber());

		// Scale is stored as a percentage, so 150 becomes 1.5f.
		float iconScale = pageObject.getMediaInfo().getIconInfo().getScale()/100.0f;
		final String position = pageObject.getMediaInfo().getIconInfo().getPosition();

		// 個別の動画だったら
		Logger.d("ContentViewActivity", "pageObject.getActionInfo().getEmbedType() : " + pageObject.getActionInfo().getEmbedType());
		// Embed type 1 mounts a playable video inside the page; any other type creates a bordered
		// button that opens a separate video view.
		if (pageObject.getActionInfo().getEmbedType() == 1) {
			String path = mContentDir + "/" + pageObject.getActionInfo().getVideoFileName();

			VideoMountAction vmAction = new VideoMountAction(this, getContentId(), pageObject, layout, readingLogId);
			// Uses the list's current size as the index, which equals the slot filled by the add
			// at the end of this branch; the stop and visibility methods rely on index matching
			// list position.
			vmAction.setIndex(mPageActionList.get(pageidx).arrayVideoMount.size());
			vmAction.configureVideoView(x, y, w, h, 1.0F, path);
			vmAction.addVideoIcon(iconScale, position);
			vmAction.setActionListener(new VideoMountAction.VideoMountActionListener() {

				@Override
				public void changeStatus(int idx, String videoPath, int videoStatus) {
					Logger.d("ContentViewActivity", "changeStatus " + videoStatus);
					// 1006: 最大化
					isVideoMax = (videoStatus == VideoMountAction.STATUS_MAX);

					// The scroll view is told about maximizing on every status change, including
					// when it returns to false.
					mPageScrollView.setVideoMaxFlag(isVideoMax);
					//ビデオを最大化にする時
					if (isVideoMax) {
						// Stops every other inline video on the current page and hides its
						// surface, keeping idx playing. The next line stops and hides all change
						// videos on that page.
						stopCurrentPageMountVideo(idx,true);
						stopCurrentPageChangeVideo(null, true);
						// ツールバーを隠す
						setToolbarVisable(false);
					} else {
						// Any status other than 1006 shows all surfaces again, except the inline
						// video idx on the current page (isMax is true).
						setSurfaceViewVisible(true,idx);
					}
				}
			});

			//シークバータッチ
			vmAction.setSeekBarListener(new VideoMountAction.SeekBarTouchListener() {
				
				// Locks page scrolling while the seek bar is dragged, so the drag moves the video
				// position instead of the page.
				@Override
				public void onStartTrackingTouch() {
					// スクロールを制御
					mPageScrollView.setFixFlag(true);
				}
				
				// Releases the scroll lock once the seek bar drag ends.
				@Override
				public void onStopTrackingTouch() {
					// スクロールを制御
					mPageScrollView.setFixFlag(false);
				}
			});

			mPageActionList.get(pageidx).arrayVideoMount.add(vmAction);
		} else {   //各ページTOPの動画だったら

			// The container covers the object's whole bounds; it and the play icon both call
			// videoOnClick, so a tap anywhere on the area starts the video.
			RelativeLayout btn = new RelativeLayout(this);

			btn.setBackgroundDrawable(getRDrawable(R.drawable.border));
			btn.setOnClickListener(new View.OnClickListener() {
			
				public void onClick(View v) {
					videoOnClick(pageObject, pageidx);
				}
			});
			
			// ボタンテーブルに追加
			objectIdButtonMap.put(pageObject.getActionInfo().getObjectId(), btn);

			// ボタンを追加
			RelativeLayout.LayoutParams btnLayoutParam = new RelativeLayout.LayoutParams(w, h);
			// Only left and top margins are set, which places the button at (x, y) relative to the
			// layout's top-left corner.
			btnLayoutParam.setMargins(x,y, 0, 0);
			layout.addView(btn, btnLayoutParam);
			
			// デフォルトアイコンサイズ(196px)を拡大・縮小
			int videoIconSize = (int)(196 * iconScale);
			// アイコンはRGB_565 を使用する。
			Bitmap playResource = BitmapUtil.getResizedBitmapResource(this.getResources(), R.drawable.play,videoIconSize, videoIconSize,Bitmap.Config.RGB_565,false);
			// The icon side is 196 pixels times the scale; a scale of 50 gives 98 pixels.
			ImageButton playBtn = new ImageButton(this);
			playBtn.setBackgroundColor(Color.TRANSPARENT);
			playBtn.setImageDrawable(new BitmapDrawable(getResources(),playResource));
			// MATRIX draws the bitmap without fitting it to the button.
			playBtn.setScaleType(ImageView.ScaleType.MATRIX);
			playBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					videoOnClick(pageObject, pageidx);
				}
			});

			// The position string must be numeric or parseInt throws; for instance, "23" aligns
			// the icon right and vertically centred.
			btn.addView(playBtn,createIconPosition(Integer.parseInt(position)));
		}
	}

	
	/**
	 * ビデオ動画の選択の処理
	 * 
	 * @param pageObject
	 * @param pageidx
	 */
	private void videoOnClick(PageObjectJSON pageObject, int pageidx) {

		// Returns before logging or sending anything while a call is in progress.
		if(SeePreferenceHelper.getInstance().isCalling()){
			//着信中は再生禁止
			showWarningDialog(getString(R.string.not_play_video));
			return;
		}

		// Taps are ignored while the page is zooming.
		if(mPageScrollView.isZooming() == false){
			// The action is forwarded to the meeting only when the manager allows sending.
			if(meetingManager.isSendable()){
				meetingManager.sendWs("action", getContentId(),  pageObject.getPageNumber(), pageObject.getActionInfo().getObjectId(),null);
			}

			// The log sequence returned here is passed on to showVideoView.
			int sequence = ContentLogUtil.getInstance().insertContentObjectLog(contentId, readingLogId, pageObject);

			//すべての音を停止
			stopSound();
			// Sound is stopped before video, so nothing is left playing when the new view opens.
			stopVideo();

			// ビデオ再生
			try {
				showVideoView(mContentDir + "/" + pageObject.getActionInfo().getVideoFileName(),pageObject.getPageNumber(),pageObject.getActionInfo().getObjectId(), sequence);
			} catch (JSONException e) {
				// A JSONException aborts playback and shows an error message formatted with the
				// page number.
				Logger.e("ContentViewActivity", "videoOnClick error. pageNumber=" + pageObject.getPageNumber(), e);
				String message = String.format(getString(R.string.C_E_CONTENT_2001), pageObject.getPageNumber());
				handleErrorMessageToast(message);
			}
		}
	}

	/**
	 * コンテンツ内の3D動画プレイヤーの追加
	 */
	private void addView3D(ZoomRelativeLayout layout, PageObjectJSON pageObject) {
		LocationJSON l = pageObject.getLocation();
		ZoomRelativeLayout.ViewMargin margin = layout.getContentPageMargin();
		int x = layout.getResizedForDisplayScale(l.getX()) + margin.left;
		int y = layout.getResizedForDisplayScale(l.getY()) + margin.top;
		int w = layout.getResizedForDisplayScale(l.getWidth());
		int h = layout.getResizedForDisplayScale(l.getHeight());

		ImageView icon3d = new ImageView(this);
		icon3d.setImageResource(R.drawable.icon_3d);

		// The new view's index i equals its position in array3DImage, because it is appended right
		// after the size is read.
		int index = getPageContentArrayIndex(pageObject.getPageNumber());
		int i = mPageActionList.get(index).array3DImage.size();
		mPageActionList.get(index).array3DImage.add(new Action3DImageView(this, w, h, icon3d, i, getContentId(), readingLogId, pageObject, mContentDir));

		// ボタンを追加
		RelativeLayout.LayoutParams btnLayoutParam = new RelativeLayout.LayoutParams(w, h);
		btnLayoutParam.setMargins(x, y, 0, 0);
		layout.addView(mPageActionList.get(index).array3DImage.get(i), btnLayoutParam);

		// 3Dアイコン
		RelativeLayout.LayoutParams layoutparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the icon near the view's bottom-right corner: with x=100 and w=200 the left
		// margin is 257.
		layoutparam.setMargins(x + w - 43, y + h - 46, 0, 0);
		// Added after the 3D view, so it is drawn on top of it.
		layout.addView(icon3d, layoutparam);
	}

	/**
	 * 線を書くViewを作成
	 * 
	 * @param layout
	 * @param pageNumber
	 */
	private void addMarkingView(ZoomRelativeLayout layout, int pageNumber) {
		MarkingView mv = new MarkingView(this, getContentId(), pageNumber);

		ZoomRelativeLayout.ViewMargin margin = layout.getContentPageMargin();

		// ボタンを追加
		RelativeLayout.LayoutParams btnLayoutParam = new RelativeLayout.LayoutParams(mDisplaySize.width - margin.left - margin.right, mDisplaySize.height - margin.top - margin.bottom);
		btnLayoutParam.setMargins(margin.left, margin.top, margin.right, margin.bottom);
		layout.addView(mv, btnLayoutParam);

		mMarkingViewList.add(mv);

		// tbtnMarking must already be initialised; new overlays start hidden unless marking mode
		// is on.
		if (!this.tbtnMarking.isChecked())
			mv.setVisibility(View.GONE);
	}

	/**
	 * すべてのビデオ再生を停止
	 */
	public void stopVideo() {
		// Stops inline and change videos on every page, not only the current one, and leaves their
		// surfaces visible.
		for(int i=0;i < mPageActionList.size();i++){
			stopMountVideo(mPageActionList.get(i).arrayVideoMount, null, false);
			stopChangeVideo(mPageActionList.get(i).arrayVideoChange, null, false);
		}
	}

	/**
	 * 現在のページの動画再生を停止
	 * @param index 停止しない動画のインデックス(nullならすべて停止)
	 * @param isVisible trueなら停止した動画を非表示にする
	 */
	public void stopCurrentPageMountVideo(Integer index, boolean isVisible) {
		// Works only on the page currently shown.
		int i = getPageContentArrayIndex(mCurrentPageNumber);
		stopMountVideo(mPageActionList.get(i).arrayVideoMount, index,isVisible);
	}

	/**
	 * リスト内の動画再生を停止
	 * @param videoActionList, ArrayList<VideoMountAction>
	 * @param index 停止しない動画のインデックス(nullならすべて停止)
	 * @param isVisible trueなら停止した動画を非表示にする
	 */
	private void stopMountVideo(ArrayList<VideoMountAction> videoActionList, Integer index, boolean isVisible) {
		for (int i = 0; i < videoActionList.size(); i++) {
			// The Integer is unboxed for comparison; null means no video is kept running.
			if (index == null || i != index) {
				videoActionList.get(i).stopVideo();

				if(isVisible){
					videoActionList.get(i).setSurfaceVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * 現在のページの動画再生を停止
	 * @param index 停止しない動画のインデックス(nullならすべて停止)
	 * @param isVisible trueなら停止した動画を非表示にする
	 */
	public void stopCurrentPageChangeVideo(Integer index, boolean isVisible) {
		int i = getPageContentArrayIndex(mCurrentPageNumber);
		stopChangeVideo(mPageActionList.get(i).arrayVideoChange, index,isVisible);
	}

	/**
	 * リスト内の動画再生を停止
	 * @param videoActionList, ArrayList<VideoMountAction>
	 * @param index 停止しない動画のインデックス(nullならすべて停止)
	 * @param isVisible trueなら停止した動画を非表示にする
	 */
	private void stopChangeVideo(ArrayList<VideoMountAction> videoActionList, Integer index, boolean isVisible) {
		// Same skip rule as stopMountVideo, applied to the page's change videos.
		for (int i = 0; i < videoActionList.size(); i++) {
			if (index == null || i != index) {
				videoActionList.get(i).stopVideo();

				if(isVisible){
					videoActionList.get(i).setSurfaceVisibility(View.INVISIBLE);
				}
			}
		}
	}

	//Surface->Visible
	public void setSurfaceViewVisible(boolean isMax, int videoIndex){
		// With isMax true and videoIndex 2, inline video 2 on the current page stays hidden and
		// all change videos are shown; with isMax false, all inline videos are shown and change
		// video 2 on the current page is skipped.
		int pageIndex = getPageContentArrayIndex(mCurrentPageNumber);//現在のページ
		//各ページ
		for(int page=0; page < mPageActionList.size();page++){

			//マウントビデオを表示
			for(int index=0; index < mPageActionList.get(page).arrayVideoMount.size();index++){

				//isMaxがtrueの場合、現在のページの指定ビデオは除く
				if(page != pageIndex || index != videoIndex || isMax == false ){
					mPageActionList.get(page).arrayVideoMount.get(index).setSurfaceVisibility(View.VISIBLE);
				}
			}

			//チェンジビデオを表示
			for(int index=0; index < mPageActionList.get(page).arrayVideoChange.size();index++){

				//isMaxがfalseの場合、現在のページの指定ビデオは除く
				if(page != pageIndex || index != videoIndex || isMax){
					mPageActionList.get(page).arrayVideoChange.get(index).setSurfaceVisibility(View.VISIBLE);
				}
			}
		}
	}



	// イベント処理
	// ------------テキスト----------------------------------
	/**
	 * テキストボタンの追加
	 */
	private void addRichText(ZoomRelativeLayout layout, PageObjectJSON pageObject) {

		LocationJSON l = pageObject.getLocation();

		ZoomRelativeLayout.ViewMargin margin = layout.getContentPageMargin();
		int x = layout.getResizedForDisplayScale(l.getX()) + margin.left;
		int y = layout.getResizedForDisplayScale(l.getY()) + margin.top;
		int w = layout.getResizedForDisplayScale(l.getWidth());
		int h = layout.getResizedForDisplayScale(l.getHeight());

		// The object's HTML is rendered by RichTextHtmlAction using the layout's authoring scale.
		String content = pageObject.getMediaInfo().getContentHTML();

		RichTextHtmlAction richText = new RichTextHtmlAction();
		// Uses the application context rather than the activity.
		richText.addRichTextHtml(getApplicationContext(), x, y, w, h, layout.getAuthoringScale(), content, layout);
	}

	// --------Music------------------------------------------
	/**
	 * 効果音の追加
	 */
	private void addMusic(ZoomRelativeLayout layout, final PageObjectJSON pageObject) {

		// Play type selects the branch: 0 is a tap sound, 1 is content-wide BGM, and any other
		// value is page BGM.
		ActionInfoJSON actionInfoJSON = pageObject.getActionInfo();

		ZoomRelativeLayout.ViewMargin margin = layout.getContentPageMargin();
		//タップ時に音
		if (actionInfoJSON.getPlayType() == 0) {
			Logger.v("ContentViewActivity", "[addMusic]:MediaPlayer Tap Sound");
			// タップ時の音の追加
			layout.addView(makeActionButton(pageObject, margin, false,layout));

			// Tap sounds take their file from the media info, while the BGM branches use the
			// action info's music file name.
			final String path = mContentDir + "/" + pageObject.getMediaInfo().getFileName();

			LocationJSON l = pageObject.getLocation();
			//ZoomRelativeLayout margin
			ZoomRelativeLayout.ViewMargin zoomMargin = layout.getContentPageMargin();
			// Same conversion as in addVideo, giving the tap area's bounds in display pixels.
			int x = layout.getResizedForDisplayScale(l.getX()) + zoomMargin.left;
			int y = layout.getResizedForDisplayScale(l.getY()) + zoomMargin.top;
			int w = layout.getResizedForDisplayScale(l.getWidth());
			int h = layout.getResizedForDisplayScale(l.getHeight());

			// The container and its icon run the same handler, so the whole area responds to a
			// tap.
			RelativeLayout btn = new RelativeLayout(this);
			//ボタンにリスナーをセット
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if(SeePreferenceHelper.getInstance().isCalling()){
						//着信中は再生禁止
						showWarningDialog(getString(R.string.not_play_sound));
						return;
					}

					if(meetingManager.isSendable()){
						meetingManager.sendWs("action", contentId,  pageObject.getPageNumber(), pageObject.getActionInfo().getObjectId(),null);
					}
					playTapSound(path, pageObject);
				}
			});
			
			// ボタンテーブルに追加
			objectIdButtonMap.put(pageObject.getActionInfo().getObjectId(), btn);
			
			//ViewにLayoutParamsを追加
			RelativeLayout.LayoutParams btnLayoutParam = new RelativeLayout.LayoutParams(w,h);
			btnLayoutParam.setMargins(x, y, 0, 0);
			layout.addView(btn,btnLayoutParam);

			// ボタンの画像のサイズを設定  デフォルトアイコンサイズ(128px)を拡大・縮小したサイズを表示
			int musicIconSize = (int)(128 * (pageObject.getMediaInfo().getIconInfo().getScale()/100.0f));

			// Icon size is 128 pixels times scale/100: scale 75 gives 96. A size of zero or less
			// leaves the button without an image.
			ImageButton ibtn = new ImageButton(this);
			// アイコンはRGB_565 を使用する。
			if(musicIconSize > 0){
				Bitmap musicResource = BitmapUtil.getResizedBitmapResource(this.getResources(), R.drawable.musicplay, musicIconSize, musicIconSize,Bitmap.Config.RGB_565);
				ibtn.setImageDrawable(new BitmapDrawable(getResources(),musicResource));
			}
			ibtn.setBackgroundColor(getRColor(AppColor.getTransparent()));
			ibtn.setScaleType(ImageView.ScaleType.MATRIX);
			ibtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if(SeePreferenceHelper.getInstance().isCalling()){
						//着信中は再生禁止
						showWarningDialog(getString(R.string.not_play_sound));
						return;
					}
					if(meetingManager.isSendable()){
						meetingManager.sendWs("action", contentId,  pageObject.getPageNumber(), pageObject.getActionInfo().getObjectId(),null);
					}

					playTapSound(path, pageObject);
				}
			});
			
			// Reuses the variable for the icon's alignment inside the container; the container's
			// own params were already passed to addView.
			btnLayoutParam = createIconPosition(Integer.parseInt(pageObject.getMediaInfo().getIconInfo().getPosition()));
			btn.addView(ibtn, btnLayoutParam);
		} else {
			// Both BGM branches take their file from the action info's music file name.
			String path = mContentDir + "/" + pageObject.getActionInfo().getMusicFileName();
			//常時再生(コンテンツ全体)
			if (actionInfoJSON.getPlayType() == 1) {
				// すでに一度追加されたら、これだけでいい
				if (contentBGMPlayer != null)
					return;

				// The player is assigned before setup, so a failed setup still blocks any later
				// attempt.
				contentBGMPlayer = new ABVMediaPlayer(true);
				try {
					Logger.v("ContentViewActivity", "[addMusic]:MediaPlayer Content BGM");
					contentBGMPlayer.setDataSource(path);
					contentBGMPlayer.prepare();
					contentBGMPlayer.start();
				} catch (IOException e) {
					// An IOException only logs and shows a short error toast; the player stays
					// assigned but is not started.
					Logger.e("ContentViewActivity", "Can't play content BGM", e);
					ABVToastUtil.showMakeText(getApplicationContext(), R.string.ERROR,Toast.LENGTH_SHORT);
				}
			} else {   //ページ全体に
				Logger.v("ContentViewActivity", "[addMusic]:pageBGMPathList add page %s", pageObject.getPageNumber());
				// Page BGM is only recorded here; nothing in this class starts playing it.
				pageBGMPathList.put(pageObject.getPageNumber(), path);
			}
		}
	}

	/**
	 * Reads a two-digit code: the ones digit sets horizontal alignment and the tens digit vertical
	 * alignment (1 start, 2 centre, 3 end). Any other digit adds no rule, which leaves that axis
	 * at the parent's top or left edge.
	 */
	public RelativeLayout.LayoutParams createIconPosition(int iconPosition){
		RelativeLayout.LayoutParams btnLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// 1の位: 横位置
		switch (iconPosition % 10){
		case 1:
			btnLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			break;
		case 2:
			btnLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			break;
		case 3:
			btnLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;
		}

		// 10の位: 縦位置
		switch (iconPosition / 10){
		case 1:
			btnLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			break;
		case 2:
			btnLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
			break;
		case 3:
			btnLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			break;
		}
		// Wrap-content size, so the icon keeps its bitmap size within the container.
		return btnLayoutParam;
	}


	/**
	 * コンテンツレベルのBGMチェック
	 */
	private void moveCheckContentBGM() {
		// ページBGMがあったらバッファ
		JSONArray pageObjects = mContentJSON.getPageObject(mCurrentPageNumber);
		// Records only the first page BGM object (media type 3, play type 2) of the current page,
		// then sets pageBgmFlg. This method never clears the flag.
		if (pageObjects != null) {
			for (int index = 0; index < pageObjects.length(); index += 1) {
				PageObjectJSON pageObject = new PageObjectJSON(pageObjects.getJSONObject(index));
				// 効果音だけ
				if (pageObject.getMediaType() == 3) {
					// ページBGMがあったらバッファ
					if (pageObject.getActionInfo().getPlayType() == 2) {
						String path = mContentDir + "/" + pageObject.getActionInfo().getMusicFileName();
						Logger.d("ContentViewActivity", "[addMusic]:pageBGMPageObject add page " + mCurrentPageNumber);
						pageBGMPathList.put(mCurrentPageNumber, path);
						//ページにBGM有
						pageBgmFlg = true;
						break;
					}
				}
			}
		}

		// コンテンツレベルのBGMがあれば再生
		pageObjects = mContentJSON.getPageObject(0);
		// Page 0's objects are searched for the content-wide BGM entry.
		if (pageObjects == null) {
			return;
		}

		for (int index = 0; index < pageObjects.length(); index++) {
			PageObjectJSON pageObject = new PageObjectJSON(pageObjects.getJSONObject(index));

			//効果音
			if (pageObject.getMediaType() == 3) {

				String path = mContentDir + "/" + pageObject.getActionInfo().getMusicFileName();

				//コンテント全体でSoundがあったら
				if (pageObject.getActionInfo().getPlayType() == 1) {
					// すでに一度追加されたら、これだけでいい
					if (this.contentBGMPlayer != null) {
						// Content BGM is set up once; later calls end here.
						return;
					}

					// Created before the page-BGM check, so in the deferred case the player exists
					// without a data source, and later calls still return at the guard.
					this.contentBGMPlayer = new ABVMediaPlayer(true);
					try {
						//ページBGMが優先され、保留
						if(pageBgmFlg){
							// When page BGM exists, content BGM is only remembered and left
							// unstarted.
							contentsBgmFlg = true;
							contentsBgmFilePath = path;
							return;
						}else{
							Logger.d("ContentViewActivity", "[addMusic]:MediaPlayer Content BGM");
							contentBGMPlayer.setDataSource(path);
							contentBGMPlayer.prepare();
							contentBGMPlayer.start();
							return;
						}
					} catch (IOException e) {
						// Setup failure logs the error, shows a toast and continues scanning the
						// remaining objects.
						Logger.e("ContentViewActivity", "Can't play content BGM", e);
						ABVToastUtil.showMakeText(getApplicationContext(), R.string.ERROR,Toast.LENGTH_SHORT);
					}
				}
			}
		}
	}

	/**
	 * すべての音声を停止
	 */
	public void stopSound() {
		// The else-if chain acts on the first player that is playing, in this order: tap, page
		// BGM, content BGM. The tap player is paused and then stopped, while the BGM players are
		// only paused.
		if (tapPlayer != null && tapPlayer.isPlaying()) {
			tapPlayer.pause();
			tapPlayer.stop();
			Logger.v("ContentViewActivity", "[stopSound]:tapPlayer");
		} else if (pageBGMPlayer != null && pageBGMPlayer.isPlaying()) {
			pageBGMPlayer.pause();
			Logger.v("ContentViewActivity", "[stopSound]:pageBGMPlayer");
		} else if (contentBGMPlayer != null && contentBGMPlayer.isPlaying()) {
			contentBGMPlayer.pause();
			Logger.v("ContentViewActivity", "[stopSound]:contentBGMPlayer");
		}
	}

	/*
	 * Plays and manages audio and opens the pop-ups that objects on an HTML content page trigger. Tap
	 * sounds (playTapSound) and per-page background music (playPageBGMSound) share one rule: only one
	 * player runs at a time, and a missing page track falls back to the content-wide one. Videos, web
	 * pages, image previews, HTML balloons and bookmark, index and text-copy dialogs are shown on
	 * request. isAnotherViewOpenFlg stops a second video, web page or preview from opening while one
	 * is open, and onActivityResult clears it again. preViewFlg makes the next audio call after a web
	 * view or preview skip playback once.
	 */
	/*
	 * HTMLコンテンツ
	 */

    /**
     * Plays a tapped object's sound, or toggles it when the same sound is tapped again; any other
     * audio is stopped first and the interactive timer follows the sound's state.
     */
    private void playTapSound(String soundFilePath, PageObjectJSON pageObjectJSON) {

        if (playTapSoundFlg) {
            // Same sound tapped again: it keeps running so the toggle below can pause or resume
            // it.
            if (!preSoundFilePath.equals(soundFilePath)) { //前回再生音声と違う場合は前回音声を停止する
                stopSound();
            }
        } else {
            //BGMを停止する
            stopSound();
        }

        // stopSound above has already run, so a skipped call still silences other audio.
        if (preViewFlg) {
            preViewFlg = false;
            return;
        }

        try {

            // Example: tap A starts a new player; tap A again pauses it and restarts the timer; a
            // third tap resumes it and stops the timer; tap B falls to the else branch and
            // replaces the player.
            if (playTapSoundFlg && preSoundFilePath.equals(soundFilePath)) {
                if (tapPlayer != null && tapPlayer.isPlaying()) {
                    Logger.d("ContentViewActivity", "tabPlayer paused");
                    tapPlayer.pause();

                    //インタラクティブモードのとき、タイマー起動
                    resetInteractiveTimer();

                } else if (tapPlayer != null && !tapPlayer.isPlaying()) {
                    Logger.d("ContentViewActivity", "tabPlayer start");
                    tapPlayer.start();

                    //インタラクティブモードのとき、タイマー停止
                    stopInteractiveTimer();
                }
            } else {
                // The old player is stopped, reset and released before it is replaced, so only one
                // tap player holds resources.
                if (tapPlayer != null) {
                    if (tapPlayer.isPlaying()) {
                        tapPlayer.stop();
                    }
                    tapPlayer.reset();
                    tapPlayer.release();
                }

                tapPlayer = new TapMediaPlayer(contentId);
                Logger.d("ContentViewActivity", "MediaPlayer Content BGM");
                tapPlayer.setDataSource(soundFilePath);
                preSoundFilePath = soundFilePath;
                // Looping comes from the "repeatablePlay" preference, with R.bool.repeat_default
                // used when the preference is unset.
                tapPlayer.setLooping(PreferenceUtil.get(this, "repeatablePlay", getResources().getBoolean(R.bool.repeat_default)));
                tapPlayer.setOnCompletionListener(new TapMediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(TapMediaPlayer tapPlayer) {
                        // Clearing the flag means the next tap, even on the same path, builds a
                        // fresh player.
                        playTapSoundFlg = false;

                        //インタラクティブモードのとき、タイマー起動
                        resetInteractiveTimer();
                    }
                });

                // The object log row is inserted before prepare, so it exists even if prepare
                // throws. Its ID is kept on the player.
                tapPlayer.tapPlayerObjectLogId = ContentLogUtil.getInstance().insertContentObjectLog(contentId, readingLogId, pageObjectJSON);

                tapPlayer.prepare();
                tapPlayer.start();

                //インタラクティブモードのとき、タイマー停止
                stopInteractiveTimer();

                // Set only after start returns. An IOException from setDataSource or prepare skips
                // this line.
                playTapSoundFlg = true;
            }
        } catch (IOException e) {
            // A failure is logged and shown as a generic error toast; the new player is left
            // unstarted in tapPlayer.
            Logger.e("ContentViewActivity", "[playTapSound]:e=" + e.getMessage(), e);
            ABVToastUtil.showMakeText(getApplicationContext(), R.string.ERROR, Toast.LENGTH_SHORT);
        }
    }


    /**
     * playBGMSound
     */
    public void playPageBGMSound() {
        // Public entry point that uses the page currently shown.
        playPageBGMSound(mCurrentPageNumber);
    }


    /**
     * playBGMSound
     *
     * @param pageNumber
     */
    private void playPageBGMSound(int pageNumber) {

        // SparseArray.get returns null for pages without their own track, which selects the
        // fallback branch below.
        String path = pageBGMPathList.get(pageNumber);

        // Same one-shot skip as in playTapSound. Here it is checked before any player is touched.
        if (preViewFlg) {
            preViewFlg = false;
            return;
        }

        if (path != null) {
            Logger.v("ContentViewActivity", "[playPageBGMSound]:pageNumber=%s", pageNumber);

            //他媒体Player停止
            stopSound();

            // The previous page player is released before a new one is created, even if both use
            // the same path, so each page change restarts the track.
            if (pageBGMPlayer != null) {
                if (pageBGMPlayer.isPlaying()) {
                    pageBGMPlayer.stop();
                }
                pageBGMPlayer.reset();
                pageBGMPlayer.release();
                pageBGMPlayer = null;
            }

            pageBGMPlayer = new ABVMediaPlayer(true);
            try {
                Logger.d("ContentViewActivity", "MediaPlayer PAGE BGM:" + path);
                pageBGMPlayer.setDataSource(path);
                pageBGMPlayer.prepare();
                pageBGMPlayer.start();

            } catch (IOException e) {
                // On failure the unprepared player stays in pageBGMPlayer; the next call resets
                // and releases it.
                Logger.e("ContentViewActivity", "e=" + e.getMessage(), e);
                ABVToastUtil.showMakeText(getApplicationContext(), R.string.ERROR, Toast.LENGTH_SHORT);
            }
        } else {
            // No page track: the page player is released if there is one; only when there is none
            // is the tap player released (else-if). Then the content BGM resumes.
            if (pageBGMPlayer != null) {
                if (pageBGMPlayer.isPlaying()) {
                    pageBGMPlayer.stop();
                }
                pageBGMPlayer.reset();
                pageBGMPlayer.release();
                pageBGMPlayer = null;
            } else if (tapPlayer != null) {
                if (tapPlayer.isPlaying()) {
                    tapPlayer.stop();
                }
                tapPlayer.reset();
                tapPlayer.release();
                tapPlayer = null;
            }
            // Only a content player that is not playing is started, so a running track is never
            // restarted.
            if (contentBGMPlayer != null && !contentBGMPlayer.isPlaying()) {
                Logger.v("ContentViewActivity", "[playPageBGMSound]:contentBGMPlayer start");
                contentBGMPlayer.start();
            }
        }
    }

    /**
     * Opens a full-screen video overlay for an object unless another view is already open.
     * isVideoMax stays true until the overlay closes.
     */
    private void showVideoView(String videoPath, int pageNumber, Long objectId, int objectLogId) {

        if (isAnotherViewOpenFlg) {
            return;
        }

        fullVideoView = new FullVideoView(this, videoPath, mContentDto.contentName, Long.valueOf(contentId), Integer.valueOf(pageNumber), objectId, isNormalSize(), objectLogId);
        fullVideoView.setOnCloseListener(new FullVideoView.OnCloseListener() {

            @Override
            public void onClose() {
                isVideoMax = false;
            }
        });
        // Set before the view is attached; the close listener is the only place here that resets
        // it.
        isVideoMax = true;
        addContentView(fullVideoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Registered by object ID in objectIdPopupMap, the same map that tracks balloon dialogs.
        objectIdPopupMap.put(objectId, fullVideoView);
    }

    /**
     * Webview表示
     *
     * @param url
     * @param webType
     * @param pageNumber
     * @param objectId
     * @param objectLogId
     */
    private void showWebView(String url, String webType, int pageNumber, long objectId, int objectLogId) {

        // A null URL returns before the guard is taken, so nothing is left locked.
        if (url == null) {
            return;
        }

        if (isAnotherViewOpenFlg) {
            return;
        }

        isAnotherViewOpenFlg = true;

        // Arms the one-shot skip so audio does not start when this view comes back.
        preViewFlg = true;

        boolean externalWebFlg = false;

        // A null webType or "0" means the internal viewer; any other value, for example "1", opens
        // externally.
        if (webType != null) {
            if (!webType.equals("0")) {
                externalWebFlg = true;
            }
        }

        if (externalWebFlg) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(StringUtil.isNullOrEmpty(url) ? "http://" : url));
            startActivity(intent);
            // No result is awaited for the external launch, so the guard is released straight
            // away.
            isAnotherViewOpenFlg = false;

        } else {
            // A case-insensitive match on "smart360" picks the XWalk activity. Both launches pass
            // request code 200, which onActivityResult uses to release the guard.
            if (url.toLowerCase().contains("smart360")) {
                ActivityHandlingHelper.getInstance().startHTMLXWalkWebActivity(this, null, url, getContentId(), WEBVIEW, pageNumber, objectId,
                        objectLogId, isInteractiveMode, readingLogId);
            } else {
                ActivityHandlingHelper.getInstance().startHTMLWebActivity(this, null, url, getContentId(), WEBVIEW, pageNumber, objectId,
                        objectLogId, isInteractiveMode, readingLogId);
            }
        }
    }

    /**
     * Opens PreviewActivity with every image path of an object. An empty list returns before the
     * guard is taken.
     */
    private void showPreview(List<String> filePathList, Long objectId, int objectLogId) {

        if (isAnotherViewOpenFlg || filePathList.isEmpty()) {
            return;
        }

        isAnotherViewOpenFlg = true;
        Intent intent = new Intent(this, PreviewActivity.class);

        //複数画像のパスを渡す
        for (int i = 0; i < filePathList.size(); i++) {

            // Keys are one-based and each path is prefixed with mContentDir. Example:
            // ["a.png","b.png"] gives FILEPATH1=mContentDir/a.png and FILEPATH2=mContentDir/b.png.
            intent.putExtra("FILEPATH" + (i + 1), mContentDir + "/" + filePathList.get(i));
        }

        // imageSize tells the preview how many FILEPATH keys to read; Position 0 starts at the
        // first image.
        intent.putExtra("imageSize", filePathList.size());
        intent.putExtra("Position", 0);
        intent.putExtra("contentId", getContentId());
        intent.putExtra("pageNumber", mCurrentPageNumber);
        intent.putExtra("objectId", objectId);
        intent.putExtra("objectLogId", objectLogId);
        intent.putExtra("InteractiveMode", isInteractiveMode);

        // Request code 300 is matched in onActivityResult to release isAnotherViewOpenFlg.
        startActivityForResult(intent, PREVIEW);

        // Set after launch so audio is skipped once when the preview returns.
        preViewFlg = true;

    }


    /**
     * 画像投稿のためOnActivityResult処理をオーバーライドする。
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Both stay null unless the result is RESULT_OK and carries a data string.
        Uri result = null;
        Uri[] results = null;
        //画像選択画面で選択された結果を取得
        if (intent != null && resultCode == RESULT_OK) {
            //結果のアップロード用Uriオブジェクトを取得
            String dataString = intent.getDataString();
            if (dataString != null) {

                result = Uri.parse(dataString);
                results = new Uri[]{Uri.parse(dataString)};
            }
        }
        switch (requestCode) {
            case 103:
                // An early return is safe because the callback is already null.
                if (this.mUploadMessage == null) return;
                try {
                    // When the result has no data string, the imageUri field is processed instead.
                    result = attachmentImageProcessing((result == null ? imageUri : result));
                    if (result != null) {
                        // Every path through this case answers mUploadMessage exactly once: with
                        // the URI, with null, or with null on an exception.
                        mUploadMessage.onReceiveValue(new Uri[]{result});
                    } else {
                        mUploadMessage.onReceiveValue(null);
                    }
                } catch (Exception e) {
                    Logger.e("ContentViewActivity", e);
                    mUploadMessage.onReceiveValue(null);
                    ErrorMessage.showErrorMessageToast(getApplicationContext(),ErrorCode.E107);
                }
                break;
            case 104:
                if (this.mUploadMessage == null) return;
                // Passes the picked URI array; it is null when the picker was cancelled or
                // returned no data.
                this.mUploadMessage.onReceiveValue(results);
                break;

            // Return codes of the views opened above, including the web activities (200) and the
            // preview (300), release the guard.
            case VIDEOVIEW:
            case WEBVIEW:
            case PREVIEW:
                isAnotherViewOpenFlg = false;
                break;
        }

        // Dropping the callback means one that has already been answered is never answered again.
        this.mUploadMessage = null;
    }

    /**
     * Shows object HTML in a scrollable dialog. Only one dialog per objectId can be open, enforced
     * through objectIdPopupMap.
     */
    private void showBalloon(String html, int pageNumber, Long objectId) {

        if (objectIdPopupMap.containsKey(objectId)) {
            return;
        }

        WebView webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // A null base URL loads the HTML as plain data, with no base for relative links.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP;

        // The ScrollView lets HTML taller than the dialog scroll inside it.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(webView, lp);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setPadding(3, 3, 3, 3);

        ABookAlertDialog alertDialog = null;

        // Interactive mode in a kiosk environment uses OverlayDialog, otherwise a plain
        // ABookAlertDialog. Both restart the interactive timer on every touch.
        if (isInteractiveMode && ABVEnvironment.getInstance().kiosk) {
            alertDialog = new OverlayDialog(this, true) {
                @Override
                public boolean dispatchTouchEvent(MotionEvent ev) {

                    //インタラクティブモードのとき、タイマー起動
                    ContentViewActivity.this.resetInteractiveTimer();

                    return super.dispatchTouchEvent(ev);
                }
            };
        } else {
            alertDialog = new ABookAlertDialog(this) {
                @Override
                public boolean dispatchTouchEvent(MotionEvent ev) {

                    //インタラクティブモードのとき、タイマー起動
                    ContentViewActivity.this.resetInteractiveTimer();

                    return super.dispatchTouchEvent(ev);
                }
            };
        }
        // Outside taps do not dismiss the dialog, so the cancel button, which also clears the map
        // entry, is the close path handled here.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setView(linearLayout);
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "closePopup" goes through meetingManager only when it reports it can send.
                if (meetingManager.isSendable()) {
                    meetingManager.sendWs("closePopup", Long.valueOf(getContentId()), Integer.valueOf(pageNumber), objectId, null);
                }
                dialog.dismiss();
                // Removing the entry allows the same object's balloon to open again.
                objectIdPopupMap.remove(objectId);
            }
        });
        alertDialog.show();
        // Registered after show so the containsKey check above blocks duplicates.
        objectIdPopupMap.put(objectId, alertDialog);
    }

    /**
     * sendEmail
     *
     * @param body
     * @param address
     */
    private void sendEmail(String body, String address) {
        // Builds a mail intent: the body argument becomes EXTRA_SUBJECT and the mail text comes
        // from R.string.email_body.
        Logger.d("ContentViewActivity", "sendEmail:" + address);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, body);
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_body));
        startActivity(intent);
    }

    /**
     * お気に入りが既に存在しているかどうか。
     *
     * @param pageNumber
     * @return
     */
    private boolean isExistBookmark(int pageNumber) {
        // Any exception from the lookup is shown as a toast and reported as false, meaning no
        // bookmark.
        boolean result = false;
        try {
            result = bookmarkLogic.isExsitContentBookmark(getContentId(), pageNumber);
        } catch (Exception e) {
            Logger.d("ABVException getAllContentList", e.getMessage());
            handleErrorMessageToast(e.getMessage());
        }
        return result;
    }

    /**
     * showBookmarkDialog
     */
    private void showBookmarkDialog() {
        // count stays 0 when the adapter throws, so an empty list and a failure both end in the
        // L111 message below.
        int count = 0;
        try {
            final ContentBookmarkAdapter adapter = new ContentBookmarkAdapter(this, getContentId(), mContentJSON.isPdf());
            count = adapter.getCount();
            if (count > 0) {
                final ABookAlertDialog bookmakDialog = AlertDialogUtil.createAlertDialog(this, R.string.bookmark);
                bookmakDialog.setAdapter(adapter, new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        int pageNum = adapter.getItem(position).pageNum;
                        // Picking the page already shown only closes the dialog.
                        if (mCurrentPageNumber != pageNum) {
                            jumpToPage(pageNum);
                        }
                        bookmakDialog.dismiss();

                    }
                });
                bookmakDialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                showAlertDialog(bookmakDialog);
            }
        } catch (IOException e) {
            Logger.e("ContentViewActivity", "ABVBookmarkAdapter error.", e);
        }

        if (count == 0) {
            errorMessageDialog(this, R.string.bookmark, ErrorCode.L111);
        }
    }

    /**
     * showPDFIndexkDialog
     */
    private void showPDFIndexkDialog() {
        // A missing index object or a missing array both give the L112 error instead of the
        // dialog.
        if (mPDFIndexInfoJSON == null || mPDFIndexInfoJSON.getJsonArray() == null) {
            errorMessageDialog(this, R.string.index, ErrorCode.L112);
        } else {
            PDFIndexDialog pdfIndexDialog = new PDFIndexDialog(this, mPDFIndexInfoJSON.getJsonArray());
            pdfIndexDialog.showDialog();
        }
    }

    /**
     * コピー機能
     *
     * @param pageNumber
     */
    private void showTextDialog(int pageNumber) {

        // Shows the stored text of a page in a dialog whose positive button copies all of it to
        // the clipboard.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setGravity(Gravity.CENTER);

        final WebView webView = new WebView(this);

        // The DAO is queried with pageNumber + 1, one above the viewer's page index.
        String pageText = contentPageDao.getContentPageText(getContentId(), pageNumber + 1);

        if (pageText != null) {
            // CRLF and LF line breaks become <br /> so lines survive HTML rendering.
            String htmlText = pageText.replaceAll("(\r\n|\n)", "<br />");

            webView.loadDataWithBaseURL("string12345", htmlText, "text/html", "UTF-8", null);

            Logger.d("ContentViewActivity", "page Text : " + htmlText);
        }

        //Dispay画面サイズ取得
        int dialogHeight;
        // Both sizes come from the shorter screen side. Example: 1920x1080 landscape gives
        // 1080*0.8=864 and 1080*0.3=324.
        int dialogWeight;
        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        if (metrics.widthPixels > metrics.heightPixels) {
            dialogHeight = (int) (metrics.heightPixels * 0.8);
            dialogWeight = (int) (metrics.heightPixels * 0.3);
        } else {
            dialogHeight = (int) (metrics.widthPixels * 0.8);
            dialogWeight = (int) (metrics.widthPixels * 0.3);
        }

        webView.setMinimumHeight(dialogWeight);

        // dialogHeight serves as the web view's layout width; dialogWeight was set above as its
        // minimum height.
        linearLayout.addView(webView, new LinearLayout.LayoutParams(dialogHeight, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The raw page text, not the <br /> version, is what gets copied.
        final String htmlStr = pageText;

        final ABookAlertDialog alertDialog = AlertDialogUtil.createAlertDialog(this, R.string.page_copy);
        alertDialog.setView(linearLayout);
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.setPositiveButton(R.string.page_all_copy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                ClipboardUtil.setText(getApplicationContext(), htmlStr);
                Logger.d("ContentViewActivity", "コピーされた内容 : " + htmlStr);

                ABVToastUtil.showMakeText(getApplicationContext(), R.string.text_copy_all, Toast.LENGTH_LONG);

                dialog.dismiss();
            }
        });
        showAlertDialog(alertDialog);

        // Runs when the dialog is cancelled, for example by the back key, and stops and clears the
        // web view.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // WebViewの読み込みを止めて表示を消去する
                webView.stopLoading();
                webView.clearView();
                webView.freeMemory();
            }
        });

    }

	/*
	 * Runs the viewer's keyword search over the open content and applies commands sent from a
	 * presentation remote. A search builds conditions and fetches matching pages through contentLogic
	 * on a worker thread, then posts to handler to fill a reusable dialog whose rows jump to a page,
	 * or to show an error alert. performRemoteEvent checks the remote page number, moves to that page
	 * if needed, then dispatches on "cmd" to sync buttons, videos, 3D images, the questionnaire,
	 * marking, cursor and zoom. Both paths share mCurrentPageNumber, mPageActionList and the view maps
	 * kept by this activity, and onPause stores the current page before stopping media.
	 */
	/*
	 * コンテンツ閲覧画面
	 */

    /**
     * 渡された検索条件で該当ページを検索する
     */
    private void showSearchListDialog(final String searchKeyword) {
        // The dialog opens on every call, even with an empty keyword, so the user can type a
        // search; only a non-empty keyword starts a query.
        Logger.v("ContentViewActivity", "showSearchListDialog: searchKeyword=%s", searchKeyword);
        // Created once and reused, so the keyword only seeds the text field on the first call;
        // later calls keep whatever the field holds.
        if (mSearchDialog == null) {
            mSearchDialog = createSearchDialog(searchKeyword);
        }
        // 検索文字列設定
        if (!StringUtil.isNullOrEmpty(searchKeyword)) {
            // The popup is closed by whichever runnable the worker posts back, on success or on
            // error.
            showProgressPopup();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // These fields are shared across searches, so they are reset before each
                        // run or an old error code would leak into the next result.
                        searchErrorFlag = false;
                        searchErrorCode = 0;
                        // 検索条件の生成
                        ContentSearchDto contentSearchDto = contentLogic.createSearchConditions(searchKeyword);
                        // Kept so the close button can tell that a previous search left results to
                        // clear.
                        mSearchWordList = contentSearchDto.searchKeywordList;
                        // 該当ページを検索する
                        pageDtoList = contentLogic.getContentPage(contentId, contentSearchDto);
                        // 検索結果のページ一覧を表示する
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // This block runs on the UI thread via handler, since list and
                                // dialog views must be changed there.
                                closeProgressPopup();
                                // Thumbnails use the same PDF core, image provider and orientation
                                // as the page view, so rows match what the page looks like.
                                PdfThumbnailProvider thumbnailProvider = new PdfThumbnailProvider(getApplicationContext(), mFoxitPdfCore, getContentId(), isNormalSize());
                                thumbnailProvider.setPdfImageProvider(mPdfImageProvider);
                                thumbnailProvider.setIsLandscape(isLandscapeView);
                                // リスト表示する
                                final ContentSearchPageAdapter adapter = new ContentSearchPageAdapter(ContentViewActivity.this, getContentId(), pageDtoList, thumbnailProvider);
                                // Looked up from the reused dialog each time; the list view itself
                                // survives between searches.
                                resultListView = (ListView) mSearchDialog.findViewById(R.id.result_list);
                                // With no hits an alert is shown and the adapter is cleared, so
                                // rows from an earlier search do not stay on screen.
                                if (adapter.getCount() > 0) {
                                    resultListView.setAdapter(adapter);
                                    // リスト選択時の対応
                                    resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            //タップ時の処理
                                            ContentPageDto page = (ContentPageDto) adapter.getItem(position);
                                            // Result pages are 1-based while forceJumpToPage takes
                                            // a 0-based index, e.g. page 5 in the list jumps to
                                            // index 4.
                                            int pageNum = page.pageNum - 1;

                                            // A forced jump redraws even if that page is already
                                            // shown.
                                            forceJumpToPage(pageNum);

                                            // ダイアログを閉じる
                                            mSearchDialog.dismiss();
                                        }
                                    });
                                } else {
                                    showSimpleAlertDialog(R.string.search, R.string.L115);
                                    resultListView.setAdapter(null);
                                }
                            }
                        });

                    } catch (SearchLogicException e) {
                        // Only the error code is logged here; it then picks the message below.
                        Logger.e("ContentViewActivity", "showSearchListDialog SearchLogicException", e.getErrorCode());
                        searchErrorFlag = true;
                        searchErrorCode = e.getErrorCode();
                    } catch (Exception e) {
                        Logger.e("ContentViewActivity", "showSearchListDialog error", e);
                        searchErrorFlag = true;
                    } finally {
                        // The finally block also runs after success, but the flag is false then,
                        // so only failures post an alert.
                        if (searchErrorFlag) {
                            final int errMes;
                            // A SearchLogicException code of 1 to 4 picks a specific message; any
                            // other code, and any other exception where the code stays 0, falls
                            // back to the generic ERROR text.
                            switch (searchErrorCode) {
                                case 1:
                                    errMes = R.string.search_error1;
                                    break;
                                case 2:
                                    errMes = R.string.search_error2;
                                    break;
                                case 3:
                                    errMes = R.string.search_error3;
                                    break;
                                case 4:
                                    errMes = R.string.search_error4;
                                    break;
                                default:
                                    errMes = R.string.ERROR;
                                    break;
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    closeProgressPopup();
                                    showSimpleAlertDialog(R.string.search, errMes);
                                }
                            });
                        }
                    }
                }
            }).start();
        }
        // Shown right away, before the worker finishes, so the progress popup and later list
        // appear over an open dialog.
        if (!mSearchDialog.isShowing()) {
            mSearchDialog.show();
        }
        // The toolbar is hidden while the search dialog is in use.
        setToolbarVisable(false);
    }

    /**
     * 検索ダイアログを生成するメソッド
     */
    private Dialog createSearchDialog(String keyword) {
        // Enter, the search button and the close button all act on this dialog and its edit text;
        // the caller stores it in mSearchDialog.
        final Dialog searchDialog = new Dialog(this);
        // ダイアログの設定
        searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  // タイトルを非表示
        // Layout must supply edt_search, search_button, close_button and result_list, which are
        // looked up by id here and in showSearchListDialog.
        searchDialog.setContentView(R.layout.ac_content_view_search);  // レイアウトを設定

        //テキスト表示
        final ABVEditText editText = (ABVEditText) searchDialog.findViewById(R.id.edt_search);
        // Pre-fills the field with the keyword that first opened the dialog.
        editText.setText(keyword);

        //リターンイベント
        editText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up event acts, so one press of Enter starts one search rather than
                // two.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            // Calls back into showSearchListDialog, which reuses this dialog
                            // because mSearchDialog is already set.
                            showSearchListDialog(editText.getText().toString());
                            //キーボード非表示
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Focus can be absent, in which case there is no window token and the
                            // keyboard is left alone.
                            if (searchDialog.getCurrentFocus() != null) {
                                inputMethodManager.hideSoftInputFromWindow(searchDialog.getCurrentFocus().getWindowToken(), 0);
                            }
                            // Returning true consumes Enter so the field does not also handle it
                            // as input.
                            return true;
                        default:
                            break;
                    }
                }
                // Other keys and key-down events pass through to normal editing.
                return false;
            }
        });

        // 表示ボタン
        Button searchButton = (Button) searchDialog.findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same path as Enter: search with the current text, then hide the keyboard.
                showSearchListDialog(editText.getText().toString());
                //キーボード非表示
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (searchDialog.getCurrentFocus() != null) {
                    inputMethodManager.hideSoftInputFromWindow(searchDialog.getCurrentFocus().getWindowToken(), 0);
                }
            }
        });
        // 閉じるボタン
        Button closeButton = (Button) searchDialog.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ダイアログを閉じる
                searchDialog.dismiss();
                // Only when the field was emptied and a past search left words are the results
                // reset; closing with text present keeps the list for reopening.
                if (StringUtil.isNullOrEmpty(editText.getText().toString()) && mSearchWordList != null) {
                    // 検索ワードのリストが存在していたら一覧をクリアする
                    mSearchWordList = null;
                    // mSearchDialog is the same dialog as searchDialog once createSearchDialog's
                    // result has been stored.
                    ListView resultListView = (ListView) mSearchDialog.findViewById(R.id.result_list);
                    resultListView.setAdapter(null);
                    // Re-renders the current page after the search words are dropped.
                    forceJumpToPage(mCurrentPageNumber);
                }
            }
        });
        // Listeners capture searchDialog and editText, so they stay bound to this instance.
        return searchDialog;
    }

    @Override
    public void onStart() {
        // Nothing beyond the base class is done on start.
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The page is saved first so reopening the content resumes where the user left off.
        contentDao.updateLastViewedPage(getContentId(), mCurrentPageNumber);
        // Video is stopped in both cases; sound is stopped only when preViewFlg is false.
        if (preViewFlg) {
            stopVideo();
        } else {
            stopVideo();
            stopSound();
        }
    }

    /**
     * プレゼンテーションリモコンからの処理をする
     */
    @Override
    public void performRemoteEvent(final JSONObject json) {
        // Receives one JSON command and applies it to the open content.
        Logger.v("ContentViewActivity", "[performRemoteEvent] %s : %s", json, objectIdPopupMap);
        // Every branch below is chosen by this string.
        final String cmd = json.getString("cmd");
        final long contentId = JsonUtil.getLong(json, "contentId");
        // リモートのページ番号は０起点
        final int pageNumber = JsonUtil.getInt(json, "pageNumber");
        // objectId defaults to 0 when the message has none.
        final long objectId = JsonUtil.getLong(json, "objectId", 0L);

        // マーキング参加中にマーキング以外のコマンドを受信した場合はマーキングを閉じる
        if (isMarking && !cmd.equals("marking")) {
            // Marking is closed before any other command is applied.
            closeMarkingLayout();
        }

        // An "open" naming a content id other than -1 is ignored; this screen only follows
        // commands for what it already shows.
        if (cmd.equals("open") && contentId != -1L) {
            // 別のコンテンツを開く操作は処理しない
            return;
        }

        // Valid remote pages are 0 to mAllPageCount - 1; with 10 pages, 10 and -1 are both
        // rejected.
        if (pageNumber >= mAllPageCount || pageNumber < 0) {
            Logger.e("ContentViewActivity", "Invalid Page number : " + pageNumber);
            return;
        }
        // ページ移動コマンドの場合
        if (cmd.equals("movePage")) {
            // 強制的にページ遷移させる。すでに同じページを表示していても再度描画処理させる。
            movePage(pageNumber);
            // movePage is called even for the current page, so the page is redrawn.
            return;
        }

        // 同じページでなければページ移動
        if (pageNumber != mCurrentPageNumber) {
            // 開いているページが対象じゃなければページを開く処理
            movePage(pageNumber);
        }

        // Runs after any page move above, so the page's buttons and actions are those of
        // pageNumber.
        if (cmd.equals("action")) {
            // ボタンアクションの状態を同期する
            final View targetView = objectIdButtonMap.get(objectId);
            // No button with this id: a video mount with the id on that page is started from time
            // 0 instead.
            if (targetView == null) {
                VideoMountAction videoMountAction = findVideoMountAction(pageNumber, objectId);
                if (videoMountAction != null) {
                    // 対象のボタンがない場合は動画を START にする。
                    performRemoteMountVideo(videoMountAction, "START", 0, false, false);
                }
                // Logged even when the video fallback ran.
                Logger.e("ContentViewActivity", "[performRemoteEvent] targetView not found. remoteObjectId=" + objectId);
                return;
            }
            Logger.v("ContentViewActivity", "[performRemoteEvent] perform click. remoteObjectId=%s targetView=%s", objectId, targetView);
            // Clicks the local view so the same click handling runs as for a user tap.
            targetView.performClick();

        } else if (cmd.equals("linkUrlAction")) {
            // リンクを開く
            showWebView(JsonUtil.getString(json, "url"), JsonUtil.getBoolean(json, "browser", false) ? "1" : "0", pageNumber, 0, -1);

        } else if (cmd.equals("3DViewAction")) {
            // The file is joined onto the cache directory of the contentId named in the message.
            final String fileName = JsonUtil.getString(json, "fileName");
            final String cacheDirPath = ABVEnvironment.getInstance().getContentCacheDirectoryPath(contentId);
            final String imagePath = cacheDirPath + "/" + fileName;
            // Rejects names such as ones with "../" that resolve outside the cache directory.
            if (!isInsideDirectory(cacheDirPath, imagePath)) {
                Logger.e("ContentViewActivity", "[performRemoteEvent] invalid fileName. fileName=" + fileName);
                return;
            }

            // ページの配列のインデックスを見つける
            int pageidx = getPageContentArrayIndex(pageNumber);
            // -1 means the page has no entry in the action list.
            if (pageidx == -1) {
                Logger.e("ContentViewActivity", "[performRemoteEvent] pageidx not found. pageNumber=" + pageNumber);
                return;
            }
            // 該当の3D画像のインデックスを見つける
            int index = -1;
            // Matches on object id, then uses the view's own index into array3DImage.
            ArrayList<Action3DImageView> array3DImage = mPageActionList.get(pageidx).array3DImage;
            for (Action3DImageView action3DImageView : array3DImage) {
                // オブジェクトIDで チェック
                if (action3DImageView.getObjectId() == objectId) {
                    index = action3DImageView.getIndex();
                    break;
                }
            }
            // No 3D view with this object id on the page.
            if (index == -1) {
                Logger.e("ContentViewActivity", "[performRemoteEvent] index not found. remoteObjectId=" + objectId);
                return;
            }
            // 表示する画像のパスを設定する
            mPageActionList.get(pageidx).array3DImage.get(index).setCurrentImagePath(imagePath);

        } else if (cmd.equals("movieAction")) {
            // 動画の状態を同期する
            String type = JsonUtil.getString(json, "type");
            // playTime and type are passed through unchanged to the video handlers.
            int playTime = JsonUtil.getInt(json, "playTime");
            Boolean isFullScreen = JsonUtil.getBoolean(json, "isFullScreen");
            VideoMountAction videoMountAction = this.findVideoMountAction(pageNumber, objectId);
            // A video mounted on the page is tried first with the popup flag false; otherwise the
            // popup map is searched and the flag is true.
            if (videoMountAction != null) {
                this.performRemoteMountVideo(videoMountAction, type, playTime, isFullScreen, false);
            } else {
                // Popup entries can hold either a mounted video or a full screen video view,
                // handled by separate methods.
                Object target = objectIdPopupMap.get(objectId);
                if (target instanceof VideoMountAction) {
                    this.performRemoteMountVideo((VideoMountAction) target, type, playTime, isFullScreen, true);
                } else if (target instanceof FullVideoView) {
                    this.performRemoteFullVideo((FullVideoView) target, type, playTime);
                } else {
                    Logger.e("ContentViewActivity", "[performRemoteEvent] target video not found. remoteObjectId=" + objectId);
                }
            }

        } else if (cmd.equals("questionnaireAction")) {
            // アンケート回答の状態を同期する
            Float alpha = JsonUtil.getFloat(json, "alpha");
            if (alpha != null) {
                // Remote alpha is 0 to 1 and is scaled to 0 to 255; 0.5 gives 127.5, and the cast
                // truncates to 127.
                int intAlpha = (int) (alpha * 255);
                enqueteLayout.setAlpha(intAlpha);
            }
            Boolean isBigFontSize = JsonUtil.getBoolean(json, "isBigFontSize");
            if (isBigFontSize != null) {
                if (isBigFontSize) {
                    enqueteLayout.setFontBig();
                } else {
                    enqueteLayout.setFontSmall();
                }
            }
            Boolean isRight = JsonUtil.getBoolean(json, "isRight");
            Logger.v("ContentViewActivity", "isNormalSize: %s", isNormalSize());
            // Left or right placement is only applied when the layout is not normal size.
            if (isRight != null && !isNormalSize()) {
                if (isRight) {
                    enqueteLayout.right();
                } else {
                    enqueteLayout.left();
                }
            }

        } else if (cmd.equals("marking")) {
            // マーキング
            peformRemoteMarking(json);
        } else if (cmd.equals("closePopup")) {
            // Closes the popup registered under objectId.
            closePopup(objectId);
        } else if (cmd.equals("cursorMode")) {
            // Cursor mode is written to preferences so the setting persists beyond this command.
            Boolean isCursorMode = JsonUtil.getBoolean(json, "isCursorMode");
            mMainLayout.setRemoteDraw(isCursorMode);
            PreferenceUtil.put(ContentViewActivity.this, "cursorEnable", isCursorMode.booleanValue());
            // The slide toggle is shown as the opposite of cursor mode.
            slide.setChecked(!isCursorMode);
            // configureCursorMode runs after the preference and toggle are set.
            configureCursorMode();
            mMainLayout.invalidate();
            // Scroll view's fix flag is set on each cursor mode change.
            mPageScrollView.setFixFlag(true);
        } else if (cmd.equals("cursor")) {
            Float toX = JsonUtil.getFloat(json, "x");
            Float toY = JsonUtil.getFloat(json, "y");
            // A cursor message without both coordinates is ignored.
            if (toX != null && toY != null) {
                // Any cursor position also switches on remote drawing.
                mMainLayout.setRemoteDraw(true);
                mMainLayout.drawRemoteCursor(toX, toY);
            }
        } else if (cmd.equals("zoom")) {
            Float toX = JsonUtil.getFloat(json, "x");
            Float toY = JsonUtil.getFloat(json, "y");
            Float scale = JsonUtil.getFloat(json, "scale");
            // All three values are needed; a partial zoom message is ignored.
            if (toX != null && toY != null && scale != null) {
                // Uses the layout of the current page, which the earlier page move already
                // updated.
                ZoomRelativeLayout zoomlayout = mShowPageLayout.get(mCurrentPageNumber);
                ZoomRelativeLayout.ViewMargin margin = zoomlayout.getContentPageMargin();
                Matrix mtx = new Matrix();
                mtx.postScale(scale, scale);
                // Authoring coordinates are scaled to view pixels and shifted by the page margin;
                // x 100, authoring scale 2, left margin 10 gives a shift of 210.
                mtx.postTranslate(toX * zoomlayout.getAuthoringScale() + margin.left, toY * zoomlayout.getAuthoringScale() + margin.top);
                zoomlayout.setZoomMatrix(mtx);
            }
        } else {
            // 未対応コマンドは何もしない
            Logger.e("ContentViewActivity", "Not Implemented Command. " + cmd);
        }

    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links before checking.
     */
    private static boolean isInsideDirectory(String baseDirPath, String targetPath) {
        try {
            String base = new File(baseDirPath).getCanonicalPath();
            String target = new File(targetPath).getCanonicalPath();
            // The separator is added so a sibling such as "cache2" does not count as inside
            // "cache".
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // An I/O error during resolution counts as outside, so the file is refused.
            return false;
        }
    }

    /**
     * Returns the first video mount on the page with the given object id, or null if the page or
     * id is not found.
     */
    private VideoMountAction findVideoMountAction(int pageNumber, long objectId) {
        int pageidx = getPageContentArrayIndex(pageNumber);
        if (pageidx == -1) {
            // A missing page only warns here; callers handle the null result.
            Logger.w("ContentViewActivity", "[performRemoteEvent] pageidx not found. pageNumber=" + pageNumber);
        } else {
            ArrayList<VideoMountAction> arrayVideoMount = mPageActionList.get(pageidx).arrayVideoMount;
            for (VideoMountAction videoMountAction : arrayVideoMount) {
                // オブジェクトIDで チェック
                if (videoMountAction.getObjectId() == objectId) {
                    return videoMountAction;
                }
            }
        }
        return null;
    }

    /**
     * リモートマーキング
     */
    private void peformRemoteMarking(final JSONObject json) {
        // Marking messages carry an "action"; visibility changes are the only ones that do not
        // open the layout.
        final String action = JsonUtil.getString(json, "action");
        // Any other action arriving before marking has started opens the marking layout first.
        if (!isMarking && !action.equals("INVISIBLE") && !action.equals("VISIBLE")) {
            showMarkingLayout();
        }
        // The actual handling is posted to the UI thread, after the layout has been opened above.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Reads the action from the JSON again inside the runnable.
                switch (JsonUtil.getString(json, "action")) {
                    case "DRAW":
                        draw(json);
                        break;
                    case "CLEAR":
                        mMarkingLayout.clear();
                        break;
                    case "SAVE":
                        int share = JsonUtil.getInt(json, "share");
                        // share 1 sets the chairman share flag; any other value clears it before
                        // saving.
                        if (share == 1) {
                            mMarkingLayout.chairmanMarkingShareFlag = true;
                        } else {
                            mMarkingLayout.chairmanMarkingShareFlag = false;
                        }
                        // Saves and closes using the flag just set.
                        mMarkingLayout.saveClose();
                        break;
                    case "END":
                        // END closes marking completely, same as when another command arrives.
                        closeMarkingLayout();
                        break;
                    case "VISIBLE":
                        // 板書の表示に変更
                        setMarkingViewVisibility(true);
                        break;
                    case "INVISIBLE":
                        // 板書を非表示
                        setMarkingViewVisibility(false);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * リモートのマーキング
     */
    private void draw(JSONObject json) {
        // Remote strokes are in authoring units and are scaled to this device before drawing.
        int authoringWidth;
        // PDF pages each have their own width, so the current page's width is used; other content
        // has one width.
        if (mContentJSON.isPdf()) {
            authoringWidth = mPageInfoJSON.getPageData(mCurrentPageNumber).pageWidth;
        } else {
            authoringWidth = mContentJSON.getWidth();
        }
        try {
            if (mMarkingLayout != null) {
                // Scale is the drawable width, minus left and right margins, over the authoring
                // width; 1080 - 40 - 40 = 1000 over 500 gives 2.0.
                MarkingJson markingJson = new MarkingJson(json, (float) (mMarkingLayout.getWidth() - mMarkingLayout.margin.left - mMarkingLayout.margin.right) / authoringWidth);
                mMarkingLayout.drawRemoteMarkig(markingJson);
            }
        } catch (JSONException e) {
            // A malformed stroke is logged and skipped; marking stays open.
            Logger.e("ContentViewActivity", e);
        }
    }

	/*
	 * Hosts the content viewer's overlays and their synchronisation with a meeting session. Remote
	 * commands drive inline and full-screen videos. Page moves first close every popup registered in
	 * objectIdPopupMap. The marking layer and the questionnaire panel are added to and removed from
	 * mMainLayout, while flags such as isMarking, isEnquete and isVideoMax record which overlay is
	 * open. When meetingManager.isSendable() is true, marking, questionnaire, zoom and cursor-mode
	 * changes are sent over the websocket, and link and download callbacks lead to the content detail
	 * screen.
	 */
	/*
	 * コンテンツ画面のメインActivity
	 *
	 */
	
	/**
	 * Applies a remote video command: action is START, PAUSE or null, time is in seconds (negative
	 * means no seek), and a null max leaves the size unchanged.
	 */
	private void performRemoteMountVideo(VideoMountAction videoMount, String action, int time, Boolean max, boolean sync) {
		if (action != null) {
			if (action.equals("START")) {
				// A prepared video is resumed through pauseAfterStartVideo; an unprepared one is
				// loaded from position 0, unless sync is set.
				if (videoMount.isPrepared()) {
					videoMount.pauseAfterStartVideo();
				} else {
					if (!sync) {
						videoMount.start(videoMount.getVideoFile(), 0);
					} else {
						// 準備完了を待ってから再生する
						try {
							// Blocks the calling thread for one second and then resumes only if
							// the video became prepared; otherwise nothing starts, and an
							// interrupt is ignored.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						if (videoMount.isPrepared()) {
							videoMount.pauseAfterStartVideo();
						}
					}
				}
			} else if (action.equals("PAUSE")){
				videoMount.pauseVideo();
			}
		}
		// Seeking runs after the start/pause step and only on a prepared video; for example, time
		// 12 seeks to 12000 ms.
		if (videoMount.isPrepared()) {
			if (time >= 0) {
				videoMount.seekTo(time*1000);
			}
		}
		if (max != null) {
			if (max) {
				// 全画面時
				isVideoMax = true;
				mPageScrollView.setVideoMaxFlag(true);
				setToolbarVisable(false);
				// The video's own index goes to the stop call for the list selected by sync
				// (change list when true, mount list when false) and null to the other, matching
				// the true-for-mount, false-for-change convention of setSurfaceViewVisible in
				// videoMaxToDefault.
				if (sync) {
					// マウント停止
					stopCurrentPageMountVideo(null, true);
					// チェンジ停止
					stopCurrentPageChangeVideo(videoMount.getIndex(), true);
				} else {
					// マウント停止
					stopCurrentPageMountVideo(videoMount.getIndex(), true);
					// チェンジ停止
					stopCurrentPageChangeVideo(null, true);
				}
				setToolbarVisable(false);
				videoMount.showMax();
			} else {
				// 元に戻す
				setSurfaceViewVisible(sync? false: true, videoMount.getIndex());
				videoMount.showDefault();
			}
		}
	}
	/**
	 * Unlike the mount variant, no prepared check is made before restarting or jumping; time is in
	 * seconds, so 5 jumps to 5000 ms.
	 */
	private void performRemoteFullVideo(FullVideoView fullVideo, String action, int time) {
		if (action != null) {
				if (action.equals("START")) {
					fullVideo.restartVideo();
				} else if (action.equals("PAUSE")){
					fullVideo.pauseVideo();
				}
		}
		if (time >= 0) {
			fullVideo.jump(time*1000);
		}
	}

	/**
	 * ページ送りの処理
	 */
	private void movePage(int movePageNo) {
		
		// ポップアップを閉じる
		for (Long abObjectId : objectIdPopupMap.keySet()) {
			// closePopup also removes the entry from objectIdPopupMap.
			closePopup(abObjectId);
		}
		

		// Popups are closed before jumping, so none stays over the new page.
		jumpToPage(movePageNo);
	}

	/**
	 * 指定のポップアップを閉じる
	 * @param abObjectId
	 */
	private void closePopup(long abObjectId) {
		// An unknown id does nothing.
		Object popup = objectIdPopupMap.get(abObjectId);
		
		if (popup != null) {
			Logger.v("ContentViewActivity", "objectId=%s popup=%s", abObjectId, popup);

			// Each popup type has its own close route; closing a full-screen video also clears
			// fullVideoView.
			if (popup instanceof EnqueteLayout) {
				((EnqueteLayout)popup).close();
			} else if (popup instanceof FullVideoView) {
				((FullVideoView)popup).close();
				// 全画面ビデオを閉じた場合、objectIdを保持しない
				fullVideoView = null;
			} else if (popup instanceof View) {
				((View)popup).setVisibility(View.GONE);
			} else if (popup instanceof AlertDialog) {
				((AlertDialog)popup).cancel();
			}
			
			// Removed only after closing, so the map holds only popups that are still open.
			objectIdPopupMap.remove(abObjectId);
		}
	}
	
	/**
	 * マーキングレイアウトの表示の処理
	 */
	private void showMarkingLayout() {
		// 向き固定
		if (isRotatable()) {
			// Locked only when rotation is allowed; closeMarkingLayout releases it under the same
			// condition.
			setFixedOrientation(true);
		}
		
		// A second call while marking is already open does nothing.
		if (isMarking == false) {
			// 表示中の非表示処理
			for (MarkingView marking : mMarkingViewList) {
				if (marking.getPageNum() == mCurrentPageNumber) {
					marking.setVisibility(View.GONE);
				}
			}

			int pageWidth = 0;
			int pageHeight = 0;
			
			// PDF content has a size per page from the page info; other content uses one size for
			// the whole content.
			if (mContentJSON.isPdf()) {
				PageInfoJSON.PageInfoJSONData pageData = mPageInfoJSON.getPageData(mCurrentPageNumber);
				pageWidth = pageData.pageWidth;
				pageHeight = pageData.pageHeight;
			} else {
				pageWidth = mContentJSON.getWidth();
				pageHeight = mContentJSON.getHeight();
			}
			
			ZoomRelativeLayout.ViewMargin margin = mShowPageLayout.get(mCurrentPageNumber) == null ? null: mShowPageLayout.get(mCurrentPageNumber).getContentPageMargin();
			
			// closeMarkingLayout sets this to null, so a new layout is normally built each time;
			// the else branch only refreshes the margin.
			if (mMarkingLayout == null) {
				mMarkingLayout = new MarkingLayout(this, mContentDto, mCurrentPageNumber, pageWidth, pageHeight, margin, contentLogic, new MarkingLayout.OnMarkingListener() {

							@Override
							public void close() {
								closeMarkingLayout();
							}
						});
				
				// Navigation limits are set only when the layout is created; with 10 pages, page 9
				// >= 9 disables the next button.
				if (mCurrentPageNumber <= 0) {
					mMarkingLayout.setBackPageStatus(false);
				}
				
				if (mCurrentPageNumber >= (mAllPageCount-1)) {
					mMarkingLayout.setNextPageStatus(false);
				}
			} else {
				mMarkingLayout.setTouchDrawViewMargin(margin);
			}
			
			mMarkingLayout.setUnAuthorizedContentListener(unAuthorizedContentListener);
			mMarkingLayout.setMovePageListener(movePageListener);
			
			isMarking = true;
			setToolbarVisable(false);
			// The toggle is unchecked while marking is open and checked again in
			// closeMarkingLayout.
			tbtnMarking.setChecked(false);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			mMainLayout.addView(mMarkingLayout, params);

			// Tells meeting participants that marking started on this page.
			if (meetingManager.isSendable()) {
				JSONObject ws = new JSONObject();
				ws.put("action", "START");
				meetingManager.sendWs("marking", contentId, mCurrentPageNumber, null, ws);
			}
		}
	}
	
	/**
	 * マーキングモード時の編集の可否を設定
	 * @param readOnly 編集不可の場合はtrueを渡す。そうでない場合はfalse
	 */
	public void setMarkingReadOnly(boolean readOnly) {
		// Guarded because mMarkingLayout is null whenever marking is closed.
		if (isMarking) {
			mMarkingLayout.setReadOnly(readOnly);
		}
	}
	
	/**
	 * マーキングレイアウトの閉じる処理
	 */
	private void closeMarkingLayout() {
		// Undoes showMarkingLayout: removes the layer, reloads every marking view so edits appear,
		// and drops the layout.
		mMainLayout.removeView(mMarkingLayout);
		isMarking = false;
		tbtnMarking.setChecked(true);

		// 表示し直し
		for (MarkingView marking : mMarkingViewList) {
			marking.reLoad();
		}
		
		mMarkingLayout = null;
		if(isRotatable()) {
			setFixedOrientation(false);
		}
	}
	
	/**
	 * アンケートを表示する
	 */
	private void showEnqueteLayout(final EnqueteWebView webContent, final ActionInfoJSON json) {
		// Full-screen window mode and orientation stay released until the close callback restores
		// them.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setFixedOrientation(true);
		isEnqueteOpening = true;
		
		// サイズ取得
		isEnqueteFullScreen = json.getFullScreen() == 1 || isNormalSize();
		
		// The HTML file depends on whether the full-screen or side-panel form was chosen.
		String filePath = contentLogic.getHtmleFilePath(getContentId(), json.getEnquete(), isEnqueteFullScreen);
		long abObjectId = json.getObjectId();
		final long abEnqueteId = json.getEnqueteId();
		final int saveAs = json.getSaveAs();
		
		
		// Side-panel width is 340 dp in pixels; with density 2.0 it is 680 px.
		final int pixel_width = isEnqueteFullScreen ? mDisplaySize.width : (int)(340 * getResources().getDisplayMetrics().density); 
		
		Logger.d("ContentViewActivity", "pixel_width=%s density=%s", pixel_width, getResources().getDisplayMetrics().density);
		
		enqueteLayout = new EnqueteLayout(this, webContent, getContentId(), mCurrentPageNumber, json,
				filePath, pixel_width,isEnqueteFullScreen, new EnqueteLayout.OnWebViewListener() {

					@Override
					public void close() {
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						setFixedOrientation(false);// 固定解除
						// 再表示用にアンケートレイアウトを保持
						if(saveAs==1){
							// Kept so the same layout can be shown again later.
							enqueteMap.put(abEnqueteId, enqueteLayout);
						}
						isEnquete = false;
						mMainLayout.removeView(enqueteLayout);
						if (meetingManager.isSendable()) {
							meetingManager.sendWs("closePopup", getContentId(), mCurrentPageNumber, abObjectId, null);
						}
						
						// In interactive mode the kiosk lock is re-applied and the interactive
						// timer restarted.
						if (isInteractiveMode) {
							kioskLocker.lock(ContentViewActivity.this);
							
							// アンケートを閉じる時にインタラクティブタイマーを再開する
							clearInteractiveTimer();
							resetInteractiveTimer();
						}
						
						// Scrolls back to page start x = page × display width; page 3 on a 1080 px
						// display gives 3240.
						mPageScrollView.smoothScrollTo(mCurrentPageNumber
								* mDisplaySize.width, 0);
						
						// 一定時間後にアンケート表示処理中フラグを解除
						handler.postDelayed(new Runnable() {
							public void run() {
								// The 500 ms delay keeps isEnqueteOpening true briefly after
								// closing.
								isEnqueteOpening = false;
							}
						}, 500);
						
					}

					@Override
					public void Left() {
						setToolbarVisable(false);
						mMainLayout.removeView(enqueteLayout);
						// No alignment rule is added, so the panel sits at the left edge; Right
						// adds ALIGN_PARENT_RIGHT instead.
						RelativeLayout.LayoutParams paramsLeft = createParam(
								pixel_width, RelativeLayout.LayoutParams.MATCH_PARENT);
						mMainLayout.addView(enqueteLayout, paramsLeft);
						isEnqueteLeft = true;//表示位置左
						if (meetingManager.isSendable()) {
							JSONObject ws = new JSONObject();
							ws.put("isRight", false);
							meetingManager.sendWs("questionnaireAction", getContentId(), mCurrentPageNumber, abObjectId, ws);
						}

					}

					@Override
					public void Right() {
						setToolbarVisable(false);
						mMainLayout.removeView(enqueteLayout);
						RelativeLayout.LayoutParams paramsRight = createParam(
								pixel_width, RelativeLayout.LayoutParams.MATCH_PARENT);
						paramsRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						mMainLayout.addView(enqueteLayout, paramsRight);
						isEnqueteLeft = false;
						if (meetingManager.isSendable()) {
							JSONObject ws = new JSONObject();
							ws.put("isRight", true);
							meetingManager.sendWs("questionnaireAction", getContentId(), mCurrentPageNumber, abObjectId, ws);
						}
					}

					// アンケート操作中（アンケート表示中のタッチイベントフラグ）
					@Override
					public void TouchEvent() {
						// Neither this flag nor isDisallowMovePage is reset by the code shown
						// here.
						isSeeking = true;
					}

					@Override
					public void DisallowMovePage() {
						isDisallowMovePage = true;
					}
				});
		
		isEnquete = true;
		// Registering the panel lets movePage close it through closePopup.
		objectIdPopupMap.put(abObjectId, enqueteLayout);
		
		setToolbarVisable(false);
		
		RelativeLayout.LayoutParams params;
		
		if (isEnqueteFullScreen) {
			params = createParam(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		} else {
			params = createParam(pixel_width, RelativeLayout.LayoutParams.MATCH_PARENT);
			
			// The side panel reopens on the side last chosen, which is the right side by default.
			if(!isEnqueteLeft){
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
		}
		mMainLayout.addView(enqueteLayout, params);
		
		if (isInteractiveMode) {
			// Kiosk lock is lifted while the questionnaire is open; the close callback restores
			// it.
			kioskLocker.unlock();
		}
		
		int interval = ABVDataCache.getInstance().serviceOption.getModeInterval();
		// The interactive timeout is extended by the interactive_timer_enquete resource while
		// answering.
		interval = interval + getResources().getInteger(R.integer.interactive_timer_enquete);
		resetInteractiveTimer(interval, false);
		
		// Realigns the scroll view to the current page.
		mPageScrollView.smoothScrollTo(mCurrentPageNumber * mDisplaySize.width, 0);
	}
	
	/**
	 * アクションリストからページ番号で対象のアクションの場所を探す
	 * @param pageNumber
	 * @return index:見つからない場合は-1
	 */
	private int getPageContentArrayIndex(int pageNumber) {
		
		// Linear search; returns -1 when no action list has that page number.
		int result = -1;
		
		for (int index = 0; index < mPageActionList.size(); index++) {
			if (mPageActionList.get(index).getPageNumber() == pageNumber) {
				
				result = index;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * 動画全画面表示からデフォルト画面表示へ切り替えさせる
	 */
	private void videoMaxToDefault() {
		isVideoMax = false;
		mPageScrollView.setVideoMaxFlag(false);

		// Only the first visible surface is restored, checking mount videos before change videos.
		int index = getPageContentArrayIndex(mCurrentPageNumber);
		ArrayList<VideoMountAction> mount = mPageActionList.get(index).arrayVideoMount;

		for(int i = 0 ; i < mount.size() ; i++){
			if (mount.get(i).getSurfaceVisibility() == View.VISIBLE) {
				mount.get(i).showDefault();
				setSurfaceViewVisible(true, i);
				return;
			}
		}
		ArrayList<VideoMountAction> change = mPageActionList.get(index).arrayVideoChange;
		for(int i = 0 ; i < change.size() ; i++){
			if (change.get(i).getSurfaceVisibility() == View.VISIBLE) {
				change.get(i).showDefault();
				setSurfaceViewVisible(false, i);
				return;
			}
		}

	}

	/**
	 * 全ページの動画アクションを初期位置に戻す
	 */
	public void setDefaultVideo() {
		// Resets both mount and change videos on every page.
		for (int index = 0; index < mPageActionList.size(); index++) {
			for (int index2 = 0; index2 < mPageActionList.get(index).arrayVideoMount.size(); index2++) {
				mPageActionList.get(index).arrayVideoMount.get(index2).setDefaultPosition();
			}

			for (int index3 = 0; index3 < mPageActionList.get(index).arrayVideoChange.size(); index3++) {
				mPageActionList.get(index).arrayVideoChange.get(index3).setDefaultPosition();
			}
		}
	}

	/**
	 * スクロール状態のActionMove以外の場合リセットする
	 */
	public void resetScrollStatus() {
	    mScrollStatus = ScrollStatus.NONE;
	}

	/**
	 * 表示中のページが指定位置にいるかチェック
	 * @return 一致：true, 不一致:false
	 */
	private boolean getTouchScrollPosition(){

		// True only when the horizontal scroll equals page × display width exactly.
		if((mCurrentPageNumber * mDisplaySize.width) == mPageScrollView.getScrollX()){
			return true;	
		}else{
			return false;
		}
	}

	/**
	 * コンテンツリンクのアクションを実行可能かチェック
	 *
	 * @param mContentId
	 */
	private boolean checkValidContentLink(long mContentId) {
		// False when the content is not in the local database; otherwise true only when its type
		// is "pdf" or "none".
		ContentDto linkDto = AbstractDao.getDao(ContentDao.class).getContent(mContentId);

		if(linkDto == null) {
			return false;
		}

		boolean aboutContentLinkPage = true;
		if ("pdf".equals(linkDto.contentType) || "none".equals(linkDto.contentType)) {
			aboutContentLinkPage = true;
		} else {
			aboutContentLinkPage = false;
		}

		return aboutContentLinkPage;
	}

	@Override
	protected void showDetailOpenAlert() {
		// Asks to open the link's detail screen; on confirm it allows link opening, closes any
		// open questionnaire, and goes to the detail screen with the current page.
		ABookAlertDialog alertDialog = AlertDialogUtil.createAlertDialog(this,
				this.getString(R.string.confirm), this.getString(R.string.link_non_download)
				);
		alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				// リンク先コンテンツを開けるようにする
				contentLinkStatus = true;

				//アンケートを開いていたら閉じる
				if (isEnquete) {
					isEnquete = false;
					mMainLayout.removeView(enqueteLayout);
				}
				contentDetailActivityMove(getContentId(), ContentViewActivity.class.getName(), mCurrentPageNumber, contentLinkStatus);
			}
		});
		// ダイアログを表示する
		showAlertDialog(alertDialog);
	}

	@Override
	public void onDownloadedContentDetail(final HttpDownloadSimpleNotification notification) {
		// A failed download closes the progress popup and shows a storage-full or general error on
		// the handler's thread; any other state goes straight to the detail screen.
		if (notification.getDownloadState() == HttpDownloadState.failed) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// プログレスポップアップを閉じる
					closeProgressPopup();
	
					if (ExceptionHandler.isNoSpaceLeftOnDeviceIOException(notification
							.getError())) {
						handleErrorMessageToast(ErrorCode.STORAGE_ERROR);
					} else {
						handleErrorMessageToast(ErrorCode.L120);
					}
				}
			});
		} else {
			contentDetailActivityMove(getContentId(), ContentViewActivity.class.getName(), mCurrentPageNumber, contentLinkStatus);
		}
	}
	
	/**
	 * アンケート表示状態を取得
	 * @return アンケート表示状態、表示(true)隠す(false) デフォルト(false)
	 */
	public boolean isEnqueteStatus(){
		return isEnquete;
	}
	
	/**
	 * マーキング表示状態を取得
	 * @return マーキング表示状態、表示(true)隠す(false) デフォルト(false)
	 */
	public boolean isMarkingStatus(){
		return isMarking;
	}
	
	/**
	 * マーキング編集時にはアンケートに切り替えることが出来ない旨ポップアップを表示
	 */
	private void showEnqueteMessageDialog( ) {
		ABookAlertDialog alertDialog = AlertDialogUtil.createAlertDialog(this , R.string.enquete);
		alertDialog.setMessage(R.string.enquete_alert_marking_message);
		alertDialog.setPositiveButton(R.string.confirm ,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});
		alertDialog.show();
	}

	/**
	 * 最終ページに達した場合は通知toast表示
	 */
	private void showEndToast() {
		// mEndFlg stays true for two seconds after the toast.
		ABVToastUtil.showMakeText(this, getString(R.string.end_alert), Toast.LENGTH_SHORT);
		mEndFlg = true;
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mEndFlg = false;
			}
		}, 2000);
	}
	
	/* (非 Javadoc)
	 * @see jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity#getCurrentPageNumber()
	 */
	@Override
	public int getCurrentPageNumber() {
		return mCurrentPageNumber;
	}

	/**
	 * Lサイズの画像サイズを返す
	 * 
	 * @return
	 */
	public int getLThumViewSize() {
		return mLThumViewSize;
	}
	
    @Override
    protected void releaseInit() {
        // Only raises the finish flag.
        mActivityFinishFlg = true;     
    }
	
	/**
	 * Converts a touch point to page coordinates for the meeting. With displayed pageWidth 2000,
	 * scale 2 and page width 500, scaleWidth = (2000/2)/500 = 2; for x = 300 and margin.left =
	 * 100, x is sent as (300−100)/2 = 100.
	 */
	public void callZoomAction(float x, float y, float scale, float pageWidth, float pageHeight){
		if (meetingManager.isSendable()) {	
			ZoomRelativeLayout.ViewMargin margin = mShowPageLayout.get(this.mCurrentPageNumber)
					.getContentPageMargin();
			
			PageInfoJSON.PageInfoJSONData pageData = mPageInfoJSON
					.getPageData(this.mCurrentPageNumber);

			float scaleWidth = (pageWidth / scale) / pageData.pageWidth;
			float scaleHeight = (pageHeight / scale) / pageData.pageHeight;
			
			float scaleX = (x - margin.left) / scaleWidth;
			float scaleY = (y - margin.top) / scaleHeight;
			
			Logger.d("ContentViewActivity", "callZoomAction:x=%s, y=%s, scale=%s", scaleX ,scaleY, scale);
			
			JSONObject ws = new JSONObject();
			ws.put("x", scaleX);
			ws.put("y", scaleY);
			ws.put("scale", scale);
			
			meetingManager.sendWs("zoom", getContentId(), mCurrentPageNumber, null, ws);
		}
	}
	
	public void finishCursolMode() {
		// Runs only while remote drawing is on: stores cursorEnable as false, checks the slide
		// toggle, reapplies cursor mode, and then notifies participants.
		if (mMainLayout.isRemoteDraw) {
			PreferenceUtil.put(this, "cursorEnable", false);
			slide.setChecked(true);
			configureCursorMode();
			mMainLayout.setRemoteDraw(false);
			
			if (meetingManager.isSendable()) {
				JSONObject ws  = new JSONObject();
				ws.put("isCursorMode", false);
				meetingManager.sendWs("cursorMode", getContentId(), mCurrentPageNumber, null, ws);
			}	
			
		}
	}

	/*
	 * Shows project PDF content pages and draws task pins and task codes over each visible page. It
	 * also adds a zoom toolbar on the left and a task form panel. Task positions are read from
	 * taskHotspot.json in the content cache into mTaskHotspotJSON. The page layouts on screen sit in
	 * mShowPageLayout, keyed by page number, and most methods work on the entry for
	 * mCurrentPageNumber. Commands from the web view arrive through onActionProjectPdfWebView, which
	 * reloads the JSON, updates the current task held by projectTaskLayout and redraws icons. The
	 * form, list and hide-button handlers all share isOpenedProjectTask, which decides whether page
	 * scrolling stays fixed; the JSON must be loaded and projectTaskLayout created before the icon and
	 * form methods run, because they use both without null checks.
	 */

	public void callZoomLog(double touchX, double touchY, String zoomType) {

		// Zoom logs belong to the current page; if that page has no layout in mShowPageLayout, an
		// error is logged and no zoom log is written.
		ZoomRelativeLayout zoomRelativeLayout = mShowPageLayout
				.get(mCurrentPageNumber);
		if (zoomRelativeLayout == null) {
			Logger.e("ContentViewActivity", "zoomRelativeLayout is null");
			return;
		}

		// Touch points are divided by the page's authoring scale, so the log holds authoring
		// coordinates instead of screen pixels; for example, a touch at x=600 with scale 1.5 is
		// logged as 400.
		touchX = touchX / zoomRelativeLayout.getAuthoringScale();
		touchY = touchY / zoomRelativeLayout.getAuthoringScale();

		Logger.d("ContentViewActivity", "callZoomLog dx:" + touchX + ",dy:"
				+ touchY);

		ContentLogUtil.getInstance().insertZoomLog(contentId, readingLogId,
				mCurrentPageNumber, touchX, touchY, zoomType);
	}

	public void showBackButtonForPdf() {

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Puts the interactive back button in the bottom-left corner of the main layout, 10 px
		// from the left and bottom edges.
		lp.setMargins(10, 0, 0, 10);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mMainLayout.addView(showInteractiveBackButton(), lp);

	}

	@Override
	protected void commonConfigureRemote() {
		taskListButton = (ImageButton) findViewById(R.id.btn_show_task_list);
		helpButton = (ImageButton) findViewById(R.id.btn_help);

		// An mXWalkOpenType of -1 hides the help, project home and task list buttons. Any other
		// value shows help and project home and hides the sub menu, exit meeting and remote start
		// buttons.
		if (mXWalkOpenType == -1) {
			helpButton.setVisibility(View.GONE);
			projectHomeButton.setVisibility(View.GONE);
			taskListButton.setVisibility(View.GONE);

		} else {
			helpButton.setVisibility(View.VISIBLE);
			projectHomeButton.setVisibility(View.VISIBLE);
			subMenuBtn.setVisibility(View.GONE);
			exitMeetingBtn.setVisibility(View.GONE);
			mBtnRemoteStart.setVisibility(View.GONE);
		}


		// Types 1 and 2 show the task list only when mProjectType is nonzero, and type 3 always
		// hides it. All three types show the project name title, while other values keep the
		// visibility set above.
		switch (mXWalkOpenType) {
		case 1 :
		case 2 :

			if (mProjectType == 0) {
				taskListButton.setVisibility(View.GONE);
			} else {
				taskListButton.setVisibility(View.VISIBLE);
			}
			projectNameTitle.setVisibility(View.VISIBLE);
			break;
		case 3 :
			taskListButton.setVisibility(View.GONE);
			projectNameTitle.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void finishActivity() {
		Intent intent = new Intent();
		// The caller gets RESULT_OK with an empty intent before this activity finishes.
		setResult(RESULT_OK, intent);
		finish();

		// When objectId is -1, every open content view activity is closed through the helper, not
		// only this one.
		if (objectId == -1) {
			ActivityHandlingHelper.getInstance()
					.finishAllContentViewActivity(false);
		}
	}


	@Override
	protected void webViewLoadUrl(String url) {
		// Passes the URL to the task panel's web view, so projectTaskLayout must already exist.
		projectTaskLayout.taskWebViewLoadUrl(url);
	}

	@Override
	protected void onActionProjectPdfWebView(Map<String, String> param,
			ProjectTaskDto projectTaskDto) {
		// タスク実行
		String cmd = param.get("cmd");
		// The six data commands reload taskHotspot.json and then fall through into the two cancel
		// cases, because there is no break. So all eight commands store the posted pdf position in
		// the current task and then close the form through cmdProjectTaskLayout.
		switch (cmd) {
		case "insertTaskDirections":
		case "updateTaskDirections":
		case "deleteTaskDirections":
		case "insertTaskReport":
		case "updateTaskReport":
		case "deleteTaskReport":
			getTaskHotspotJSON();
		case "cancelTaskDirections":
		case "cancelTaskReport":
			// updateProjectTaskPosition writes into projectTaskLayout.currentTaskDto, so that
			// field must be non-null whenever a dto is passed here.
			if (projectTaskDto != null) {
				// プロジェクトタスク位置を変更する
				updateProjectTaskPosition(projectTaskDto.pdfX,
						projectTaskDto.pdfY);
			}
			cmdProjectTaskLayout(cmd, param);
			break;
		// 表示状態変更
		case "changeDisplayStatus":
			// Status 0 hides the task panel and the toolbar. Status 1 points the panel at the
			// current page, positions the form for taskKey and makes its code blink. Status 3 only
			// shows the panel again, and other codes do nothing. The toolbar comes back only when
			// isNormalSize() is true.
			switch (mStatusCode) {
			case 0 :
				hideProjectTaskLayout();
				setToolbarVisableForTask(false);
				break;
			case 1 :

				setProjectCurrentLayout(mCurrentPageNumber);
				final String taskKey = param.get("taskKey");
				boolean isZoomSize = isNormalSize();
				projectTaskLayout.setTaskFormPosition(taskKey, isZoomSize);
				projectTaskLayout.setTaskCodeBlinkAnimation(taskKey, true);
				projectTaskLayout.showProjectTaskLayout();
				if (isZoomSize) {
					setToolbarVisableForTask(true);
				}
				break;
			case 3 :
				projectTaskLayout.showProjectTaskLayout();
				if (isNormalSize()) {
					setToolbarVisableForTask(true);
				}
				break;
			}
			break;
		// ページ移動
		case "movePage":
			String pageNum = param.get("pageNum");
			// pageNum is one-based but jumpToPage takes an index, so "3" jumps to index 2, and
			// zero or negative values are ignored. Afterwards the task panel is pointed at
			// whichever page is now current.
			int pageNum_intzero = Integer.parseInt(pageNum);
			if (pageNum_intzero > 0) {
				jumpToPage(pageNum_intzero - 1);
				setProjectCurrentLayout(mCurrentPageNumber);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * ProjectTaskLayoutの現在ページレイアウトを設定する。
	 * @param currentPageNum
	 */
	private void setProjectCurrentLayout(int currentPageNum) {
		// Sets currentLayout to null when the page is not in mShowPageLayout; cmdProjectTaskLayout
		// then returns early.
		ZoomRelativeLayout taskCurrentLayout = mShowPageLayout
				.get(currentPageNum);
		projectTaskLayout.currentLayout = taskCurrentLayout;
	}

	private void getTaskHotspotJSON() {
		 String taskHotspotJsonPath = null ;
		try {
			// The file sits in the task PDF folder under the extracted cache of
			// projectDto.contentId. On any caught failure, mTaskHotspotJSON keeps its previous
			// value and initError() runs; an OutOfMemoryError also shows a toast first.
			taskHotspotJsonPath = ABVEnvironment.getInstance()
					 .getTaskPdfDirName(ContentFileExtractor.getInstance()
					 .getContentCacheDirWithExtract(projectDto.contentId.longValue())) + "/taskHotspot.json";
			String jsonString = FileUtil.readTextFile(taskHotspotJsonPath);
			mTaskHotspotJSON = new TaskHotspotJSON(jsonString);
		} catch (IOException e) {
			Logger.e("ContentViewActivity", "read taskHotspot.json failed." , e );
			initError();
		} catch (OutOfMemoryError e) {
			ABVToastUtil.showMakeText(getApplicationContext(),
					R.string.OUT_OF_MEMORY, 0);
			Logger.e("ContentViewActivity", "[OutOfMemoryError]taskHotspot.json",
					e);
			initError();
		} catch (JSONException e) {
			Logger.e("ContentViewActivity", "read taskHotspot.json failed." , e );
			initError();
		}
	}

	/**
	 * ズーム用のバーを生成する。
	 */
	private void createScaleZoomBar() {
		// The toolbar is inflated with no parent and attached to the main layout at the left edge,
		// centred vertically, with a 10 px left margin.
		mScaleZoomLayout = ((LinearLayout) this.getLayoutInflater().inflate(
				R.layout.scale_zoom_toolbar, null));
		RelativeLayout.LayoutParams param = createParam(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		param.addRule(RelativeLayout.CENTER_VERTICAL);

		param.setMargins(10, 0, 0, 0);
		mScaleZoomLayout.setVisibility(View.VISIBLE);
		mMainLayout.addView(mScaleZoomLayout, param);

		/** 選択、移動ボタン */
		btnMoveOrClickToggleIcon = (ImageButton) mScaleZoomLayout
				.findViewById(R.id.btn_move_click_toggle);
		// Only directors get the move/select toggle, while others keep it INVISIBLE so it still
		// takes up its space in the bar. Each tap flips mMoveTaskFlg: the icon is ic_show_select
		// while moving is on and ic_show_move while it is off.
		if (isDirector()) {
			btnMoveOrClickToggleIcon.setVisibility(View.VISIBLE);
			btnMoveOrClickToggleIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mMoveTaskFlg = !mMoveTaskFlg;
					if (mMoveTaskFlg) {
						btnMoveOrClickToggleIcon.setImageResource(R.drawable.ic_show_select);
					} else {
						btnMoveOrClickToggleIcon.setImageResource(R.drawable.ic_show_move);
					}
				}
			});
		} else {
			btnMoveOrClickToggleIcon.setVisibility(View.INVISIBLE);
		}

		/** PinとTaskを表示モード切り替えボタン */
		btnPinToggleIcon = ((ImageButton) mScaleZoomLayout
				.findViewById(R.id.btn_pin_toggle));
		// Each tap flips mShowPinFlg, swaps the images on this button and the hide button, then
		// rebuilds the task icons on every visible page. btnHideTaskDirectBtn is assigned further
		// down, which works because the listener only runs on a later click.
		btnPinToggleIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mShowPinFlg = !mShowPinFlg;
				if (mShowPinFlg) {
					btnPinToggleIcon.setImageResource(R.drawable.ic_show_directions_button);
					btnHideTaskDirectBtn.setImageResource(R.drawable.ic_hidden_show_pin_button);
				} else {
					btnPinToggleIcon.setImageResource(R.drawable.ic_show_pin_button);
					btnHideTaskDirectBtn.setImageResource(R.drawable.ic_hidden_show_directions_button);
				}
				changeTaskMainIcon(mShowPinFlg);

			}
		});
		btnPinToggleIcon.setVisibility(View.VISIBLE);

		/** ボタンを長押しすると、全てのPinとTaskを一時的に非表示にする。 */
		btnHideTaskDirectBtn = ((ImageButton) mScaleZoomLayout
				.findViewById(R.id.btn_hide_task_direct));
		// Calls hideTaskDirect(true) on press and hideTaskDirect(false) on release. Returning true
		// consumes ACTION_DOWN, which is needed for ACTION_UP to reach this listener.
		btnHideTaskDirectBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					hideTaskDirect(true);
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					hideTaskDirect(false);
				}
				return true;
			}
		});
		btnHideTaskDirectBtn.setVisibility(View.VISIBLE);

		/** 拡大ボタン */
		btnScaleZoomPlus = ((ImageButton) mScaleZoomLayout
				.findViewById(R.id.btn_scale_zoom_plus));
		btnScaleZoomPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap adds one scale step; setScaleZoomInOut clamps the result to the 1 to 3
				// range.
				setScaleZoomInOut(1);
			}
		});
		btnScaleZoomPlus.setVisibility(View.VISIBLE);

		/** ズーム３ボタン */
		btnScaleZoom03 = ((ImageButton) mScaleZoomLayout
				.findViewById(R.id.btn_scale_zoom_03));
		// Only the 01 indicator starts visible; setScaleZoomIcon later shows exactly one of the
		// three indicators to match the current scale.
		btnScaleZoom03.setVisibility(View.GONE);

		/** ズーム２ボタン */
		btnScaleZoom02 = ((ImageButton) mScaleZoomLayout
				.findViewById(R.id.btn_scale_zoom_02));
		btnScaleZoom02.setVisibility(View.GONE);

		/** ズーム１ボタン */
		btnScaleZoom01 = ((ImageButton) mScaleZoomLayout
				.findViewById(R.id.btn_scale_zoom_01));
		btnScaleZoom01.setVisibility(View.VISIBLE);

		/** 縮小ボタン */
		btnScaleZoomMinus = ((ImageButton) mScaleZoomLayout
				.findViewById(R.id.btn_scale_zoom_minus));
		btnScaleZoomMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setScaleZoomInOut(-1);
			}
		});
		btnScaleZoomMinus.setVisibility(View.VISIBLE);
	}

	/**
	 * プロジェクトタスクレイアウトを生成する。
	 *
	 * @param zoomRelativeLayout
	 *            表示ページレイアウト
	 * @param index
	 *            ページ番号
	 * @param addTaskForm
	 *            タスクフォームフラグ
	 */
	private void createProjectTaskLayout(ZoomRelativeLayout zoomRelativeLayout,
			int index, boolean addTaskForm) {
		// The panel is created once, reused for every page, and starts INVISIBLE.
		if (projectTaskLayout == null) {
			boolean isZoomSize = isNormalSize();
			projectTaskLayout = new ProjectTaskLayout(this,
					getContentId(), linkUrl, isZoomSize);
			projectTaskLayout.setVisibility(View.INVISIBLE);
		}
		// Removing the panel before adding it keeps a single instance in the main layout and puts
		// it on top of the view order. Adding a view that still has a parent would throw
		// IllegalStateException.
		mMainLayout.removeView(projectTaskLayout);
		mMainLayout.addView(projectTaskLayout);
		// mTaskHotspotJSON must already be loaded by getTaskHotspotJSON, or this line fails.
		List<ProjectTaskDto> projectTaskDtoList = mTaskHotspotJSON.getPageTasks(index);

		// プロジェクトタスクアイコンを追加する
		projectTaskLayout.addAllProjectTaskIcon(zoomRelativeLayout, projectTaskDtoList);
		// The form is set up only when addTaskForm is true and the size is not normal. Its width
		// is 340 dp converted to pixels, so a density of 2.0 gives 680 px.
		if (addTaskForm && !isNormalSize()) {
			projectTaskLayout.currentLayout = zoomRelativeLayout;

			DisplayMetrics dm = this.getResources().getDisplayMetrics();
			int projectTaskLayoutWidth = (int)(340.0f * dm.density);
			int screenWidth= dm.widthPixels;

			RelativeLayout.LayoutParams params = createParam(
					projectTaskLayoutWidth,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			params.addRule(projectTaskLayout.getAlignOfTaskLayer());
			projectTaskLayout.setTaskCodeBlinkAnimation();
			projectTaskLayout.setLayoutParams(params);
			// Reapplies the stored open state, which also fixes or frees page scrolling.
			setProjectTaskViewStatus(isOpenedProjectTask);
		}
	}

	/**
	 * 現在のプロジェクトタスクを設定する。
	 *
	 * @param projectTaskDto
	 *            プロジェクトタスク
	 */
	public void setCurrentProjectTask(ProjectTaskDto projectTaskDto) {
		projectTaskLayout.currentTaskDto = projectTaskDto;
	}

	/**
	 * プロジェクトタスクフォームを表示する。
	 *
	 * @param zoomRelativeLayout
	 *            表示ページレイアウト
	 * @param projectTaskDto
	 *            プロジェクトタスク
	 * @param zoomBackRate
	 *            ズーム率
	 */
	public void showProjectTaskLayout(ZoomRelativeLayout zoomRelativeLayout,
			ProjectTaskDto projectTaskDto, float zoomBackRate) {
		// Opening the form hides the zoom bar and marks a task as open; cmdProjectTaskLayout and
		// hideProjectTaskLayout undo both.
		projectTaskLayout.showTaskForm(this, zoomRelativeLayout,
				mXWalkOpenType, projectTaskDto, isNormalSize(), zoomBackRate);
		mScaleZoomLayout.setVisibility(View.INVISIBLE);
		isOpenedProjectTask = true;
	}

	/**
	 * プロジェクトタスクフォームを閉じる。
	 *
	 */
	public void cmdProjectTaskLayout(String cmd, Map<String, String> param) {
		String taskKey = param.get("taskKey");
		// The state is reset before the early return, so the zoom bar always comes back even when
		// no icon is updated.
		isOpenedProjectTask = false;
		mScaleZoomLayout.setVisibility(View.VISIBLE);
		if (projectTaskLayout.currentLayout == null
				|| StringUtil.isNullOrEmpty(taskKey)) {
			return;
		}
		switch (cmd) {
		case "insertTaskDirections":
		case "updateTaskDirections":
			// Only these two commands read taskCode from the "hotspot" JSON parameter. They copy
			// the key and code into currentTaskDto and re-add its icon, so currentTaskDto must be
			// non-null here.
			JSONObject hotspotJSON = new JSONObject(param.get("hotspot"));
			String taskCode = hotspotJSON.getString("taskCode");
			projectTaskLayout.setIconStatus(taskKey, true);
			projectTaskLayout.currentTaskDto.taskKey = taskKey;
			projectTaskLayout.currentTaskDto.taskCode = taskCode;
			projectTaskLayout.addProjectTaskIcon(
					projectTaskLayout.currentLayout,
					projectTaskLayout.currentTaskDto);
			break;
		case "deleteTaskDirections":
			// Deleting directions passes true to setIconStatus, as inserts do, while report
			// commands and any other command pass false.
			projectTaskLayout.setIconStatus(taskKey, true);
			break;
		case "insertTaskReport":
		case "updateTaskReport":
		case "deleteTaskReport":
			projectTaskLayout.setIconStatus(taskKey, false);
			break;
		default:
			projectTaskLayout.setIconStatus(taskKey, false);
			break;
		}
		// The current task is cleared on every path that gets past the early return.
		projectTaskLayout.currentTaskDto = null;
	}

	/**
	 * プロジェクトタスクフォームを非表示にする。
	 *
	 */
	public void hideProjectTaskLayout() {
		// Hiding the panel resets the same state as closing the form: the zoom bar is shown, no
		// task is current and scrolling is free.
		mScaleZoomLayout.setVisibility(View.VISIBLE);
		projectTaskLayout.setVisibility(View.INVISIBLE);
		projectTaskLayout.currentTaskDto = null;
		setProjectTaskViewStatus(false);
	}

	/**
	 * ProjectTaskDtoを更新する。
	 *
	 * @param pdfX
	 * @param pdfY
	 */
	public void updateProjectTaskPosition(float pdfX, float pdfY) {
		// Needs a non-null currentTaskDto; this only changes the in-memory dto and does not save
		// it.
		projectTaskLayout.currentTaskDto.pdfX = pdfX;
		projectTaskLayout.currentTaskDto.pdfY = pdfY;
	}

	/**
	 * ProjectTaskPositionを更新する。
	 */
	public void updateProjectTaskPosition() {
		// Sends the current task's position to the helper with the project id and content path,
		// then stores the same position in mTaskHotspotJSON so later icon rebuilds use it. The
		// current task is dropped only when no form is open, because an open form is still editing
		// it.
		ABookCheckWebViewHelper.getInstance().doABookCheckParamPdf(mProjectId,
				projectTaskLayout.currentTaskDto, mContentPath);
		mTaskHotspotJSON.setTaskPosition(projectTaskLayout.currentTaskDto);
		if (!isOpenedProjectTask) {
			setCurrentProjectTask(null);
		}
	}

	/**
	 * レポート更新タイプを返す。
	 *
	 * @return reportUpdateType
	 */
	public int getProjectReportUpdateType() {
		return reportUpdateType;
	}

	/**
	 * プロジェクトタスクを一時的に非表示にする。
	 *
	 * @param isOpenedProjectTask
	 *            プロジェクトタスクを開いているフラグ trueは、開いている、falseは開いていない。
	 */
	public void hideTaskDirect(boolean isOpenedProjectTask) {
		// The parameter hides the field of the same name. One value drives the task code toggle
		// and the scroll lock, and it is then saved into the field.
		setProjectCurrentLayout(mCurrentPageNumber);
		projectTaskLayout.toggleAllTaskCode(isOpenedProjectTask);
		mPageScrollView.setFixFlag(isOpenedProjectTask);
		this.isOpenedProjectTask = isOpenedProjectTask;
	}

	/**
	 * プロジェクトタスクのメインアイコンを変更する。
	 *
	 * @param showTaskDirect
	 *            Pin表示フラグ（未使用）
	 */
	public void changeTaskMainIcon(boolean showTaskDirect) {
		ZoomRelativeLayout zoomRelativeLayout;
		View taskView;
		for (int i = 0; i < mShowPageLayout.size(); i++) {
			int zoomRelativeLayoutIndex = mShowPageLayout.keyAt(i);
			zoomRelativeLayout = mShowPageLayout
					.get(zoomRelativeLayoutIndex);
			// Children are walked from last to first so that removing one does not shift the
			// positions still to be visited. Pins and codes have their animations stopped before
			// they are removed.
			for(int j = zoomRelativeLayout.getChildCount() - 1; j >= 0; j--) {
					taskView = zoomRelativeLayout.getChildAt(j);
					boolean isTaskCode = taskView instanceof ActionProjectTaskCode;
					boolean isTaskPin = taskView instanceof ActionProjectTaskPin;
					if (isTaskCode) {
						ActionProjectTaskCode code = (ActionProjectTaskCode) taskView;
						code.stopAnimation();
					} else if (isTaskPin) {
						ActionProjectTaskPin pin = (ActionProjectTaskPin) taskView;
						pin.stopAnimation();
					}
					if(isTaskCode || isTaskPin){
						zoomRelativeLayout.removeView(taskView);
					}
			}
			// Icons are rebuilt from mTaskHotspotJSON using the same page key, so they match the
			// stored positions.
			List<ProjectTaskDto> taskList = mTaskHotspotJSON.getPageTasks(zoomRelativeLayoutIndex);
			projectTaskLayout.addAllProjectTaskIcon(zoomRelativeLayout, taskList);
		}
	}

	/**
	 * プロジェクトタスクリストを開く。
	 *
	 */
	@Override
	public void showTaskList() {
		// Opening the task list hides the zoom bar; cmdProjectTaskLayout or hideProjectTaskLayout
		// shows it again.
		mScaleZoomLayout.setVisibility(View.INVISIBLE);
		projectTaskLayout.showTaskList(mCurrentPageNumber, isNormalSize());
	}

	/**
	 * プロジェクトタスクviewステータスを設定する。
	 *
	 * @param isOpenedProjectTask
	 *            プロジェクトタスクを開いているフラグ trueは、開いている、falseは開いていない
	 */
	public void setProjectTaskViewStatus(boolean isOpenedProjectTask) {
		this.isOpenedProjectTask = isOpenedProjectTask;
		// Opening hides the toolbar and locks scrolling. Closing only unlocks scrolling and does
		// not bring the toolbar back.
		if (isOpenedProjectTask) {
			setToolbarVisable(false);
			mPageScrollView.setFixFlag(true);
		} else {
			mPageScrollView.setFixFlag(false);
		}
	}

	/**
	 * 画面progress変化 contentロード時表示、ロード完了時非表示
	 *
	 * @param newProgress
	 *            プログレス（0-100の整数で指定）
	 */
	public void commonProgressChanged(int newProgress) {
		// The progress bar is shown on every call and hidden once the value reaches 100 or more:
		// 40 leaves it visible, and 100 hides it.
		setVisbilityProgress(true);
		if (newProgress >= 100) {
			setVisbilityProgress(false);
		}
	}

	/**
	 * プログレスバー表示制御
	 *
	 * @param flag
	 *            画面プログレスバー表示フラグ
	 */
	protected void setVisbilityProgress(boolean flag) {
		if (flag) {
			m_progress.setVisibility(View.VISIBLE);
		} else {
			m_progress.setVisibility(View.GONE);
		}
	}

	/**
	 * タスクを開いているかを返す。
	 *
	 * @return isOpenedProjectTask
	 */
	public boolean getOpenedProjestTask() {
		return isOpenedProjectTask;
	}

	/**
	 * PDFタイプのプロジェクトIDを返す。
	 *
	 * @return プロジェクトID
	 */
	public long getProjectId() {
		return mProjectId;
	}

	/**
	 * 現在表示されているレイアウトに対して拡縮を設定する。
	 *
	 * @param rate
	 *            拡大率
	 */
	public void setScaleZoomInOut(int rate) {
		ZoomRelativeLayout currentLayout;

		currentLayout = mShowPageLayout.get(mCurrentPageNumber);

		// rate is added to the current scale factor and the sum is clamped to 1 to 3, so 2.5 plus
		// 1 gives 3.0 and 1.0 minus 1 gives 1.0.
		float scale = currentLayout.getScaleFactor() + rate;
		if (scale < 1.0f) {
			scale = 1.0f;
		} else if (scale > 3.0f) {
			scale = 3.0f;
		}

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenwidth = dm.widthPixels;
		int screenheight = dm.heightPixels;
		int midiumX = screenwidth / 2;
		int midiumY = screenheight / 2;
		
		currentLayout.getContentPageMargin();
		int focusX;
		int focusY;
		focusX = midiumX;
		focusY = midiumY;
		// The scale pivots on the screen centre taken from the display metrics; for example,
		// 1080x1920 pixels pivots on (540, 960).
		Matrix m = new Matrix();
		m.postScale(scale,scale,focusX, focusY);
		currentLayout.setZoomMatrix(m);

		// After the matrix is applied, child task views are laid out again, the toolbar is hidden,
		// the new scale is stored and the indicators are updated.
		currentLayout.changeTaskChildView();
		setToolbarVisable(false);
		mShowPageLayout.get(mCurrentPageNumber).setScaleFactorAndMatrix(scale);
		setScaleZoomIcon(scale);
	}

	/**
	 * 拡縮アイコンを変更する。
	 */
	public void setScaleZoomIcon(float scaleFactor) {
		// Any scale above 1 locks page scrolling and sets the zooming flag, so 1.5 shows 02 and
		// 3.0 shows 03. At 1 or below, scrolling stays locked only while a task form is open.
		if (scaleFactor > 2.0f && scaleFactor <= 3.0f) {
			btnScaleZoom03.setVisibility(View.VISIBLE);
			btnScaleZoom02.setVisibility(View.GONE);
			btnScaleZoom01.setVisibility(View.GONE);

			mPageScrollView.setFixFlag(true);
			mPageScrollView.setZoomingFlag(true);
		} else if (scaleFactor > 1.0f && scaleFactor <= 2.0f) {
			btnScaleZoom03.setVisibility(View.GONE);
			btnScaleZoom02.setVisibility(View.VISIBLE);
			btnScaleZoom01.setVisibility(View.GONE);

			mPageScrollView.setFixFlag(true);
			mPageScrollView.setZoomingFlag(true);
		} else {
			btnScaleZoom03.setVisibility(View.GONE);
			btnScaleZoom02.setVisibility(View.GONE);
			btnScaleZoom01.setVisibility(View.VISIBLE);

			if (isOpenedProjectTask) {
				mPageScrollView.setFixFlag(true);
			} else {
				mPageScrollView.setFixFlag(false);
			}
			mPageScrollView.setZoomingFlag(false);
		}
	}

	/*
	 * Shows a content page and overlays a cursor bitmap that follows local touches in cursor mode or
	 * mirrors a cursor position received from a meeting. Local touch points are converted into page
	 * coordinates and sent through meetingManager; remote page coordinates are converted back into
	 * view pixels. Both directions read the current page's layout from mShowPageLayout by
	 * mCurrentPageNumber, using its authoring scale and margin.
	 */
	/*
	 * We provide the user with the viewer page.
	 */
	
	/**
	 * Wraps the page views and paints the cursor on top of them, holding the last cursor position
	 * in mX and mY.
	 */
	private class MmainLayout extends RelativeLayout{
		
		private Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ic_cursor);
		/**
		 * Integer half of the bitmap size, so a 41-pixel width gives 20, which is used to center
		 * the bitmap on a point.
		 */
		private float bitmapW=bitmap.getWidth()/2;
		private float bitmapH=bitmap.getHeight()/2;
		
		// メインのレイヤータッチされているか
		private boolean isTouching;
		
		// Xの位置
		private float mX;
		
		// Yの位置
		private float mY;
		
		// リモートカーソル判定
		private boolean isRemoteDraw;
		
		public MmainLayout(Context context) {
			super(context);
		}
		
	    @Override
	    protected void dispatchDraw(Canvas canvas) {
			// Children are drawn first so the cursor stays above the page.
			super.dispatchDraw(canvas);
			
			// カーソルモードの事しか変更されない
			if((isTouching && isCursorModeEnable() && !slide.isChecked())
					||isRemoteDraw
					){
				// Draws the bitmap 20 density units above the point so a finger does not hide it.
				canvas.drawBitmap(bitmap,mX-bitmapW,mY-bitmapH-convertDensitySize(20),null);
			}
	    }
	    
	    public void drawCursor(int actionType,float mX,float mY){
	    	
	    	switch (actionType) {
			
			case MotionEvent.ACTION_MOVE:
				
				isTouching=true;
				this.mX=mX;
				this.mY=mY;
				
				invalidate();
				break;
				
			case MotionEvent.ACTION_UP:
				
				invalidate();
				break;
				
			case MotionEvent.ACTION_DOWN:
				
				isTouching=true;
				this.mX=mX;
				this.mY=mY;
				
				invalidate();
				break;

			default:
				break;
			}
	    	
	    	// The local cursor is redrawn before this check, but a position is sent only in cursor
	    	// mode, with slide off and a sendable meeting.
	    	if (!isCursorModeEnable() || slide.isChecked() || !meetingManager.isSendable()) return;
			
			ZoomRelativeLayout zoomRelativeLayout= mShowPageLayout.get(mCurrentPageNumber);
			
			if (zoomRelativeLayout == null){
				Logger.e("ContentViewActivity", "zoomRelativeLayout is null");
				return;
			}
			
			Logger.v("ContentViewActivity", "AuthoringScale : " + zoomRelativeLayout.getAuthoringScale());
			
			JSONObject cursorInfo = new JSONObject();
			
			// With no margin, an empty cursorInfo is still sent. Example: mX=300, bitmapW=20,
			// left=40, scale=2 gives x=(300-20-40)/2=120.
			if (getMargin() != null) {
				cursorInfo.put("x", (mX - bitmapW - getMargin().left) / 
						zoomRelativeLayout.getAuthoringScale());
				cursorInfo.put("y", (mY - bitmapH - getMargin().top) / 
						zoomRelativeLayout.getAuthoringScale());
			}
			
			meetingManager.sendWs("cursor", getContentId(), mCurrentPageNumber, null, cursorInfo);
			
	    }
	    
	    public void drawRemoteCursor(float x,float y){
			
	    	Logger.v("ContentViewActivity", "drawRemoteCursor x=%s y=%s", x, y);
	    	
	    	// Unless both flags are set, nothing changes or repaints.
	    	if(onCreateFinish && isRemoteDraw){
	    	
	    	ZoomRelativeLayout zoomRelativeLayout= mShowPageLayout.get(mCurrentPageNumber);
			
			if (zoomRelativeLayout == null){
				
				Logger.e("ContentViewActivity", "zoomRelativeLayout is null");
				return;
			}
			
			Logger.v("ContentViewActivity", "AuthoringScale : " + zoomRelativeLayout.getAuthoringScale());
			
			if (getMargin() != null) {
				// This reverses the sending formula: with scale 2, bitmapW 20 and left 40, x=120
				// gives back 300.
				mX = x * zoomRelativeLayout.getAuthoringScale() +bitmapW + 
						getMargin().left;
				
				mY = y * zoomRelativeLayout.getAuthoringScale() + bitmapH + 
						getMargin().top;
			}
	    	
	    	invalidate();
	    	}
		}
	    
	    public void setRemoteDraw(boolean isRemote){
	    	
	    	isRemoteDraw=isRemote;
	    }
	    
	    /**
		 * 現在表示しているページのマージンを取得する
		 */
		private ZoomRelativeLayout.ViewMargin getMargin() {
			
			ZoomRelativeLayout zoomView = mShowPageLayout.get(mCurrentPageNumber);
			
			if (zoomView != null) {
				
				return zoomView.getContentPageMargin();
			}
			
			return null;
		}
	}

}

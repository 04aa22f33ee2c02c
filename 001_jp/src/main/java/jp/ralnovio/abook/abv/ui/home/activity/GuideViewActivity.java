/*
 * Displays one bundled PDF guide as a horizontally paged viewer. The viewer also takes part in
 * remote meeting sessions. onCreate reads the content JSON, opens the PDF through FoxitPdfCore,
 * reads the page count and the first page's size, then calls onCreateUIProcess. That method builds
 * MmainLayout around a PageScrollView whose inner layout is one display width per page. Only the
 * current page and its neighbours are built at once: addPageView and removePage keep
 * mShowPageLayout and mPageActionList in step, keyed by page number. Touches flow through
 * dispatchTouchEvent into a GestureDetector, and page moves go through moveTo or jumpToPage.
 * performRemoteEvent replays commands that meetingManager receives, and local actions are sent
 * back with sendWs whenever the session is sendable.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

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
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.foxit.sdk.PDFException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import jp.ralnovio.abook.abv.bl.acms.client.json.MarkingJson;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ActionInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ContentJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.LocationJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.MediaInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.PDFLinkJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.PageInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.PageObjectJSON;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.exception.ExceptionHandler;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.JsonUtil;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentPageDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentReadingLogLogic;
import jp.ralnovio.abook.abv.bl.logic.ContractLogic;
import jp.ralnovio.abook.abv.cl.environment.DeviceInfo;
import jp.ralnovio.abook.abv.cl.helper.ContentMarkingFileHelper;
import jp.ralnovio.abook.abv.cl.helper.PreferenceHelper;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.cl.util.ContentLogUtil;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.common.appinfo.options.Options;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.dialog.OverlayDialog;
import jp.ralnovio.abook.abv.ui.common.helper.ABVViewUnbindHelper;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.common.util.ClipboardUtil;
import jp.ralnovio.abook.abv.ui.common.view.ABVEditText;
import jp.ralnovio.abook.abv.ui.common.view.ABVPopupListWindow;
import jp.ralnovio.abook.abv.ui.common.vo.Size;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.abook.abv.ui.see.Interface.MovePageInterface;
import jp.ralnovio.abook.abv.ui.see.Interface.UnAuthorizedContentListener;
import jp.ralnovio.abook.abv.ui.viewer.adapter.ContentBookmarkAdapter;
import jp.ralnovio.abook.abv.ui.viewer.adapter.PDFIndexInfoJSON;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.FoxitPdfCore;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PDFPageView;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PdfImageProvider;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PdfThumbnailProvider;
import jp.ralnovio.abook.abv.ui.viewer.view.ABVMediaPlayer;
import jp.ralnovio.abook.abv.ui.viewer.view.Action3DImageView;
import jp.ralnovio.abook.abv.ui.viewer.view.ActionButton;
import jp.ralnovio.abook.abv.ui.viewer.view.ActionImageView;
import jp.ralnovio.abook.abv.ui.viewer.view.EnqueteLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.EnqueteWebView;
import jp.ralnovio.abook.abv.ui.viewer.view.FullVideoView;
import jp.ralnovio.abook.abv.ui.viewer.view.MarkingLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.MarkingView;
import jp.ralnovio.abook.abv.ui.viewer.view.PageScrollView;
import jp.ralnovio.abook.abv.ui.viewer.view.ThumbnailSeekBarLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.ZoomRelativeLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.action.ImageChangeAction;
import jp.ralnovio.abook.abv.ui.viewer.view.action.PageActionList;
import jp.ralnovio.abook.abv.ui.viewer.view.action.TapMediaPlayer;
import jp.ralnovio.abook.abv.ui.viewer.view.action.VideoMountAction;
import jp.ralnovio.adf.net.http.HttpDownloadSimpleNotification;
import jp.ralnovio.adf.net.http.HttpDownloadState;
import jp.ralnovio.adf.util.StringUtil;

import org.json.adf.JSONArray;
import org.json.adf.JSONException;
import org.json.adf.JSONObject;

/**
 * Fields used here but not declared in this class are inherited from ABVContentViewActivity, such
 * as mCurrentPageNumber, mDisplaySize, meetingManager, handler, contentId, readingLogId,
 * isInteractiveMode and objectIdPopupMap. Many methods depend on the invariant that every built
 * page has exactly one PageActionList entry and one mShowPageLayout entry. Code that adds or
 * removes pages outside addPageView and removePage would break lookups such as
 * getPageContentArrayIndex.
 */
public class GuideViewActivity extends ABVContentViewActivity {
	private static final int HIGHLIGHT_COLOR = -2130771713;
	/**
	 * PREVIEW, VIDEOVIEW and WEBVIEW are request codes for child activities. onActivityResult
	 * clears isAnotherViewOpenFlg only for these three, so a web page started with WEBVIEW blocks
	 * further web, video and preview openings until its result comes back.
	 */
	private static final int PREVIEW = 300;
	private static final String TAG = "GuideViewActivity";
	public static final int THUMB_STICK_SIZE = 10;
	private static final int VIDEOVIEW = 100;
	private static final int WEBVIEW = 200;

	/**
	 * Static, so it is shared by every instance of this activity and outlives any one of them.
	 * onCreate clears it on each start. An enquete whose saveAs value is 1 is stored here under
	 * its enquete id when its layout closes.
	 */
	public static HashMap<Long, EnqueteLayout> enqueteMap = new HashMap<Long, EnqueteLayout>();

	/**
	 * Only showTextDialog uses it, to load the stored text of a page. That call passes a one-based
	 * page number.
	 */
	private ContentPageDao contentPageDao = AbstractDao.getDao(ContentPageDao.class);
	
	// PDF ページ数
	private int mAllPageCount = 1;
	
	/**
	 * Stays null when getContentInfoJson throws, because onCreate only logs those errors and
	 * carries on. calcImageSize checks for null and then counts no media bytes for the page.
	 */
	private ContentJSON mContentJSON;

	private ContentDto mContentDto;
	
	// スクロールステータス
	enum ScrollStatus {
		/**
		 * onScroll sets SCROLL and onFling sets FLING. Only resetScrollStatus sets NONE again. On
		 * ACTION_UP, dispatchTouchEvent moves or snaps the page only when the status is SCROLL, so
		 * a fling that has already moved the page is not moved a second time.
		 */
		NONE, SCROLL, FLING
	};

	// スクロールステータス
	private ScrollStatus mScrollStatus = ScrollStatus.NONE;

	// ジェスチャー検出
	private GestureDetector mActivityGestureDetector;

	// 最小スクロール移動距離
	private float mMinDistance;

	// スクロール移動距離
	private float mScrollDistance;

	// スクロールなどで強制イベント発行のタイムチェック(700ms未満のフリックは無視)
	private long mFromOverEventPointTime = System.currentTimeMillis();

	// 画像サイズ
	private Size mBaseFileSize;

	// メインレイアウト
	private MmainLayout mMainLayout;

	// マーキングレイアウト
	private MarkingLayout mMarkingLayout;

	// シークバーレイアウト
	private ThumbnailSeekBarLayout mSeekBarLayout;
	
	// シークバー有効の有無
	private boolean isSeeking = false;

	// ツールバー
	private View mToolBar;

	// マーキング有効の有無
	private boolean isMarking = false;

	// ビデオの最大化のステータス(拡大モード:true, 通常モード:false)
	private boolean isVideoMax = false;

	// 別画面を表示中かどうか
	private boolean isAnotherViewOpenFlg = false;

	// scrollViewクラス
	private PageScrollView mPageScrollView;

	// レイアウトクラス
	private RelativeLayout mContentWrapLayout;

	// Exitボタン
	private Button mExitBtn;

	// Cursor表示用ボタン
	private ToggleButton slide;

	// ページ数表示用レイアウト
	private RelativeLayout mPageNumberLayout;

	private Dialog mSearchDialog;
	private String mSearchWord;

	// ベースビットマップ
	private Bitmap baseBitmap = null;
	
	// 拡大表示用の画像
	private ImageView mLargeImageView;

	// 画像の拡大用縦サイズ
	private int mLThumViewSize;
	
	// ページ追加・削除の遅延時間(ms)
	private int intervalAddOrRemovePage = 200;
	
	// Content連携用のフラグ
	private boolean contentLinkStatus = false;
	
	// アンケートフラグ
	private boolean isEnquete = false;

	private boolean isEnqueteFullScreen;
	private boolean isEnqueteOpening = false;
	private EnqueteLayout enqueteLayout;
	private RelativeLayout overlapLayout;
	private ToggleButton tbtnMarking;
	private ImageButton mHistoryBtn;
	private ImageButton mBtnRemoteStart;
	private ImageButton mBtnMeetingRoomSetting;
	
	// アンケートの表示位置
	private boolean isEnqueteLeft = false;
	
	// アンケートにタッチしているときにページが移動しないようにするフラグ
	private boolean isDisallowMovePage = false;
	
	// ページ追加中などタッチを無効にするフラグ
	private boolean touchFlg = false;
	
	// タップオブジェクトのサウンドを二回タップされた時に停止する
	private boolean playTapSoundFlg = false;

	// 左右ボタンが押された場合にツールバーの可視化フラグ
	private boolean moveBtnFlg = false;
	
	// 終了トースト表示中フラグ
	private boolean mEndFlg = false;
	
	// ページBGMフラグ
	private boolean pageBgmFlg = false;

	// コンテンツBGMフラグ
	private boolean contentsBgmFlg = false;
	
	// コンテンツBGMのファイルパス
	private String contentsBgmFilePath = null;

	// 前回まで再生された音声のフルパス
	private String preSoundFilePath;

	// ページごとのBGMファイルパス
	private SparseArray<String> pageBGMPathList;

	private List<MarkingView> mMarkingViewList;
	private ArrayList<PageActionList> mPageActionList;

	// 別画面表示後、次回のサウンド再生をスキップするフラグ
	private boolean preViewFlg;

	// タップオブジェク押されたときのサウンドのプレイヤーオブジェクト
	private TapMediaPlayer tapPlayer;

	private ABVMediaPlayer pageBGMPlayer;
	private ABVMediaPlayer contentBGMPlayer;

	private View subscriberToolBar;

	private long availableImageBytePerPage;

	// 横向きのコンテンツかどうかを保持しておく。
	private boolean isLandscapeView;

	// UI生成が完了しているか
	private boolean onCreateFinish = false;
	private boolean hasMultiPages;
	
	private ConcurrentHashMap<Long, View> objectIdButtonMap = new ConcurrentHashMap<Long, View>();

	// 生成済みページのZoomRelativeLayout
	private SparseArray<ZoomRelativeLayout> mShowPageLayout = new SparseArray<ZoomRelativeLayout>();

	private FoxitPdfCore mFoxitPdfCore = null;
	private PdfImageProvider mPdfImageProvider = null;

	private FullVideoView fullVideoView;

	private SharedPreferences pref;

	private PDFLinkJSON mPDFLinkJSON;
	private PageInfoJSON mPageInfoJSON;
	private PDFIndexInfoJSON mPDFIndexInfoJSON;

	/** テスト用 */
	private boolean testMode = false;

	// ページめくりのジェスチャーリスナー
	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		// Flings decide page moves by direction alone. Each gate below can swallow the gesture:
		// the 700 ms window since the last fling or pointer-up, a full-screen enquete, the
		// disallow-move flag, and the one-shot seeking flag.
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// mFromOverEventPointTime is refreshed after each accepted fling and on
			// ACTION_POINTER_UP. As a result, a second fling within 700 ms, or a fling right after
			// lifting one finger of a pinch, is ignored. Example: a pointer-up at t=1000 ms makes
			// any fling before t=1700 ms return false.
			if (System.currentTimeMillis() - mFromOverEventPointTime < 700) {
				return false;
			}
			// Playing videos are stopped on a fling unless the page is zoomed or an enquete is
			// opening. A fling while zoomed only pans the page, so the video keeps playing.
			if (!mPageScrollView.isZooming() && !isEnqueteOpening) {
				stopVideo();
			}
			if (isEnquete && isEnqueteFullScreen) {
				return false;
			}
			// While isDisallowMovePage is set, a fling never moves the page. The flag is cleared
			// by the next onScroll, which means a touch that began on the enquete panel cannot
			// turn into a page turn.
			if (isDisallowMovePage) {
				isDisallowMovePage = true;
			} else if (isSeeking) {
				isSeeking = false;
			} else {
				Logger.v(TAG, "[SimpleOnGestureListener]:[onFling]");
				// The distance passed on is start x minus end x. A swipe from x=900 to x=200 gives
				// 700, which is positive, so scrollToPage goes to the next page. A swipe to the
				// right gives a negative value and goes back one page.
				if (e1 != null && e2 != null) {
					scrollToPage(e1.getX(), e2.getX());
				}
				mScrollStatus = ScrollStatus.FLING;
				// The page has just been moved, so the timestamp is reset. Any further flings
				// within the next 700 ms are then dropped.
				mFromOverEventPointTime = System.currentTimeMillis();
				return true;
			}
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// While the thumbnail seek bar is being dragged, onScroll records nothing. This keeps
			// a drag on the seek bar from being taken as a page swipe.
			if (mSeekBarLayout != null && mSeekBarLayout.isSeeking()) {
				return false;
			}
			if (isEnquete && isEnqueteFullScreen) {
				return false;
			}
			// An onScroll with the disallow flag set only clears it and records no distance.
			// isSeeking is likewise consumed by exactly one gesture callback.
			if (isDisallowMovePage) {
				isDisallowMovePage = false;
			} else if (isSeeking) {
				isSeeking = false;
			} else {
				if (!mPageScrollView.isZooming() && !isEnqueteOpening) {
					stopVideo();
				}
				if (e1 != null && e2 != null) {
					// The distance is the total offset from the down point, not the per-event
					// delta passed in as distanceX. On ACTION_UP, dispatchTouchEvent compares it
					// with mMinDistance. Example: down at x=800, current x=300 gives 500, which
					// exceeds 360 (a third of a 1080 px display) and turns the page.
					mScrollDistance = e1.getX() - e2.getX();
				}
				// Marks the gesture as a drag so that ACTION_UP either finishes the page move or
				// snaps the page back.
				mScrollStatus = ScrollStatus.SCROLL;
				Logger.d(TAG, "[SimpleOnGestureListener]:[onScroll]:mScrollDistance=" + mScrollDistance);
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	};

	// 配布期限外の連携を通知
	private UnAuthorizedContentListener unAuthorizedContentListener = new UnAuthorizedContentListener() {
		@Override
		public void unAuthorizedContentNotification(String message) {
			// Passed to every ZoomRelativeLayout and to the marking layout. A link to content
			// outside its distribution period is reported here and shown as a warning dialog.
			showUnAuthorizedContentWarningDialog(message);
		}
	};

	// マーキング中のページ移動
	private MovePageInterface movePageListener = new MovePageInterface() {
		// Used by the marking layout's page buttons. Each button moves one page, then waits
		// intervalAddOrRemovePage (200 ms) so that the neighbour pages can be added and removed
		// before the marking layout is rebuilt for the new page.
		@Override
		public void nextPage() {
			// The progress popup covers the 200 ms during which pages are swapped. It is closed in
			// the delayed runnable once the marking layout has been reopened.
			showProgressPopup();
			moveTo(1);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mMarkingLayout.setBackPageStatus(true);
					// Once the new page is the last one (index mAllPageCount - 1), the next button
					// is disabled. Example: with 12 pages, reaching index 11 turns it off. The
					// back button is always enabled, because a page now exists behind.
					if (mCurrentPageNumber >= mAllPageCount - 1) {
						mMarkingLayout.setNextPageStatus(false);
					}
					// Closing and reopening is needed because showMarkingLayout only builds a
					// layout when isMarking is false and mMarkingLayout is null. A layout sized
					// and paged for the new page needs both to be reset first.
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
					// Mirrors nextPage: back becomes disabled at index 0, and next is always
					// enabled again.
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

	/**
	 * Setup runs in a fixed order. It loads the content JSON, opens the PDF, reads its size,
	 * builds the UI, and only then sets onCreateFinish. Any PDF failure calls initError and
	 * returns early, so onCreateFinish stays false and no reading log is prepared.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.i(TAG, "[" + "onCreate" + "]:contentId=" + getContentId());
		super.onCreate(savedInstanceState);
		
		// Full screen is requested before any view is attached, so that setContentView in
		// onCreateUIProcess lays out against the whole display.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // フルスクリーン設定

		// Page BGM paths are keyed by page index. playPageBGMSound reads from this map, and a page
		// with no entry stops page-level sound.
		pageBGMPathList = new SparseArray<String>();
		
		mPageActionList = new ArrayList<PageActionList>();
		mMarkingViewList = new ArrayList<MarkingView>();
		
		// ジェスチャークラス
		mActivityGestureDetector = new GestureDetector(getApplicationContext(), mGestureListener);
		
		// Default shared preferences. put writes the meeting marking auto-save flag here.
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Clearing the static map at each start drops enquete layouts kept by a previous instance.
		enqueteMap.clear();
		
		try{
			// In the reader environment, the content JSON is looked up with the CMS content id
			// derived from contentId. Otherwise contentId is used directly. Either failure is only
			// logged.
			mContentJSON = contentLogic.getContentInfoJson(mContentDir, ABVEnvironment.getInstance().isReader ? ContentLogic.getCmsContentId(contentId) : contentId);
		}catch(IOException e){
			Logger.e(TAG, "getContentInfoJson failed. contentDir=" + mContentDir, e);
		}catch(JSONException e){
			Logger.e(TAG, "getContentInfoJson failed. contentDir=" + mContentDir, e);
		}
		try{
			// The viewer always opens this fixed bundled PDF name, not a file taken from the
			// content. If initPdf throws or returns null, initError is called.
			mFoxitPdfCore = initPdf("ABookCheckManual.pdf");
		}catch(Exception e){
			Logger.e(TAG, "initPdf error.", e);
		}
		if(mFoxitPdfCore == null){
			initError();
			return;
		}
		try{
			// loadPDFDoc is called with a null password. A true result means the document is
			// protected, and that is handled as a load failure.
			boolean hasPassword = mFoxitPdfCore.loadPDFDoc(null);
			if (hasPassword) {
				Logger.e(TAG, "pdf has password");
				initError();
				return;
			}
		}catch (PDFException e) {
			Logger.e(TAG, "FoxitPdfCore load failed.", e);
			initError();
			return;
		}catch(Exception e){
			Logger.e(TAG, "read json failed.", e);
			initError();
			return;
		}
		try{
			// The page count sets the width of the scroll content and the bounds of every page
			// index. Page 0's size becomes mBaseFileSize.
			mAllPageCount = mFoxitPdfCore.countPages();
			mBaseFileSize = new Size(mFoxitPdfCore.getPageSize(0));
		}catch(PDFException e){
			Logger.e(TAG, "FoxitPdfCore getPageSize failed.", e);
			initError();
			return;
		}

		// The first page alone decides the orientation. Example: a 842×595 page gives landscape,
		// which the thumbnail bar, the large thumbnail and the search thumbnails all use.
		isLandscapeView = mBaseFileSize.width > mBaseFileSize.height ? true : false;
		
		long maxMemory = Runtime.getRuntime().maxMemory(); // 最大メモリ
		Logger.i(TAG, "maxMemory="+maxMemory);
		// Keeps 80 % of the heap limit and splits it across three pages: the current page and its
		// two neighbours. Example: a 256 MiB maxMemory gives about 71.6 million bytes per page.
		// addPageView compares each page's bitmap needs against this value.
		availableImageBytePerPage = (long)(maxMemory * 0.8 / 3); // 3ページ分を保持
		
		// mContentDto must be loaded before onCreateUIProcess, which reads disableSwipe and
		// signage from it.
		this.mContentDto = AbstractDao.getDao(ContentDao.class).getContent(contentId);
		try{
			onCreateUIProcess();
		}catch (Exception e) {
			Logger.e(TAG, "onCreateUIProcess error.", e);
			initError();
			return;
		}
		// When the displayMarking preference is false, the marking toggle starts unchecked. The
		// default is true.
		if(!PreferenceUtil.get(this, "displayMarking", true)){
			if(tbtnMarking != null) tbtnMarking.setChecked(false);
		}
		// Set only after the UI exists. drawRemoteCursor ignores remote cursor events until this
		// flag is true, and onConfigurationChanged clears it while the UI is rebuilt.
		onCreateFinish=true;
		// ログに「コンテンツ閲覧」に追加
		AbstractLogic.getLogic(ContentReadingLogLogic.class).prepareContentReadLog(this.contentId, signageMode);

		clearInteractiveTimer();
	}
	
	/**
	 * On every return to the foreground, tells the meeting about the open content, restarts the
	 * page BGM and starts a new page read log for the current page.
	 */
	@Override
	protected void onResume() {
		Logger.i(TAG, "onResume");
		super.onResume();
		if(this.meetingManager.isSendable()){
			this.meetingManager.sendWs("open", contentId, mCurrentPageNumber, null, null);
		}
		// Called with the current page, so a page with BGM resumes it. A page without BGM releases
		// any page or tap player instead.
		playPageBGMSound(mCurrentPageNumber);
		ContentLogUtil.getInstance().startContentPageReadLog(contentId, readingLogId, mCurrentPageNumber);
		// Copies the current readingLogId into each mount video, change video and 3D action
		// already built. Later logs from those objects then use the value in effect after resume.
		for(PageActionList actionList: mPageActionList){
			for(VideoMountAction videoMount: actionList.arrayVideoMount){
				videoMount.readingLogId = readingLogId;
			}
			for(VideoMountAction videoChange: actionList.arrayVideoChange){
				videoChange.readingLogId = readingLogId;
			}
			for(Action3DImageView action3D: actionList.array3DImage){
				action3D.readingLogId = readingLogId;
			}
		}
	}
	
	@Override
	public void finish() {
		Logger.i(TAG, "finish");
		// The current page is saved as the last viewed page before finishing, so the next open can
		// start there.
		contentDao.updateLastViewedPage(getContentId(), mCurrentPageNumber);
		// setPortraitIfNormal and the deletion of the remote marking file run before super.finish.
		// Both need the activity and contentId to still be valid.
		setPortraitIfNormal();
		new ContentMarkingFileHelper().deleteRemoteMarkingFile(this.contentId);
		super.finish();
	}
	
	// Exitボタン処理
	protected void exitActivity() {
		Logger.d(TAG, "exitActivity");
		// releaseInit sets mActivityFinishFlg first. A configuration change that arrives while
		// closing then skips the full UI rebuild.
		releaseInit();
		finish();
		// Also closes every other content viewer activity, then returns to HomeUIActivity if the
		// viewer was opened by a promoter.
		ActivityHandlingHelper.getInstance().finishAllContentViewActivity(false);
		if(isMoveToHomeWhenCallingByPromoter()){
			startActivity(new Intent(this, HomeUIActivity.class));
		}
	}
	
	// 回転処理
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rotation rebuilds the whole page UI in place rather than recreating the activity.
		// mCurrentPageNumber survives the rebuild, which is how addFirstPages returns to the same
		// page.
		super.onConfigurationChanged(newConfig);
		// Cleared for the rebuild, so drawRemoteCursor ignores remote cursor packets that arrive
		// while the layouts are torn down.
		onCreateFinish = false;
		
		// An open popup is anchored to views that are about to be discarded, so it is dismissed
		// first.
		if (mShowedPopupWindow != null && mShowedPopupWindow.isShowing()) {
			mShowedPopupWindow.dismiss();
		}
		
		if (!mActivityFinishFlg) {
			Logger.d(TAG, "[onConfigurationChanged]:newConfig="+newConfig);
			
			// Clears the page-to-layout map first. The new UI then registers only the pages that
			// addFirstPages builds.
			mShowPageLayout.clear();
			
			// removeViews releases each PDFPageView's rendering resources and destroys the seek
			// bar before the views are dropped.
			if (mContentWrapLayout != null) {
				// PDF PageView を解放する
				removeViews();
			}
			if (mPageScrollView != null) {
				mPageScrollView.removeAllViews();
			}
			removeLargeThumView();
			
			// 子Viewまで確実に消すため
			if (mMainLayout != null) {
				// Removing every child of the root layout ensures that no view from the old layout
				// tree, including the marking layout and the enquete panel, remains attached.
				mMainLayout.removeAllViews();
			}
			// release pageActionList
			mPageActionList.clear();
			// mPageActionList is emptied just before the rebuild, because addPageView appends a
			// fresh entry for each page it creates.
			onCreateUIProcess();
		}
		// An open enquete is moved onto the new layout with the same WebView and action info, so
		// its state is kept across rotation.
		if(isEnquete && enqueteLayout != null){
			EnqueteWebView webView = enqueteLayout.getWebView();
			ActionInfoJSON actionInfoJSON = enqueteLayout.getActionInfoJSON();
			enqueteLayout.removeAllViews();
			showEnqueteLayout(webView, actionInfoJSON);
		}else{
			isEnquete = false;
		}
		// The rebuild is complete, and remote cursor drawing is accepted again.
		onCreateFinish = true;
	}	

	private void onCreateUIProcess() {
		Logger.i(TAG, "mCurrentPageNumber="+mCurrentPageNumber);
		
		// configureSize must run first, because every size below uses mDisplaySize and the
		// page-swipe threshold depends on it.
		configureSize();

		mMainLayout = new MmainLayout(getApplicationContext());
		// ダミーのSurfaceView
		SurfaceView sf = new SurfaceView(this);
		// A zero-size SurfaceView is added to the root before any page.
		mMainLayout.addView(sf, new ViewGroup.LayoutParams(0, 0));
		// ページ全体を格納するレイアウト
		mContentWrapLayout = new RelativeLayout(getApplicationContext());

		// スクロールクラス
		mPageScrollView = new PageScrollView(getApplicationContext());
		// Keeps the scroll bar hidden on the horizontal scroll view.
		mPageScrollView.setHorizontalScrollBarEnabled(false);
		// The inner layout is as wide as all pages side by side. Example: 12 pages on a 1080 px
		// display gives 12960 px. addPageView places page n at left margin n × width.
		mPageScrollView.addView(mContentWrapLayout, new ViewGroup.LayoutParams(mAllPageCount * mDisplaySize.width, ViewGroup.LayoutParams.MATCH_PARENT));
		// インタラクティブモードでスワイプ無効の場合はページを固定
		if(isInteractiveMode && mContentDto.disableSwipe){
			// In interactive mode, content marked disableSwipe fixes the scroll view, so swipes
			// cannot change the page.
			mPageScrollView.setFixFlag(true);
		}
		
		RelativeLayout.LayoutParams params = createParam(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mMainLayout.addView(mPageScrollView, params);
		createToolBar();

		hasMultiPages = mAllPageCount > 1 ? true : false;
		// The page number label and thumbnail seek bar are built only for multi-page PDFs outside
		// interactive mode. Every later use of mSeekBarLayout or mPageNumberLayout depends on this
		// condition or a null check.
		if(hasMultiPages && !isInteractiveMode){
			// ページ数表示部分
			mPageNumberLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.page_number, null);

			// シークバー部分(タブレットの場合は2倍)
			int footerHeight = (int) ((isNormalSize() ? 35 : 70) * getResources().getDisplayMetrics().density);

			// The large thumbnail is footerHeight × 200/70. Example: a tablet footer of 70 dp at
			// density 2 is 140 px, which gives 400 px.
			mLThumViewSize = (int) (footerHeight * 200.0f / 70.0f);

			mSeekBarLayout = new ThumbnailSeekBarLayout(this, mFoxitPdfCore, getContentId(), mAllPageCount, isLandscapeView, mDisplaySize.width,
					mDisplaySize.height, isNormalSize(), mPageNumberLayout);
			mSeekBarLayout.setId(R.id.seekbar_layout_id);
			// Starts hidden. setBarVisible shows the seek bar together with the toolbar.
			mSeekBarLayout.setVisibility(View.INVISIBLE);

			RelativeLayout.LayoutParams footerParams = createParam(ViewGroup.LayoutParams.MATCH_PARENT, footerHeight);
			footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mMainLayout.addView(mSeekBarLayout, footerParams);

			mPageNumberLayout.setVisibility(View.INVISIBLE);

			// The label is 50 dp tall, rounded to pixels, placed 10 px above the seek bar.
			RelativeLayout.LayoutParams pageparams = createParam(ViewGroup.LayoutParams.MATCH_PARENT, (int) (convertDensitySize(50) + 0.5f));
			pageparams.setMargins(0, 0, 0, 10);
			pageparams.addRule(RelativeLayout.ABOVE, mSeekBarLayout.getId());
			mMainLayout.addView(mPageNumberLayout, pageparams);
		}
		// The root must be the content view before addFirstPages posts its scroll runnable.
		// Otherwise the scroll view would have no size to scroll in.
		setContentView(mMainLayout);
		addFirstPages();
		// Meeting overlays, cursor mode and remote configuration exist only outside interactive
		// mode. configureRemote then fixes or frees the scroll view to match the session state.
		if (!isInteractiveMode) {
			initRemoteLayout();
			if(isCursorModeEnable() && slide != null) slide.setChecked(true);
			configureRemote();
			// After a rotation, isMarking may still be true from before. It is cleared so that
			// showMarkingLayout, which only acts when isMarking is false, rebuilds the marking
			// layout on the new views.
			if(isMarking){
				isMarking = false;
				showMarkingLayout();
			}
		}
		if (pageBgmFlg) playPageBGMSound(mCurrentPageNumber);

		// addFirstPages pauses the image provider while building. The pause is lifted here, once
		// the whole UI is ready.
		if(mPdfImageProvider != null){
			mPdfImageProvider.setPauseTask(false);
		}
	}
	
	/**
	 * setDisplaySize fills mDisplaySize. Interactive mode then swaps in the signage display size.
	 */
	private void configureSize(){
		setDisplaySize();
		if(isInteractiveMode){
			mDisplaySize = PreferenceHelper.getInstance().getDisplaySizeForSignage(mDisplaySize);
		}
		// A third of the display width is the drag distance needed to turn a page. With integer
		// sizes, 1080 gives 360.
		mMinDistance = (mDisplaySize.width) / 3;
	}
	
	/**
	 * Three states are handled. A subscribed, unpaused participant gets the viewer locked with the
	 * overlay shown and the scroll view fixed. A paused or unsubscribed participant gets a free
	 * viewer. Without a connection, only the overlay is removed.
	 */
	@Override
	public void configureRemote() {
		if(meetingManager.isConnected()){
			if(this.meetingManager.isSubscribed()){
				if(meetingManager.isPaused()){
					unlimitViewer();
					mPageScrollView.setFixFlag(false);
					this.mMainLayout.setRemoteDraw(false);
					
				}else{
					// limitViewer shows overlapLayout, which takes touches ahead of the page view,
					// and hides the toolbar and seek bar so that a follower cannot browse on their
					// own.
					limitViewer();
					if(slide != null) slide.setVisibility(View.INVISIBLE);
					mPageScrollView.setFixFlag(true);
				}
				if(mBtnRemoteStart != null) mBtnRemoteStart.setVisibility(View.VISIBLE);
				// While subscribed, the exit button is hidden and the remote-start button shown,
				// so that leaving goes through the meeting flow rather than exitActivity.
				mExitBtn.setVisibility(View.INVISIBLE);
				if(mHistoryBtn != null) mHistoryBtn.setVisibility(View.GONE);
			}else{
				unlimitViewer();
				if(isCursorModeEnable() && slide != null) slide.setChecked(true);
				switchMeetingExitButton();
				mPageScrollView.setFixFlag(false);
			}
		}else{
			unlimitViewer();
		}
	}
	/**
	 * Requires createToolBar and initRemoteLayout to have run, because mToolBar and overlapLayout
	 * are used without null checks.
	 */
	private void limitViewer(){
		mToolBar.setVisibility(View.INVISIBLE);
		overlapLayout.setVisibility(View.VISIBLE);
		if(mSeekBarLayout != null) mSeekBarLayout.setVisibility(View.INVISIBLE);
	}
	private void unlimitViewer(){
		overlapLayout.setVisibility(View.GONE);
		// The exit button comes back only when the viewer option for the exit menu is 1.
		if(Options.getInstance(this).getViewerMenuExit() == 1){
			mExitBtn.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Builds the full-screen layer used while the viewer is locked to the presenter. It holds the
	 * participant toolbar with exit, settings, promote and pause buttons.
	 */
	private void initRemoteLayout(){
		overlapLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = createParam(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		subscriberToolBar = getLayoutInflater().inflate(R.layout.content_view_remote_toolbar, null);
		subscriberToolBar.setVisibility(View.GONE);
		overlapLayout.addView(subscriberToolBar, createParam(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The listener always returns true, so while the overlay is visible no touch reaches the
		// pages below it.
		overlapLayout.setOnTouchListener(new View.OnTouchListener() {
			private long prevTime;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Logger.v(TAG, "overlap onTouch");
				// Touches within 300 ms of the last handled one are swallowed. Because prevTime is
				// set on ACTION_DOWN, the ACTION_UP of the same quick tap falls inside the window,
				// and one tap toggles the toolbar only once.
				if(System.currentTimeMillis() - prevTime < 300) return true;
				prevTime = System.currentTimeMillis();
				TranslateAnimation animation;
				// Toggles the participant toolbar. Hiding it also hides the seek bar and the page
				// number label.
				if (subscriberToolBar.getVisibility() == View.GONE) {
					subscriberToolBar.setVisibility(View.VISIBLE);
					// Show 
					animation = new TranslateAnimation(0, 0, -subscriberToolBar.getHeight(), 0);
					Logger.d(TAG, "[singleTapMotion]:[subscriberToolBar]:VISIBLE");
					// ページ数表示レイアウトの表示制御
					if(!meetingManager.isSubscribed() && hasMultiPages && 
							mPageNumberLayout != null) mPageNumberLayout.setVisibility(View.VISIBLE);
				} else {
					subscriberToolBar.setVisibility(View.GONE);
					Logger.d(TAG, "[singleTapMotion]:[subscriberToolBar]:GONE");
					animation = new TranslateAnimation(0, 0, 0, -subscriberToolBar.getHeight());
					
					if(mSeekBarLayout != null) mSeekBarLayout.setVisibility(View.INVISIBLE);
					if(mPageNumberLayout != null) mPageNumberLayout.setVisibility(View.INVISIBLE);
				}
				animation.setDuration(500);
				return true;
			}
		});
		mMainLayout.addView(overlapLayout, params);
		
		TextView txt = (TextView) subscriberToolBar.findViewById(R.id.txt_content_title);
		 txt.setText("");
		
		// Leaving while following the presenter goes through a confirmation dialog rather than
		// finishing straight away.
		ImageButton btnExit = (ImageButton) subscriberToolBar.findViewById(R.id.btn_exit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.v(TAG, "exit onClick");
				showMeetingExitDialog();
			}
		});
		// Opens a popup with the auto-save option for meeting markings. The share option is
		// hidden.
		ImageButton btnMarkingShare = (ImageButton) subscriberToolBar.findViewById(R.id.btn_meetingroom_setting);
		btnMarkingShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.v(TAG, "meetingRoomSettingBtn onClick");
				mShowedPopupWindow = new ABVPopupListWindow(GuideViewActivity.this, R.layout.popup_meetingroom_setting);
				mShowedPopupWindow.setWidth(getRDimensionSize(R.dimen.popup_size_xlarge));
				CheckedTextView shareTxt = (CheckedTextView) mShowedPopupWindow.findViewById(R.id.checkedMarkingShare);
				shareTxt.setVisibility(View.GONE);
				CheckedTextView autoSaveTxt = (CheckedTextView) mShowedPopupWindow.findViewById(R.id.checkedMarkingAutoSave);
				// The check state is read from the meetingMarkingAutoSaveFlag preference, which
				// defaults to false. Each click inverts it and writes it back through put.
				autoSaveTxt.setChecked(PreferenceUtil.get(GuideViewActivity.this, "meetingMarkingAutoSaveFlag", false));
				autoSaveTxt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckedTextView checkedTxt = (CheckedTextView) v;
						boolean isChecked = !checkedTxt.isChecked();
						checkedTxt.setChecked(isChecked);
						put("meetingMarkingAutoSaveFlag", isChecked);
					}
				});				
				mShowedPopupWindow.showAsDropDown(v);
			}
		});
		// In the ABookCheck environment with the matching service option, the settings button is
		// removed.
		if(ABVDataCache.getInstance().serviceOption.isABookCheck() &&
				ABVEnvironment.getInstance().isABookCheck()) btnMarkingShare.setVisibility(View.GONE);
		
		ImageButton btnPromote = (ImageButton) subscriberToolBar.findViewById(R.id.btn_promote);
		btnPromote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.v(TAG, "promote onClick");
				// A room member value of 1 blocks the promotion request with a warning. Any other
				// value sends the request and closes the toolbar.
				if(getABVApplication().getSeeRoomMemberInfo() == 1){
					showWarningDialog(getString(R.string.can_not_promotion));
				}else{
					sendPromoteRequest();
					subscriberToolBar.setVisibility(View.GONE);
				}
			}
		});
		
		ImageButton btnCheck = (ImageButton) subscriberToolBar.findViewById(R.id.btn_remote_pause);
		// Pausing marks the meeting as paused and calls configureRemote, which unlocks the viewer.
		// An open marking layout is closed, and otherwise every marking view is reloaded.
		btnCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.v(TAG, "remoteOnOff onClick");
				meetingManager.setPaused(true);
				configureRemote();
				if(isMarking){
					closeMarkingLayout();
				}else{
					for (MarkingView markingView : mMarkingViewList) {
						markingView.reLoad();
					}
				}
			}
		});
	}
	/**
	 * Shows a one-button alert titled with the calling string. It is used for the promotion and
	 * video-during-call warnings.
	 */
	public void showWarningDialog(String message) {
		ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, getString(R.string.calling), message);
		dialog.setPositiveButton(R.string.ok, null);
		dialog.show();
	}
	
	
	/**
	 * Builds the first visible page at once and its neighbours 500 ms later. Touches stay blocked
	 * (touchFlg) until both the neighbour creation and the initial scroll have run, whichever ends
	 * second.
	 */
	private void addFirstPages() {
		touchFlg = true;
		addPageViewFinish = false;
		smoothScrollToFinish = false;
		Intent intent = getIntent();
		// The requested start page comes from the "page" extra. Removing it makes a later rotation
		// fall back to mCurrentPageNumber instead of the original request.
		int jumpPage = intent.getIntExtra("page", -1);
		intent.removeExtra("page");
		
		// A non-zero current page means this is a rebuild after rotation, so that page is kept.
		// Otherwise the requested page is clamped. Example: 15 with 12 pages gives 11, and the
		// default -1 gives 0.
		if(mCurrentPageNumber != 0){
			jumpPage = mCurrentPageNumber; // 回転時
		}else if(jumpPage >= mAllPageCount){
			jumpPage = mAllPageCount - 1;
		}else if(jumpPage < 0){
			jumpPage = 0;
		}
		
		// The image provider is created once. On rebuild, its pending renders are cancelled
		// instead of creating a new one.
		if(mPdfImageProvider == null){
			mPdfImageProvider = new PdfImageProvider(mFoxitPdfCore);
		}else{
			mPdfImageProvider.cancelAll(false);
		}
		if(hasMultiPages&&!isInteractiveMode) mSeekBarLayout.setPdfImageProvider(mPdfImageProvider);
		// Rendering is paused while pages are added. onCreateUIProcess lifts the pause at its end.
		mPdfImageProvider.setPauseTask(true);
		Size pdfSize = mDisplaySize;
		//Signageコンテンツの場合は指定されたサイズに変更
		if(ABVDataCache.getInstance().serviceOption.isSignage() && mContentDto.signage == 1){
			pdfSize = PreferenceHelper.getInstance().getPdfImageSize(mDisplaySize);
		}
		// The first page's render is requested before its view exists, so the image can be ready
		// sooner.
		mPdfImageProvider.createImage(contentId, jumpPage, pdfSize);
		
		Logger.d(TAG, "jumpPage=" + jumpPage);
		this.mCurrentPageNumber = jumpPage;
		addPageView(mCurrentPageNumber);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Neighbours are added only when they exist. Example: on page 0 of 5, only page 1
				// is added. On the last page, only the previous page is added.
				if(mAllPageCount > (mCurrentPageNumber+1)) addPageView(mCurrentPageNumber+1);
				if(mCurrentPageNumber > 0) addPageView(mCurrentPageNumber-1);
				// Both completion flags must be true before touches are re-enabled. Each runnable
				// checks the other's flag, so the touch lock is lifted by whichever runs last.
				addPageViewFinish = true;
				if(smoothScrollToFinish){
					touchFlg = false;
				}
			}
		}, 500);

		// Posting waits for layout, so the scroll view can reach the target offset. Example: page
		// 3 on a 1080 px display scrolls to x=3240.
		mPageScrollView.post(new Runnable() {
			@Override
			public void run() {
				mPageScrollView.smoothScrollTo(mCurrentPageNumber * mDisplaySize.width, 0);
				smoothScrollToFinish = true;
				if(addPageViewFinish){
					touchFlg = false;
				}
			}
		});
	}
	/**
	 * Set by the two runnables in addFirstPages. Only when both are true is touchFlg cleared.
	 */
	private boolean addPageViewFinish;
	private boolean smoothScrollToFinish;
	private void put(String key,boolean value){
		// commit writes the preference synchronously and returns only once it is saved.
		pref.edit().putBoolean(key, value).commit();
	}

	/**
	 * The toolbar starts hidden. singleTapMotion and setToolbarVisable show and hide it.
	 */
	private void createToolBar() {
		mToolBar = getLayoutInflater().inflate(R.layout.guid_view_toolbar, null);
		mToolBar.setVisibility(View.GONE);

		// The exit button closes through exitActivity. configureRemote and unlimitViewer hide or
		// show it depending on the meeting state and options.
		mExitBtn = (Button) mToolBar.findViewById(R.id.btn_exit);
		mExitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.d(TAG, "[exit]" + " click!!");
				exitActivity();
			} 
		});
		TextView test = (TextView) mToolBar.findViewById(R.id.tv_guide_title);
		test.setText(getString(R.string.project_manual));

		RelativeLayout.LayoutParams params = createParam(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mMainLayout.addView(mToolBar, params);
	}
	
	/** リモートによるマーキングの可視化制御 */
	private void setMarkingViewVisibility(boolean visible){
		// Shows or hides every loaded marking view. The same change is then sent to the meeting as
		// a VISIBLE or INVISIBLE marking action.
		for (MarkingView markingView : mMarkingViewList) {
			if(visible){
				markingView.setVisibility(View.VISIBLE);
			}else{
				markingView.setVisibility(View.GONE);
			}
		}
		// Remote callers also reach here through peformRemoteMarking, so a received visibility
		// change is sent on again whenever this side can send.
		if(meetingManager.isSendable()){
			JSONObject emitData = new JSONObject();
			if(visible){
				emitData.put("action", "VISIBLE");
			}else{
				emitData.put("action", "INVISIBLE");
			}
			meetingManager.sendWs("marking", contentId, mCurrentPageNumber, null, emitData);
		}
	}

	/** スクロール時に拡大表示 */
	public void createLargeThumView(final int pageidx, final int offWidth, final int offHeight, final int width, final int lineHeight, final Drawable imgDrawable) {

		// Draws a callout bubble for the seek bar preview. The bitmap is square plus lineHeight
		// for the label and 10 px for the pointer. Example: size 400 and lineHeight 30 give
		// 400×440.
		Bitmap bitmap = Bitmap.createBitmap(this.mLThumViewSize, this.mLThumViewSize + lineHeight + 10, Bitmap.Config.ARGB_8888);
		Canvas myCanvas = new Canvas(bitmap);

		Paint paint = new Paint();
		paint.setColor(0xD025120C);
		paint.setAntiAlias(true);
		// Draw Rectangl
		RectF rect = new RectF(0, 0, this.mLThumViewSize, this.mLThumViewSize + lineHeight);
		// The rounded body covers everything except the bottom 10 px, which is left free for the
		// triangular pointer.
		myCanvas.drawRoundRect(rect, 10, 10, paint);

		// Draw Triangle
		Path path = new Path();
		// The pointer is a 20 px-wide triangle centred on x=width that points down into the 10 px
		// strip. The width parameter is used here as the pointer's x position.
		path.moveTo(width - 10, this.mLThumViewSize + lineHeight);
		path.lineTo(width, this.mLThumViewSize + lineHeight + 10);
		path.lineTo(width + 10, this.mLThumViewSize + lineHeight);
		path.close();
		myCanvas.drawPath(path, paint);

		Paint pageNumPaint = new Paint();
		pageNumPaint.setColor(Color.WHITE);
		pageNumPaint.setTextSize(15);
		String pageNumText = "Page " + (pageidx + 1);

		// The label is roughly centred by assuming 4 px per half character. Example: "Page 12" has
		// 7 characters and starts at size/2 - 28. In landscape it is lifted 13 px.
		myCanvas.drawText(pageNumText, this.mLThumViewSize / 2 - pageNumText.length() * 4, this.mLThumViewSize + lineHeight / 2 - (isLandscapeView ? 13 : 0), pageNumPaint);

		// The thumbnail drawable is painted last, over the bubble, using the bounds it already
		// carries.
		imgDrawable.draw(myCanvas);

		mLargeImageView = new ImageView(this);
		mLargeImageView.setImageBitmap(bitmap);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(this.mLThumViewSize, this.mLThumViewSize + lineHeight + 10);

		// The bubble is placed at the given offsets inside the root layout, over the page and seek
		// bar.
		lp.setMargins(offWidth, offHeight, 0, 0);

		mMainLayout.addView(mLargeImageView, lp);
	}

	/** 拡大表示のビューを取り除く */
	public void removeLargeThumView() {
		// Safe to call repeatedly: the view is removed and the field cleared, so a second call
		// does nothing.
		if (mLargeImageView != null) {
			mLargeImageView.setImageDrawable(null);
			mMainLayout.removeView(mLargeImageView);
			mLargeImageView = null;
		}
	}

	/**
	 * Shorthand for RelativeLayout parameters with the given width and height in pixels.
	 */
	private RelativeLayout.LayoutParams createParam(int width, int height) {
		return new RelativeLayout.LayoutParams(width, height);
	}

	/**
	 * Back is handled in priority order: leave maximised video, ask to save marking, ask about the
	 * enquete, close a full-screen video, confirm leaving a meeting, and otherwise move to the
	 * back. Every Back press returns false after handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Logger.d(TAG, "KeyEvent.KEYCODE_BACK");
			if(isVideoMax){
				videoMaxToDefault();
			}else if (isMarking) {
				mMarkingLayout.showSaveDialog();
			}else if(isEnquete){
				enqueteLayout.showEnqueteDialog();
			}else if (fullVideoView != null) {
				fullVideoView.close();
				fullVideoView = null;
			}else if(meetingManager.isSubscribed()){
				showMeetingExitDialog();
				return false;
			}else{
				// Marking the activity as finishing before moveToBack keeps a configuration change
				// during the transition from rebuilding the UI.
				mActivityFinishFlg = true;
				moveToBack();
			}
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onStop() {
		// The page read log is paused only when the whole app leaves the foreground, not when
		// another activity of this app covers this one.
		if(!DeviceInfo.isForegrdound(getApplicationContext())) ContentLogUtil.getInstance().pauseContentPageReadLog(contentId, mCurrentPageNumber, readingLogId);
		super.onStop();
		Logger.d(TAG, "onStop");
	}
	
	/**
	 * Teardown order matters: sound and video stop first, popups and the button map are cleared,
	 * and the read log ends while contentId and the current page are still valid. Views and the
	 * image provider are released last.
	 */
	@Override
	protected void onDestroy() {
		Logger.d(TAG, "onDestroy");
		
		// stopSound pauses at most one player per call: tap, then page BGM, then content BGM,
		// whichever is found playing first.
		stopSound();
		stopVideo();
		
		if (fullVideoView != null) {
			fullVideoView.close();
			fullVideoView = null;
		}
		
		this.objectIdButtonMap.clear();
		objectIdPopupMap.clear();
		
		// Ends the page read log for the page the user was on when the activity was destroyed.
		ContentLogUtil.getInstance().endContentPageReadLog(contentId, mCurrentPageNumber, readingLogId);
		super.onDestroy();

		// removeViews runs after super.onDestroy. It releases each page's PDF resources and
		// destroys the seek bar.
		removeViews();
		ABVViewUnbindHelper.unbindReferences(mMainLayout);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Cancelling with true drops all queued and running render tasks, so none of them
		// completes into a destroyed activity.
		if(mPdfImageProvider != null){
			mPdfImageProvider.cancelAll(true);
		}
	}

	/**
	 * Releases every built page. Failures are logged and shown as a generic error toast, and the
	 * seek bar is destroyed even after a failure.
	 */
	private void removeViews() {
		try {
			if (mContentWrapLayout != null) {
				// Iterates from the last child down, because removing a child shifts the indexes
				// of those after it.
				for (int i = mContentWrapLayout.getChildCount() - 1; i >= 0 ; i--) {
					View child = mContentWrapLayout.getChildAt(i);
					if (child instanceof RelativeLayout) {
						RelativeLayout pageLayout = ((RelativeLayout) child);
						Logger.v(TAG, "memory:[removePage]:pageNumber=%s, instance=%s", pageLayout.getId(), pageLayout);
						// Only the first PDFPageView in a page is released here, before the page's
						// children are removed.
						for(int j = 0; j < pageLayout.getChildCount(); j++){
							if(pageLayout.getChildAt(j) instanceof PDFPageView){
								((PDFPageView) pageLayout.getChildAt(j)).releaseResources();
								break;
							}
						}
						pageLayout.removeAllViews();
						mContentWrapLayout.removeView(pageLayout);
					}
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "removeViews failed.", e);
			ABVToastUtil.showMakeText(getApplicationContext(), R.string.ERROR, Toast.LENGTH_SHORT);
		}
		// The seek bar exists only for multi-page, non-interactive documents, hence the null
		// check.
		if(mSeekBarLayout != null){
			mSeekBarLayout.destroy();
		}
	}

	/**
	 * Every touch passes through here. Rendering is paused for the duration, the cursor is drawn,
	 * child views get the event, then the gesture detector runs and, on ACTION_UP, a drag either
	 * turns or snaps the page.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try{
			// While pages are being added or a jump is in progress, every touch is dropped before
			// it reaches any child view.
			if(this.touchFlg) {
				return false;
			}
			Logger.d(TAG, "[dispatchTouchEvent]:start");
			
			// Background rendering is paused during touch handling and resumed in finally, even
			// when an exception occurs.
			if(mPdfImageProvider != null){
				mPdfImageProvider.setPauseTask(true);
			}
	
			Logger.d(TAG, "isVideoMax" + String.valueOf(isVideoMax));
	
			// タッチ開始位置にカーソルを表示
			mMainLayout.drawCursor(ev.getAction(), ev.getX(), ev.getY());
	
			// An IllegalArgumentException whose message contains "pointerIndex out of range" is
			// only logged. Any other IllegalArgumentException, including one without a message, is
			// rethrown.
			try{
				super.dispatchTouchEvent(ev);
			}catch(IllegalArgumentException e){
				if(e.getMessage() != null){
					if(e.getMessage().contains("pointerIndex out of range")){
						Logger.w(TAG, "[dispatchTouchEvent] event" + ev.toString() + " Exception=" + e.toString());
					}else{
						throw e;
					}
				}else{
					throw e;
				}
			}
			// In marking or maximised-video mode, child views get the touch but the gesture
			// detector does not, so no swipe can change the page.
			if (isMarking || isVideoMax) {
				return true;
			}
	
					
			int action = ev.getAction() & MotionEvent.ACTION_MASK;
			if(action == MotionEvent.ACTION_POINTER_UP){
				Logger.d(TAG, "[dispatchTouchEvent]:action=" + String.valueOf(action));
				// Lifting one finger of a multi-touch gesture restarts the 700 ms fling window, so
				// the other finger's release is not taken as a fling.
				mFromOverEventPointTime = System.currentTimeMillis();
			}
			boolean result = mActivityGestureDetector.onTouchEvent(ev);
			if(action == MotionEvent.ACTION_UP){
				// Only a drag (not a fling) is finished here, and only when the scroll view allows
				// scrolling. A distance beyond a third of the width turns the page. Otherwise the
				// view snaps back to the current page.
				if (mScrollStatus == ScrollStatus.SCROLL && mPageScrollView.isScrollable()) {
					if (Math.abs(mScrollDistance) > mMinDistance) {
						Logger.d(TAG, "mScrollDistance=%s, mMinDistance=%s", mScrollDistance, mMinDistance);
						scrollToPage((int)mScrollDistance);
					} else {
						Logger.d(TAG, "smoothScrollTo");
						// Snapping uses the current page's offset. Example: page 2 on a 1080 px
						// display returns to x=2160.
						mPageScrollView.smoothScrollTo(mCurrentPageNumber * mDisplaySize.width, 0);
					}
				}
			}

			Logger.d(TAG, "[dispatchTouchEvent]:end:result=" + String.valueOf(result));
			return result;
		}catch(Exception e){
			Logger.e(TAG, "[dispatchTouchEvent]:e="+e.getMessage(), e);
			ABVToastUtil.showMakeText(getApplicationContext(), R.string.ERROR, Toast.LENGTH_SHORT);
		}finally{
			if(mPdfImageProvider != null){
				mPdfImageProvider.setPauseTask(false);
			}
		}
		// Reached only after an exception was caught and reported as a toast. The event is then
		// reported as not consumed.
		return false;
	}

	/**
	 * 
	 * <p>
	 * ツールバーの表示・非表示を行う
	 * </p>
	 * 
	 * @params isVisable 表示・非表示(true:表示 false:非表示)
	 */
	public void setToolbarVisable(boolean isVisable) {
		// In interactive mode nothing changes. For a subscribed, unpaused meeting participant, the
		// bars stay hidden but thumbnails and the marking toggle are still refreshed.
		Logger.d(TAG, "[setToolbarVisable]:isVisable="+String.valueOf(isVisable));
		
		if(isInteractiveMode){ // インタラクティブモードではなにもしない
			return;
		}
		
		// The toolbar and seek bar visibility change only when the user is not following a
		// presenter, or has paused following.
		if(!meetingManager.isSubscribed() || meetingManager.isPaused()){
			setBarVisible(isVisable);
		}
		
		if(isVisable){

			// Showing the bars builds the seek bar thumbnails and centres them on the current
			// page.
			if(hasMultiPages){
				mSeekBarLayout.createThumbnail();
				mSeekBarLayout.showMidThum(mCurrentPageNumber);
			}
			
			// The marking toggle is shown only when the current page's marking view reports stored
			// markings. If no marking view exists for the page, the toggle keeps its previous
			// state.
			for (MarkingView markingView : mMarkingViewList) {
				if (markingView.getPageNum() == mCurrentPageNumber) {
					if (markingView.isMarkingExist()) {
						tbtnMarking.setVisibility(View.VISIBLE);
					} else {
						tbtnMarking.setVisibility(View.GONE);
					}
				}
			}
			
			if(hasMultiPages) setCurrentPageNumber();
		}else{
			// Hiding the bars removes the large thumbnail bubble and the seek bar images, which
			// frees their bitmaps.
			if(hasMultiPages){
				removeLargeThumView(); // 拡大画像の削除
				mSeekBarLayout.clearImageView();
			}
		}
		
		setMeetingParticipantCount(isVisable, mToolBar);
	}
			
	public void setBarVisible(boolean isVisable){
		// The toolbar uses GONE, while the seek bar and page label use INVISIBLE, so those two
		// keep their place in the layout that the page label is positioned against.
		int barVisible = isVisable ? View.VISIBLE : View.GONE;
		mToolBar.setVisibility(barVisible);
		if(hasMultiPages){
			int seekBarVisable = isVisable ? View.VISIBLE : View.INVISIBLE;
			mSeekBarLayout.setVisibility(seekBarVisable);
			mPageNumberLayout.setVisibility(seekBarVisable);
		}
	}
	
	private void setCurrentPageNumber() {
		if (mPageNumberLayout != null) {
			TextView pageNumberTxt = (TextView) mPageNumberLayout.findViewById(R.id.txt_page_number);
			pageNumberTxt.setBackgroundDrawable(getRDrawable(R.drawable.rounded_edittext));
			// Shows a one-based page over the total. Example: index 2 of 12 pages reads "3 / 12".
			pageNumberTxt.setText((this.mCurrentPageNumber + 1) + " / " + this.mAllPageCount);
		}
	}
	
	/**
	 *<p> シングルタップ時の処理
	 * 
	 * ズームモード時 -> ズーム率をトースト表示 
	 * 通常時 -> ツールバーの表示制御</p>
	 */
	public void singleTapMotion() {
		// Single taps do nothing in interactive mode or while an enquete is open.
		if(this.isEnquete || isInteractiveMode){
			return;
		}
		Logger.d(TAG, "[singleTapMotion]:isOnClick=false");
		// While zoomed, a tap only shows the current zoom as a percentage. Example: a scale factor
		// of 1.5 shows "150%".
		if (mPageScrollView.isZooming()) {
			ZoomRelativeLayout zoomRelativeLayout = mShowPageLayout.get(mCurrentPageNumber);
			if (zoomRelativeLayout == null) {
				Logger.e(TAG, "zoomRelativeLayout is null");
				return;
			}
			int scale = (int)(mShowPageLayout.get(mCurrentPageNumber).getScaleFactor() * 100);
			Toast.makeText(getApplicationContext(), String.format("%d%%", scale), Toast.LENGTH_SHORT).show();
		} else {
			TranslateAnimation animation;
			// The toolbar's current visibility decides the toggle: hidden bars are shown and
			// visible ones hidden.
			if (mToolBar.getVisibility() == View.GONE) {
				setToolbarVisable(true);
				// Show 
				animation = new TranslateAnimation(0, 0, -mToolBar.getHeight(), 0);
				Logger.d(TAG, "[singleTapMotion]:[mToolBar]:VISIBLE");
			} else {
				setToolbarVisable(false);
				Logger.d(TAG, "[singleTapMotion]:[mToolBar]:GONE");
				animation = new TranslateAnimation(0, 0, 0, -mToolBar.getHeight());
			}

			animation.setDuration(500);

			// The seek bar animation is chosen from the toolbar state after the toggle above.
			if(hasMultiPages){
				TranslateAnimation animationB;
				if (mToolBar.getVisibility() == View.GONE) {
					animationB = new TranslateAnimation(0,  mDisplaySize.height, mDisplaySize.height - mSeekBarLayout.getHeight(), 0);
				} else {
					animationB = new TranslateAnimation(0, mDisplaySize.height - mSeekBarLayout.getHeight(), mDisplaySize.height, 0);
				}
		
			animationB.setDuration(500);
			}
		}
	
				
	}

	/**
	 * <p> ページのビューを生成してレイアウトに追加する</p>
	 * 
	 * @param pageNum ページ数
	 */

	private void addPageView(final int pageNum) {
		// Out-of-range pages are ignored. Callers such as moveTo and addOrRemovePages rely on this
		// when asking for a neighbour past the first or last page.
		if(pageNum < 0 || pageNum >= mAllPageCount){
			return;
		}
		Logger.v(TAG, "[addPageView]start:page=%s", pageNum);
		boolean useCachePerPage;
		// Estimates the bytes for two full-screen ARGB images, at 4 bytes per pixel. Example:
		// 1080×1920 gives 8,294,400 bytes, so needSize is 16,588,800.
		long imageSize = mDisplaySize.width * mDisplaySize.height * 4;
		long needSize = imageSize * 2;
		long cacheSize = calcImageSize(pageNum);
		// The per-page image cache is used only when the two page images plus this page's media
		// bitmaps stay under the per-page budget from onCreate.
		useCachePerPage = needSize + cacheSize < availableImageBytePerPage;
		// An anonymous subclass is used so that removal of a PDFPageView from this page can be
		// logged.
		RelativeLayout pageLayout = new RelativeLayout(this) {
			@Override
			public void removeView(View view) {
				if(view instanceof PDFPageView) Logger.v(TAG, "pageLayout.removeView");
				super.removeView(view);
			}
		};

		// The action list entry is added before any step that can return early, so every page that
		// reached this point has an entry for getPageContentArrayIndex to find.
		mPageActionList.add(new PageActionList(pageNum));
		
		// When a child is removed, a PDFPageView releases its render resources and a nested
		// ViewGroup is emptied. This is what frees memory when removePage calls removeAllViews.
		pageLayout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewRemoved(View parent, View child) {
				if (child instanceof PDFPageView) {
					Logger.v(TAG, "pageLayout.onChildViewRemoved:PDFPageView:%s", pageNum);
					((PDFPageView) child).releaseResources();
				} else if (child instanceof ViewGroup) {
					Logger.v(TAG, "pageLayout.onChildViewRemoved:ViewGroup:%s", pageNum);
					((ViewGroup)child).removeAllViews();
				}
			}
			@Override
			public void onChildViewAdded(View parent, View child) {
			}
		});
		// The view id is the page index. removePage and removeViews use it to find this page among
		// the inner layout's children.
		pageLayout.setId(pageNum);
		RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(mDisplaySize.width, ViewGroup.LayoutParams.MATCH_PARENT);
		// Places the page in its slot. Example: page 4 on a 1080 px display starts at x=4320.
		scrollViewParams.setMargins(mDisplaySize.width * pageNum, 0, 0, 0);
		mContentWrapLayout.addView(pageLayout, scrollViewParams);
		
		Size pageSize;
		try {
			pageSize = new Size(mFoxitPdfCore.getPageSize(pageNum));
		} catch (PDFException e) {
			Logger.e(TAG, "getPageSize fail", e);
			pageSize = null;
		}
		// If the page size cannot be read, the page keeps its empty layout and action list entry,
		// but it is not registered in mShowPageLayout.
		if(pageSize == null) return;
		
		PDFPageView pdfPageView = null;
		// page
		pdfPageView = new PDFPageView(this, mFoxitPdfCore, mPdfImageProvider, pageSize, pageNum, mDisplaySize, pageLayout, contentId);
		// setPage is called before the view is attached to the page layout.
		pdfPageView.setPage();
		pageLayout.addView(pdfPageView, mDisplaySize.width, mDisplaySize.height);

		// action images are added
		ZoomRelativeLayout zoomRelativeLayout = new ZoomRelativeLayout(this);
		// This layer sits over the PDF page and holds link buttons and other page objects. Its
		// scale and margins convert authoring coordinates to screen pixels.
		zoomRelativeLayout.setPageSize(pageSize);
		zoomRelativeLayout.setPageNumber(pageNum);
		zoomRelativeLayout.setContentDto(this.mContentDto);
		zoomRelativeLayout.setPageMargin(mDisplaySize.width, mDisplaySize.height);
		zoomRelativeLayout.setPageScrollView(mPageScrollView);
		// The authoring scale fits the authoring-space page into the display. Example: an A4
		// portrait page becomes about 709.5×1004, and on 1080×1920 the scale is min(1.522, 1.912)
		// = 1.522.
		PDFAuthoringSize authoringSize = new PDFAuthoringSize(pageSize);
		zoomRelativeLayout.setAuthoringScale(Math.min(mDisplaySize.width / authoringSize.width, mDisplaySize.height / authoringSize.height));
		
		// 配布期限外の連携を停止
		zoomRelativeLayout.setUnAuthorizedContentListener(this.unAuthorizedContentListener);
		
		if(this.isInteractiveMode) zoomRelativeLayout.setInteractiveMode();
		
		// ZooomRelativeLayout の拡大率算出のため、オーサリングモードと同じページサイズを取得する
		if (this.mPageInfoJSON != null) {
			// When per-page info exists, its authoring size is used for this page. Otherwise the
			// first page's PDF size applies to every page.
			PageInfoJSON.PageInfoJSONData pageInfoJSONData = this.mPageInfoJSON.getPageData(pageNum);
			zoomRelativeLayout.setAuthoringPageSize(pageInfoJSONData.pageWidth, pageInfoJSONData.pageHeight);
		} else {
			// ページ情報がない場合はPDFのページサイズを使う
			zoomRelativeLayout.setAuthoringPageSize(mBaseFileSize.width, mBaseFileSize.height);
		}

		// PDFリンク追加
		addPDFLinkActionInfo(zoomRelativeLayout, pageNum);

		final int pageidx = pageNum;
		
		// The page index and cache decision are passed on for this page's objects.
		addActionInfo(zoomRelativeLayout, pageidx, useCachePerPage);
		
		// The overlay layer starts hidden.
		zoomRelativeLayout.setVisibility(View.GONE);

		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(mDisplaySize.width, mDisplaySize.height);
		imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		pageLayout.addView(zoomRelativeLayout, imageParams);
		// Registering the overlay makes the page visible to zoom, cursor, marking and remote zoom
		// handling, which all look it up by the current page number.
		mShowPageLayout.put(pageidx, zoomRelativeLayout);
		Logger.v(TAG, "[addPageView]end:page=%s", pageNum);
	}

	/**
	 * Adds up the decoded ARGB_8888 size of every media file named by the page's objects. It
	 * returns 0 when there is no content JSON or no objects for the page.
	 */
	private long calcImageSize(int pageNum){
		JSONArray pageObject;
		if(mContentJSON == null){
			return 0;
		}
		pageObject = mContentJSON.getPageObject(pageNum);

		if(pageObject == null){
			return 0;
		}
		List<String> pathList = new ArrayList<String>();
		for (int i = 0; i < pageObject.length(); i++) {
			JSONObject obj = pageObject.getJSONObject(i);
			// Objects without mediaInfo or a fileName throw JSONException. They are skipped, so
			// only objects with media files count toward the page's size.
			try{
				JSONObject mediaInfo = obj.getJSONObject("mediaInfo");
				pathList.add(mContentDir+"/"+mediaInfo.getString("fileName"));
			}catch(JSONException e){
				continue;
			}
		}
		return BitmapUtil.getTotalBitmapSize(pathList, Bitmap.Config.ARGB_8888);
	}
	
	/** スクロール方向に応じてページを移動する(負:左, それ以外:右) */
	private void scrollToPage(int distance){
		// Turns one page in the direction of the drag, stopping videos and hiding the toolbar
		// first. The page BGM then restarts for the new page.
		Logger.v(TAG, "[scrollToPage]:direct=%s isScrollable=%s", distance, mPageScrollView.isScrollable());
		if (mPageScrollView.isScrollable()) {
			stopVideo();
			setToolbarVisable(false);
			// A negative distance means the finger moved right, which goes back one page. Zero or
			// positive goes forward. At the first or last page, moveTo ignores the request.
			if (distance < 0) {
				moveTo(-1);
				Logger.v(TAG, "[scrollToPage]:left=%s", mCurrentPageNumber);
			} else {
				moveTo(1);
				Logger.v(TAG, "[scrollToPage]:right=%s", mCurrentPageNumber);
			}
			// playPageBGMSound is also called inside moveTo for the new page, so it runs twice per
			// swipe.
			playPageBGMSound(mCurrentPageNumber);
		}
	}
	
	/** フリック時にスクロールする方向を決める */
	private void scrollToPage(float past, float current) {
		// The distance is truncated to an int.
		scrollToPage((int)(past - current));
	}
	
	/** ページをスクロールする */
	private void moveTo(final int to) {
		// Moves by one page in either direction. It updates the page number and logs, restarts the
		// content BGM, tells the meeting, swaps the neighbour pages after 200 ms, and then
		// scrolls.
		Logger.d(TAG, "mCurrentPageNumber"+mCurrentPageNumber);
		final int beforPageNum = this.mCurrentPageNumber;
		final int afterPageNum = this.mCurrentPageNumber + to;
		// Moves past either end are ignored without any other effect. Example: moving back from
		// page 0 gives -1 and returns at once.
		if(afterPageNum >= 0 && afterPageNum < this.mAllPageCount){
			this.mCurrentPageNumber = afterPageNum;
			ContentLogUtil.getInstance().contentPageMove(contentId, readingLogId, beforPageNum, afterPageNum);
		}else{
			Logger.d(TAG, "### pass move to");
			return;
		}
		
		// コンテンツレベルのBGM再生
		if (contentsBgmFlg && !StringUtil.isNullOrEmpty(contentsBgmFilePath) && !contentBGMPlayer.isPlaying()) {
			// The content BGM is restarted only when it exists and is not playing. A new player is
			// created each time rather than resuming the old one.
			contentBGMPlayer = new ABVMediaPlayer(true);
			try {
				Logger.v(TAG, "[addMusic]:MediaPlayer Content BGM");
				contentBGMPlayer.setDataSource(contentsBgmFilePath);
				contentBGMPlayer.prepare();
				contentBGMPlayer.start();
			} catch (IOException e) {
				Logger.e(TAG, "Can't play content BGM", e);
				ABVToastUtil.showMakeText(getApplicationContext(), R.string.ERROR, Toast.LENGTH_SHORT);
			}
		}
		// The meeting first gets a marking END for the page being left, then the new page number.
		if(this.meetingManager.isSendable()){
			// ページ移動時にマーキングのクローズ発行
			JSONObject markdown = new JSONObject();
			markdown.put("action", "END");
			this.meetingManager.sendWs("marking", this.getContentId(), beforPageNum, null, markdown);
			this.meetingManager.sendWs("movePage", this.getContentId(), afterPageNum, null, null);
		}
		
		// Removes the page on the far side of the old one. Example: going 4→5 (to=1) removes page
		// 3, and going 5→4 removes page 6.
		new Handler().postDelayed(new Runnable() {
			// 移動元の反対側のページを削除
			@Override
			public void run() {
				removePage(beforPageNum - to);
			}
		}, intervalAddOrRemovePage);

		// Adds the page beyond the new one. Example: after 4→5 it adds page 6, so pages 4, 5 and 6
		// remain. Both tasks are posted with the same delay, removal first.
		new Handler().postDelayed(new Runnable() {
			// 移動先の次のページを追加
			@Override
			public void run() {
				addPageView(afterPageNum + to);
			}
		}, intervalAddOrRemovePage);
		
		// Posted so the scroll happens after the current event is handled. Example: page 5 on 1080
		// px scrolls to x=5400.
		mPageScrollView.post(new Runnable() {
			@Override
			public void run() {
				mPageScrollView.smoothScrollTo(afterPageNum * mDisplaySize.width, 0);
			}
		});
		// Updates the page label immediately, before the animated scroll finishes.
		setCurrentPageNumber();
		playPageBGMSound(afterPageNum);

		// 音再生中にタップされた場合MusicStopさせる
		playTapSoundFlg = false;
		
		// 左右タップの場合にツールバーの可視化
		if (moveBtnFlg) {
			// Arrow-button moves show and then hide the toolbar, so the toolbar's thumbnails and
			// marking toggle refresh for the new page. moveBtnFlg is consumed here.
			stopVideo();
			setToolbarVisable(true);
			setToolbarVisable(false);
			moveBtnFlg = false;
		}
		
		Logger.d(TAG, "[moveTo]:show page=" + afterPageNum);
	}

	/** 指定ページを削除する */
	private void removePage(int removeID) {
		
		// Tears down one built page: stops its videos, drops its action entry and marking view,
		// releases its PDF view and removes it from the page map.
		Logger.i(TAG, "removePage: "+removeID);
		
		// Out-of-range ids are ignored. moveTo and addOrRemovePages pass neighbours beyond either
		// end without checking.
		if(removeID < 0 || removeID >= mAllPageCount){
			return;
		}
		
		// The page may never have been built or may already be removed. In that case the index is
		// -1 and the action list steps are skipped.
		int pageContentArrayIndex = getPageContentArrayIndex(removeID);
		
		// Videos are stopped before the entry is cleared, so no player keeps running for a page
		// that has gone.
		if(pageContentArrayIndex >=0 &&
				mPageActionList.get(pageContentArrayIndex).arrayVideoMount != null){
			for(int i = 0; i < mPageActionList.get(pageContentArrayIndex).arrayVideoMount.size(); i++){
				mPageActionList.get(pageContentArrayIndex).arrayVideoMount.get(i).stopVideo();
			}
		}
		
		if(pageContentArrayIndex >=0 &&
				mPageActionList.get(pageContentArrayIndex).arrayVideoChange != null){
			for(int i = 0; i < mPageActionList.get(pageContentArrayIndex).arrayVideoChange.size(); i++){
				mPageActionList.get(pageContentArrayIndex).arrayVideoChange.get(i).stopVideo();
			}
		}
		// The entry is cleared and then removed. This keeps the one-entry-per-built-page invariant
		// that getPageContentArrayIndex relies on.
		if(pageContentArrayIndex >= 0){
			mPageActionList.get(pageContentArrayIndex).clear();
			mPageActionList.remove(pageContentArrayIndex);
		}
		
		// Only the first marking view for the page is removed from the list.
		for(int i = 0; i < mMarkingViewList.size(); i++){
			if(mMarkingViewList.get(i).getPageNum() == removeID){
				mMarkingViewList.remove(i);
				break;
			}
		}
		
		// Non-RelativeLayout children are skipped, and the page is matched by the view id set in
		// addPageView.
		for(int i = 0; i < mContentWrapLayout.getChildCount(); i++){
			if(!(mContentWrapLayout.getChildAt(i) instanceof RelativeLayout)) continue;
			RelativeLayout pageLayout = (RelativeLayout) mContentWrapLayout.getChildAt(i);
			if(pageLayout.getId() == removeID){
				Logger.v(TAG, "memory:[removePage]:pageNumber=%s, instance=%s", pageLayout.getId(), pageLayout);
				// release resources before removing page
				for(int j = 0; j < pageLayout.getChildCount(); j++){
					if(pageLayout.getChildAt(j) instanceof PDFPageView)
						((PDFPageView) pageLayout.getChildAt(j)).releaseResources();
				}
				// removeAllViews triggers the page's hierarchy listener, which releases nested
				// view groups. PDF views were already released just above.
				pageLayout.removeAllViews();
				mContentWrapLayout.removeView(pageLayout);
				break;
			}
		}
		// Dropping the map entry means zoom, cursor and marking code no longer find a layout for
		// this page.
		mShowPageLayout.remove(removeID);
	}
	
	/** PDFリンク追加 */
	private void addPDFLinkActionInfo(ZoomRelativeLayout zoomRelativeLayout, int pageidx){
		// Adds a clickable area for each PDF link on the page, sized and placed with the overlay's
		// display scale and margins.
		Logger.d(TAG, "[addPDFLinkActionInfo]:page="+pageidx);
		
		// The link JSON uses one-based page numbers, hence pageidx + 1. destPageNumber is
		// converted back to zero-based for jumpToPage.
		if(this.mPDFLinkJSON == null) return;
		JSONArray array = this.mPDFLinkJSON.getPageObject(pageidx + 1);
		if(array == null) return;
		
		// The content margin is the offset of the page inside the overlay. Adding it to each
		// scaled link position places the button over the rendered link.
		ZoomRelativeLayout.ViewMargin margin = zoomRelativeLayout.getContentPageMargin();
		
		for(int i = 0; i < array.length(); i++){
			try{
				ActionButton atcActionButton = new ActionButton(getApplicationContext());
				// The contract setting decides whether link areas get a translucent highlight or
				// stay fully transparent.
				if(AbstractLogic.getLogic(ContractLogic.class).getPdfLinkDisp()){
					atcActionButton.setBackgroundColor(Color.parseColor("#304ABFD3"));
				}else{
					atcActionButton.setBackgroundColor(Color.TRANSPARENT);
				}
				JSONObject obj = array.getJSONObject(i);
				
				
				// Each link's width, height, x and y are scaled from authoring units. Example: at
				// a display scale of 1.5, a link 100 wide is 150 px.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						zoomRelativeLayout.getResizedForDisplayScale(obj.getInt("linkLocationWidth")),
						(zoomRelativeLayout.getResizedForDisplayScale(obj.getInt("linkLocationHeight"))));
				params.setMargins(margin.left + zoomRelativeLayout.getResizedForDisplayScale(obj.getInt("linkLocationX")),
						margin.top + zoomRelativeLayout.getResizedForDisplayScale(obj.getInt("linkLocationY")),
						0, 0);
				atcActionButton.setLayoutParams(params);
				zoomRelativeLayout.addView(atcActionButton);
				
				// Converts the one-based destination to a page index. Example: destination 5 jumps
				// to index 4.
				final int destPageNumber = obj.getInt("destPageNumber") - 1;
				final String destURI = obj.getString("destURI");
				// Kind 0 jumps inside the PDF, kind 1 opens a URI, and any other kind leaves the
				// area with no click action.
				switch(obj.getInt("linkKind")){
				case 0: // 内部リンク
					atcActionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							jumpToPage(destPageNumber);
						}
					});
					break;
				case 1: // 外部リンク
					// A URI that starts with the mail scheme and has text after it opens the mail
					// composer with that text as the recipient. A bare scheme with nothing after
					// it falls through to the web view branch.
					if(destURI.length() > "mailto:".length() && "mailto:".equals(destURI.substring(0, "mailto:".length()))){
						// mailto: の場合、メーラ起動のみ。
						final String mailAddress = destURI.substring("mailto:".length(), destURI.length());
						atcActionButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								sendEmail("", mailAddress);
							}
						});
					}else{
						atcActionButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// External links open in the in-app browser (type "0"), with no
								// object id and no reading log id.
								showWebView(destURI, "0", pageidx, 0, -1);
								if(meetingManager.isSendable()){
									JSONObject remote = new JSONObject();
									remote.put("url", destURI);
									// The meeting receives the URL and whether it uses https.
									// Receivers turn that flag into the browser type: https opens
									// externally, anything else in the in-app browser.
									remote.put("browser", destURI.startsWith("https"));
									meetingManager.sendWs("linkUrlAction", getContentId(), pageidx, null, remote);
								}
							}
						});
					}
					break;
				default:
					break;
				}
			}catch(JSONException e){
				Logger.e(TAG, "addPDFLinkActionInfo error. pageNumber="+pageidx+" i="+i, e);
				handleErrorMessageToast(String.format(getString(R.string.C_E_CONTENT_2001), pageidx+":"+i));
			}catch(Exception e){
				Logger.e(TAG, "error", e);
				ABVToastUtil.showMakeText(getApplicationContext(), R.string.ERROR, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * 
	 * <p> アクションを追加 </p>
	 * 
	 * @param contentPageView パレント
	 * @param pageidx ページ数
	 * @param useCachePerPage Imageキャッシュを使用する
	 */

	private void addActionInfo(ZoomRelativeLayout contentPageView, final int pageidx, boolean useCachePerPage) {
		Logger.d(TAG, "[addActionInfo]:page="+pageidx);
	}

	/**
	 * 
	 * <p> 表示フィルタ </p>
	 * 
	 * @param pageObject ページオブジェクト
	 * @return true(表示可能)
	 */

	private boolean isShowable(PageObjectJSON pageObject) {
		// Returns false only for object types whose service is missing or restricted. Types 3 and
		// 6 are limited on a signage service outside admin mode, and 12, 14 and 15 need the
		// enquete, exam and quiz options.
		int actionType = pageObject.getActionInfo().getActionType();

		// Type 3 is hidden on signage outside admin mode only when a browser type other than "0"
		// is set. Type 6 is hidden there in every case.
		switch (actionType) {
		case 3:
			if(ABVDataCache.getInstance().serviceOption.isSignage() && !this.getABVUIDataCache().isAdminMode()){
				String browserType = pageObject.getActionInfo().getBrowserType();
				if(browserType != null && !browserType.equals("0")){
					return false;
				}
			}
			break;
		case 6:
			if(ABVDataCache.getInstance().serviceOption.isSignage() && !this.getABVUIDataCache().isAdminMode()){
				return false;
			}
			break;
		case 12: // アンケート
			if (!ABVDataCache.getInstance().serviceOption.isEnquete()) {
				// アンケートが契約されているかの判定フラグ
				return false;
			}
			break;
		case 14: // テスト
			if (!ABVDataCache.getInstance().serviceOption.isExam()) {
				// テストサービス契約されているかの判定
				return false;
			}
			break;
		case 15: // クイズ
			if (!ABVDataCache.getInstance().serviceOption.isQuiz()) {
				// クイズサービス契約されているかの判定フラグ
				return false;
			}
			break;
		}
		
		return true;
	}

	/**
	 * 
	 * <p> 画面遷移 </p>
	 * 
	 * @param jumpPage 指定ページ
	 */
	
	public void jumpToPage(int jumpPage){
		
		// Videos stop even when the jump is then ignored.
		stopVideo();
		
		Logger.i(TAG, "[jumpToPage]:start="+jumpPage+", childCount="+mContentWrapLayout.getChildCount());
		// A jump to the current page, or one requested while another page change holds touchFlg,
		// is dropped. Remote movePage commands arriving during a jump are therefore ignored.
		if(jumpPage == mCurrentPageNumber || touchFlg) {
			return;
		}
		// Touches stay blocked until the scroll runnable below has run.
		touchFlg = true;
		
		ContentLogUtil.getInstance().contentPageMove(contentId, readingLogId, mCurrentPageNumber, jumpPage);
		
		if(mPdfImageProvider != null){
			// Pending renders for the old pages are cancelled and the target page is requested
			// first, using the signage size when it applies.
			mPdfImageProvider.cancelAll(true);
			Size pdfSize = mDisplaySize;
			//Signageコンテンツの場合は指定されたサイズに変更
			if(ABVDataCache.getInstance().serviceOption.isSignage() && mContentDto.signage == 1){
				pdfSize = PreferenceHelper.getInstance().getPdfImageSize(mDisplaySize);
			}
			mPdfImageProvider.createImage(contentId, jumpPage, pdfSize);
		}
		
		// Updates mCurrentPageNumber and schedules the page builds and removals for the new
		// position.
		addOrRemovePages(jumpPage);

		// ページ移動時にズーム状態を解除する
		mPageScrollView.setZoomingFlag(false);
		// Zoom is cleared first, then the scroll to the new page is posted. touchFlg is cleared
		// there, after the scroll has started.
		mPageScrollView.post(new Runnable() {
			@Override
			public void run() {
				mPageScrollView.smoothScrollTo(mCurrentPageNumber * mDisplaySize.width, 0);
				touchFlg = false;
			}
		});

		// The bars and thumbnails are refreshed only when the toolbar and seek bar are both
		// showing.
		if(mToolBar.getVisibility() == View.VISIBLE && mSeekBarLayout != null && mSeekBarLayout.getVisibility() == View.VISIBLE){ // ツールバーとシークバーが表示されていたら表示を更新する
			setToolbarVisable(true);
		}
		
		// コンテンツレベルのBGM再生
		if(contentsBgmFlg && !StringUtil.isNullOrEmpty(contentsBgmFilePath) && !contentBGMPlayer.isPlaying()) {
			contentBGMPlayer = new ABVMediaPlayer(true);
			try {
				Logger.v(TAG, "[addMusic]:MediaPlayer Content BGM");
				contentBGMPlayer.setDataSource(contentsBgmFilePath);
				contentBGMPlayer.prepare();
				contentBGMPlayer.start();
			} catch (IOException e) {
				Logger.e(TAG, "Can't play content BGM", e);
				ABVToastUtil.showMakeText(getApplicationContext(), R.string.ERROR, Toast.LENGTH_SHORT);
			}
		}
		
		// Page BGM is played for the target page, and tap sound state is reset so that a tap on
		// the new page starts fresh playback.
		playPageBGMSound(jumpPage);
		
		playTapSoundFlg = false;
		
		setCurrentPageNumber();
		
		if(this.meetingManager.isSendable()){
			this.meetingManager.sendWs("movePage", this.getContentId(), jumpPage, null, null);
		}
	}
		
	/**
	 * Rebuilds the set of built pages around a jump target. The target is built at once when it is
	 * not an adjacent page. After 500 ms, the two neighbours are added and the old set removed.
	 */
	private void addOrRemovePages(final int jumpPage) {
		// 移動先ページとその前後を追加し、不要になったページを削除する
		
		final int previousPageNumber = mCurrentPageNumber;
		// The new page number is stored first. The delayed runnable uses the captured values, not
		// this field.
		mCurrentPageNumber = jumpPage;
		
		// An adjacent target already exists as a neighbour and is not built again. Example:
		// jumping 4→9 builds page 9 now.
		if (Math.abs(jumpPage - previousPageNumber) != 1) {
			addPageView(jumpPage);
		}
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Unless the move is +1 or +2, the new left neighbour is added and the old right
				// neighbour removed. Example: 4→9 adds 8 and removes 5.
				if (!(jumpPage - previousPageNumber == 1 || jumpPage - previousPageNumber == 2)) {
					addPageView(jumpPage - 1);
					removePage(previousPageNumber + 1);
				}
				
				// Unless the move is -1 or -2, the new right neighbour is added and the old left
				// one removed. Example: 4→9 adds 10 and removes 3, and 4→5 adds 6 and removes 3.
				if (!(jumpPage - previousPageNumber == -1 || jumpPage - previousPageNumber == -2)) {
					addPageView(jumpPage + 1);
					removePage(previousPageNumber - 1);
				}
				
				// The old page goes unless it is next to the target. Example: 4→9 removes 4 and
				// ends with 8, 9 and 10, while 4→6 removes 4 and ends with 5, 6 and 7.
				if (Math.abs(jumpPage - previousPageNumber) != 1) {
					removePage(previousPageNumber); // ページ削除
				}
			}
		}, 500);
	}
	
	/**
	 * 
	 * <p> 画面遷移（検索用） </p>
	 * 
	 * @param jumpPage 指定ページ
	 */
	
	public void forceJumpToPage(int jumpPage){
		
		// Unlike jumpToPage, it runs even for the current page or while touchFlg is set. It does
		// not touch image rendering, sound, the toolbar or touchFlg.
		Logger.i(TAG, "[forcejumpToPage]:start="+jumpPage+", childCount="+mContentWrapLayout.getChildCount());
		ContentLogUtil.getInstance().contentPageMove(contentId, readingLogId, mCurrentPageNumber, jumpPage);
		
		// Rebuilds the pages around jumpPage with the same schedule as jumpToPage.
		addOrRemovePages(jumpPage);

		// ページ移動時にズーム状態を解除する
		mPageScrollView.setZoomingFlag(false);
		mPageScrollView.post(new Runnable() {

			@Override
			public void run() {
				mPageScrollView.smoothScrollTo(mCurrentPageNumber * mDisplaySize.width, 0);
			}
		});

		if(this.meetingManager.isSendable()){
			this.meetingManager.sendWs("movePage", this.getContentId(), jumpPage, null, null);
		}
	}

	/** 画像切り替えボタン追加 */
	private void addChangeImage(ZoomRelativeLayout contentPageView, final PageObjectJSON pageObject){
		// Places an image-switch object in display pixels. Scaled location plus content margin
		// gives its position, and the scaled size gives its extent.
		LocationJSON location = pageObject.getLocation();
		
		int offsetX = contentPageView.getResizedForDisplayScale(location.getX()) + contentPageView.getContentPageMargin().left;
		int offsetY = contentPageView.getResizedForDisplayScale(location.getY()) + contentPageView.getContentPageMargin().top;
		int width = contentPageView.getResizedForDisplayScale(location.getWidth());
		int height = contentPageView.getResizedForDisplayScale(location.getHeight());
		
		MediaInfoJSON mediaInfo = pageObject.getMediaInfo();
		List<String> imageFileNames = mediaInfo.getMediaFileNames();
		// An object with no media files is skipped entirely.
		if(imageFileNames.isEmpty()) return;
		// An aspect type of 1 keeps the image's aspect ratio.
		boolean keepAspect = mediaInfo.getAspectType() == 1;

		// 画像切り替えボタンを表示
		if (mediaInfo.getTriggerType() == 1) { // タップ画像切替

			// For tap switching, all images are loaded as absolute paths under the content
			// directory, so each tap can step to the next one.
			String[] filePaths = new String[imageFileNames.size()];
			long[] resourceIds = mediaInfo.getMediaResourceIds();
			
			for (int i = 0; i < filePaths.length; i++)
				filePaths[i] = mContentDir + "/" + imageFileNames.get(i);

			int pageidx = pageObject.getPageNumber();
			final int arrayIndex = getPageContentArrayIndex(pageidx);
			// This requires the page's action entry to exist. addPageView adds it before building
			// objects.
			mPageActionList.get(arrayIndex).arrayChangeImageTap.add(new ImageChangeAction());

			int lastIndex = mPageActionList.get(arrayIndex).arrayChangeImageTap.size() - 1;

			final long objectId = pageObject.getActionInfo().getObjectId();
			mPageActionList.get(arrayIndex).arrayChangeImageTap.get(lastIndex).addImageChangeTap(getApplicationContext(), offsetX, offsetY, width, height, 1.0f, filePaths,
					resourceIds, contentPageView, lastIndex, pageidx, keepAspect);

			// The view flipper is registered under the object id, so a remote action command can
			// replay the tap with performClick.
			this.objectIdButtonMap.put(objectId, mPageActionList.get(arrayIndex).arrayChangeImageTap.get(lastIndex).mViewFlipper);
			
			final int tapIndex = lastIndex;
			final int pageNumber = pageidx;
			mPageActionList.get(arrayIndex).arrayChangeImageTap.get(lastIndex).mViewFlipper.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!((ZoomRelativeLayout) v.getParent()).isZooming()) {
						// The handler finds the action list entry by the current page, not the
						// page captured here, and uses tapIndex within it.
						int arrayIndex = getPageContentArrayIndex(mCurrentPageNumber);
						if (mPageActionList.get(arrayIndex).arrayChangeImageTap.size() == 0) {
							return;
						}
						
						// goNext advances to the next image and returns its resource id. The id is
						// used for the object log after the meeting has been told.
						long resourceId = mPageActionList.get(arrayIndex).arrayChangeImageTap.get(tapIndex).goNext(getApplicationContext());

						if (meetingManager.isSendable()){
							JSONObject remote = new JSONObject();
							remote.put("timeStamp", System.currentTimeMillis());
							meetingManager.sendWs("action", getContentId(), pageNumber, objectId, remote);
						}

						ContentLogUtil.getInstance().insertContentObjectLog(contentId, readingLogId, pageObject, resourceId);
					}
				}
			});
			
		} else { // 自動画像切替
			// Automatic switching shows only the first file at first. The target id and full file
			// list are stored on the view so that a tap trigger elsewhere on the page can find it
			// and switch to another index.
			String filePath = mContentDir + "/" + imageFileNames.get(0);
			ActionImageView imageView = new ImageChangeAction().addImageChangeView(getApplicationContext(), offsetX, offsetY, width, height, 1.0f, filePath, contentPageView,
					keepAspect);
			imageView.setID(mediaInfo.getTargetId());
			imageView.setFileNames(imageFileNames);
		}
	}
	
	/** 動画切り替えボタン追加 */
	private void addChangeVideo(ZoomRelativeLayout contentPageView, PageObjectJSON pageObject){
		// Computes the video object's placement in display pixels, using the same scaling as the
		// other objects.
		LocationJSON location = pageObject.getLocation();

		int offsetX = contentPageView.getResizedForDisplayScale(location.getX()) + contentPageView.getContentPageMargin().left;
		int offsetY = contentPageView.getResizedForDisplayScale(location.getY()) + contentPageView.getContentPageMargin().top;
		int width = contentPageView.getResizedForDisplayScale(location.getWidth());
		int height = contentPageView.getResizedForDisplayScale(location.getHeight());
	}	
	
	/** タップトリガーのボタン追加 */
	private void addTigger(final ZoomRelativeLayout contentPageView, final PageObjectJSON pageObject) {
		// Adds a tap button that changes another object on the same page. Image targets are
		// searched first, and then change-video targets.
		Logger.v(TAG, "[addTigger]");
		LocationJSON location = pageObject.getLocation();
		
		int offsetX = contentPageView.getResizedForDisplayScale(location.getX()) + contentPageView.getContentPageMargin().left;
		int offsetY = contentPageView.getResizedForDisplayScale(location.getY()) + contentPageView.getContentPageMargin().top;
		int width = contentPageView.getResizedForDisplayScale(location.getWidth());
		int height = contentPageView.getResizedForDisplayScale(location.getHeight());
		String imageFilePath = mContentDir + "/" + pageObject.getMediaInfo().getFileName();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.setMargins(offsetX, offsetY, 0, 0);
		ActionButton btn = new ActionButton(getApplicationContext());

		final long objectId = pageObject.getActionInfo().getObjectId();
		final int pageNumber = pageObject.getPageNumber();
		// Registered under its object id, so remote action commands can replay the click.
		objectIdButtonMap.put(objectId, btn);
		btn.setPadding(0, 0, 0, 0);
		BitmapDrawable btnDrawable;
		// The background is decoded at the button size in RGB_565. On OutOfMemoryError a toast is
		// shown and the button has no background.
		try {
			btnDrawable = new BitmapDrawable(getResources(), BitmapUtil.getResizedBitmap(imageFilePath, width, height, Bitmap.Config.RGB_565, false));
		} catch (OutOfMemoryError e) {
			Logger.e(TAG, "[OutOfMemoryError]" , e);
			ABVToastUtil.showMakeText(getApplicationContext(), R.string.OUT_OF_MEMORY, Toast.LENGTH_SHORT);
			btnDrawable = null;
		}
		btn.setBackgroundDrawable(btnDrawable);
		// parent追加
		contentPageView.addView(btn, params);

		// ターゲットの画像を探す
		ActionInfoJSON actionInfo = pageObject.getActionInfo();
		// Targets must already be in the page overlay, so the trigger has to be added after the
		// image it controls. The first image with a matching id wins.
		for (int i = 0; i < contentPageView.getChildCount(); i++) {
			View view = contentPageView.getChildAt(i);
			if (view instanceof ActionImageView) {
				final ActionImageView actionImageView = (ActionImageView) view;
				// The file to show is fixed when the button is made, from the target's file list
				// and the action's target index.
				if (actionImageView.getID()==actionInfo.getTargetId()) {

					final String viewImageFile = mContentDir + "/" + actionImageView.getFileName(actionInfo.getTargetIndex());
					btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Taps are acted on only when the scroll offset equals the current
							// page's exact offset, so a tap during a page swipe does nothing.
							if (getTouchScrollPosition()) {
								if (meetingManager.isSendable()){
									meetingManager.sendWs("action", getContentId(), pageNumber, objectId, null);
								}
								ContentLogUtil.getInstance().insertContentObjectLog(contentId, readingLogId, pageObject);
								
								Bitmap myBitmap = BitmapUtil.getResizedBitmap(viewImageFile, actionImageView.getWidth(), actionImageView.getHeight(), Bitmap.Config.RGB_565);
								actionImageView.setImageBitmap(myBitmap);
								contentPageView.invalidate();
							}
						}
					});
					
					// Once an image target is wired, video targets are not searched.
					return;
				}
			}
		}
		
		// 画像がない場合は動画切り替えをターゲットとする
		int pageContentArrayIndex = getPageContentArrayIndex(pageNumber);
		
		Logger.d(TAG, "getPageContentArrayIndex(pageObject.getPageNumber()) : " + getPageContentArrayIndex(pageNumber));
		
		// Without an image target, the first change-video action with the target id is wired to
		// play the file at the target index.
		if (mPageActionList.get(pageContentArrayIndex).arrayVideoChange != null) {
			for (int i = 0; i < mPageActionList.get(pageContentArrayIndex).arrayVideoChange.size(); i++) {
				final VideoMountAction videoChangeButtonAction = mPageActionList.get(pageContentArrayIndex).arrayVideoChange.get(i);

				// The click is refused during a call. Otherwise it notifies the meeting, logs the
				// object with the movie resource id, and starts the chosen file from position 0.
				if (actionInfo.getTargetId() == videoChangeButtonAction.getID()) {
					final int targetIndex = actionInfo.getTargetIndex();
					
					btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
							if(SeePreferenceHelper.getInstance().isCalling()){
								showWarningDialog(getString(R.string.not_play_video));
								return;
							}

							if (meetingManager.isSendable()){
								meetingManager.sendWs("action", getContentId(), pageNumber, objectId, null);
							}
							
							long resourceId = pageObject.getMediaInfo().getMovieResourceId();

							int logId = ContentLogUtil.getInstance().insertContentObjectLog(contentId, readingLogId, pageObject, resourceId);
							
							String filePath_ = mContentDir + "/" + videoChangeButtonAction.getFileName(targetIndex);
							Logger.d(TAG, "[AddImageChangeButton]:filePath_=" + filePath_);

							videoChangeButtonAction.start(filePath_, 0, logId);
							
						}
					});
					
					// The video action is also registered as a popup under the trigger's object
					// id, so remote movie commands and closePopup can reach it.
					objectIdPopupMap.put(objectId, videoChangeButtonAction);
					return;
				}
			}
		} 
	}
	
	/**
	 * Opens a tapped video full screen unless a call is in progress or the page is zoomed. Other
	 * sound and video stop first, and the meeting is notified.
	 */
	private void videoOnClick(PageObjectJSON pageObjectJSON, int playpoint){
		if(SeePreferenceHelper.getInstance().isCalling()){
			showWarningDialog(getString(R.string.not_play_video));
			return;
		}
		
		// While zoomed, a tap on a video object does nothing.
		if (!mPageScrollView.isZooming()) {
			if (meetingManager.isSendable()){
				meetingManager.sendWs("action", getContentId(), pageObjectJSON.getPageNumber(), pageObjectJSON.getActionInfo().getObjectId(), null);
			}
			
			// The object log id returned here is the reading log id passed to the full-screen
			// player.
			int readingLogId = ContentLogUtil.getInstance().insertContentObjectLog(contentId, this.readingLogId, pageObjectJSON);
			
			// Sound and video stop first, so playback does not overlap with the new player.
			stopSound();
			stopVideo();
			try {
				showVideoView(mContentDir + "/" + pageObjectJSON.getActionInfo().getVideoFileName(), pageObjectJSON.getPageNumber(), pageObjectJSON.getActionInfo().getObjectId(), readingLogId);
			}catch(JSONException e){
				Logger.e(TAG, "videoOnClick error. pageNumber="+pageObjectJSON.getPageNumber(), e);
				handleErrorMessageToast(String.format(getString(R.string.C_E_CONTENT_2001), pageObjectJSON.getPageNumber()));
			}
		}
	}
	
	/** 3Dビューの追加 */
	private void addView3D(ZoomRelativeLayout contentPageView, PageObjectJSON pageObject) {
		// Adds a 3D image object sized to its authoring location, with a 3D badge icon near its
		// bottom-right corner.
		LocationJSON location = pageObject.getLocation();
		ZoomRelativeLayout.ViewMargin margin = contentPageView.getContentPageMargin();
		int offsetX = contentPageView.getResizedForDisplayScale(location.getX()) + margin.left;
		int offsetY = contentPageView.getResizedForDisplayScale(location.getY()) + margin.top;
		int width = contentPageView.getResizedForDisplayScale(location.getWidth());
		int height = contentPageView.getResizedForDisplayScale(location.getHeight());

		ImageView iconView = new ImageView(this);
		iconView.setImageResource(R.drawable.icon_3d);

		int pageNumber = pageObject.getPageNumber();
		int arrayIndex = getPageContentArrayIndex(pageNumber);
		// The new view's index is the list size before adding, and it is stored inside the view.
		// performRemoteEvent finds the view by object id and then reads it back with get(index).
		int lastIndex = mPageActionList.get(arrayIndex).array3DImage.size();
		mPageActionList.get(arrayIndex).array3DImage.add(new Action3DImageView(this, width, height, iconView, lastIndex, getContentId(), readingLogId, pageObject, mContentDir));

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.setMargins(offsetX, offsetY, 0, 0);

		contentPageView.addView(mPageActionList.get(arrayIndex).array3DImage.get(lastIndex), params);

		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The icon is inset 43 px from the right edge and 46 px from the bottom edge. Example: an
		// object at x=100, width 300 puts the icon's left at 357.
		iconParams.setMargins(offsetX + width - 43, offsetY + height - 46, 0, 0);

		contentPageView.addView(iconView, iconParams);
	}

	/** 動画をストップさせる */
	public void stopVideo() {
		// Stops every mount and change video on every built page, and leaves their surfaces
		// visible.
		for (int i = 0; i < mPageActionList.size(); i++) {
			stopMountVideo(mPageActionList.get(i).arrayVideoMount, null, false);
			stopChangeVideo(mPageActionList.get(i).arrayVideoChange, null, false);
		}
	}
	
	/**
	 * Stops the current page's mount videos except the one at excludeIndex, which may be null.
	 * With stopSurface set, their surfaces are hidden as well.
	 */
	public void stopCurrentPageMountVideo(Integer excludeIndex, boolean stopSurface) {
		int pageContentArrayIndex = getPageContentArrayIndex(mCurrentPageNumber);
		stopMountVideo(mPageActionList.get(pageContentArrayIndex).arrayVideoMount, excludeIndex, stopSurface);
	}

	private void stopMountVideo(ArrayList<VideoMountAction> arrayVideoMount, Integer excludeIndex, boolean stopSurface){
		for (int i = 0; i < arrayVideoMount.size(); i++) {
			// A null excludeIndex stops every video. Example: excludeIndex 1 in a list of 3 stops
			// indexes 0 and 2.
			if(excludeIndex != null && i == excludeIndex) continue;
			arrayVideoMount.get(i).stopVideo();
			if(stopSurface) arrayVideoMount.get(i).setSurfaceVisibility(View.INVISIBLE);
		}
	}
	
	public void stopCurrentPageChangeVideo(Integer excludeIndex, boolean stopSurface){
		int pageContentArrayIndex = getPageContentArrayIndex(mCurrentPageNumber);
		stopChangeVideo(mPageActionList.get(pageContentArrayIndex).arrayVideoChange, excludeIndex, stopSurface);
	}
	
	private void stopChangeVideo(ArrayList<VideoMountAction> arrayVideoChange, Integer excludeIndex, boolean stopSurface){
		for (int i = 0; i < arrayVideoChange.size(); i++) {
			if(excludeIndex != null && i == excludeIndex) continue;
			arrayVideoChange.get(i).stopVideo();
			if(stopSurface) arrayVideoChange.get(i).setSurfaceVisibility(View.INVISIBLE);
		}
	}
	
	/** ビデオビューを可視化する */
	public void setSurfaceViewVisible(boolean fromJS, int jsExcludeIndex) {
		// Makes video surfaces visible again on every built page, except one on the current page.
		// fromJS true skips mount video jsExcludeIndex, and false skips change video
		// jsExcludeIndex. Example: (false, 0) shows all mount videos and every change video but
		// the first.
		int jsPageContentArrayIndex=getPageContentArrayIndex(mCurrentPageNumber);
		for (int i = 0; i < mPageActionList.size(); i++) {
			for (int j = 0; j < mPageActionList.get(i).arrayVideoMount.size(); j++) {
				// A current page that is not built gives -1, which matches no list index, so
				// nothing is skipped.
				if(i == jsPageContentArrayIndex && j == jsExcludeIndex && fromJS){
					continue;
				}
				mPageActionList.get(i).arrayVideoMount.get(j).setSurfaceVisibility(View.VISIBLE);
			}
			for (int j = 0; j < mPageActionList.get(i).arrayVideoChange.size(); j++) {
				if(i == jsPageContentArrayIndex && j == jsExcludeIndex && !fromJS){
					continue;
				}
				mPageActionList.get(i).arrayVideoChange.get(j).setSurfaceVisibility(View.VISIBLE);
			}
		}
	}
	
	/** サウンドをストップさせる */
	public void stopSound() {
		// At most one player is stopped per call, checked in the order tap, page BGM, content BGM.
		// A second playing player keeps playing.
		if( tapPlayer!=null && tapPlayer.isPlaying()){
			tapPlayer.pause();
			tapPlayer.stop();
			Logger.v(TAG, "[stopSound]:tapPlayer");
		}else if(pageBGMPlayer != null && pageBGMPlayer.isPlaying()){
			pageBGMPlayer.pause();
			Logger.v(TAG, "[stopSound]:pageBGMPlayer");
		}else if(contentBGMPlayer != null && contentBGMPlayer.isPlaying()){
			contentBGMPlayer.pause();
			Logger.v(TAG, "[stopSound]:contentBGMPlayer");
		}
	}
	
	/** タップ音を再生する */
	private void playTapSound(String mainFilePath, final PageObjectJSON pageObject) {
		// Tapping a different sound, or the first tap after a reset, stops whatever is playing. A
		// repeat tap on the same file keeps the player so that it can toggle.
		if(!this.playTapSoundFlg || !this.preSoundFilePath.equals(mainFilePath)){
			this.stopSound();
		}
		// After returning from the in-app browser, the first sound request only clears the flag
		// and plays nothing.
		if(preViewFlg){
			preViewFlg = false;
			return;
		}
		try {

			// 同じ音声が再生済みの場合は一時停止・再開を切り替える
			if (this.playTapSoundFlg && this.preSoundFilePath.equals(mainFilePath)) {
				
				if (tapPlayer != null && tapPlayer.isPlaying()) {
					Logger.d(TAG, "tabPlayer " + "paused");
					tapPlayer.pause();
					resetInteractiveTimer();
				} else if (tapPlayer != null && !tapPlayer.isPlaying()) {
					Logger.d(TAG, "tabPlayer " + "start");
					tapPlayer.start();
					stopInteractiveTimer();
				}
			} else {
				// A fresh player is created for each new file, its looping set from the
				// repeatablePlay preference. The flag set below is cleared by the completion
				// listener.
				this.tapPlayer = new TapMediaPlayer(this.contentId);

				Logger.d(TAG, "MediaPlayer Content BGM");

				tapPlayer.setDataSource(mainFilePath);
				preSoundFilePath = mainFilePath;
				
				// The resource default for repeat is used when the preference is unset.
				boolean isRepeatable = PreferenceUtil.get(this, "repeatablePlay", getResources().getBoolean(R.bool.repeat_default));
				tapPlayer.setLooping(isRepeatable);
				// 音楽が終わった時に「再生中フラグ」をリセットする
				tapPlayer.setOnCompletionListener(new TapMediaPlayer.OnCompletionListener() {
					// Completion clears the playing flag and restarts the interactive timer, so
					// the next tap on the same object starts a new player.
					@Override
					public void onCompletion(TapMediaPlayer mp) {
						playTapSoundFlg = false;
						resetInteractiveTimer();
					}
				});

				// Logテーブルにタップオブジェクトを追加
				this.tapPlayer.tapPlayerObjectLogId = ContentLogUtil.getInstance().insertContentObjectLog(this.contentId, readingLogId, pageObject);

				tapPlayer.prepare();
				tapPlayer.start();
				stopInteractiveTimer();
				
				// 一度サウンドを再生したら再生中フラグを立てる
				this.playTapSoundFlg = true;
			}
		} catch (IOException e) {
			Logger.e(TAG, "[playTapSound]:e="+e.getMessage(), e);
			ABVToastUtil.showMakeText(getApplicationContext(), R.string.ERROR, Toast.LENGTH_SHORT);
		}
	}
	
	/** ページBGMを再生する */
	public void playPageBGMSound() {
		// Public entry point that plays the BGM for the current page.
		this.playPageBGMSound(mCurrentPageNumber);
	}
	
	/** ページBGMを再生する */
	private void playPageBGMSound(int pageNumber) {
		// Without an entry for the page, the path is null and the else branch runs.
		String filePath = this.pageBGMPathList.get(pageNumber);
		
		// As in playTapSound, the first BGM request after the in-app browser only clears
		// preViewFlg.
		if(preViewFlg){
			preViewFlg = false;
			return;
		}
		// A page with BGM stops the current sound and always creates a new page player. An
		// IOException is shown as an error toast.
		if(filePath != null){
			Logger.v(TAG, "[playPageBGMSound]:pageNumber=%s", pageNumber);
			
			// 音楽が重なって再生されないようにストップ
			stopSound();
			pageBGMPlayer = new ABVMediaPlayer(true);
			try{
				Logger.d(TAG, "MediaPlayer PAGE BGM:" + filePath);
				pageBGMPlayer.setDataSource(filePath);
				pageBGMPlayer.prepare();
				pageBGMPlayer.start();
			}catch(IOException e){
				Logger.e(TAG, "e="+e.getMessage(), e);
				ABVToastUtil.showMakeText(getApplicationContext(), R.string.ERROR, Toast.LENGTH_SHORT);
			}
		}else{
			// On a page without BGM, the page player is released if it exists, and otherwise the
			// tap player. A paused content BGM is then resumed.
			if(pageBGMPlayer != null){
				pageBGMPlayer.stop();
				pageBGMPlayer.release();
				pageBGMPlayer = null;
			}else if(tapPlayer != null){
				tapPlayer.stop();
				tapPlayer.release();
				tapPlayer = null;
			}
			
			if(contentBGMPlayer != null && !contentBGMPlayer.isPlaying()){
				Logger.v(TAG, "[playPageBGMSound]:contentBGMPlayer start");
				contentBGMPlayer.start();
			}
		}
	}
	
	/** 動画を再生するためのレイアウトを生成して追加する */
	private void showVideoView(String url, int pageNumber, Long objectId, int readingLogId){
		// Only one external view at a time. While isAnotherViewOpenFlg is set, the video is not
		// shown.
		if(!isAnotherViewOpenFlg){
			fullVideoView = new FullVideoView(this, url, this.mContentDto.contentName, contentId, pageNumber, objectId, isNormalSize(), readingLogId);
			fullVideoView.setOnCloseListener(new FullVideoView.OnCloseListener() {
				@Override
				public void onClose() {
					isVideoMax = false;
				}
			});
			// isVideoMax makes Back and touches go to the full-screen player. The close listener
			// clears it.
			isVideoMax = true;
			addContentView(fullVideoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Registered as a popup, so remote movie commands and closePopup find the player by
			// object id.
			objectIdPopupMap.put(objectId, fullVideoView);
		}
	}
	
	private void showWebView(String url, String openBrowserType, int pageidx, long objectId, int readingLogId){
		if(!isAnotherViewOpenFlg){
			isAnotherViewOpenFlg = true; 
			
			// Marks that a browser was opened. The next sound or BGM request is skipped, and
			// onPause keeps sound running.
			preViewFlg=true;
			// A null or "0" browser type uses the in-app browser. Every other value opens the
			// system browser.
			boolean useInnerBrowser = openBrowserType==null || openBrowserType.equals("0");
			if(useInnerBrowser){ // 内部ブラウザの場合は内部ブラウザ起動
				// URLs containing "smart360", in any case, open in the XWalk-based web activity.
				// All others use the regular web activity with request code WEBVIEW.
				if(url.toLowerCase().contains("smart360")){
					ActivityHandlingHelper.getInstance().startHTMLXWalkWebActivity(this, null, url, getContentId(), WEBVIEW, pageidx, objectId, readingLogId, isInteractiveMode, this.readingLogId);
					
				}else{
					ActivityHandlingHelper.getInstance().startHTMLWebActivity(this, null, url, getContentId(), WEBVIEW, pageidx, objectId, readingLogId, isInteractiveMode, this.readingLogId);
				}
			}else{ // それ以外は外部ブラウザ起動
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(StringUtil.isNullOrEmpty(url)?"http://":url));
				startActivity(intent);
				// No result comes back from the system browser, so the open flag is cleared at
				// once.
				isAnotherViewOpenFlg=false;
			}
		}
	}

	/** 画像表示処理 */
	private void showPreview(List<String> fileNames, Long objectId, int pageidx){
		if(!isAnotherViewOpenFlg){
			fileNames.isEmpty();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the three request codes of this class reset the open flag. Other results leave it
		// unchanged.
		if(requestCode == VIDEOVIEW || requestCode == WEBVIEW || requestCode == PREVIEW){
			isAnotherViewOpenFlg = false;
		}
	}

	/**
	 * 
	 * <p> ポップアップ処理実行 </p>
	 * 
	 * @param html 表示HTML
	 * @param pageidx ページ数
	 * @param objectId アクションID
	 */
	
	private void showBalloon(String html, final int pageidx, final Long objectId) {
		// A balloon already open for the object is not opened again. The cancel button removes the
		// entry so that it can be reopened.
		if(objectIdPopupMap.containsKey(objectId)){// すでに開いている場合はなにもしない
			return;
		}
		
		WebView myWebView = new WebView(this);
		myWebView.setBackgroundColor(Color.TRANSPARENT);
		// HTML is loaded with a null base URL, so relative references in it do not resolve against
		// a site.
		myWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		frameParams.gravity = Gravity.TOP;
		
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(myWebView, frameParams);
		LinearLayout container = new LinearLayout(this);
		container.setBackgroundColor(Color.WHITE);
		container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		container.setPadding(3, 3, 3, 3);
		
		ABookAlertDialog dialog;
		// Interactive kiosk mode uses an overlay dialog. Both variants restart the interactive
		// timer on every touch inside the dialog.
		if(isInteractiveMode && ABVEnvironment.getInstance().kiosk){
			dialog = new OverlayDialog(GuideViewActivity.this, true){
				@Override
				public boolean dispatchTouchEvent(MotionEvent ev) {
					GuideViewActivity.this.resetInteractiveTimer();
					return super.dispatchTouchEvent(ev);
				}
			};
		}else{
			dialog = new ABookAlertDialog(this){
				@Override
				public boolean dispatchTouchEvent(MotionEvent ev) {
					GuideViewActivity.this.resetInteractiveTimer();
					return super.dispatchTouchEvent(ev);
				}
			};
		}
		// Only the cancel button closes the balloon, so the popup map entry and the remote
		// closePopup always stay in step with it.
		dialog.setCanceledOnTouchOutside(false); // balloonの外部をタッチしても閉じないようにする
		dialog.setView(container);
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (meetingManager.isSendable()){
					meetingManager.sendWs("closePopup", getContentId(), pageidx, objectId, null);
				}
				
				dialog.dismiss();
				objectIdPopupMap.remove(objectId);
			}
		});
		dialog.show();
		
		// Registered after show, so closePopup can cancel the dialog when a remote closePopup or a
		// page move arrives.
		objectIdPopupMap.put(objectId, dialog);
	}

	/**
	 * 
	 * <p> メール転送処理 </p>
	 * 
	 * @param subject 件名
	 * @param email Mail Address
	 */
	
	private void sendEmail(String subject, String email) {
		Logger.d(TAG, "sendEmail:" + email);
		Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SEND);

		// The rfc822 type asks for mail apps. The recipient, subject and fixed body text are
		// passed as extras.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.email_body));
		startActivity(emailIntent);
	}

	/**
	 * 
	 * <p> 指定ページがブックマークに追加されているかをチェック </p>
	 * 
	 * @return 追加済みならtrue
	 */

	private boolean isExistBookmark(int pageNumber) {
		// Any failure shows the message as a toast and reports that the page is not bookmarked.
		try {
			return bookmarkLogic.isExsitContentBookmark(getContentId(), pageNumber);
		} catch (Exception e) {
			Logger.d("ABVException getAllContentList", e.getMessage());
			handleErrorMessageToast(e.getMessage());
			return false;
		}
	}

	/**
	 * 
	 * <p> ブックマーク一覧表示 </p>
	 * 
	 */

	private void showBookmarkDialog() {
		int count = 0;
		try {
			final ContentBookmarkAdapter adapter = new ContentBookmarkAdapter(this, getContentId(), mContentJSON.isPdf());
			
			// The dialog is shown only when bookmarks exist. Picking another page jumps there, and
			// both the pick and close dismiss it.
			count = adapter.getCount();
			if (count > 0) {
				final ABookAlertDialog bookmakDialog = AlertDialogUtil.createAlertDialog(this, R.string.bookmark);

				bookmakDialog.setAdapter(adapter, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						final int pageNum = adapter.getItem(position).pageNum;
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
			Logger.e(TAG, "ABVBookmarkAdapter error.", e);
		}
		// No bookmarks, or an adapter IOException, leaves count at 0 and shows the L111 error
		// dialog.
		if (count == 0) {
			errorMessageDialog(this, R.string.bookmark, ErrorCode.L111);
		}
	}

	/**
	 * 
	 * <p> テキスト内容表示 </p>
	 * 
	 * @param pageNumber 指定ページ数
	 */
	private void showTextDialog(final int pageNumber) {
		
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mainLayout.setGravity(Gravity.CENTER);
		
		final WebView webView = new WebView(this);
		// Stored page text is one-based, hence pageNumber + 1. A null result leaves the web view
		// empty, and copying then places null text.
		final String pageText = contentPageDao.getContentPageText(getContentId(), pageNumber + 1);
		if(pageText != null){
			// CRLF and LF line breaks become HTML breaks so the text keeps its lines in the web
			// view.
			String text = pageText.replaceAll("(\r\n|\n)", "<br />");
			webView.loadDataWithBaseURL("string12345", text, "text/html", "UTF-8", null);
			Logger.d(TAG, "page Text : "+text);
		}
		
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int dialogWidth = 0;
		int dialogHeight = 0;
		// The dialog is sized from the shorter screen side: 80 % width and a 30 % minimum height.
		// Example: a 1080 px short side gives 864×324.
		if(displayMetrics.widthPixels > displayMetrics.heightPixels){
			dialogWidth = (int) (displayMetrics.heightPixels * 0.8);
			dialogHeight = (int) (displayMetrics.heightPixels * 0.3);
		}else{
			dialogWidth = (int) (displayMetrics.widthPixels * 0.8);
			dialogHeight = (int) (displayMetrics.widthPixels * 0.3);
		}
		webView.setMinimumHeight(dialogHeight);
		mainLayout.addView(webView, new LinearLayout.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		final ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this,R.string.page_copy);
		dialog.setView(mainLayout);
		
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.setPositiveButton(R.string.page_all_copy, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ClipboardUtil.setText(getApplicationContext(),pageText);
				Logger.d(TAG, "コピーされた内容 : " + pageText);
				ABVToastUtil.showMakeText(getApplicationContext(), R.string.text_copy_all, Toast.LENGTH_LONG);
				dialog.dismiss();
			}
		});
		showAlertDialog(dialog);
		// Cancel (Back or touch outside) stops loading and frees the web view's memory.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				webView.stopLoading();
				webView.clearView();
				webView.freeMemory();
			}
		});
	}

	/**
	 * The search dialog is created once and reused. A non-blank word is trimmed and stored, the
	 * result list is cleared, and the L115 message dialog is shown.
	 */
	private void showSearchListDialog(String s) {
		Logger.v(TAG, "showSearchListDialog: searchKeyword=%s", s);
		if(mSearchDialog == null){
			mSearchDialog = createSearchDialog(s);
		}
		
		// Blank or whitespace-only input leaves mSearchWord and the list unchanged.
		if (!StringUtil.isNullOrWhiteSpace(s)){
			mSearchWord = s.trim();
			PdfThumbnailProvider imageProvider = new PdfThumbnailProvider(getApplicationContext(), mFoxitPdfCore, getContentId(), isNormalSize());
			imageProvider.setPdfImageProvider(mPdfImageProvider);
			imageProvider.setIsLandscape(isLandscapeView);
			ListView listView = (ListView) mSearchDialog.findViewById(R.id.result_list);
			errorMessageDialog(this, R.string.search, ErrorCode.L115);
			listView.setAdapter(null);
		}
		if (!mSearchDialog.isShowing()) {
			mSearchDialog.show();
		}
		
		setToolbarVisable(false);
	}

	/**
	 * Both the Enter key (on key up) and the search button re-enter showSearchListDialog and hide
	 * the soft keyboard when a view has focus.
	 */
	private Dialog createSearchDialog(String s) {
		final Dialog searchDialog = new Dialog(this);
		searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		searchDialog.setContentView(R.layout.ac_content_view_search);

		final ABVEditText editText = (ABVEditText) searchDialog.findViewById(R.id.edt_search);
		editText.setText(s);
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER){
					String search = editText.getText().toString();
					showSearchListDialog(search);
					InputMethodManager imeManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					if(searchDialog.getCurrentFocus() != null){
						imeManager.hideSoftInputFromWindow(searchDialog.getCurrentFocus().getWindowToken(), 0);
					}
					return true;
				}
				return false;
			}
		});
		
		Button search = (Button) searchDialog.findViewById(R.id.search_button);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String search = editText.getText().toString();
				showSearchListDialog(search);
				InputMethodManager imeManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if(searchDialog.getCurrentFocus() != null){
					imeManager.hideSoftInputFromWindow(searchDialog.getCurrentFocus().getWindowToken(), 0);
				}
			}
		});

		Button close = (Button) searchDialog.findViewById(R.id.close_button);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchDialog.dismiss();
				// Closing with an empty field after a search clears the stored word and list, then
				// rebuilds the current page's neighbourhood through forceJumpToPage.
				if (StringUtil.isNullOrEmpty(editText.getText().toString()) && !StringUtil.isNullOrEmpty(mSearchWord)) {
					mSearchWord = null;
					ListView listView = (ListView) mSearchDialog.findViewById(R.id.result_list);
					listView.setAdapter(null);
					forceJumpToPage(mCurrentPageNumber);
				}
			}
		});

		return searchDialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// The last viewed page is saved on each pause as well as in finish.
		contentDao.updateLastViewedPage(getContentId(), mCurrentPageNumber);
		
		// Sound keeps playing when a browser opened by this viewer caused the pause. Video stops
		// in both cases.
		if (preViewFlg) {
			stopVideo();
		} else {
			stopVideo();
			stopSound();
		}
	}

	/**
	 * Applies a meeting command. Marking is closed for non-marking commands, the page is checked
	 * and synced, and the command type is dispatched. Invalid page numbers stop the command.
	 */
	@Override
	public void performRemoteEvent(JSONObject data) {
		Logger.v(TAG, "[performRemoteEvent] %s : %s", data, objectIdPopupMap);
		String type = data.getString("cmd");
		long remoteContentId = JsonUtil.getLong(data, "contentId");
		final int remotePageNumber = JsonUtil.getInt(data, "pageNumber");
		long remoteObjectId = JsonUtil.getLong(data, "objectId", 0L);
		// An open marking layout is closed for every command except marking, so page changes and
		// actions from the presenter are not drawn over.
		if (isMarking && !type.equals("marking")) {
			closeMarkingLayout();
		}
		// An "open" command only goes on when its contentId is -1. Any other content id ends
		// processing here.
		if(type.equals("open")){
			if(remoteContentId != -1) return;
		}
		if(remotePageNumber >= mAllPageCount || remotePageNumber < 0){
			Logger.e(TAG, "Invalid Page number : "+remotePageNumber);
			return;
		}
		// movePage closes every popup before jumping. Other commands first bring this viewer to
		// the command's page.
		if (type.equals("movePage")) {
			movePage(remotePageNumber);
			return;
		}else {
			if(remotePageNumber != mCurrentPageNumber){
				movePage(remotePageNumber);
			}
			if (type.equals("action")) {
				// A registered view is clicked as if tapped. Otherwise a mount video with the
				// object id is started, and the method then returns.
				View targetView = objectIdButtonMap.get(remoteObjectId);
				if(targetView == null){
					VideoMountAction videoMountAction = findVideoMountAction(remotePageNumber, remoteObjectId);
					if(videoMountAction != null){
						performRemoteMountVideo(videoMountAction, "START", 0, false, false);
					}
					Logger.e(TAG, "[performRemoteEvent] targetView not found. remoteObjectId="+remoteObjectId);
					return;
				}
				Logger.v(TAG, "[performRemoteEvent] perform click. remoteObjectId=%s targetView=%s", remoteObjectId, targetView);
				targetView.performClick();
			} else if (type.equals("linkUrlAction")) {
				String remoteUrl = JsonUtil.getString(data, "url");
				boolean remoteBrowser = JsonUtil.getBoolean(data, "browser", false);
				String urlBrowserType = remoteBrowser ? "1" : "0";
				showWebView(remoteUrl, urlBrowserType, remotePageNumber, 0, -1);
			}else if(type.equals("3DViewAction")){
				String fileName = JsonUtil.getString(data, "fileName");
				String cacheDirPath = ABVEnvironment.getInstance().getContentCacheDirectoryPath(remoteContentId);
				String imagePath= cacheDirPath + "/" + fileName;
				// The file name is joined to the content cache directory, and the result must stay
				// inside it. A name with "../" that resolves elsewhere is rejected.
				if(!isPathInDirectory(cacheDirPath, imagePath)){
					Logger.e(TAG, "[performRemoteEvent] invalid fileName. fileName="+fileName);
					return;
				}
				int pageidx=getPageContentArrayIndex(remotePageNumber);
				if(pageidx == -1){
					Logger.e(TAG, "[performRemoteEvent] pageidx not found. pageNumber="+remotePageNumber);
					return;
				}
				int remoteIndex = -1;
				for(Action3DImageView view: mPageActionList.get(pageidx).array3DImage){
					if(view.getObjectId() == remoteObjectId){
						remoteIndex = view.getIndex();
						break;
					}
				}
				if(remoteIndex == -1){
					Logger.e(TAG, "[performRemoteEvent] index not found. remoteObjectId="+remoteObjectId);
					return;
				}
				mPageActionList.get(pageidx).array3DImage.get(remoteIndex).setCurrentImagePath(imagePath);
			} else if (type.equals("movieAction")){
				String movieType = JsonUtil.getString(data, "type");
				// playTime is in seconds. performRemoteMountVideo and performRemoteFullVideo
				// multiply by 1000, and negative values mean no seek.
				int playTime = JsonUtil.getInt(data, "playTime");
				Boolean isFullScreen = JsonUtil.getBoolean(data ,"isFullScreen");
				final VideoMountAction mountAction = findVideoMountAction(remotePageNumber, remoteObjectId);
				if(mountAction != null){
					performRemoteMountVideo(mountAction, movieType, playTime, isFullScreen, false);
				}else{
					Object popup = objectIdPopupMap.get(remoteObjectId);
					if(popup instanceof VideoMountAction){
						performRemoteMountVideo((VideoMountAction) popup, movieType, playTime, isFullScreen, true);
					}else if(popup instanceof FullVideoView){
						performRemoteFullVideo((FullVideoView) popup, movieType, playTime);
					}else{
						Logger.e(TAG, "[performRemoteEvent] target video not found. remoteObjectId="+remoteObjectId);
					}
				}
			} else if (type.equals("questionnaireAction")) {
				Float alpha = JsonUtil.getFloat(data, "alpha");
				// Alpha arrives as 0..1 and is scaled to 0..255. Example: 0.5 gives 127.
				if(alpha != null) enqueteLayout.setAlpha((int)(alpha * 255));
				
				Boolean isBigSize = JsonUtil.getBoolean(data, "isBigFontSize");
				if(isBigSize != null){
					if(isBigSize) {enqueteLayout.setFontBig();}
					else {enqueteLayout.setFontSmall();}
				}
				
				Boolean isRight = JsonUtil.getBoolean(data, "isRight");
				Logger.v(TAG, "isNormalSize: %s", isNormalSize());
				// Left or right placement applies only on larger screens. On normal-size screens
				// the enquete is always full screen.
				if(isRight != null && !isNormalSize()){
					if(isRight){enqueteLayout.right();}
					else {enqueteLayout.left();}
				}
			}else if(type.equals("marking")){
				peformRemoteMarking(data);
			}else if(type.equals("closePopup")){
				closePopup(remoteObjectId);
			}else if(type.equals("cursorMode")){
				Boolean isCursorMode = JsonUtil.getBoolean(data, "isCursorMode");
				// Turns remote cursor drawing on or off. A cursor command also turns it on.
				mMainLayout.setRemoteDraw(isCursorMode);
			}else if(type.equals("cursor")){
				Float remoteX = JsonUtil.getFloat(data, "x");
				Float remoteY = JsonUtil.getFloat(data, "y");
				if(remoteX != null && remoteY != null){
					mMainLayout.setRemoteDraw(true);
					mMainLayout.drawRemoteCursor(remoteX, remoteY);
				}
			}else if(type.equals("zoom")){
				Float remoteX = JsonUtil.getFloat(data, "x");
				Float remoteY = JsonUtil.getFloat(data, "y");
				Float remoteScale = JsonUtil.getFloat(data, "scale");
				if(remoteX != null && remoteY != null && remoteScale != null){
					// Rebuilds the presenter's zoom from authoring coordinates. Scale first, then
					// translate by the position times the authoring scale plus the page margin.
					ZoomRelativeLayout targetRelativeLayout = mShowPageLayout.get(mCurrentPageNumber);
					ZoomRelativeLayout.ViewMargin margin = targetRelativeLayout.getContentPageMargin();
					Matrix matrix = new Matrix();
					matrix.postScale(remoteScale, remoteScale);
					// Example: x=100 at authoring scale 1.5 with a left margin of 40 translates by
					// 190 px.
					matrix.postTranslate(remoteX * targetRelativeLayout.getAuthoringScale() + margin.left, remoteY * targetRelativeLayout.getAuthoringScale() + margin.top);
					targetRelativeLayout.setZoomMatrix(matrix);
				}
			}else{
				Logger.e(TAG, "Not Implemented Command. "+type);
			}
		}
	}
	private boolean isPathInDirectory(String baseDir, String path){
		try{
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator keeps a sibling such as "/a/bc" from passing as inside
			// "/a/b". A canonicalisation failure counts as outside.
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}catch(IOException e){
			Logger.e(TAG, "getCanonicalPath failed.", e);
			return false;
		}
	}
	/**
	 * Returns the mount video with the object id on the given page, or null when the page is not
	 * built or no match exists.
	 */
	private VideoMountAction findVideoMountAction(int page, long remoteObjectId){
		int pageidx=getPageContentArrayIndex(page);
		if(pageidx == -1){
			Logger.w(TAG, "[performRemoteEvent] pageidx not found. pageNumber="+page);
		}else{
			for(VideoMountAction videoMountAction: mPageActionList.get(pageidx).arrayVideoMount){
				if(videoMountAction.getObjectId() == remoteObjectId){
					return videoMountAction;
				}
			}
		}
		return null;
	}
	/** リモートからマーキングJsonが送られてきた場合の処理 */
	private void peformRemoteMarking(final JSONObject json) {
		// Any action other than VISIBLE or INVISIBLE opens the local marking layout first, so the
		// drawing, clearing, saving or ending has a layout to act on.
		String action = JsonUtil.getString(json, "action");
		if (!isMarking && !action.equals("INVISIBLE") && !action.equals("VISIBLE")) {
			showMarkingLayout();
		}
		// The action runs on a later handler pass, after the layout opened above has been added.
		handler.post(new Runnable() {
			@Override
			public void run() {
				String action = JsonUtil.getString(json, "action");
				switch (action) {
				case "DRAW":
					draw(json);
					break;
				case "CLEAR":
					mMarkingLayout.clear();
					break;
				case "SAVE":
					if (JsonUtil.getInt(json, "share")==1) {
						mMarkingLayout.chairmanMarkingShareFlag = true;
					}else{
						mMarkingLayout.chairmanMarkingShareFlag = false;
					}
					mMarkingLayout.saveClose();
					break;
				case "END":
					closeMarkingLayout();
					break;
				case "VISIBLE":
					setMarkingViewVisibility(true);
					break;
				case "INVISIBLE":
					setMarkingViewVisibility(false);
					break;
				}
			}
		});
	}
	/**
	 * Remote strokes arrive in authoring coordinates. They are scaled by the marking layout's
	 * drawable width over the page width.
	 */
	private void draw(final JSONObject data){
		int pageWidth;
		if(mContentJSON.isPdf() && this.mPageInfoJSON == null){
			pageWidth = mBaseFileSize.width;
		}else if(mContentJSON.isPdf()){
			PageInfoJSON.PageInfoJSONData pageInfoJSONData = this.mPageInfoJSON.getPageData(mCurrentPageNumber);
			pageWidth = pageInfoJSONData.pageWidth;
		}else{
			pageWidth = mContentJSON.getWidth();
		}
		try{
			if(mMarkingLayout != null){
				// Example: a 1080 px layout with no margins and a page width of 768 gives 1.40625.
				float scale = (float) (mMarkingLayout.getWidth() - mMarkingLayout.margin.left - mMarkingLayout.margin.right) / pageWidth;
				MarkingJson markingJson = new MarkingJson(data, scale);
				mMarkingLayout.drawRemoteMarkig(markingJson);
			}
		}catch(JSONException e){
			Logger.e(TAG, e);
			return;
		}
	}
	/**
	 * Applies a remote START or PAUSE, an optional seek, and an optional full-screen change to a
	 * mount or popup video.
	 */
	private void performRemoteMountVideo(VideoMountAction videoMountAction, String movieType, int playTime, Boolean isFullScreen, boolean isPopup){
		if(movieType != null){
			if(movieType.equals("START")){
				// A prepared video is resumed. An unprepared inline video is started from its
				// file, while a popup video gets one second to prepare before resuming.
				if(videoMountAction.isPrepared()){
					videoMountAction.pauseAfterStartVideo();
				}else {
					if(!isPopup){
						videoMountAction.start(videoMountAction.getVideoFile(), 0);
					}else{
						// The sleep blocks the calling thread for one second. An interrupt is
						// ignored.
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {}
						if(videoMountAction.isPrepared()){
							videoMountAction.pauseAfterStartVideo();
						}
					}
				}
			}else if(movieType.equals("PAUSE")){
				videoMountAction.pauseVideo();
			}
		}
		// Seeks only when prepared and playTime is not negative. Example: 12 seconds seeks to
		// 12000 ms.
		if(videoMountAction.isPrepared() && playTime >= 0){
			videoMountAction.seekTo(playTime * 1000);
		}
		if(isFullScreen != null){
			if(isFullScreen){
				isVideoMax = true;
				mPageScrollView.setVideoMaxFlag(true);
				setToolbarVisable(false);
				// Full screen hides every other surface on the page. The video's own index is
				// excluded from the change list for popups, or from the mount list otherwise.
				if(isPopup){
					stopCurrentPageMountVideo(null, true);
					stopCurrentPageChangeVideo(videoMountAction.getIndex(), true);
				}else{
					stopCurrentPageMountVideo(videoMountAction.getIndex(), true);
					stopCurrentPageChangeVideo(null, true);
				}
				setToolbarVisable(false);
				videoMountAction.showMax();
			}else{
				setSurfaceViewVisible(!isPopup, videoMountAction.getIndex());
				videoMountAction.showDefault();
			}
		}
	}
	
	/**
	 * START restarts and PAUSE pauses the full-screen player. A non-negative playTime then jumps
	 * there in milliseconds.
	 */
	private void performRemoteFullVideo(FullVideoView popup, String movieType, int playTime){
		if(movieType != null){
			if(movieType.equals("START")){
				popup.restartVideo();
			}else if(movieType.equals("PAUSE")){
				popup.pauseVideo();
			}
		}
		if(playTime >= 0){
			popup.jump(playTime * 1000);
		}
	}
	
	/**
	 * Every open popup is closed before jumping, so nothing from the old page stays on screen.
	 */
	private void movePage(int pageNumber){
		for(Long objectId: objectIdPopupMap.keySet()){
			closePopup(objectId);
		}
		jumpToPage(pageNumber);
	}
	
	/**
	 * Closes the popup stored under the object id, whatever kind it is, and removes its entry.
	 * Unknown ids do nothing.
	 */
	private void closePopup(long remoteObjectId){
		Object popup = objectIdPopupMap.get(remoteObjectId);
		if(popup != null){
			Logger.v(TAG, "objectId=%s popup=%s", remoteObjectId, popup);
			// EnqueteLayout and FullVideoView are views, so they are checked before the general
			// View case, which would otherwise only hide them.
			if(popup instanceof EnqueteLayout){
				((EnqueteLayout) popup).close();
			}else if(popup instanceof FullVideoView){
				((FullVideoView) popup).close();
				fullVideoView = null;
			}else if(popup instanceof View){
				((View) popup).setVisibility(View.GONE);
			}else if(popup instanceof AlertDialog){
				((AlertDialog)popup).cancel();
			}
			objectIdPopupMap.remove(remoteObjectId);
		}
	}
	
	/**
	 * <p> マーキングレイアウト表示処理 </p>
	 */
	private void showMarkingLayout(){
		// Orientation is locked while marking and unlocked by closeMarkingLayout, because a
		// rotation would rebuild the views under the marking layer.
		if(isRotatable()){
			setFixedOrientation(true);
		}
		// Does nothing while marking is open. Callers that need a fresh layout close it first.
		if(!isMarking){
			for (MarkingView markingView : mMarkingViewList) {
				if (markingView.getPageNum() == mCurrentPageNumber) {
					markingView.setVisibility(View.GONE);
				}
			}
			
			int pageWidth;
			int pageHeight;
			// Page size comes from the first PDF page when there is no page info, from per-page
			// info for PDFs, and from the content size otherwise.
			if(mContentJSON.isPdf() && this.mPageInfoJSON == null){
				pageWidth = mBaseFileSize.width;
				pageHeight = mBaseFileSize.height;
			}else if(mContentJSON.isPdf()){
				PageInfoJSON.PageInfoJSONData pageInfoJSONData = this.mPageInfoJSON.getPageData(mCurrentPageNumber);
				pageWidth = pageInfoJSONData.pageWidth;
				pageHeight = pageInfoJSONData.pageHeight;
			}else{
				pageWidth = mContentJSON.getWidth();
				pageHeight = mContentJSON.getHeight();
			}
			ZoomRelativeLayout.ViewMargin scaleMargin;
			// A page not yet built gives a null margin to the marking layout.
			if (mShowPageLayout.get(mCurrentPageNumber) == null) {
				scaleMargin = null;
			} else {
				scaleMargin = mShowPageLayout.get(mCurrentPageNumber).getContentPageMargin();
			}
			
			// A new layout gets its page buttons disabled at either end. An existing one only gets
			// its drawing margin updated.
			if(mMarkingLayout == null){
				mMarkingLayout = new MarkingLayout(this, mContentDto, mCurrentPageNumber, pageWidth, pageHeight, scaleMargin, contentLogic, new MarkingLayout.OnMarkingListener() {
					@Override
					public void close() {
						closeMarkingLayout();
					}
				});
				if (mCurrentPageNumber <= 0) {
					mMarkingLayout.setBackPageStatus(false);
				}
				if (mCurrentPageNumber >= mAllPageCount - 1) {
					mMarkingLayout.setNextPageStatus(false);
				}	
			}else {
				mMarkingLayout.setTouchDrawViewMargin(scaleMargin);
			}

			mMarkingLayout.setUnAuthorizedContentListener(this.unAuthorizedContentListener);
			mMarkingLayout.setMovePageListener(this.movePageListener);
			
			// isMarking makes touches bypass the gesture detector and makes Back ask to save.
			isMarking = true;
			setToolbarVisable(false);
			if(tbtnMarking != null) tbtnMarking.setChecked(false);
			
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mMainLayout.addView(mMarkingLayout, layoutParams);
			// The meeting gets a marking START for the current page.
			if (meetingManager.isSendable()){
				JSONObject emitData = new JSONObject();
				emitData.put("action", "START");
				meetingManager.sendWs("marking", contentId, mCurrentPageNumber, null, emitData);
			}
		}
	}
	
	/**
	 * <p> マーキングレイアウト非表示処理  </p>
	 */
	private void closeMarkingLayout(){
		// Removes the layer, checks the toggle again and reloads the stored markings. Clearing
		// mMarkingLayout lets the next showMarkingLayout build a new one.
		mMainLayout.removeView(mMarkingLayout);
		isMarking = false;
		if(tbtnMarking != null) tbtnMarking.setChecked(true);
		for (MarkingView markingView : mMarkingViewList) {
			markingView.reLoad();
		}
		// A null layout is required for showMarkingLayout to build one sized for the page shown
		// then.
		mMarkingLayout = null;
		if(isRotatable()){
			setFixedOrientation(false);
		}
	}
	
	/** アンケートレイアウトの表示 */
	private void showEnqueteLayout(EnqueteWebView webView, final ActionInfoJSON actionInfoJSON) {
		// Shows an enquete as a full-screen layer or a side panel, registers it as a popup, and
		// extends the interactive timer by the enquete allowance.
		isEnqueteOpening=true;
		// A phone-size screen always uses full screen, and other screens only when the action asks
		// for it.
		isEnqueteFullScreen = actionInfoJSON.getFullScreen() == 1 || isNormalSize();
		String enqueteFilePath =this.contentLogic.getHtmleFilePath(this.getContentId(), actionInfoJSON.getEnquete(), isEnqueteFullScreen);
		final Long objectId = actionInfoJSON.getObjectId();
		final long enqueteId = actionInfoJSON.getEnqueteId();
		final int saveAs = actionInfoJSON.getSaveAs();
		
		// A side panel is 340 dp wide. Example: density 3 gives 1020 px.
		final int pixel_width;
		if(isEnqueteFullScreen){
			pixel_width = mDisplaySize.width;
		}else{
			pixel_width = (int) (340 * getResources().getDisplayMetrics().density);
		}
		Logger.d(TAG, "pixel_width=%s density=%s", pixel_width, getResources().getDisplayMetrics().density);
		// The close callback stores the layout when saveAs is 1, clears the enquete flags, removes
		// the layer, tells the meeting and, in interactive mode, relocks the kiosk and restarts
		// the timer.
		enqueteLayout = new EnqueteLayout(this, webView, this.getContentId(), mCurrentPageNumber, actionInfoJSON, enqueteFilePath, pixel_width, isEnqueteFullScreen, new EnqueteLayout.OnWebViewListener() {
			@Override
			public void close() {
				// Only enquetes with saveAs 1 are kept in the static map, under their enquete id.
				if(saveAs == 1){
					enqueteMap.put(enqueteId, enqueteLayout);
				}
				isEnqueteOpening=false;
				isEnquete = false;
				mMainLayout.removeView(enqueteLayout);
				if(meetingManager.isSendable()){
					meetingManager.sendWs("closePopup", getContentId(), mCurrentPageNumber, objectId, null);
				}
				// インタラクティブモードの場合でアンケートが閉じられたらキオスクロックをして
				// タイマーも再設定。
				if(isInteractiveMode){
					// The timer is cleared before it is reset.
					kioskLocker.lock(GuideViewActivity.this);
					//リセットするとタイマーが再始動されてしまうので終了させてから再開
					clearInteractiveTimer();
					resetInteractiveTimer();
				}
			}

			@Override
			public void Left() {
				setToolbarVisable(false);
				mMainLayout.removeView(enqueteLayout);
				RelativeLayout.LayoutParams params = createParam(pixel_width, ViewGroup.LayoutParams.MATCH_PARENT);
				mMainLayout.addView(enqueteLayout, params);
				isEnqueteLeft=true;
				
				if(meetingManager.isSendable()){
					JSONObject remote = new JSONObject();
					remote.put("isRight", false);
					meetingManager.sendWs("questionnaireAction", getContentId(), mCurrentPageNumber, objectId, remote);
				}
			}

			@Override
			public void Right() {
				setToolbarVisable(false);
				mMainLayout.removeView(enqueteLayout);
				RelativeLayout.LayoutParams params = createParam(pixel_width, ViewGroup.LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				mMainLayout.addView(enqueteLayout, params);
				isEnqueteLeft=false;
				
				if(meetingManager.isSendable()){
					JSONObject remote = new JSONObject();
					remote.put("isRight", true);
					meetingManager.sendWs("questionnaireAction", getContentId(), mCurrentPageNumber, objectId, remote);
				}
			}

			@Override
			public void TouchEvent() {
				isSeeking = true;
			}

			@Override
			public void DisallowMovePage() {
				isDisallowMovePage = true;
			}

		});
		// isEnquete blocks single taps and, when full screen, page swipes. The popup map entry
		// lets remote commands and page moves close it.
		isEnquete = true;
		objectIdPopupMap.put(objectId, enqueteLayout);
		setToolbarVisable(false);

		RelativeLayout.LayoutParams params;
		// A side panel goes on the right unless the user last moved it left.
		if(isEnqueteFullScreen){
			params = createParam(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}else{
			params = createParam(pixel_width, ViewGroup.LayoutParams.MATCH_PARENT);
			if(!isEnqueteLeft){
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
		}
		mMainLayout.addView(enqueteLayout, params);
		
		// インタラクティブモードの場合、キオスクロックを解除する
		if(isInteractiveMode){
			kioskLocker.unlock();
		}
		// The timeout becomes the service's mode interval plus the enquete allowance from
		// resources, so answering takes longer to time out.
		resetInteractiveTimer(
				ABVDataCache.getInstance().serviceOption.getModeInterval() +
				getResources().getInteger(R.integer.interactive_timer_enquete),
			false
		);
	}

	/** 
	 * 
	 * <p> ArrayList内の配列番号を取得する </p>
	 * 
	 * @param pageidx ページ数
	 * @return int ArrayList内の配列番号(存在しない場合は-1)
	 */

	private int getPageContentArrayIndex(int pageidx) {
		// Linear search over the built pages. It returns -1 when the page is not built, and
		// callers that index the list directly need that page to exist.
		for (int i = 0; i < mPageActionList.size(); i++) {
			if (mPageActionList.get(i).getPageNumber() == pageidx) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 
	 * <p> 最大化中の動画をデフォルト表示に戻す </p>
	 * 
	 */
	
	private void videoMaxToDefault() {
		// Returns the first visible mount video, or else the first visible change video, to normal
		// size, and shows the other surfaces again.
		isVideoMax = false;
		mPageScrollView.setVideoMaxFlag(false);
		// Uses the current page's entry, which must exist for the page on screen.
		int pageIndex = getPageContentArrayIndex(mCurrentPageNumber);
		ArrayList<VideoMountAction> videoMountList = mPageActionList.get(pageIndex).arrayVideoMount;
		for(int i = 0; i < videoMountList.size(); i++){
			if(videoMountList.get(i).getSurfaceVisibility() == View.VISIBLE){
				videoMountList.get(i).showDefault();
				setSurfaceViewVisible(true, i);
				return;
			}
		}
		ArrayList<VideoMountAction> videoChangeList = mPageActionList.get(pageIndex).arrayVideoChange;
		for(int i = 0; i < videoChangeList.size(); i++){
			if(videoChangeList.get(i).getSurfaceVisibility() == View.VISIBLE){
				videoChangeList.get(i).showDefault();
				setSurfaceViewVisible(false, i);
				return;
			}
		}
	}

	/**
	 * 
	 * <p> 動画座標をデフォルトに戻す </p>
	 * 
	 */
	
	public void setDefaultVideo() {
		// Resets the position of every mount and change video on every built page.
		for(int i = 0; i < mPageActionList.size(); i++){
			for(int j = 0; j < mPageActionList.get(i).arrayVideoMount.size(); j++){
				mPageActionList.get(i).arrayVideoMount.get(j).setDefaultPosition();
			}
			for(int j = 0; j < mPageActionList.get(i).arrayVideoChange.size(); j++){
				mPageActionList.get(i).arrayVideoChange.get(j).setDefaultPosition();
			}
		}
	}
	
	/**
	 * 
	 * <p> スクロール状態をリセットする </p>
	 * 
	 */
	public void resetScrollStatus() {
		// Clears the SCROLL or FLING state, so the next ACTION_UP does not finish a page move.
		mScrollStatus = ScrollStatus.NONE;
	}

	/**
	 * 
	 * <p> タッチスクロールが終了しているかを判定 </p>
	 * 
	 * @return ページが移動しきっている場合はtrue
	 */

	private boolean getTouchScrollPosition() {
		// True only when the scroll offset equals the page's offset. Example: page 3 at width 1080
		// needs scrollX of 3240.
		return (mCurrentPageNumber * mDisplaySize.width) == mPageScrollView.getScrollX();
	}

	/**
	 *
	 * <p>
	 * 連携先コンテンツが有効か
	 * </p>
	 *
	 * @param contentId 連携先コンテンツID
	 * @return boolean true 有効
	 */
	private boolean checkValidContentLink(long contentId) {
		// A link is valid only when the target content is stored locally with type "pdf" or
		// "none".
		ContentDto upContentDto = AbstractDao.getDao(ContentDao.class).getContent(contentId);
		if (upContentDto == null) {
			return false;
		}
		// Any other type, or a missing record, makes the link invalid.
		return ("pdf".equals(upContentDto.contentType) ||
				"none".equals(upContentDto.contentType));
	}
	
	/**
	 * 
	 * <p> コンテンツ詳細ダウンロード完了のコールバック </p>
	 * 
	 * @param notification ダウンロード通知
	 */

	@Override
	public void onDownloadedContentDetail(final HttpDownloadSimpleNotification notification) {
		// A failed download closes the progress popup and shows a storage error for a full device,
		// or L120 otherwise. Success opens the content detail screen.
		if(notification.getDownloadState() == HttpDownloadState.failed){
			handler.post(new Runnable() {
				@Override
				public void run() {
					closeProgressPopup();
					if(ExceptionHandler.isNoSpaceLeftOnDeviceIOException(notification.getError())){
						handleErrorMessageToast(ErrorCode.STORAGE_ERROR);						
					}else{
						handleErrorMessageToast(ErrorCode.L120);
					}
				}
			});
		}else{
			// The current page and link status are passed on, so the detail screen can return
			// here.
			contentDetailActivityMove(getContentId(), GuideViewActivity.class.getName(), mCurrentPageNumber, contentLinkStatus);
		}
	}

	public boolean isEnqueteStatus() {
		return isEnquete;
	}
	public boolean isMarkingStatus() {
		return isMarking;
	}
	private void showEnqueteMessageDialog() {
		ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, R.string.enquete);
		dialog.setMessage(R.string.enquete_alert_marking_message);
		dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	private void showEndToast(){
		// mEndFlg stays true for two seconds after the toast and is then cleared by the delayed
		// runnable.
		ABVToastUtil.showMakeText(this, getString(R.string.end_alert), Toast.LENGTH_SHORT);
		mEndFlg = true;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mEndFlg = false;
			}
		}, 2 * 1000);
	}
	
	/**
	 * 現在のページ数を返す
	 * 
	 * @return
	 */
	@Override
	public int getCurrentPageNumber() {
		return mCurrentPageNumber;
	}

	/**
	 * 画像拡大用のサイズを取得
	 * 
	 * @return
	 */
	public int getLThumViewSize() {
		return mLThumViewSize;
	}
	
	@Override
	protected void releaseInit() {
		// Only sets the finishing flag, which makes onConfigurationChanged skip the UI rebuild
		// during exit.
		mActivityFinishFlg = true;
	}

	/** ズーム位置をリモートに送信する */
	public void callZoomAction(float x, float y, float scale, float width, float height) {
		// Sends the zoom in authoring coordinates. Screen points are reduced by the page margin
		// and divided by the unzoomed scale, which is view size over zoom over page size.
		if(meetingManager.isSendable()){
			ZoomRelativeLayout.ViewMargin margin = mShowPageLayout.get(mCurrentPageNumber).getContentPageMargin();
			PageInfoJSON.PageInfoJSONData pageInfoJSONData = mPageInfoJSON != null ? mPageInfoJSON.getPageData(mCurrentPageNumber) : null;
			// Example: width 1080 at scale 2 with page width 768 gives 0.703.
			float scaleX = width / scale / (pageInfoJSONData != null ? pageInfoJSONData.pageWidth : mBaseFileSize.width);
			float scaleY = height / scale / (pageInfoJSONData != null ? pageInfoJSONData.pageHeight : mBaseFileSize.height);
			// With x=540 and margin 0, x becomes 768 authoring units.
			float remoteX = (x - margin.left) / scaleX;
			float remoteY = (y - margin.top) / scaleY;
			Logger.d(TAG, "callZoomAction:x=%s, y=%s, scale=%s", remoteX, remoteY, scale);
			JSONObject remote = new JSONObject();
			remote.put("x", remoteX);
			remote.put("y", remoteY);
			remote.put("scale", scale);
			meetingManager.sendWs("zoom", getContentId(), mCurrentPageNumber, null, remote);
		}
	}

	/** ズームのログを記録する */
	public void callZoomLog(double dx, double dy, String zoomData) {
		// Logs pan distances in authoring units. Screen deltas are divided by the page's authoring
		// scale, and nothing is logged if the page is not built.
		ZoomRelativeLayout zoomRelativeLayout = mShowPageLayout.get(mCurrentPageNumber);
		if (zoomRelativeLayout == null) {
			Logger.e(TAG, "zoomRelativeLayout is null");
			return;
		}
		// Example: dx=150 at scale 1.5 logs 100.
		double authoringDx = dx / zoomRelativeLayout.getAuthoringScale();
		double authoringDy = dy / zoomRelativeLayout.getAuthoringScale();
		Logger.d(TAG, "callZoomLog dx:" + authoringDx + ",dy:" + authoringDy);
		ContentLogUtil.getInstance().insertZoomLog(contentId, readingLogId, mCurrentPageNumber, authoringDx, authoringDy, zoomData);
	}

	private void showPDFIndexkDialog() {
	}
	
	/**
	 * The root layout draws a cursor image over all children, either at the local touch in cursor
	 * mode or at the presenter's position when remote drawing is on.
	 */
	private class MmainLayout extends RelativeLayout{
		private boolean isTouching;
		private boolean isRemoteDraw;
		private float mX, mY;
		private Bitmap bitmap;
		private float bitmapW , bitmapH;

		public MmainLayout(Context context) {
			super(context);
			// The cursor image is decoded once per layout. Half its width and height are kept for
			// centring.
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cursor);
			bitmapW = bitmap.getWidth() / 2;
			bitmapH = bitmap.getHeight() / 2;
		}
		
		/**
		 * Children are drawn first, so the cursor is painted over the pages and toolbars.
		 */
		@Override
		protected void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);
			
			// Drawn 20 dp above the point, so the finger does not hide it.
			if((isTouching && isCursorModeEnable()) || isRemoteDraw){
				canvas.drawBitmap(bitmap, mX - bitmapW, mY - bitmapH - convertDensitySize(20), null);
			}
		}

		/**
		 * Tracks the touch point on down and move and redraws. On up it only redraws. When the
		 * local cursor is shared, the point is sent to the meeting.
		 */
		public void drawCursor(int action, float x, float y) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				isTouching = true;
				mX = x;
				mY = y;
				invalidate();
				break;

			case MotionEvent.ACTION_MOVE:
				isTouching = true;
				mX = x;
				mY = y;
				invalidate();
				break;

			case MotionEvent.ACTION_UP:
				invalidate();
				break;
			}
			// The point is sent only in cursor mode with the slide toggle unchecked and a sendable
			// meeting.
			if(isCursorModeEnable() && slide != null && !slide.isChecked() && meetingManager.isSendable()){
				ZoomRelativeLayout zoomRelativeLayout = mShowPageLayout.get(mCurrentPageNumber);
				if (zoomRelativeLayout == null) {
					Logger.e(TAG, "zoomRelativeLayout is null");
					return;
				}
				Logger.v(TAG, "AuthoringScale : " + zoomRelativeLayout.getAuthoringScale());
				
				JSONObject remote = new JSONObject();
				if(getMargin() != null){
					// Converts to authoring units by taking away the half-image offset and page
					// margin, then dividing by the authoring scale. If the page has no margin, an
					// empty object is sent.
					remote.put("x", (mX - bitmapW - getMargin().left) / zoomRelativeLayout.getAuthoringScale());
					remote.put("y", (mY - bitmapH - getMargin().top) / zoomRelativeLayout.getAuthoringScale());
				}
				meetingManager.sendWs("cursor", getContentId(), mCurrentPageNumber, null, remote);
			}
		}
		/**
		 * Inverse of drawCursor: authoring units times the page's scale, plus the half-image
		 * offset and margin.
		 */
		public void drawRemoteCursor(float x, float y){
			Logger.v(TAG, "drawRemoteCursor x=%s y=%s", x, y);
			// Ignored during a rotation rebuild or when remote drawing is off.
			if (!onCreateFinish || !isRemoteDraw) {
				return;
			}
			ZoomRelativeLayout zoomRelativeLayout = mShowPageLayout.get(mCurrentPageNumber);
			if (zoomRelativeLayout == null) {
				Logger.e(TAG, "zoomRelativeLayout is null");
				return;
			}
			Logger.v(TAG, "AuthoringScale : " + zoomRelativeLayout.getAuthoringScale());
			if(getMargin() != null){
				// Example: x=100 at scale 1.5 with a margin of 40 and a half-width of 16 gives
				// 206.
				mX = x * zoomRelativeLayout.getAuthoringScale() + bitmapW + getMargin().left;
				mY = y * zoomRelativeLayout.getAuthoringScale() + bitmapH + getMargin().top;
			}
			invalidate();
		}
		public void setRemoteDraw(boolean isRemoteDraw){
			this.isRemoteDraw = isRemoteDraw;
		}
		private ZoomRelativeLayout.ViewMargin getMargin(){
			ZoomRelativeLayout zoomRelativeLayout = mShowPageLayout.get(mCurrentPageNumber);
			return zoomRelativeLayout != null ? zoomRelativeLayout.getContentPageMargin() : null;
		}
	}

	/**
	 * Fits a PDF page into the editor viewport for its orientation. The result is the page size in
	 * authoring units.
	 */
	private static class PDFAuthoringSize{
		/**
		 * Portrait pages fit 768×1004 and landscape pages fit 1024×748. Square pages count as
		 * portrait.
		 */
		private static final float EDIT_VIEW_PORT_WIDTH = 768;
		private static final float EDIT_VIEW_PORT_HEIGHT = 1004;
		private static final float EDIT_VIEW_LAND_WIDTH = 1024;
		private static final float EDIT_VIEW_LAND_HEIGHT = 748;
		
		public float width;
		public float height;
		
		public PDFAuthoringSize(Size pageSize) {
			float width;
			float height;
			// Only a page wider than it is tall uses the landscape viewport.
			if (pageSize.width > pageSize.height) {
				width = EDIT_VIEW_LAND_WIDTH;
				height = EDIT_VIEW_LAND_HEIGHT;
			} else {
				width = EDIT_VIEW_PORT_WIDTH;
				height = EDIT_VIEW_PORT_HEIGHT;
			}
			
			// The smaller ratio keeps the whole page inside. Example: 842×595 gives min(1.216,
			// 1.257) = 1.216, so 1024×723.6.
			float scale = Math.min(width / pageSize.width, height / pageSize.height);
			this.width = scale * pageSize.width;
			this.height = scale * pageSize.height;
		}
	}
}

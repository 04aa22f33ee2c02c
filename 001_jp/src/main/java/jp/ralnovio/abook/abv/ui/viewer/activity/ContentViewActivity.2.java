/*
 * Shows paged content as full-screen page views placed side by side in a horizontal scroll view,
 * and adapts its toolbars and overlay to the current remote-meeting state. A configuration change
 * tears down the whole view tree and calls onCreateUIProcess again. That method sizes the screen,
 * builds the layouts, toolbar, seek bar and remote overlay, then calls addFirstPages.
 * addFirstPages picks the start page, scrolls to it and loads the neighbouring pages. touchFlg is
 * shared by two asynchronous callbacks and stays set until both of them have run.
 */
package jp.ralnovio.abook.abv.ui.viewer.activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.util.ArrayList;
import java.util.List;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ActionInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ContentJSON;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.cl.helper.PreferenceHelper;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.common.appinfo.options.Options;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.common.view.ABVPopupListWindow;
import jp.ralnovio.abook.abv.ui.common.vo.Size;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.FoxitPdfCore;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PdfImageProvider;
import jp.ralnovio.abook.abv.ui.viewer.view.EnqueteLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.EnqueteWebView;
import jp.ralnovio.abook.abv.ui.viewer.view.FullVideoView;
import jp.ralnovio.abook.abv.ui.viewer.view.MarkingView;
import jp.ralnovio.abook.abv.ui.viewer.view.PageScrollView;
import jp.ralnovio.abook.abv.ui.viewer.view.ProjectTaskLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.ThumbnailSeekBarLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.ZoomRelativeLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.action.PageActionList;
import org.json.adf.JSONException;

/**
 * Most view fields are recreated on every rebuild, so a reference held across
 * onConfigurationChanged points at a discarded view.
 */
public class ContentViewActivity extends ABVContentViewActivity {
	/** 全ページ数 */
	private int mAllPageCount = 1;

	/** マーキング Flag */
	private boolean isMarking = false;

	/** マーキング Layout */
	private List<MarkingView> mMarkingViewList;

	/** PageActionList */
	private ArrayList<PageActionList> mPageActionList;

	/** SharedPreference */
	private SharedPreferences pref;

	/** 縦横の大きさ比較 */
	private boolean isLandscapeView;

	/** ツールバーのボタン */
	private ImageButton mExitBtn, mHistoryBtn, mBtnMeetingRoomSetting, mBtnRemoteStart;
	/**
	 * Shown only while cursor mode is enabled; initCursorModeOff checks it to force slide mode.
	 */
	private ToggleButton slide;
	/**
	 * mToolBar is hidden by limitViewer; subscriberToolBar lives inside overlapLayout and is
	 * toggled by tapping the overlay.
	 */
	private View mToolBar, subscriberToolBar;

	/** メインレイアウト */
	private MmainLayout mMainLayout;

	/** コンテンツレイアウト */
	private RelativeLayout mContentWrapLayout;

	/** コンテンツビュー追加フラグ */
	private boolean addPageViewFinish, smoothScrollToFinish;

	/** ページス切り替えのスクロールビュー */
	private PageScrollView mPageScrollView;

	/** 最小処理長さ */
	private float mMinDistance;

	/** 動画最大化Flag */
	private boolean isVideoMax = false;

	/** 動画ビュー */
	private FullVideoView fullVideoView;

	/** アンケートLayout */
	private EnqueteLayout enqueteLayout;

	/** アンケートFlag */
	private boolean isEnquete = false;

	/** ContentDto */
	private ContentDto mContentDto;

	/** ContentJSON */
	private ContentJSON mContentJSON;

	/** ページ追加中フラグ */
	private boolean touchFlg = false;

	/** ページBGM再生フラグ */
	private boolean pageBgmFlg = false;

	/** シークバーレイアウト */
	private ThumbnailSeekBarLayout mSeekBarLayout;

	/** ページナンバーレイアウト */
	private RelativeLayout mPageNumberLayout;

	/** 複数ページフラグ */
	private boolean hasMultiPages;

	/** 大型サムネイルViewサイイズ */
	private int mLThumViewSize;

	/** FoxitPdfCore */
	private FoxitPdfCore mFoxitPdfCore = null;

	/** PdfImageProvider */
	private PdfImageProvider mPdfImageProvider = null;

	/** 画面回転終了フラグ */
	private boolean onCreateFinish = false;

	/** リモート時のオーバーレイ */
	private RelativeLayout overlapLayout;

	/** 案件 */
	private ProjectTaskLayout projectTaskLayout;

	/** 案件を開いたかどうか。 */
	private boolean isOpenedProjectTask = false;

	/** 表示中のページレイアウト */
	private SparseArray<ZoomRelativeLayout> mShowPageLayout = new SparseArray<>();

	/** アンケート表示中フラグ */
	public boolean isEnqueteOpening = false;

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
}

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
package jp.ralnovio.abook.abv.ui.viewer.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import jp.ralnovio.abook.abv.bl.acms.client.json.DownloadedContentInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ContentJSON;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.cl.environment.DeviceInfo;
import jp.ralnovio.abook.abv.cl.util.ContentLogUtil;
import jp.ralnovio.abook.abv.launcher.android.PDFFileProvider;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.helper.ABVViewUnbindHelper;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PDFPageView;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PdfImageProvider;
import jp.ralnovio.abook.abv.ui.viewer.view.EnqueteLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.FullVideoView;
import jp.ralnovio.abook.abv.ui.viewer.view.MarkingLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.MarkingView;
import jp.ralnovio.abook.abv.ui.viewer.view.PageScrollView;
import jp.ralnovio.abook.abv.ui.viewer.view.ThumbnailSeekBarLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.ZoomRelativeLayout;
import jp.ralnovio.adf.util.DateTimeUtil;
import org.json.adf.JSONObject;

/**
 * The flags isMarking, isEnquete, isVideoMax, isInteractiveMode and mScaleFlg choose which branch
 * touch, tap and back key handling take, so each must reflect the current mode.
 */
public class ContentViewActivity extends ABVContentViewActivity {

	/**
	 * Both detectors are fed from dispatchTouchEvent. The scale detector sees every event not
	 * diverted by marking or maximized video, and the gesture detector sees events only while
	 * mScaleFlg is false.
	 */
	private GestureDetector mActivityGestureDetector;
	private ScaleGestureDetector mActivityScaleDetector;

	/**
	 * dispatchTouchEvent acts only on SCROLL, at ACTION_UP, and then resets the status to NONE.
	 */
	enum ScrollStatus {
		NONE,
		SCROLL,
		FLING
	}

	/**
	 * Set to the current time whenever a secondary finger lifts (ACTION_POINTER_UP); it starts at
	 * the activity's construction time.
	 */
	private long mFromOverEventPointTime = System.currentTimeMillis();

	/**
	 * Paused at the start of each touch event and resumed in its finally block, then cancelled in
	 * onDestroy; every use checks for null first.
	 */
	private PdfImageProvider mPdfImageProvider = null;

	// 塗り関連
	private MarkingLayout mMarkingLayout;
	/**
	 * Iterated by setMarkingViewVisibility and setToolbarVisable, so it must be assigned before
	 * either runs.
	 */
	private List<MarkingView> mMarkingViewList;
	private ToggleButton tbtnMarking;

	/**
	 * While true, touches reach the views unaltered, and the back key opens the marking save
	 * dialog instead of leaving.
	 */
	private boolean isMarking = false;

	// アンケート関連
	private boolean isEnquete = false;
	private EnqueteLayout enqueteLayout;

	/**
	 * While true, singleTapMotion toggles the task toolbar variant and returns before any zoom or
	 * seek bar handling.
	 */
	private boolean isOpenedProjectTask = false;

	/**
	 * While true, dispatchTouchEvent drops every event, returning false without passing it on.
	 */
	private boolean touchFlg = false;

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
	 * Cleared in onDestroy together with objectIdPopupMap; the concurrent map tolerates access
	 * from more than one thread.
	 */
	private ConcurrentHashMap<Long, View> objectIdButtonMap = new ConcurrentHashMap<Long, View>();
	/**
	 * Keyed by page number; singleTapMotion reads the current page's entry to report its zoom
	 * rate.
	 */
	private SparseArray<ZoomRelativeLayout> mShowPageLayout = new SparseArray<ZoomRelativeLayout>();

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
	 * Width and base height, in pixels, of the large thumbnail bubble.
	 */
	private int mLThumViewSize;
	private ImageView mLargeImageView;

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
					int scrollX = (int) (mCurrentPageNumber * mDisplaySize.width);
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

	/**
	 * Starts at 1 and is shown as the denominator of the page counter.
	 */
	private int mAllPageCount = 1;

	private RelativeLayout mContentWrapLayout;	//各ページのLayoutをaddViewするRelativeLayout
	private PageScrollView mPageScrollView;

	/**
	 * Hosts the large thumbnail and survey overlays and receives drawCursor on every touch before
	 * any routing.
	 */
	private MmainLayout mMainLayout;
	private View mToolBar; //ツールバーのレイアウト
	private RelativeLayout mPageNumberLayout; //画面下部にあるページ番号レイアウト
	private ThumbnailSeekBarLayout mSeekBarLayout;

	private ContentJSON mContentJSON;

	/**
	 * Set elsewhere while dragging; dispatchTouchEvent resets it to NONE after handling ACTION_UP.
	 */
	private ScrollStatus mScrollStatus = ScrollStatus.NONE;
	private boolean isLandscapeView;

	/**
	 * mScrollDistance is the signed drag distance, compared by magnitude with the mMinDistance
	 * page-turn threshold when the finger lifts.
	 */
	private float mMinDistance;
	private float mScrollDistance;

	private boolean isVideoMax = false;
	private FullVideoView fullVideoView;

	/**
	 * When false, the seek bar, page counter and large thumbnail are never touched.
	 */
	private boolean hasMultiPages;

	/**
	 * While true, touches go only to the current page layout instead of the gesture detector and
	 * the view hierarchy.
	 */
	public boolean mScaleFlg = false;

}

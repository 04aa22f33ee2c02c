/*
 * Hosts the content viewer's overlays and their synchronisation with a meeting session. Remote
 * commands drive inline and full-screen videos. Page moves first close every popup registered in
 * objectIdPopupMap. The marking layer and the questionnaire panel are added to and removed from
 * mMainLayout, while flags such as isMarking, isEnquete and isVideoMax record which overlay is
 * open. When meetingManager.isSendable() is true, marking, questionnaire, zoom and cursor-mode
 * changes are sent over the websocket, and link and download callbacks lead to the content detail
 * screen.
 */
package jp.ralnovio.abook.abv.ui.viewer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ActionInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ContentJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.PageInfoJSON;
import jp.ralnovio.abook.abv.bl.common.exception.ExceptionHandler;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.see.Interface.UnAuthorizedContentListener;
import jp.ralnovio.abook.abv.ui.viewer.view.EnqueteLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.EnqueteWebView;
import jp.ralnovio.abook.abv.ui.viewer.view.FullVideoView;
import jp.ralnovio.abook.abv.ui.viewer.view.MarkingLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.MarkingView;
import jp.ralnovio.abook.abv.ui.viewer.view.PageScrollView;
import jp.ralnovio.abook.abv.ui.viewer.view.ZoomRelativeLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.action.PageActionList;
import jp.ralnovio.abook.abv.ui.viewer.view.action.VideoMountAction;
import jp.ralnovio.adf.net.http.HttpDownloadSimpleNotification;
import jp.ralnovio.adf.net.http.HttpDownloadState;
import org.json.adf.JSONObject;

/**
 * コンテンツ画面のメインActivity
 *
 */
public class ContentViewActivity extends ABVContentViewActivity{

	/**
	 * Only the reset to NONE in resetScrollStatus is shown here.
	 */
	enum ScrollStatus { NONE, SCROLL, FLING };//スクロール状態
	//Toggle操作
	private ToggleButton tbtnMarking,slide;
	private MarkingLayout mMarkingLayout;//マーキングレイアウト
	private FullVideoView fullVideoView;//ビデオはこのViewで管理
	private ContentJSON mContentJSON;//コンテンツ情報
	private PageInfoJSON mPageInfoJSON;//ページ情報
	private MmainLayout mMainLayout;//メインの描画用ViewGroup 
	private PageScrollView mPageScrollView;//縦スクロール用ViewGroup
	private ArrayList<PageActionList> mPageActionList;//ページごとのアクションリスト
	private ContentDto mContentDto;//アクセス用DTO
	private List<MarkingView> mMarkingViewList;//マーキングViewを保持するリスト
	private int mLThumViewSize;//Lサイズの画像サイズを保持する
	/**
	 * With the default of 1, page 0 already counts as the last page, so showMarkingLayout disables
	 * the next-page button.
	 */
	private int mAllPageCount = 1;
	private ScrollStatus mScrollStatus = ScrollStatus.NONE;//スクロール状態
	private boolean isSeeking = false;//シークフラグ 
	private boolean isMarking = false;//マーキングフラグ
	private boolean isVideoMax = false;//ビデオアクション画面最大化時フラグ
	/**
	 * Set true when the link dialog is confirmed, then passed to contentDetailActivityMove from
	 * both the dialog and onDownloadedContentDetail.
	 */
	private boolean contentLinkStatus = false;//Link先コンテンツ 開けるフラグ（enable=true/disable=false）
	private boolean isEnquete = false;//アンケート表示状態(open=true/close=false)
	private boolean isEnqueteLeft =false;//アンケートレイアウトの表示位置
	private boolean isDisallowMovePage = false;//アンケートのレイアウトをタッチイベントより、ページめくり停止
	/**
	 * Stays true for 2000 ms after showEndToast.
	 */
	private boolean mEndFlg = false;//最終ページに達した場合の通知toast表示

	
	/**
	 * Keyed by page number; a page with no entry gives a null margin in showMarkingLayout.
	 */
	private SparseArray<ZoomRelativeLayout> mShowPageLayout = new SparseArray<ZoomRelativeLayout>();
	private EnqueteLayout enqueteLayout;

	private boolean isEnqueteFullScreen;
	//アンケートIDごとのアンケートレイアウト
	public static HashMap<Long, EnqueteLayout> enqueteMap = new HashMap<Long, EnqueteLayout>();
	
	//アンケート表示処理中フラグ
	public boolean isEnqueteOpening = false;
	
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
     * Given to the marking layout so unauthorised linked content shows a warning dialog.
     */
    private UnAuthorizedContentListener unAuthorizedContentListener = new UnAuthorizedContentListener() {
        
        @Override
        public void unAuthorizedContentNotification(String title) {
            showUnAuthorizedContentWarningDialog(title);
        };
    };
	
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
}

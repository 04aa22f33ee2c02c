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
package jp.ralnovio.abook.abv.ui.viewer.activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ActionInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ContentJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.LocationJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.PageObjectJSON;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.cl.util.ContentLogUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.common.appinfo.AppColor;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.viewer.view.ABVMediaPlayer;
import jp.ralnovio.abook.abv.ui.viewer.view.Action3DImageView;
import jp.ralnovio.abook.abv.ui.viewer.view.MarkingView;
import jp.ralnovio.abook.abv.ui.viewer.view.PageScrollView;
import jp.ralnovio.abook.abv.ui.viewer.view.ZoomRelativeLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.action.PageActionList;
import jp.ralnovio.abook.abv.ui.viewer.view.action.RichTextHtmlAction;
import jp.ralnovio.abook.abv.ui.viewer.view.action.TapMediaPlayer;
import jp.ralnovio.abook.abv.ui.viewer.view.action.VideoMountAction;

import org.json.adf.JSONArray;
import org.json.adf.JSONException;

/**
 * Holds per-page action lists and media players as instance state, so every add method must run on
 * a fully initialised activity whose mPageActionList already has an entry for each page index.
 */
public class ContentViewActivity extends ABVContentViewActivity{
	// Toolbar
	private ToggleButton tbtnMarking;// 線ボタン

	/*
	 * Action関連プロパティ
	 */
	private TapMediaPlayer tapPlayer;//TapSound再生用Player


	/**
	 * Only paused by stopSound here; it is never created or started in this class.
	 */
	private ABVMediaPlayer pageBGMPlayer;
	/**
	 * Maps page number to a page BGM file path; a later put for the same page replaces the earlier
	 * path.
	 */
	private SparseArray<String> pageBGMPathList;


	/**
	 * Created at most once: a non-null value makes both addMusic and moveCheckContentBGM return
	 * early, even when the player was never started.
	 */
	private ABVMediaPlayer contentBGMPlayer;


	private PageScrollView mPageScrollView;

	private ContentJSON mContentJSON;

	/**
	 * True only while an inline video reports status 1006; it is also pushed into mPageScrollView.
	 */
	private boolean isVideoMax = false;

	// コンテンツページ
	private ArrayList<PageActionList> mPageActionList;

	// ページBGMのフラグ
	private boolean pageBgmFlg = false;
	/** コンテンツBGMフラグ **/
	private boolean contentsBgmFlg = false;
	/**
	 * Keeps the content BGM path when page BGM takes precedence, together with contentsBgmFlg set
	 * to true.
	 */
	private String contentsBgmFilePath = null;

	/**
	 * Every MarkingView created by addMarkingView, across all pages.
	 */
	private List<MarkingView> mMarkingViewList;

	/**
	 * Keyed by object id; a second object with the same id replaces the earlier button. Concurrent
	 * because it may be read outside the thread that fills it.
	 */
	private ConcurrentHashMap<Long, View> objectIdButtonMap = new ConcurrentHashMap<Long, View>();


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
					isVideoMax = (videoStatus == 1006);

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
			int videoIconSize = (int)((float)196 * iconScale);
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

}

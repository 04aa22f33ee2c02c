/*
 * Shows a paged content viewer that moves between pages and builds each page's interactive
 * objects. A page move keeps a window of page views around the current page, has the PDF image
 * provider render the target page, plays content and page music, writes a page-move log and sends
 * the move to a meeting. Page objects are placed from their scaled locations and stored in the
 * per-page lists in mPageActionList, found through getPageContentArrayIndex. They are also keyed
 * by object ID in objectIdButtonMap. A trigger is wired only to an image-change view or
 * video-mount action that was built on the same page view before it.
 */
package jp.ralnovio.abook.abv.ui.viewer.activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ActionInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.LocationJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.MediaInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.PageObjectJSON;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.cl.helper.PreferenceHelper;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.cl.util.ContentLogUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.vo.Size;
import jp.ralnovio.abook.abv.ui.signage.dto.MoveContentPage;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PdfImageProvider;
import jp.ralnovio.abook.abv.ui.viewer.view.ABVMediaPlayer;
import jp.ralnovio.abook.abv.ui.viewer.view.ActionButton;
import jp.ralnovio.abook.abv.ui.viewer.view.ActionImageView;
import jp.ralnovio.abook.abv.ui.viewer.view.PageScrollView;
import jp.ralnovio.abook.abv.ui.viewer.view.ThumbnailSeekBarLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.ZoomRelativeLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.action.ImageChangeAction;
import jp.ralnovio.abook.abv.ui.viewer.view.action.PageActionList;
import jp.ralnovio.abook.abv.ui.viewer.view.action.VideoMountAction;
import jp.ralnovio.adf.util.StringUtil;
import org.json.adf.JSONObject;

public class ContentViewActivity extends ABVContentViewActivity {


    /**
     * Read only for its signage flag, which together with the signage service option picks a
     * preference-based PDF image size over the display size.
     */
    private ContentDto mContentDto;

    private RelativeLayout mContentWrapLayout;
    private ThumbnailSeekBarLayout mSeekBarLayout;
    /**
     * Set by the video-mount listener when a video reports status 1006 and passed to the scroll
     * view so that zoom and page moves are blocked while it is true.
     */
    private boolean isVideoMax = false;

    private boolean touchFlg = false; //画像の重複表示を防ぐためのフラグ。
    /**
     * Horizontal pager whose scroll position is the display width times the page number, so page 3
     * on a 1080-pixel-wide display sits at x = 3240.
     */
    private PageScrollView mPageScrollView;
    private boolean playTapSoundFlg = false;
    //コンテンツ専用BGM
    private boolean contentsBgmFlg = false;
    /**
     * Played only when contentsBgmFlg is true and this path is non-empty.
     */
    private String contentsBgmFilePath = null;

    private View mToolBar;

    /**
     * One entry per content page, indexed by getPageContentArrayIndex(pageNumber), holding that
     * page's image-change and video-change actions.
     */
    private ArrayList<PageActionList> mPageActionList;

    /**
     * Null when no PDF rendering is used, in which case page moves skip image creation.
     */
    private PdfImageProvider mPdfImageProvider = null;
    private ABVMediaPlayer contentBGMPlayer;

    /**
     * Maps a page object's action object ID to the view that handles it (a flipper or a trigger
     * button), filled as objects are added. ConcurrentHashMap allows lookups from other threads.
     */
    private ConcurrentHashMap<Long, View> objectIdButtonMap = new ConcurrentHashMap<Long, View>();

    /**
     * 現在表示しているページ数を設定しのを移動する
     *
     * @param start ページ
     */
    public void jumpToPage(int start) {

        //ロギング（終了）
        stopVideo();
        // The move is logged before the guard below, so a request for the current page, or one
        // made during a running jump, is still logged and still stops the video.
        final ContentLogUtil logUtil = ContentLogUtil.getInstance();
        logUtil.contentPageMove(contentId, readingLogId, mCurrentPageNumber, start);
        Logger.i("ContentViewActivity", "[jumpToPage]:start=" + start + ", childCount=" + mContentWrapLayout.getChildCount());

        // touchFlg stays true until the posted scroll runnable runs, so taps that arrive before
        // the scroll starts are dropped.
        if (start == mCurrentPageNumber || touchFlg) {
            return;
        }

        touchFlg = true;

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
                isVideoMax = status == 1006;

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
}

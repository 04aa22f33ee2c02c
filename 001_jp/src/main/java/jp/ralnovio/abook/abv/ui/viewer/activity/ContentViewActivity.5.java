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
package jp.ralnovio.abook.abv.ui.viewer.activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.foxit.sdk.PDFException;
import com.foxit.sdk.common.fxcrt.RectF;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ContentJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.PDFLinkJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.PageInfoJSON;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.ContentPageDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContractLogic;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.cl.util.ContentLogUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.vo.Size;
import jp.ralnovio.abook.abv.ui.see.Interface.UnAuthorizedContentListener;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.FoxitPdfCore;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PDFPageView;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PdfImageProvider;
import jp.ralnovio.abook.abv.ui.viewer.view.ABVMediaPlayer;
import jp.ralnovio.abook.abv.ui.viewer.view.ActionButton;
import jp.ralnovio.abook.abv.ui.viewer.view.MarkingView;
import jp.ralnovio.abook.abv.ui.viewer.view.PageScrollView;
import jp.ralnovio.abook.abv.ui.viewer.view.PageView;
import jp.ralnovio.abook.abv.ui.viewer.view.ZoomRelativeLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.action.PageActionList;
import jp.ralnovio.adf.util.StringUtil;

import org.json.adf.JSONArray;
import org.json.adf.JSONException;
import org.json.adf.JSONObject;

/**
 * コンテンツダウンロード後の閲覧画面
 */
public class ContentViewActivity extends ABVContentViewActivity {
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
     * Byte budget for one page. addPageView compares its estimated image memory against this to
     * decide canCacheImage.
     */
    private long availableImageBytePerPage;
    private Size mBaseFileSize;
    private ContentDto mContentDto;
    private ContentJSON mContentJSON;
    private List<MarkingView> mMarkingViewList;
    private PDFLinkJSON mPDFLinkJSON;
    private ArrayList<PageActionList> mPageActionList;
    private PageInfoJSON mPageInfoJSON;
    private PageScrollView mPageScrollView;
    /**
     * Starts at 1, so page 0 is the only valid page until a real count is set. addPageView, moveTo
     * and removePage all reject page numbers outside 0..mAllPageCount-1.
     */
    private int mAllPageCount = 1;
    private boolean isMarking = false;

    /**
     * 10x10 highlight tile, created on the first search hit and then scaled for every later
     * highlight.
     */
    private Bitmap baseBitmap = null;
    /**
     * Delay in milliseconds before moveTo's deferred removePage and addPageView calls run.
     */
    private int intervalAddOrRemovePage = 200;

    private RelativeLayout mContentWrapLayout;
    private List<String> mSearchWordList = null;

    private boolean playTapSoundFlg = false;
    private boolean moveBtnFlg = false;

    private boolean contentsBgmFlg = false;
    private String contentsBgmFilePath = null;
	private ABVMediaPlayer contentBGMPlayer;

    private FoxitPdfCore mFoxitPdfCore = null;
    private PdfImageProvider mPdfImageProvider = null;

    /**
     * Overlay layout of every built page, keyed by zero-based page number. addPageView puts
     * entries and removePage removes them.
     */
    private SparseArray<ZoomRelativeLayout> mShowPageLayout = new SparseArray<ZoomRelativeLayout>();

    private ArrayList<ContentPageDto> pageDtoList = new ArrayList<ContentPageDto>();

    /**
     * One listener shared by every page's ZoomRelativeLayout. It only forwards the message to the
     * warning dialog.
     */
    private UnAuthorizedContentListener unAuthorizedContentListener = new UnAuthorizedContentListener() {
        @Override
        public void unAuthorizedContentNotification(String message) {
            showUnAuthorizedContentWarningDialog(message);
        }
    };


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
            Runnable run2 = new Runnable() {
                @Override
                public void run() {
                    addPageView(pageNum + count);
                }
            };
            handlerAdd.postDelayed(run2, intervalAddOrRemovePage);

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
                    List<RectF> rectList = mFoxitPdfCore.searchPage(pageNumber, searchWord);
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


    private void setSearchResult(final ZoomRelativeLayout layout, final RectF rectF) {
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

}

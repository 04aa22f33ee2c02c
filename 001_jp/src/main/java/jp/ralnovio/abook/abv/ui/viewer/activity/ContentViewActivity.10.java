/*
 * Runs the viewer's keyword search over the open content and applies commands sent from a
 * presentation remote. A search builds conditions and fetches matching pages through contentLogic
 * on a worker thread, then posts to handler to fill a reusable dialog whose rows jump to a page,
 * or to show an error alert. performRemoteEvent checks the remote page number, moves to that page
 * if needed, then dispatches on "cmd" to sync buttons, videos, 3D images, the questionnaire,
 * marking, cursor and zoom. Both paths share mCurrentPageNumber, mPageActionList and the view maps
 * kept by this activity, and onPause stores the current page before stopping media.
 */
package jp.ralnovio.abook.abv.ui.viewer.activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Matrix;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ToggleButton;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import jp.ralnovio.abook.abv.bl.acms.client.json.MarkingJson;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ContentJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.PageInfoJSON;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.exception.SearchLogicException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.JsonUtil;
import jp.ralnovio.abook.abv.bl.dto.ContentPageDto;
import jp.ralnovio.abook.abv.bl.dto.ContentSearchDto;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.common.view.ABVEditText;
import jp.ralnovio.abook.abv.ui.viewer.adapter.ContentSearchPageAdapter;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.FoxitPdfCore;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PdfImageProvider;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PdfThumbnailProvider;
import jp.ralnovio.abook.abv.ui.viewer.view.Action3DImageView;
import jp.ralnovio.abook.abv.ui.viewer.view.EnqueteLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.FullVideoView;
import jp.ralnovio.abook.abv.ui.viewer.view.MarkingLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.PageScrollView;
import jp.ralnovio.abook.abv.ui.viewer.view.ZoomRelativeLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.action.PageActionList;
import jp.ralnovio.abook.abv.ui.viewer.view.action.VideoMountAction;
import jp.ralnovio.adf.util.StringUtil;
import org.json.adf.JSONException;
import org.json.adf.JSONObject;

/**
 * コンテンツ閲覧画面
 */
public class ContentViewActivity extends ABVContentViewActivity {

    /** 表示中のコンテンツ情報 */
    private ContentJSON mContentJSON;

    /** ページ情報 */
    private PageInfoJSON mPageInfoJSON;
    /**
     * Its fix flag is set whenever the remote switches cursor mode.
     */
    private PageScrollView mPageScrollView;
    /** コンテンツ全体のページ数 */
    private int mAllPageCount = 1;

    /** 拡張アクションリスト。ページに対応する */
    private ArrayList<PageActionList> mPageActionList;

    /**
     * Receives remote cursor drawing and is redrawn after a cursor mode change.
     */
    private MmainLayout mMainLayout;

    /**
     * Its checked state is kept as the inverse of the remote cursor mode.
     */
    private ToggleButton slide;

    /**
     * Only touched by draw after a null check; other marking calls use it directly.
     */
    private MarkingLayout mMarkingLayout;
    // リモートマーキングを参加しているかのフラグ
    private boolean isMarking = false;

    /** 横画面かのフラグ */
    private boolean isLandscapeView;

    /** アンケート */
    private EnqueteLayout enqueteLayout;

    /** 検索して取得した検索ワードのリスト */
    private List<String> mSearchWordList = null;

    /**
     * Handed to the thumbnail provider so search result rows render pages with the same core as
     * the viewer.
     */
    private FoxitPdfCore mFoxitPdfCore = null;
    private PdfImageProvider mPdfImageProvider = null;

    /** 検索ダイアログ */
    private Dialog mSearchDialog;

    /** 検索結果一覧のリスト */
    private ListView resultListView;

    /** アクションのViewと、そのIDのマップ */
    private ConcurrentHashMap<Long, View> objectIdButtonMap = new ConcurrentHashMap<>();

    /**
     * Keyed by page number; the zoom command reads the entry for mCurrentPageNumber.
     */
    private SparseArray<ZoomRelativeLayout> mShowPageLayout = new SparseArray<>();

    /**
     * When true, onPause stops video but leaves sound playing.
     */
    private boolean preViewFlg;

    // 検索条件からコンテンツを検索した時のエラーフラグ
    private boolean searchErrorFlag = false;

    // 検索条件からコンテンツを検索した時のエラーコード
    private int searchErrorCode = 0;

    // 検索結果のページ一覧
    private ArrayList<ContentPageDto> pageDtoList = new ArrayList<ContentPageDto>();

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

}

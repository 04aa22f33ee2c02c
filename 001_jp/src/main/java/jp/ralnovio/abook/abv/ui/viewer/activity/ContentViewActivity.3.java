/*
 * Builds the content viewer's top toolbar. It inflates the toolbar hidden, wires a click handler
 * for each button, and hides the buttons that the Options menu flags, project-PDF mode, the check
 * environment or the meeting connection rule out. The handlers read shared activity state such as
 * mCurrentPageNumber, mShowedPopupWindow, meetingManager, bookmarkLogic and contentLogic when they
 * are clicked, not when the toolbar is built. createToolBar dereferences mContentDto, mContentJSON
 * and mMainLayout, so these must be set before it runs. The popup menus are rebuilt on every
 * click, so their items always match the current preferences and favorite state.
 */
package jp.ralnovio.abook.abv.ui.viewer.activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.json.DownloadedContentInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ContentJSON;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.ContentFileUtil;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.dto.ContentBookmarkDto;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContractLogic;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.cl.util.AndroidStringUtil;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.common.appinfo.options.Options;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.common.view.ABVPopupListWindow;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.FoxitPdfCore;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PdfImageProvider;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PdfThumbnailProvider;
import jp.ralnovio.abook.abv.ui.viewer.view.MarkingView;
import jp.ralnovio.abook.abv.ui.viewer.view.PageScrollView;
import org.json.adf.JSONException;
import org.json.adf.JSONObject;

/**
 * Content viewer screen; the members here hold the toolbar views and the content state that the
 * toolbar handlers read.
 */
public class ContentViewActivity extends ABVContentViewActivity {

    /**
     * Passed to the thumbnail provider when a bookmark is added, so the cached thumbnail uses the
     * current orientation.
     */
    private boolean isLandscapeView;
    /**
     * When true, the marking button opens the enquete message dialog instead of the marking
     * layout.
     */
    private boolean isEnquete = false;

    /**
     * Hidden by default in the layout flow here; it is made visible only when linked content is
     * shown in the check environment.
     */
    private ImageButton mLinkOriginalBackBtn;

    /**
     * Root of the inflated toolbar; it is created GONE, and every button below is looked up inside
     * it.
     */
    private View mToolBar;
    /**
     * Hidden when the user returns to the remote page, since the remote side then drives the page.
     */
    private RelativeLayout mPageNumberLayout;
    private ImageButton mExitBtn;
    private ImageButton mHistoryBtn;
    /**
     * The checked state is the inverse of cursor mode: checked means the page scroll is not fixed
     * and cursor mode is off.
     */
    private ToggleButton slide;
    /**
     * Marking display toggle; its state is persisted under "displayMarking".
     */
    private ToggleButton tbtnMarking;
    private ImageButton mBtnRemoteStart;
    /**
     * Supplies the title text and the unauthorized flag checked before any bookmark change.
     */
    private ContentDto mContentDto;
    /**
     * Decides the PDF-only items: the index menu entry, text copy and the search button.
     */
    private ContentJSON mContentJSON;
    private MmainLayout mMainLayout;
    /**
     * Every marking view is reloaded when the remote page is resumed.
     */
    private List<MarkingView> mMarkingViewList;
    /**
     * Looked up only in project-PDF mode; otherwise it stays null.
     */
    private ProgressBar m_progress;
    private ImageButton mBtnMeetingRoomSetting;
    private PageScrollView mPageScrollView;

    /**
     * Handed to a new PdfThumbnailProvider each time a bookmark is added; it is still null if the
     * PDF core was never assigned.
     */
    private FoxitPdfCore mFoxitPdfCore = null;
    private PdfImageProvider mPdfImageProvider = null;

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

}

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
package jp.ralnovio.abook.abv.ui.viewer.activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ActionInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ContentJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.LocationJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.PageObjectJSON;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.bl.logic.EnqueteLogic;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.cl.util.ContentLogUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.common.appinfo.AppColor;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.abook.abv.ui.signage.dto.MoveContentPage;
import jp.ralnovio.abook.abv.ui.viewer.view.ActionButton;
import jp.ralnovio.abook.abv.ui.viewer.view.EnqueteLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.ZoomRelativeLayout;
import jp.ralnovio.adf.util.StringUtil;

import org.json.adf.JSONArray;
import org.json.adf.JSONException;

public class ContentViewActivity extends ABVContentViewActivity {
    /**
     * Set to true when a cached enquete layout is put back on screen; while true, handleAction
     * ignores further enquete, exam and quiz taps.
     */
    private boolean isEnquete = false;
    private ContentJSON mContentJSON;
    /**
     * Static, so one map serves every instance of this activity, keyed by enquete id; handleAction
     * only looks entries up here when an action allows re-editing.
     */
    public static HashMap<Long,EnqueteLayout> enqueteMap=new HashMap<Long,EnqueteLayout>();
    private MmainLayout mMainLayout;

    /**
     * Object id to button view, filled by makeActionButton for every action except mail (type 6).
     */
    private ConcurrentHashMap<Long, View> objectIdButtonMap = new ConcurrentHashMap<Long, View>();
    private EnqueteLayout enqueteLayout;
    private boolean preViewFlg;
    /**
     * Elapsed-realtime millis of the last accepted button click; it is one field for all buttons,
     * so the throttle applies across the whole activity, not per button.
     */
    private long mLastActionButtonClickTime = 0L;
    /**
     * Raised together with isEnquete when a cached enquete layout is reattached in handleAction.
     */
    public boolean isEnqueteOpening = false;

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
                            meetingManager.sendWs("closePopup", getContentId(), pageNumber, ContentViewActivity.this.objectId, null);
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
                    this, null, webPageUrl, getContentId(), 200,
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
}

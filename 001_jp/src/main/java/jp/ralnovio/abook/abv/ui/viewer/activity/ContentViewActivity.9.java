/*
 * Plays and manages audio and opens the pop-ups that objects on an HTML content page trigger. Tap
 * sounds (playTapSound) and per-page background music (playPageBGMSound) share one rule: only one
 * player runs at a time, and a missing page track falls back to the content-wide one. Videos, web
 * pages, image previews, HTML balloons and bookmark, index and text-copy dialogs are shown on
 * request. isAnotherViewOpenFlg stops a second video, web page or preview from opening while one
 * is open, and onActivityResult clears it again. preViewFlg makes the next audio call after a web
 * view or preview skip playback once.
 */
package jp.ralnovio.abook.abv.ui.viewer.activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import java.io.IOException;
import java.util.List;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ContentJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.PageObjectJSON;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentPageDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.cl.util.ContentLogUtil;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.dialog.OverlayDialog;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.common.util.ClipboardUtil;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.abook.abv.ui.viewer.adapter.ContentBookmarkAdapter;
import jp.ralnovio.abook.abv.ui.viewer.adapter.PDFIndexDialog;
import jp.ralnovio.abook.abv.ui.viewer.adapter.PDFIndexInfoJSON;
import jp.ralnovio.abook.abv.ui.viewer.view.ABVMediaPlayer;
import jp.ralnovio.abook.abv.ui.viewer.view.FullVideoView;
import jp.ralnovio.abook.abv.ui.viewer.view.action.TapMediaPlayer;
import jp.ralnovio.adf.util.StringUtil;

/**
 * HTMLコンテンツ
 */
public class ContentViewActivity extends ABVContentViewActivity {

	/** DB */
	private ContentPageDao contentPageDao = AbstractDao.getDao(ContentPageDao.class);

    /** ファイルアップロードMessage */
    public ValueCallback<Uri[]> mUploadMessage;

    /**
     * Content-wide background player. Nothing here creates it; playPageBGMSound only restarts it
     * when it is not playing.
     */
    private ABVMediaPlayer contentBGMPlayer;

    private FullVideoView fullVideoView;

    private ContentDto mContentDto;

    private ContentJSON mContentJSON;

    private PDFIndexInfoJSON mPDFIndexInfoJSON;

    /**
     * Background music file paths keyed by page number. A page with no entry falls back to
     * contentBGMPlayer in playPageBGMSound.
     */
    private SparseArray<String> pageBGMPathList;

    private ABVMediaPlayer pageBGMPlayer;

    /**
     * One-shot skip flag, set when a web view or preview opens. Whichever of playTapSound or
     * playPageBGMSound runs next clears it and returns without starting audio.
     */
    private boolean preViewFlg;

    /**
     * Path of the last tap sound. It is compared with the incoming path to choose between toggling
     * the current player and building a new one. It is only read while playTapSoundFlg is true,
     * and that flag is set only after this field is assigned.
     */
    private String preSoundFilePath;

    /**
     * True while the full-screen video view is attached. The view's close listener clears it.
     */
    private boolean isVideoMax = false;

    /**
     * Blocks opening a second video, web page or preview. onActivityResult releases it for request
     * codes 100, 200 and 300; an external browser launch releases it at once.
     */
    private boolean isAnotherViewOpenFlg = false;

    private TapMediaPlayer tapPlayer;

    /**
     * True from the start of a tap sound until its completion callback. While it is true, tapping
     * the same path pauses or resumes the sound instead of restarting it.
     */
    private boolean playTapSoundFlg = false;

    /**
     * Plays a tapped object's sound, or toggles it when the same sound is tapped again; any other
     * audio is stopped first and the interactive timer follows the sound's state.
     */
    private void playTapSound(String soundFilePath, PageObjectJSON pageObjectJSON) {

        if (playTapSoundFlg) {
            // Same sound tapped again: it keeps running so the toggle below can pause or resume
            // it.
            if (!preSoundFilePath.equals(soundFilePath)) { //前回再生音声と違う場合は前回音声を停止する
                stopSound();
            }
        } else {
            //BGMを停止する
            stopSound();
        }

        // stopSound above has already run, so a skipped call still silences other audio.
        if (preViewFlg) {
            preViewFlg = false;
            return;
        }

        try {

            // Example: tap A starts a new player; tap A again pauses it and restarts the timer; a
            // third tap resumes it and stops the timer; tap B falls to the else branch and
            // replaces the player.
            if (playTapSoundFlg && preSoundFilePath.equals(soundFilePath)) {
                if (tapPlayer != null && tapPlayer.isPlaying()) {
                    Logger.d("ContentViewActivity", "tabPlayer paused");
                    tapPlayer.pause();

                    //インタラクティブモードのとき、タイマー起動
                    resetInteractiveTimer();

                } else if (tapPlayer != null && !tapPlayer.isPlaying()) {
                    Logger.d("ContentViewActivity", "tabPlayer start");
                    tapPlayer.start();

                    //インタラクティブモードのとき、タイマー停止
                    stopInteractiveTimer();
                }
            } else {
                // The old player is stopped, reset and released before it is replaced, so only one
                // tap player holds resources.
                if (tapPlayer != null) {
                    if (tapPlayer.isPlaying()) {
                        tapPlayer.stop();
                    }
                    tapPlayer.reset();
                    tapPlayer.release();
                }

                tapPlayer = new TapMediaPlayer(contentId);
                Logger.d("ContentViewActivity", "MediaPlayer Content BGM");
                tapPlayer.setDataSource(soundFilePath);
                preSoundFilePath = soundFilePath;
                // Looping comes from the "repeatablePlay" preference, with R.bool.repeat_default
                // used when the preference is unset.
                tapPlayer.setLooping(PreferenceUtil.get(this, "repeatablePlay", getResources().getBoolean(R.bool.repeat_default)));
                tapPlayer.setOnCompletionListener(new TapMediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(TapMediaPlayer tapPlayer) {
                        // Clearing the flag means the next tap, even on the same path, builds a
                        // fresh player.
                        playTapSoundFlg = false;

                        //インタラクティブモードのとき、タイマー起動
                        resetInteractiveTimer();
                    }
                });

                // The object log row is inserted before prepare, so it exists even if prepare
                // throws. Its ID is kept on the player.
                tapPlayer.tapPlayerObjectLogId = ContentLogUtil.getInstance().insertContentObjectLog(contentId, readingLogId, pageObjectJSON);

                tapPlayer.prepare();
                tapPlayer.start();

                //インタラクティブモードのとき、タイマー停止
                stopInteractiveTimer();

                // Set only after start returns. An IOException from setDataSource or prepare skips
                // this line.
                playTapSoundFlg = true;
            }
        } catch (IOException e) {
            // A failure is logged and shown as a generic error toast; the new player is left
            // unstarted in tapPlayer.
            Logger.e("ContentViewActivity", "[playTapSound]:e=" + e.getMessage(), e);
            ABVToastUtil.showMakeText(getApplicationContext(), R.string.ERROR, Toast.LENGTH_SHORT);
        }
    }


    /**
     * playBGMSound
     */
    public void playPageBGMSound() {
        // Public entry point that uses the page currently shown.
        playPageBGMSound(mCurrentPageNumber);
    }


    /**
     * playBGMSound
     *
     * @param pageNumber
     */
    private void playPageBGMSound(int pageNumber) {

        // SparseArray.get returns null for pages without their own track, which selects the
        // fallback branch below.
        String path = pageBGMPathList.get(pageNumber);

        // Same one-shot skip as in playTapSound. Here it is checked before any player is touched.
        if (preViewFlg) {
            preViewFlg = false;
            return;
        }

        if (path != null) {
            Logger.v("ContentViewActivity", "[playPageBGMSound]:pageNumber=%s", pageNumber);

            //他媒体Player停止
            stopSound();

            // The previous page player is released before a new one is created, even if both use
            // the same path, so each page change restarts the track.
            if (pageBGMPlayer != null) {
                if (pageBGMPlayer.isPlaying()) {
                    pageBGMPlayer.stop();
                }
                pageBGMPlayer.reset();
                pageBGMPlayer.release();
                pageBGMPlayer = null;
            }

            pageBGMPlayer = new ABVMediaPlayer(true);
            try {
                Logger.d("ContentViewActivity", "MediaPlayer PAGE BGM:" + path);
                pageBGMPlayer.setDataSource(path);
                pageBGMPlayer.prepare();
                pageBGMPlayer.start();

            } catch (IOException e) {
                // On failure the unprepared player stays in pageBGMPlayer; the next call resets
                // and releases it.
                Logger.e("ContentViewActivity", "e=" + e.getMessage(), e);
                ABVToastUtil.showMakeText(getApplicationContext(), R.string.ERROR, Toast.LENGTH_SHORT);
            }
        } else {
            // No page track: the page player is released if there is one; only when there is none
            // is the tap player released (else-if). Then the content BGM resumes.
            if (pageBGMPlayer != null) {
                if (pageBGMPlayer.isPlaying()) {
                    pageBGMPlayer.stop();
                }
                pageBGMPlayer.reset();
                pageBGMPlayer.release();
                pageBGMPlayer = null;
            } else if (tapPlayer != null) {
                if (tapPlayer.isPlaying()) {
                    tapPlayer.stop();
                }
                tapPlayer.reset();
                tapPlayer.release();
                tapPlayer = null;
            }
            // Only a content player that is not playing is started, so a running track is never
            // restarted.
            if (contentBGMPlayer != null && !contentBGMPlayer.isPlaying()) {
                Logger.v("ContentViewActivity", "[playPageBGMSound]:contentBGMPlayer start");
                contentBGMPlayer.start();
            }
        }
    }

    /**
     * Opens a full-screen video overlay for an object unless another view is already open.
     * isVideoMax stays true until the overlay closes.
     */
    private void showVideoView(String videoPath, int pageNumber, Long objectId, int objectLogId) {

        if (isAnotherViewOpenFlg) {
            return;
        }

        fullVideoView = new FullVideoView(this, videoPath, mContentDto.contentName, Long.valueOf(contentId), Integer.valueOf(pageNumber), objectId, isNormalSize(), objectLogId);
        fullVideoView.setOnCloseListener(new FullVideoView.OnCloseListener() {

            @Override
            public void onClose() {
                isVideoMax = false;
            }
        });
        // Set before the view is attached; the close listener is the only place here that resets
        // it.
        isVideoMax = true;
        addContentView(fullVideoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Registered by object ID in objectIdPopupMap, the same map that tracks balloon dialogs.
        objectIdPopupMap.put(objectId, fullVideoView);
    }

    /**
     * Webview表示
     *
     * @param url
     * @param webType
     * @param pageNumber
     * @param objectId
     * @param objectLogId
     */
    private void showWebView(String url, String webType, int pageNumber, long objectId, int objectLogId) {

        // A null URL returns before the guard is taken, so nothing is left locked.
        if (url == null) {
            return;
        }

        if (isAnotherViewOpenFlg) {
            return;
        }

        isAnotherViewOpenFlg = true;

        // Arms the one-shot skip so audio does not start when this view comes back.
        preViewFlg = true;

        boolean externalWebFlg = false;

        // A null webType or "0" means the internal viewer; any other value, for example "1", opens
        // externally.
        if (webType != null) {
            if (!webType.equals("0")) {
                externalWebFlg = true;
            }
        }

        if (externalWebFlg) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(StringUtil.isNullOrEmpty(url) ? "http://" : url));
            startActivity(intent);
            // No result is awaited for the external launch, so the guard is released straight
            // away.
            isAnotherViewOpenFlg = false;

        } else {
            // A case-insensitive match on "smart360" picks the XWalk activity. Both launches pass
            // request code 200, which onActivityResult uses to release the guard.
            if (url.toLowerCase().contains("smart360")) {
                ActivityHandlingHelper.getInstance().startHTMLXWalkWebActivity(this, null, url, getContentId(), 200, pageNumber, objectId,
                        objectLogId, isInteractiveMode, readingLogId);
            } else {
                ActivityHandlingHelper.getInstance().startHTMLWebActivity(this, null, url, getContentId(), 200, pageNumber, objectId,
                        objectLogId, isInteractiveMode, readingLogId);
            }
        }
    }

    /**
     * Opens PreviewActivity with every image path of an object. An empty list returns before the
     * guard is taken.
     */
    private void showPreview(List<String> filePathList, Long objectId, int objectLogId) {

        if (isAnotherViewOpenFlg || filePathList.isEmpty()) {
            return;
        }

        isAnotherViewOpenFlg = true;
        Intent intent = new Intent(this, PreviewActivity.class);

        //複数画像のパスを渡す
        for (int i = 0; i < filePathList.size(); i++) {

            // Keys are one-based and each path is prefixed with mContentDir. Example:
            // ["a.png","b.png"] gives FILEPATH1=mContentDir/a.png and FILEPATH2=mContentDir/b.png.
            intent.putExtra("FILEPATH" + (i + 1), mContentDir + "/" + filePathList.get(i));
        }

        // imageSize tells the preview how many FILEPATH keys to read; Position 0 starts at the
        // first image.
        intent.putExtra("imageSize", filePathList.size());
        intent.putExtra("Position", 0);
        intent.putExtra("contentId", getContentId());
        intent.putExtra("pageNumber", mCurrentPageNumber);
        intent.putExtra("objectId", objectId);
        intent.putExtra("objectLogId", objectLogId);
        intent.putExtra("InteractiveMode", isInteractiveMode);

        // Request code 300 is matched in onActivityResult to release isAnotherViewOpenFlg.
        startActivityForResult(intent, 300);

        // Set after launch so audio is skipped once when the preview returns.
        preViewFlg = true;

    }


    /**
     * 画像投稿のためOnActivityResult処理をオーバーライドする。
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Both stay null unless the result is RESULT_OK and carries a data string.
        Uri result = null;
        Uri[] results = null;
        //画像選択画面で選択された結果を取得
        if (intent != null && resultCode == RESULT_OK) {
            //結果のアップロード用Uriオブジェクトを取得
            String dataString = intent.getDataString();
            if (dataString != null) {

                result = Uri.parse(dataString);
                results = new Uri[]{Uri.parse(dataString)};
            }
        }
        switch (requestCode) {
            case 103:
                // An early return is safe because the callback is already null.
                if (this.mUploadMessage == null) return;
                try {
                    // When the result has no data string, the imageUri field is processed instead.
                    result = attachmentImageProcessing((result == null ? imageUri : result));
                    if (result != null) {
                        // Every path through this case answers mUploadMessage exactly once: with
                        // the URI, with null, or with null on an exception.
                        mUploadMessage.onReceiveValue(new Uri[]{result});
                    } else {
                        mUploadMessage.onReceiveValue(null);
                    }
                } catch (Exception e) {
                    Logger.e("ContentViewActivity", e);
                    mUploadMessage.onReceiveValue(null);
                    ErrorMessage.showErrorMessageToast(getApplicationContext(),ErrorCode.E107);
                }
                break;
            case 104:
                if (this.mUploadMessage == null) return;
                // Passes the picked URI array; it is null when the picker was cancelled or
                // returned no data.
                this.mUploadMessage.onReceiveValue(results);
                break;

            // Return codes of the views opened above, including the web activities (200) and the
            // preview (300), release the guard.
            case 100:
            case 200:
            case 300:
                isAnotherViewOpenFlg = false;
                break;
        }

        // Dropping the callback means one that has already been answered is never answered again.
        this.mUploadMessage = null;
    }

    /**
     * Shows object HTML in a scrollable dialog. Only one dialog per objectId can be open, enforced
     * through objectIdPopupMap.
     */
    private void showBalloon(String html, int pageNumber, Long objectId) {

        if (objectIdPopupMap.containsKey(objectId)) {
            return;
        }

        WebView webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // A null base URL loads the HTML as plain data, with no base for relative links.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP;

        // The ScrollView lets HTML taller than the dialog scroll inside it.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(webView, lp);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setPadding(3, 3, 3, 3);

        ABookAlertDialog alertDialog = null;

        // Interactive mode in a kiosk environment uses OverlayDialog, otherwise a plain
        // ABookAlertDialog. Both restart the interactive timer on every touch.
        if (isInteractiveMode && ABVEnvironment.getInstance().kiosk) {
            alertDialog = new OverlayDialog(this, true) {
                @Override
                public boolean dispatchTouchEvent(MotionEvent ev) {

                    //インタラクティブモードのとき、タイマー起動
                    ContentViewActivity.this.resetInteractiveTimer();

                    return super.dispatchTouchEvent(ev);
                }
            };
        } else {
            alertDialog = new ABookAlertDialog(this) {
                @Override
                public boolean dispatchTouchEvent(MotionEvent ev) {

                    //インタラクティブモードのとき、タイマー起動
                    ContentViewActivity.this.resetInteractiveTimer();

                    return super.dispatchTouchEvent(ev);
                }
            };
        }
        // Outside taps do not dismiss the dialog, so the cancel button, which also clears the map
        // entry, is the close path handled here.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setView(linearLayout);
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "closePopup" goes through meetingManager only when it reports it can send.
                if (meetingManager.isSendable()) {
                    meetingManager.sendWs("closePopup", Long.valueOf(getContentId()), Integer.valueOf(pageNumber), objectId, null);
                }
                dialog.dismiss();
                // Removing the entry allows the same object's balloon to open again.
                objectIdPopupMap.remove(objectId);
            }
        });
        alertDialog.show();
        // Registered after show so the containsKey check above blocks duplicates.
        objectIdPopupMap.put(objectId, alertDialog);
    }

    /**
     * sendEmail
     *
     * @param body
     * @param address
     */
    private void sendEmail(String body, String address) {
        // Builds a mail intent: the body argument becomes EXTRA_SUBJECT and the mail text comes
        // from R.string.email_body.
        Logger.d("ContentViewActivity", "sendEmail:" + address);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, body);
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_body));
        startActivity(intent);
    }

    /**
     * お気に入りが既に存在しているかどうか。
     *
     * @param pageNumber
     * @return
     */
    private boolean isExistBookmark(int pageNumber) {
        // Any exception from the lookup is shown as a toast and reported as false, meaning no
        // bookmark.
        boolean result = false;
        try {
            result = bookmarkLogic.isExsitContentBookmark(getContentId(), pageNumber);
        } catch (Exception e) {
            Logger.d("ABVException getAllContentList", e.getMessage());
            handleErrorMessageToast(e.getMessage());
        }
        return result;
    }

    /**
     * showBookmarkDialog
     */
    private void showBookmarkDialog() {
        // count stays 0 when the adapter throws, so an empty list and a failure both end in the
        // L111 message below.
        int count = 0;
        try {
            final ContentBookmarkAdapter adapter = new ContentBookmarkAdapter(this, getContentId(), mContentJSON.isPdf());
            count = adapter.getCount();
            if (count > 0) {
                final ABookAlertDialog bookmakDialog = AlertDialogUtil.createAlertDialog(this, R.string.bookmark);
                bookmakDialog.setAdapter(adapter, new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        int pageNum = adapter.getItem(position).pageNum;
                        // Picking the page already shown only closes the dialog.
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
            Logger.e("ContentViewActivity", "ABVBookmarkAdapter error.", e);
        }

        if (count == 0) {
            errorMessageDialog(this, R.string.bookmark, ErrorCode.L111);
        }
    }

    /**
     * showPDFIndexkDialog
     */
    private void showPDFIndexkDialog() {
        // A missing index object or a missing array both give the L112 error instead of the
        // dialog.
        if (mPDFIndexInfoJSON == null || mPDFIndexInfoJSON.getJsonArray() == null) {
            errorMessageDialog(this, R.string.index, ErrorCode.L112);
        } else {
            PDFIndexDialog pdfIndexDialog = new PDFIndexDialog(this, mPDFIndexInfoJSON.getJsonArray());
            pdfIndexDialog.showDialog();
        }
    }

    /**
     * コピー機能
     *
     * @param pageNumber
     */
    private void showTextDialog(int pageNumber) {

        // Shows the stored text of a page in a dialog whose positive button copies all of it to
        // the clipboard.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setGravity(Gravity.CENTER);

        final WebView webView = new WebView(this);

        // The DAO is queried with pageNumber + 1, one above the viewer's page index.
        String pageText = contentPageDao.getContentPageText(getContentId(), pageNumber + 1);

        if (pageText != null) {
            // CRLF and LF line breaks become <br /> so lines survive HTML rendering.
            String htmlText = pageText.replaceAll("(\r\n|\n)", "<br />");

            webView.loadDataWithBaseURL("string12345", htmlText, "text/html", "UTF-8", null);

            Logger.d("ContentViewActivity", "page Text : " + htmlText);
        }

        //Dispay画面サイズ取得
        int dialogHeight;
        // Both sizes come from the shorter screen side. Example: 1920x1080 landscape gives
        // 1080*0.8=864 and 1080*0.3=324.
        int dialogWeight;
        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        if (metrics.widthPixels > metrics.heightPixels) {
            dialogHeight = (int) (metrics.heightPixels * 0.8);
            dialogWeight = (int) (metrics.heightPixels * 0.3);
        } else {
            dialogHeight = (int) (metrics.widthPixels * 0.8);
            dialogWeight = (int) (metrics.widthPixels * 0.3);
        }

        webView.setMinimumHeight(dialogWeight);

        // dialogHeight serves as the web view's layout width; dialogWeight was set above as its
        // minimum height.
        linearLayout.addView(webView, new LinearLayout.LayoutParams(dialogHeight, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The raw page text, not the <br /> version, is what gets copied.
        final String htmlStr = pageText;

        final ABookAlertDialog alertDialog = AlertDialogUtil.createAlertDialog(this, R.string.page_copy);
        alertDialog.setView(linearLayout);
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.setPositiveButton(R.string.page_all_copy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                ClipboardUtil.setText(getApplicationContext(), htmlStr);
                Logger.d("ContentViewActivity", "コピーされた内容 : " + htmlStr);

                ABVToastUtil.showMakeText(getApplicationContext(), R.string.text_copy_all, Toast.LENGTH_LONG);

                dialog.dismiss();
            }
        });
        showAlertDialog(alertDialog);

        // Runs when the dialog is cancelled, for example by the back key, and stops and clears the
        // web view.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // WebViewの読み込みを止めて表示を消去する
                webView.stopLoading();
                webView.clearView();
                webView.freeMemory();
            }
        });

    }

}

/*
 * Gives the content screens a common base that refreshes the content list behind a spinning
 * refresh icon, checks, resumes, cancels and deletes downloads, builds the per-content submenu,
 * and fetches reader content from a share URL, push message or QR code. Slow work such as
 * share-key resolution and download requests runs on CommonExecutor, and results come back to the
 * screen through handler.post or runOnUiThread. readerContentJson, urlPassword and mPushMessage
 * carry state between the steps of the share-key flow. That flow runs through transferMaster, the
 * repository client, one of the navigation helpers and then back through
 * navigationForReaderInterface. onDownloadingContentZip ends the flow by opening the downloaded
 * content when the application's auto-open flag is set.
 */
package jp.ralnovio.abook.abv.ui.common.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.ralnovio.abook.abv.bl.acms.client.json.reader.ReaderContentJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.reader.ReaderContentVersionJSON;
import jp.ralnovio.abook.abv.bl.acms.type.DownloadStatusType;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.ABVProductCode;
import jp.ralnovio.abook.abv.bl.common.Callback;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.exception.ABVExceptionCode;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.SecurityUtil;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.AcmsDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentIdConvDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContractDao;
import jp.ralnovio.abook.abv.bl.data.dao.LockDao;
import jp.ralnovio.abook.abv.bl.data.dao.SiteDao;
import jp.ralnovio.abook.abv.bl.download.ContentDownloader;
import jp.ralnovio.abook.abv.bl.download.ContentFileExtractor;
import jp.ralnovio.abook.abv.bl.download.ContentZipDownloadNotification;
import jp.ralnovio.abook.abv.bl.download.ReaderContentDownloader;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.ContractDto;
import jp.ralnovio.abook.abv.bl.dto.SiteDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.bl.logic.ContractLogic;
import jp.ralnovio.abook.abv.bl.logic.ScheduleLogic;
import jp.ralnovio.abook.abv.bl.repo.RepoClient;
import jp.ralnovio.abook.abv.cl.helper.ContentMarkingFileHelper;
import jp.ralnovio.abook.abv.cl.helper.PreferenceHelper;
import jp.ralnovio.abook.abv.cl.push.FcmManager;
import jp.ralnovio.abook.abv.cl.util.AndroidStringUtil;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.cl.util.StorageUtil;
import jp.ralnovio.abook.abv.launcher.android.ABVApplication;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.appinfo.options.Options;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.constant.NaviConsts;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.helper.NavigationContentDownloadForReader;
import jp.ralnovio.abook.abv.ui.common.helper.NavigationDownloadForReader;
import jp.ralnovio.abook.abv.ui.common.helper.NavigationExceptionForReader;
import jp.ralnovio.abook.abv.ui.common.helper.NavigationOpenForReader;
import jp.ralnovio.abook.abv.ui.common.helper.NavigationRequestPassForReader;
import jp.ralnovio.abook.abv.ui.common.helper.NavigationUpdateForReader;
import jp.ralnovio.abook.abv.ui.common.helper.ProgressDialogHelper;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.common.util.LogUtil;
import jp.ralnovio.abook.abv.ui.common.vo.ContentMyList;
import jp.ralnovio.abook.abv.ui.home.activity.ABookSettingActivity;
import jp.ralnovio.abook.abv.ui.home.activity.DashboardActivity;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.activity.PublisherContentListActivity;
import jp.ralnovio.abook.abv.ui.home.adapter.ContentCheckListTypeItem;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.adf.util.StringUtil;

/**
 * Subclasses supply mRefreshImage, mLoadingText and mUpdatedDate and override refreshFlag when
 * they use the content refresher. contentRefresher, contentDownloader, contentDao, handler and the
 * dialog helpers used here are inherited members that this class does not declare.
 */
public abstract class ABVUIActivity extends ABVAuthenticatedActivity {

    private static final String TAG = "ABVUIActivity";
    /**
     * Touched only on small landscape home screens while a refresh is shown. Both this view and
     * mUpdatedDate are null-checked, so a subclass may leave them unset.
     */
    protected TextView mLoadingText;

    /**
     * Receives the rotation animation. When it is null, starting and stopping the animation only
     * logs a warning.
     */
    protected ImageView mRefreshImage;
    protected TextView mUpdatedDate;

    /**
     * Set on every onCreate and cleared when refreshContent fails because the network is
     * disconnected.
     */
    private boolean startRefresh; // 初回のコンテンツリフレッシュ フラグ

    /**
     * Used by folderLockCheck, where a non-null lock row means a lock is set under My Folder.
     */
    private LockDao lockDao = AbstractDao.getDao(LockDao.class);

    /**
     * Holds the result of the last share-key resolution. callContentDownload writes it,
     * contentDownloadForReader downloads from it, and onDownloadingContentZip derives the content
     * id to auto-open from its siteId and cmsContentId. A newer resolution therefore replaces the
     * data those later steps read.
     */
    protected ReaderContentJSON readerContentJson;

    /**
     * Password sent with share-key requests. It is set from the password dialog and reset to null
     * when a new share URL is opened. callContentDownload treats a non-null value at the time of a
     * 401 response as a wrongly entered password.
     */
    protected String urlPassword;

    /**
     * A one-shot prefix: createMessageWhenPushMessageExist puts it in front of the next dialog
     * message and then resets it to an empty string.
     */
    private String mPushMessage = ""; // push メッセージのテキスト
    // 配信マスタ切り替えの重複実行を防止
    private boolean isCheckTransferMaster = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setPortraitIfNormal is skipped while ActivityHandlingHelper reports that the push
        // message activity is being shown.
        if (!ActivityHandlingHelper.getInstance().hasShowPushMessageActivity()) {
            setPortraitIfNormal();
        }

        // Reset to true each time an activity of this family is created.
        startRefresh = true;
        // Push通知メッセージToastを表示する。
        ABVEnvironment.getInstance().enableToastMessage = true;
    }

    /** リフレッシュを停止する。
     * @return
     */
    protected boolean refreshStop() {
        // 表示画面でコンテンツリフレッシュを行っている場合は、かならず停止する。
        if (refreshFlag()) {
            // Only screens whose refreshFlag returns true reach stopRefresh. A failure to stop is
            // logged and returns false. Every other path returns true, including on screens that
            // never refresh.
            try {
                contentRefresher.stopRefresh();
            } catch (Exception e) {
                Logger.w("stopRefresh failed at refreshStop.", e);
                return false;
            }
        }
        return true;
    }

    /** リフレッシュメッセージに定義されたメッセージを表示する。
     * @return
     */
    protected boolean refreshMessage() {
        // Shows the L113 toast and returns true only on screens that override refreshFlag to
        // return true. On all other screens it returns false without a toast.
        if (refreshFlag()) {
            handleErrorMessageToast(ErrorCode.L113);
            return true;
        }
        return false;
    }

    /** contentRefreshを利用している画面でtrueをOverwriteする。
     * @return
     */
    protected boolean refreshFlag() {
        // Default for screens without a content refresher. With false, refreshStop never calls
        // stopRefresh and refreshMessage never shows a toast.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The meeting reconnect runs when no dashboard menu is selected or when this screen is the
        // dashboard. Any exception is only logged, so onResume still completes.
        try {
            // ダッシュボードメニュー未選択、またはダッシュボード画面の場合は会議を再接続する
            if (!getABVUIDataCache().isSelectedDashboardMenu() || this instanceof DashboardActivity) {
                ActivityHandlingHelper.getInstance().reconnectMeetingAfterShutdown(R.string.msg_error_disconnected);
            }
        } catch (Exception e) {
            Logger.e(TAG, "reconnectMeeting error.", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // When the use_cache resource flag is false, extracted content caches are dropped each
        // time any activity of this family is destroyed.
        if (!getRBoolean(R.bool.use_cache)) {
            ContentFileExtractor.getInstance().removeAllContentCash();
        }
    }

    @Override
    protected void startActivity(Intent intent, NaviConsts action) {
        // Any open progress popup is closed right after the navigation request is handed to the
        // superclass.
        super.startActivity(intent, action);
        closeProgressPopup();
    }

    @Override
    protected void startActivityForResult(Intent intent, int requestCode, NaviConsts action) {
        // Same as the plain navigation override: the progress popup is closed once the
        // result-returning navigation has been requested.
        super.startActivityForResult(intent, requestCode, action);
        closeProgressPopup();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing any key dismisses the progress popup before the normal key handling runs.
        closeProgressPopup();
        return super.onKeyUp(keyCode, event);
    }

    /**
     * コンテンツのリフレッシングを行う
     * 
     * 前回呼び出されたリフレッシュが完了していない場合、なにもせずに復帰する
     * 
     * @param silent サイレントリフレッシュ（自動の場合）ならばtrue
     * @return リフレッシュ中だった場合true
     * @throws NetworkDisconnectedException 
     */
    public boolean refreshContent(boolean silent) throws NetworkDisconnectedException {
        // Starts as true, so if isRefreshing throws, the method reports that a refresh was already
        // running. It becomes false only after the refresher reports that it is idle.
        boolean refreshing = true;
        try {
            refreshing = contentRefresher.isRefreshing();
            Logger.d(TAG, "contentDownloader.isRefreshing() %s", refreshing);

            // リフレッシュ前のラインセンス情報キャッシュ
            getABVUIDataCache().preIsCatalogEdition = ABVDataCache.getInstance().serviceOption.isCatalogEdition();
            // These pre* snapshots are taken on every call, even when a refresh is already running
            // and nothing new is started.
            getABVUIDataCache().preScale = ABVDataCache.getInstance().serviceOption.getContractScale();
            getABVUIDataCache().preDeviceLocationMode = ABVDataCache.getInstance().serviceOption.getDeviceLocationMode();
            getABVUIDataCache().preUseGroup = ABVDataCache.getInstance().serviceOption.isUseGroup();
            getABVUIDataCache().preUseGenre = ABVDataCache.getInstance().serviceOption.isUseGenre();

            // A new refresh starts only when the refresher is idle. The animation starts before
            // refreshContentList, and each catch below calls stopUpdateAnimation to undo it when
            // the start fails.
            if (!refreshing) {
                startUpdateAnimation();
                // サイネージで手動リフレッシュの場合、fetch-date をクリアする
                if (!silent && ABVDataCache.getInstance().serviceOption.isSignage()) {
                    AbstractDao.getDao(AcmsDao.class).clearFetchDate();
                }
                contentRefresher.refreshContentList(this);
                // Reached only when this call actually started a refresh.
                LogUtil.checkSendLogFlag();
            }
        } catch (NetworkDisconnectedException e) {
            // The animation is stopped and startRefresh is cleared before the exception is
            // rethrown. The caller then decides whether to show the network toast; dataRefresh
            // shows it only for manual refreshes.
            stopUpdateAnimation();
            if (startRefresh) {
                startRefresh = false;
            }
            throw e;
        } catch (ABVException e) {
            stopUpdateAnimation();
            // Known codes get their own handling. C_I_CONTENT_0002 is shown only for manual
            // refreshes, and S_E_ACMS_1403 goes to onAuthenticationFailed instead of a toast. Any
            // other code is logged and shown as E107.
            switch (e.getCode()) {
            case C_I_CONTENT_0001:
                handleErrorMessageToast(ABVExceptionCode.C_I_CONTENT_0001);
                break;
            case S_E_ACMS_1403:
                onAuthenticationFailed();
                break;
            case C_I_CONTENT_0002:
                if (!silent) {
                    handleErrorMessageToast(ABVExceptionCode.C_I_CONTENT_0002);
                }
                break;
            case S_E_ACMS_0500:
                handleErrorMessageToast(ABVExceptionCode.S_E_ACMS_0500);
                break;
            default:
                Logger.e(TAG, "Exception DataRefresh", e);
                handleErrorMessageToast(ErrorCode.E107);
                break;
            }
        } catch (Exception e) {
            stopUpdateAnimation();
            Logger.e(TAG, "Exception DataRefresh", e);
            handleErrorMessageToast(ErrorCode.E107);
        }
        // Possible results: an idle refresher that starts successfully gives false; a refresh
        // already in progress gives true; an idle refresher whose refreshContentList throws an
        // ABVException gives false after the toast.
        return refreshing;
    }

    /**
     * Absorbs the network exception. It returns refreshContent's result, or false when the network
     * is down, and shows the NETWORK toast only when silent is false.
     */
    protected boolean dataRefresh(boolean silent) {
        try {
            return refreshContent(silent);
        } catch (NetworkDisconnectedException e) {
            Logger.e(TAG, "NetworkDisconnectedException" + e);
            if (!silent) {
                handleErrorMessageToast(ErrorCode.NETWORK);
            }
        }
        return false;
    }

    @Override
    public boolean contentValidCheckAndDownload(final long contentId) {
        // The check and download run on CommonExecutor with refresh set to true. This override
        // therefore returns true at once, and the outcome of the two-argument overload is
        // discarded.
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                contentValidCheckAndDownload(contentId, true);
            }
        });
        return true;
    }

    /**
     * The check result decides the outcome. With 0, the result of contentDownload is returned.
     * With 1, the method returns false and, when refresh is true, posts a silent dataRefresh to
     * the UI handler. Any other value returns false with no further action.
     */
    public boolean contentValidCheckAndDownload(long contentId, final boolean refresh) {
        //コンテンツが有効か否かを判定する
        int checkResult = contentValidCheckAndShowMessage(contentId, 1);
        boolean result = false;
        if (checkResult == 0) {
            result = contentDownload(contentId);
        }

        if (checkResult == 1 && refresh) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dataRefresh(true);
                }
            });
        }
        return result;
    }

    /**
     *コンテンツダウンロード一時停止
     * 
     *@param contentId コンテンツID
     */
    public void contentDownloadPause(long contentId) {
        contentDownloader.pause(contentId, false);
    }

    /**
     * In Reader mode the download resumes without the validity check. Otherwise, 0 resumes the
     * download, -2 leaves the paused download untouched, and every other value cancels it. A
     * result of 1 also posts a silent refresh. The method returns true only when resume was called
     * without an exception.
     */
    public boolean contentDownloadResume(ContentDto contentDto) {
        long contentId = contentDto.contentId;
        boolean result = false;
        try {
            if (ABVEnvironment.getInstance().isReader) {
                contentDownloader.resume(contentId);
                result = true;
            } else {
                //コンテンツが有効か否かを判定する
                int checkResult = contentValidCheckAndShowMessage(contentId, 1);
                if (checkResult == 0) {
                    contentDownloader.resume(contentId);
                    result = true;
                } else if (checkResult != -2) {
                    //コンテンツダウンロードのキャンセル
                    contentDownloadCancel(contentDto);
                }

                //コンテンツリフレッシュ
                if (checkResult == 1) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dataRefresh(true);
                        }
                    });
                }
            }
        } catch (NetworkDisconnectedException e) {
            // A network or ACMS failure from the check or from resume leaves result false and
            // shows a toast.
            Logger.e(TAG, "NetworkDisconnectedException" + e);
            handleErrorMessageToast(ErrorCode.NETWORK);
        } catch (AcmsException e) {
            Logger.e(TAG, "AcmsException", e);
            handleErrorMessageToast(e);
        }

        return result;
    }

    /**
     * コンテンツダウンロードのキャンセル
     * @param contentDto コンテンツ
     */
    public void contentDownloadCancel(final ContentDto contentDto) {
        // Cancelling runs on CommonExecutor. Afterwards, in Reader mode, content that was already
        // downloaded before this transfer keeps its files and only loses updatedFlg, while content
        // that was never fully downloaded is deleted. Outside Reader mode only the transfer is
        // cancelled.
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // キャンセルボタン押下
                contentDownloader.cancel(contentDto.contentId);

                // コンテンツを削除する
                if (ABVEnvironment.getInstance().isReader) {
                    // 既にコンテンツをダウンロード済みの場合
                    if (contentDto.downloadedFlg) {
                        // 更新フラグを解除する
                        ContentDto content = contentDao.getContent(contentDto.contentId);
                        // Reloading the row by id means the update writes the stored values with
                        // only updatedFlg changed, rather than the fields carried in contentDto.
                        if (content != null) {
                            content.updatedFlg = false;
                            contentDao.updateContent(content, false);
                        }
                    } else { // 未ダウンロードの場合（ダウンロード中などの途中経過時）
                        deleteContent(contentDto, true);
                    }
                }
            }
        });
    }

    /**
     * コンテンツの削除
     * 
     * @param contentDto コンテンツ
     */
    public boolean contentDelete(ContentDto contentDto) {
        // On signage, content that ScheduleLogic reports as scheduled may be deleted only when
        // external-monitor mode is off. Otherwise a prohibition toast is shown and result stays
        // false. Unscheduled content goes straight to deleteContent, whose second argument follows
        // the Reader mode flag.
        boolean result = false;
        try {
            if (ABVDataCache.getInstance().serviceOption.isSignage() && AbstractLogic.getLogic(ScheduleLogic.class).isOnScheduleConetent(contentDto.contentId)) {
                if (!(PreferenceHelper.getInstance().isExtMonitor())) {
                    deleteContent(contentDto, ABVEnvironment.getInstance().isReader);
                    result = true;
                } else {
                    ABVToastUtil.showMakeText(this, R.string.content_delete_prohibited, Toast.LENGTH_SHORT);
                    result = false;
                }
            } else {
                deleteContent(contentDto, ABVEnvironment.getInstance().isReader);
                result = true;
            }
        } catch (Exception e) {
            // ToastMessageを表示する。
            Logger.e("Exception ", e);
            // Any exception leaves result false and shows E107, so the source reset and the widget
            // broadcast below are skipped.
            handleErrorMessageToast(ErrorCode.E107);
        }

        // コンテンツが削除された場合、Wigetを更新する
        if (result) {
            //sourceコンテンツが削除された場合は、clearする
            if (getABVUIDataCache().srcContentId == contentDto.contentId) {
                // -1 means no copy source is chosen. createSubMenuItems hides item 8 in that
                // state, so a deleted source can no longer be offered as a copy origin.
                getABVUIDataCache().srcContentId = -1;
            }

            // Sent only after a successful delete.
            sendBroadcastWidget("jp.ralnovio.abook.abv.launcher.android.ABVAppWidgetProvider.SETTING");
        }

        return result;
    }

    /**
    * マイフォルダの配下にロック設定されているか判定し、
    * ロックがある場合は必ず「マイフォルダを閉じる」を行う。
    */
    protected void folderLockCheck() {
        // Locks My Folder through ContentMyList whenever any lock row exists; with no row it does
        // nothing.
        if (lockDao.getLock() != null) {
            ContentMyList.lockFolder();
        }
    }

    /**
     * 電子書籍・動画のViewなど、サイズによってレイアウトを変更する場合、
     * レイアウトを呼び分けるときに使う
     * 
     * normalsize以外の場合はdialogクラスを呼び出す
     * 
     * @param className 呼び出すクラス名
     * @return クラス名
     */
    protected String convertClassName(String className) {
        // The dialog variant is used on every size except normal: a class name Foo becomes
        // FooDialog.
        if (!isNormalSize()) {
            className = className + "Dialog";
        }
        return className;
    }

    /**
     * コンテンツ・メモのリフレッシング中のアニメーション処理
     */
    protected void startUpdateAnimation() {
        Logger.d(TAG, "startUpdateAnimation");
        // Turns 0 to 720 degrees around the view's centre (0.5, 0.5 relative to itself) in 1200
        // ms. That is two full turns every 1.2 seconds, or 600 degrees per second.
        final RotateAnimation anim = new RotateAnimation(0f, 720f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(1200);
        // With infinite repeats and RESTART mode, the icon keeps spinning until
        // stopUpdateAnimation calls clearAnimation.
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);
        // データ更新アニメーション再生
        if (mRefreshImage != null) {
            mRefreshImage.startAnimation(anim);
        } else {
            Logger.w(TAG, "you need to set mRefreshImage.");
        }

        // 小サイズのlandscapeの場合は、Loading...の文字を表示
        if (!isNormalSize() && !isOrientationPortrait() && (this instanceof HomeUIActivity)) {
            // 更新日時を非表示にし、Loading...の文字を表示する。
            if (mLoadingText != null) {
                // Only on small landscape HomeUIActivity screens does the Loading text replace the
                // updated date during a refresh.
                mLoadingText.setVisibility(View.VISIBLE);
            }
            if (mUpdatedDate != null) {
                mUpdatedDate.setVisibility(View.GONE);
            }
        }
    }

    /**
     * コンテンツ・メモのリフレッシング中のアニメーション処理の停止
     */
    protected void stopUpdateAnimation() {
        Logger.d(TAG, "stopUpdateAnimation");
        // データ更新アニメーション停止
        if (mRefreshImage != null) {
            // Clearing the animation on a view that is not animating has no effect, so this is
            // harmless on paths where the animation never started.
            mRefreshImage.clearAnimation();
        } else {
            Logger.w(TAG, "you need to set mRefreshImage.");
        }

        // 小サイズのlandscapeの場合は、Loading...の文字を非表示に戻す
        if (!isNormalSize() && !isOrientationPortrait() && (this instanceof HomeUIActivity)) {
            // 更新日時を表示し、Loading...の文字を非表示にする。
            if (mLoadingText != null) {
                // Reverses the swap made in startUpdateAnimation, under the same small landscape
                // home condition.
                mLoadingText.setVisibility(View.GONE);
            }
            if (mUpdatedDate != null) {
                mUpdatedDate.setVisibility(View.VISIBLE);
            }
        }

        // download_service_check が 0 の場合、自動ダウンロードを実行する。
        if (getRInteger(R.integer.download_service_check) == 0) {
            // refreshContent calls stopUpdateAnimation on its error paths. With
            // download_service_check at 0, automatic download is therefore also triggered after a
            // failed refresh attempt.
            ContentDownloader.getInstance().autoDownload();
        }
    }

    /**メモ・ブックマークコピーの規定処理
     * 同じOrientation同士のみコピー可能とする。
     * @param srcContentId 
     * @param distContentId 
     */
    protected void copyUserInfoCheckOrientation(final long srcContentId, final long distContentId) {
        // When the two contents have the same orientation the copy starts at once. When they
        // differ, a yes/no dialog appears and the copy runs only on yes.
        ContentDto srcContent = contentDao.getContent(srcContentId);
        ContentDto distContent = contentDao.getContent(distContentId);

        // 縦横方向チェック
        if (srcContent.orientation == distContent.orientation) {
            copyUserInfo(srcContentId, distContentId);
        } else {
            ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, R.string.user_info_copy);
            dialog.setMessage(R.string.user_info_copy_alert);
            dialog.setNegativeButton(R.string.no, null);
            dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    copyUserInfo(srcContentId, distContentId);
                }
            });
            showAlertDialog(dialog);
        }
    }

    /**
     * メモデータをコピーする。
     * 
     * @param srcContentId
     *            コピー元のコンテンツＩＤ
     * @param distContentId
     *            コピー先のコンテンツＩＤ
     */
    private void copyUserInfo(long srcContentId, long distContentId) {
        // Collects the labels of the copy steps that failed. The memo copy is outside any try, so
        // its exceptions reach the caller. If only the bookmark copy fails, the failed_state toast
        // shows the bookmark label followed by the paste_memo text. If nothing fails, the
        // complete_state toast is shown instead.
        StringBuffer sb = new StringBuffer();

        //メモコピー
        memoLogic.copyContentMemo(srcContentId, distContentId);

        // マーキングコピー
        try {
            ContentMarkingFileHelper markingHelper = new ContentMarkingFileHelper();
            markingHelper.copyMarkingFile(srcContentId, distContentId);
        } catch (Exception e) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(getString(R.string.marking));
            Logger.e(TAG, e.toString());
        }

        // ブックマークコピー
        try {
            bookmarkLogic.copyContentBookmark(srcContentId, distContentId);
        } catch (Exception e) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(getString(R.string.bookmark));
            Logger.e(TAG, e.toString());
        }
        if (sb.length() > 0) {
            sb.append(getString(R.string.paste_memo));
            ABVToastUtil.showMakeText(this, AndroidStringUtil.format(this, R.string.failed_state, new String[] { sb.toString() }), Toast.LENGTH_SHORT);
        } else {
            ABVToastUtil.showMakeText(this, AndroidStringUtil.format(this, R.string.complete_state, new int[] { R.string.paste_memo }), Toast.LENGTH_SHORT);
        }
    }

    /**
     * ブロードキャストでウィジェットを更新する
     * 
     * @param action
     */
    @Deprecated
    protected void sendBroadcastWidget(String action) {
        // The broadcast carries only the action string, with no component or package set.
        Intent intent = new Intent();
        intent.setAction(action);
        getApplicationContext().sendBroadcast(intent);
    }

    public List<ContentCheckListTypeItem> createSubMenuItems(ContentDto contentDto, boolean email) {
        // Each item id is also its index into content_submenu_names, so ids and array order must
        // stay aligned. Index 12 is the highest one read. Items appear in the list in the order
        // they are added.
        String[] subMenuLabels = getRStringArray(R.array.content_submenu_names);

        List<ContentCheckListTypeItem> checkListTypeItem = new ArrayList<ContentCheckListTypeItem>();

        boolean isSignage = ABVDataCache.getInstance().serviceOption.isSignage();

        // When email is false, only these items can appear: 4 while downloading, 3 for
        // downloadable content, 6 outside Reader mode, 7, 8 and 12.
        if (email) {
            checkListTypeItem.add(new ContentCheckListTypeItem(0, subMenuLabels[0]));
        }

        // While a download runs, item 4 is always offered. Item 6 is added only for Reader with
        // email when hide_delete_content is 0.
        if (contentDto.downloadingFlg) {
            // ダウンロード中
            checkListTypeItem.add(new ContentCheckListTypeItem(4, subMenuLabels[4]));
            if (email && ABVEnvironment.getInstance().isReader && getRInteger(R.integer.hide_delete_content) == 0) {
                checkListTypeItem.add(new ContentCheckListTypeItem(6, subMenuLabels[6]));
            }
        } else {
            //ストリーミングダウンロード
            if (email) {
                // The streaming item needs both email and isStreamingEnable for this content.
                if (isStreamingEnable(contentDto)) {
                    checkListTypeItem.add(new ContentCheckListTypeItem(2, subMenuLabels[2]));
                }
            }
            // For downloaded content, items 1 and 5 need email and must not be on signage. Item 5
            // also requires that an update is available and that the payment option is off.
            if (contentDto.downloadedFlg) {
                if (email) {
                    if (!isSignage) {
                        checkListTypeItem.add(new ContentCheckListTypeItem(1, subMenuLabels[1]));
                    }
                    // 更新ダウンロード
                    if (!isSignage && ActivityHandlingHelper.getInstance().isUpdateEnable(contentDto)) {
                        if (!ABVDataCache.getInstance().serviceOption.isPayment()) {
                            checkListTypeItem.add(new ContentCheckListTypeItem(5, subMenuLabels[5]));
                        }
                    }
                }
                // The delete item appears when email is set or the app is not in Reader mode, and
                // hide_delete_content is 0.
                if (email || !ABVEnvironment.getInstance().isReader) {
                    if (getRInteger(R.integer.hide_delete_content) == 0) {
                        checkListTypeItem.add(new ContentCheckListTypeItem(6, subMenuLabels[6]));
                    }
                }

                // グループプリファレンス
                if ((Options.getInstance(this).getViewerMenuMemo() == 1 || Options.getInstance(this).getViewerMenuMarking() == 1 || Options.getInstance(this).getViewerMenuBookmark() == 1)
                        && (contentDto.contentType == null || "pdf".equals(contentDto.contentType.toLowerCase(Locale.US)) || "none".equals(contentDto.contentType)) && ABVEnvironment.getInstance().productCode != ABVProductCode.KOMAS) {
                    // Group preference needs at least one of the memo, marking or bookmark viewer
                    // menus set to 1. The content type must be null, "pdf" in any letter case, or
                    // exactly "none", and the product must not be KOMAS.
                    checkListTypeItem.add(new ContentCheckListTypeItem(7, subMenuLabels[7]));
                }

                // ユーザ情報コピー
                if ((contentDto.contentType == null || "pdf".equals(contentDto.contentType.toLowerCase(Locale.US)) || "none".equals(contentDto.contentType))
                        && getABVUIDataCache().srcContentId != -1) {
                    // Uses the same content type rule as above and also needs a copy source, since
                    // srcContentId -1 means none has been chosen.
                    checkListTypeItem.add(new ContentCheckListTypeItem(8, subMenuLabels[8]));
                }

                if (Options.getInstance(this).getHomeMenuMyfolder() == 1 && email) {
                    // My Folder needs both the home menu option and email.
                    checkListTypeItem.add(new ContentCheckListTypeItem(9, subMenuLabels[9]));
                }
            } else {
                // ダウンロード可能の場合
                if (!isSignage && ActivityHandlingHelper.getInstance().isDownloadEnable(contentDto)) {
                    // Content that has not been downloaded gets the download item only when not on
                    // signage, when ActivityHandlingHelper allows the download, and when the
                    // payment option is off. Reader with email then also gets delete.
                    if (!ABVDataCache.getInstance().serviceOption.isPayment()) {
                        checkListTypeItem.add(new ContentCheckListTypeItem(3, subMenuLabels[3]));
                        if (email && ABVEnvironment.getInstance().isReader && getRInteger(R.integer.hide_delete_content) == 0) {
                            checkListTypeItem.add(new ContentCheckListTypeItem(6, subMenuLabels[6]));
                        }
                    }
                }
            }
        }

        if (email && Options.getInstance(this).getFilerFavorite() == 1) {
            if (contentDto.favoriteFlg) {
                // Favorites toggle: item 11 when the content is already a favorite, item 10 when
                // it is not.
                checkListTypeItem.add(new ContentCheckListTypeItem(11, subMenuLabels[11]));
            } else {
                checkListTypeItem.add(new ContentCheckListTypeItem(10, subMenuLabels[10]));
            }
        }

        if (Options.getInstance(this).getViewerMenuShare(contentDto.contentId) == 1 && (ABVDataCache.getInstance().serviceOption.isBizEdition() || hasShareUrl(contentDto))) {
            // Share needs the share option for this content and either the Biz edition or a share
            // URL for the content.
            checkListTypeItem.add(new ContentCheckListTypeItem(12, subMenuLabels[12]));
        }

        // Example: email is true, content is downloaded, not signage, no payment, an update is
        // available, streaming is disabled and hide_delete_content is 0. The list starts 1, 5, 6,
        // then adds 7 if any viewer menu option is 1.
        return checkListTypeItem;
    }

    /**
     * リーダーコンテンツをダウンロードする
     * @param c_dto
     * @param contentId コンテンツID
     * @return boolean true ... Success / false ... Failure<br />
     */
    protected boolean readerContentDownload(final ContractDto c_dto, final long contentId) {

        // Collects error text. The method returns true only if nothing was appended by the time
        // showWifiDisconnectAlert returns.
        final StringBuffer result = new StringBuffer();
        try {
            showWifiDisconnectAlert(R.string.C_E_SYSTEM_0005,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SiteDao siteDao = AbstractDao.getDao(SiteDao.class);
                            SiteDto siteDto = siteDao.getDto(c_dto.siteId);
                            String msg = null;
                            try {
                                // The master transfer runs first inside the OK listener, and the
                                // download starts only when it returns null.
                                msg = transferMaster(getRString(R.string.repository_fqdn));
                                if (msg != null) {
                                    // A non-null message is turned into an exception so the
                                    // generic catch runs. That catch replaces the message with the
                                    // C_E_SYSTEM_0001 text.
                                    throw new Exception();
                                }
                                // The site's download URL template has {URLPATH} replaced by the
                                // contract's urlPath. For example, a template ending in
                                // /{URLPATH}/dl with urlPath abc ends in /abc/dl.
                                ReaderContentDownloader.getInstance().downloadContent(c_dto.siteId, ContentLogic.getCmsContentId(contentId), siteDto.downloadUrl.replace("{URLPATH}", c_dto.urlPath),
                                        c_dto.contractId, -1, null);
                                ActivityHandlingHelper.getInstance().refreshContentList();
                            } catch (AcmsException e) {
                                Logger.e(TAG, "downloadContent failed. " + e.getMessage() + " : " + e.getLoginErrorMessage());
                                msg = handleException(e);
                            } catch (NetworkDisconnectedException e) {
                                Logger.e(TAG, "downloadContent failed. " + e.toString());
                                msg = ErrorMessage.getErrorMessage(ABVUIActivity.this, ErrorCode.NETWORK);
                            } catch (Exception e) {
                                Logger.e(TAG, "downloadContent failed. ", e);
                                msg = ErrorMessage.getErrorMessage(ABVUIActivity.this, ErrorCode.C_E_SYSTEM_0001);
                            } finally {
                                // Any error message is appended to result and shown in an error
                                // alert posted to the UI thread.
                                if (!StringUtil.isNullOrEmpty(msg)) {
                                    final String errorMsg = msg;
                                    result.append(msg);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showSimpleAlertDialog(getRString(R.string.error), errorMsg);
                                        }
                                    });
                                }
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // コンテンツ＆コンテンツZipダウンロード中を解除する
                            ContentZipDownloadNotification ne = new ContentZipDownloadNotification();
                            // Cancelling reports a Canceled status through
                            // onDownloadingContentZip. In this class that status changes none of
                            // the auto-open state, because it matches none of that method's
                            // branches.
                            ne.contentId = contentId;
                            ne.downloadStatus = DownloadStatusType.Canceled;
                            onDownloadingContentZip(ne);
                        }
                    });
        } catch (NetworkDisconnectedException e) {
            result.append(e.toString());
            handleErrorMessageToast(ErrorCode.NETWORK);
        }

        // Also false when the alert call itself threw a NetworkDisconnectedException, since its
        // text was appended above.
        return result.length() == 0 ? true : false;
    }

    /**
     * リーダーコンテンツをダウンロードする
     * @param contractDto
     * @param cmsContentIds コンテンツIDの配列
     * @return <b>ダウンロード要求に成功したコンテンツID</b>のリスト<br />
     */
    protected ArrayList<Long> readerContentDownload(ContractDto contractDto, long[] cmsContentIds) {

        // Holds the ids whose download request went through without an exception, in input order.
        ArrayList<Long> result = new ArrayList<Long>();
        SiteDao siteDao = AbstractDao.getDao(SiteDao.class);
        SiteDto siteDto = siteDao.getDto(contractDto.siteId);
        String msg = null;
        try {
            // The master transfer runs once for the whole batch. Any message from it skips every
            // download.
            msg = transferMaster(getRString(R.string.repository_fqdn));
        } catch (AcmsException e) {
            Logger.e(TAG, "downloadContent failed. " + e.getMessage() + " : " + e.getLoginErrorMessage());
            msg = handleException(e);
        } catch (NetworkDisconnectedException e) {
            Logger.e(TAG, "downloadContent failed. " + e.toString());
            msg = ErrorMessage.getErrorMessage(this, ErrorCode.NETWORK);
        }
        if (msg == null) {
            // A failed request sets the M003 message but the loop goes on. For ids [a, b, c] where
            // b throws, the result is [a, c] and one M003 toast is posted.
            for (long cmsContentId : cmsContentIds) {
                try {
                    ReaderContentDownloader.getInstance().downloadContent(contractDto.siteId, ContentLogic.getCmsContentId(cmsContentId),
                            siteDto.downloadUrl.replace("{URLPATH}", contractDto.urlPath), contractDto.contractId, -1, null);
                    // ダウンロード要求に成功した場合、リストに追加する
                    result.add(cmsContentId);
                } catch (Exception e) {
                    msg = ErrorMessage.getErrorMessage(this, ErrorCode.M003);
                    Logger.e(TAG, "downloadContent failed. " + e.toString());
                }
            }
        }

        if (!StringUtil.isNullOrEmpty(msg)) {
            final String msgStr = msg;
            // The toast is posted through the handler, so this method can be called off the UI
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ABVToastUtil.showMakeText(ABVUIActivity.this, msgStr, Toast.LENGTH_LONG);
                }
            });
        }

        return result;
    }

    /** マスタ切り替えを行います<br />
     * @param fqdn
     * @return
     * @throws AcmsException
     * @throws NetworkDisconnectedException
     */
    protected String transferMaster(String fqdn) throws AcmsException, NetworkDisconnectedException {
        // Returns null both on success and when another call is already in progress, and callers
        // treat null as permission to continue. The finally block records the check time and
        // resets the guard even when RepoClient throws.
        String errorMessage = null;
        if (isCheckTransferMaster) {
            return errorMessage;
        }
        try {
            isCheckTransferMaster = true;
            errorMessage = RepoClient.getInstance().transferMaster(fqdn);
        } finally {
            //最終の転送マスタチェック日時を記録する
            PreferenceUtil.putUserPref(this, "lastMasterTransferTime", System.currentTimeMillis());
            isCheckTransferMaster = false;
        }
        return errorMessage;
    }

    /**
     * 提供元(ストア)へ飛ぶ
     * @param siteId
     * @param contractId
     */
    protected void showPublisherContentList(int siteId, int contractId) {

        String className = PublisherContentListActivity.class.getName();
        // Uses the dialog variant only when the screen is neither normal nor large. This is
        // narrower than convertClassName, which checks only for normal size.
        if (!isNormalSize() && !isLargeSize()) {
            className = className + "Dialog";
        }

        SiteDto siteDto = AbstractDao.getDao(SiteDao.class).getDto(siteId);
        ContractDto contractDto = AbstractDao.getDao(ContractDao.class).getDto(siteId, contractId);

        // Both the site and the contract must exist locally; otherwise only an error toast is
        // shown.
        if (siteDto != null && contractDto != null) {
            List<String> contentIdList = new ArrayList<String>();
            ContentIdConvDao contentIdConvDao = AbstractDao.getDao(ContentIdConvDao.class);
            List<Long> list = contentIdConvDao.getContentIdListByContract(siteId, contractId);
            for (Long l : list) {
                // Keeps the low ten digits of each stored id, so 12000000000345 becomes 345 in the
                // comma-joined exclusion list.
                contentIdList.add(String.valueOf(l % 10000000000L));
            }

            Logger.d(TAG, "contentIdList %s", contentIdList);
            // The key is produced by SecurityUtil from a fixed key string and the current time in
            // milliseconds, so it differs on each call.
            String apiKey = SecurityUtil.getEncryptString("PUBLISHER_KEY_PLACEHOLDER", System.currentTimeMillis() + "", true);

            // The site URL has http: replaced by https:, then the contract path, the content list
            // path and the key are appended.
            String contentListUrl = siteDto.siteUrl.replace("http:", "https:") + contractDto.urlPath + "/open/getContentList/html/?key=" + apiKey;
            Intent intent = new Intent();
            intent.putExtra("contentListUrl", contentListUrl);
            intent.putExtra("downloadUrl", siteDto.downloadUrl.replace("{URLPATH}", contractDto.urlPath));
            intent.putExtra("excludeContentIds", StringUtil.join(",", contentIdList));
            intent.putExtra("companyName", contractDto.companyName);
            intent.putExtra("siteId", siteId);
            intent.putExtra("contractId", contractId);
            intent.setClassName(getPackageName(), className);
            startActivity(intent);
        } else {
            ABVToastUtil.showMakeText(this, R.string.error, Toast.LENGTH_SHORT);
        }

    }

    /** push メッセージによるコンテンツダウンロード
     * @param shareKey shareKey
     * @param mPushMessage 受信した push メッセージ
     */
    protected void callContentDownloadByPushMessage(String shareKey, String mPushMessage) {
        // The push path always uses the repository_fqdn resource and alert type 1. Any host parsed
        // from a share URL is not used on this path.
        this.mPushMessage = mPushMessage;
        callContentDownload(getRString(R.string.repository_fqdn), shareKey, false, 1);
    }

    /**
     *前画面がポップアップ画面の場合、終了
     */
    private void pushMessageActivityFinish() {
        // Has an effect only when this activity is the push message dialog; on other screens it
        // does nothing.
        if (this instanceof ShowPushMessageDailogActivity) {
            finish();
        }
    }

    /**
     * push メッセージが存在するかによってメッセージを作成する
     * @param message カスタムメッセージ
     * @return 作成した push / custom メッセージ
     */
    private String createMessageWhenPushMessageExist(String message) {
        // With mPushMessage "A" and message "B", the result is "A", a newline, then "B". The field
        // is then emptied, so the following call returns its message unchanged.
        if (!StringUtil.isNullOrEmpty(mPushMessage)) {
            message = mPushMessage + "\n" + message;
            mPushMessage = "";
        }
        return message;
    }

    /**
    *ブラウザ等からコンテンツを開くときに呼ばれる
    * @param url ダウンロードするコンテンツの URL
    * @param password パスワード
    */
    public void contentOpenByShareUrl(String url, String password, String pushMessage, boolean isQRCodeReader) {
        // ex) https://{fqdn}/{shareKey}
        if (url != null && url.matches("https?://([^/]+)/(.+)")) {
            // Group 1 is the host and group 2 is everything after the first slash. A URL with host
            // h and path k/x gives fqdn h and shareKey k/x, because the greedy (.+) takes any
            // further slashes.
            String fqdn = StringUtil.extractRegexString(url, "https?://([^/]+)/(.+)", 1);
            String shareKey = StringUtil.extractRegexString(url, "https?://([^/]+)/(.+)", 2);

            if (fqdn != null && shareKey != null) {
                fqdn = fqdn.trim();
                shareKey = shareKey.trim();
            } else {
                fqdn = null;
                shareKey = null;
            }

            // Any password from an earlier URL is cleared. The url and password extras are removed
            // from the intent, so later reads of getIntent no longer see them.
            this.urlPassword = null;
            getIntent().removeExtra("url");
            getIntent().removeExtra("password");

            ((ABVApplication) getApplication()).setAutoOpenAfterDownloadContent(true);

            // push メッセージ（受信）の場合、callContentDownloadByPushMessage
            if (StringUtil.isNullOrEmpty(pushMessage)) {
                // Without a push message, the parsed host and share key are used with alert type
                // 1.
                callContentDownload(fqdn, shareKey, false, 1, isQRCodeReader);
            } else {
                callContentDownloadByPushMessage(shareKey, pushMessage);
            }

        }
    }

    /**
     *リーダーコンテンツを上書きダウンロードする確認ダイアログを表示後、ダウンロード開始
     */
    protected void callContentDownload(String fqdn, String shareKey, boolean useCache, int alertType) {
        // Same as the five-argument form with isQRCodeReader set to false.
        callContentDownload(fqdn, shareKey, useCache, alertType, false);
    }

    protected void callContentDownload(String fqdn, String shareKey, boolean useCache, int alertType, boolean isQRCodeReader) {
        // The free-space check happens before any background work; when space is short, only the
        // storage warning toast is shown.
        if (!StorageUtil.isFreeSpaceEnough(this)) {
            handleErrorMessageToast(ErrorCode.STORAGE_WARNING);
            return;
        }

        String pushMessage = "";
        if (alertType == 2) {
            // Alert type 2 puts the receive_message text in front of the update, open and download
            // dialog messages.
            pushMessage = getRString(R.string.receive_message);
        }
        final String finalPushMessage = pushMessage;

        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // エラー時にのみ設定し、finally でエラーダイアログを表示する
                String msg = null;
                try {
                    // Starts as the alert type and is passed to the update and open dialogs. For a
                    // QR code scan, the open dialog uses 0 instead.
                    int presideDialogId = alertType;
                    String title = getString(R.string.confirm);

                    if (isQRCodeReader) {
                        title = getString(R.string.qr_code_reader_title);
                    }
                    // When useCache is true and a previous resolution exists, the master transfer
                    // and local lookups are skipped and the flow goes straight to the full
                    // resolveShareKey below.
                    if (!useCache || readerContentJson == null) {
                        // 配信マスタの確認
                        if ((msg = transferMaster(fqdn)) != null) {
                            // Returning inside try still runs the finally block, which shows the
                            // transferMaster message through NavigationExceptionForReader.
                            return;
                        }

                        // コンテンツ情報入手
                        readerContentJson = RepoClient.getInstance().resolveShareKeyCheckOnly(fqdn, shareKey, urlPassword);

                        // ダウンロード済みか検索
                        ContentDto contentDto = AbstractLogic.getLogic(ContentLogic.class).getContentBySiteId(readerContentJson.siteId,
                                readerContentJson.cmsContentId);
                        // Content that is still downloading only gets the reader_downloading
                        // message, shown with dialog id 1.
                        if (contentDto != null && contentDto.downloadingFlg) {
                            String message = createMessageWhenPushMessageExist(getRString(R.string.reader_downloading));
                            new NavigationExceptionForReader(navigationForReaderInterface, ABVUIActivity.this).goToNext(1, title, message);
                            return;
                        } else if (contentDto != null && contentDto.downloadedFlg) {
                            ReaderContentVersionJSON contentVersionJson = null;
                            try {
                                // A missing version URL or a failed version fetch leaves
                                // contentVersionJson null, and that case falls into the open
                                // branch below.
                                if (readerContentJson.contentVersionUrl != null) {
                                    contentVersionJson = ReaderContentDownloader.getInstance().getContentVersion(readerContentJson.contentVersionUrl, readerContentJson.cmsContentId);
                                }
                            } catch (Exception e) {
                                Logger.e(TAG, "getContentVersion failed. ", e);
                            }
                            // A different metaVersion leads to the overwrite prompt. The same
                            // version, or an unknown one, leads to opening the existing content.
                            if (contentVersionJson != null && !contentVersionJson.metaVersion.equals(contentDto.metaVersion)) {
                                // 異なるバージョンの場合、上書きをするか確認する
                                NavigationContentDownloadForReader navi = new NavigationUpdateForReader(navigationForReaderInterface,
                                        fqdn, shareKey, contentDto.contentId, ABVUIActivity.this);
                                String message = createMessageWhenPushMessageExist(finalPushMessage + String.format(getString(R.string.reader_confirm_overwrite), contentDto.contentName));
                                navi.goToNext(presideDialogId, title, message);
                            } else {
                                // 既にダウンロード済みで同じバージョンの場合、コンテンツを開く
                                NavigationContentDownloadForReader navi = new NavigationOpenForReader(navigationForReaderInterface,
                                        contentDto.contentId, ABVUIActivity.this);
                                // push メッセージ（受信）の場合、custom メッセージに通知メッセージを追加する
                                String message = createMessageWhenPushMessageExist(finalPushMessage + String.format(getString(R.string.content_open), contentDto.contentName) + "(" + shareKey + ")");
                                if (isQRCodeReader) {
                                    presideDialogId = 0;
                                }
                                navi.goToNext(presideDialogId, title, message);
                            }
                            // Downloaded content never reaches the full share-key resolution
                            // below.
                            return;
                        }
                    }

                    // コンテンツ情報入手
                    readerContentJson = RepoClient.getInstance().resolveShareKey(fqdn, shareKey, urlPassword);
                    // Reached for content not stored locally, or at once on the cached path used
                    // by UpdateContent. The full resolution replaces readerContentJson, and the
                    // download dialog uses alertType directly.
                    NavigationContentDownloadForReader navi = new NavigationDownloadForReader(navigationForReaderInterface, ABVUIActivity.this);
                    // push メッセージ（受信）の場合、custom メッセージに通知メッセージを追加する
                    String message = createMessageWhenPushMessageExist(finalPushMessage + getString(R.string.no_content3) + "(" + shareKey + ")");
                    navi.goToNext(alertType, title, message);

                } catch (AcmsException e) {
                    Logger.e(TAG, "downloadContent failed. " + e.getMessage() + " : " + e.getLoginErrorMessage());
                    // The handled message stays in msg. For a 401, the finally block therefore
                    // also shows the error dialog after the password prompt. The E129 toast
                    // appears only when a password had already been given.
                    msg = handleException(e);
                    // 401 Unauthorized の場合、パスワード入力ダイアログを表示
                    if (e.getHttpStatus() == 401) {
                        // push メッセージ（受信）の場合、custom メッセージに通知メッセージを追加する
                        String message = createMessageWhenPushMessageExist(finalPushMessage + getString(R.string.no_content3) + "(" + shareKey + ")");
                        NavigationContentDownloadForReader naviPass = new NavigationRequestPassForReader(navigationForReaderInterface, fqdn, shareKey, ABVUIActivity.this);
                        naviPass.goToNext(alertType, getRString(R.string.confirm), message);
                        if (urlPassword != null) {
                            // パスワードを間違えた場合はエラーを表示する
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ABVToastUtil.showMakeText(ABVUIActivity.this, getString(R.string.E129),
                                            Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    }

                } catch (NetworkDisconnectedException e) {
                    Logger.e(TAG, "downloadContent failed. " + e.toString());
                    msg = ErrorMessage.getErrorMessage(ABVUIActivity.this, ErrorCode.NETWORK);

                } catch (Exception e) {
                    Logger.e(TAG, "downloadContent failed. ", e);
                    msg = ErrorMessage.getErrorMessage(ABVUIActivity.this, ErrorCode.C_E_SYSTEM_0001);
                } finally {
                    if (!StringUtil.isNullOrEmpty(msg)) {
                        // The error dialog appears only when msg is non-empty. The progress popup
                        // is closed on every path, including the early returns.
                        new NavigationExceptionForReader(navigationForReaderInterface, ABVUIActivity.this).goToNext(1, getRString(R.string.error), msg);
                    }
                    ProgressDialogHelper.closeProgressPopup();
                }
            }
        });
    }

    /**
     * コンテンツをダウンロードする（バックグラウンド処理）
     */
    private void contentDownloadForReader() throws NetworkDisconnectedException {
        // The real download starts only when OK is pressed on the Wi-Fi alert. Cancel runs an
        // empty listener and leaves everything unchanged.
        DialogInterface.OnClickListener onClickListenerOk = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String msg = null;
                try {
                    // When ActivityHandlingHelper reports that the content view screen was
                    // received, the content is only registered for download. Otherwise it is
                    // downloaded straight from readerContentJson.
                    if (ActivityHandlingHelper.getInstance().isContentViewScreenReceived()) {
                        ReaderContentDownloader.getInstance().registrationDownloadContent(readerContentJson);
                    } else {
                        ReaderContentDownloader.getInstance().downloadContent(readerContentJson);
                    }
                    // List updates run on the UI thread. A non-home screen only flags the home
                    // screen for reload.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // アクティブな画面がホーム画面ならリストを更新し、他の画面ならホームの再読み込みを要求する。
                            if (ABVUIActivity.this instanceof HomeUIActivity) {
                                ((HomeUIActivity) ABVUIActivity.this).returnToDefalutMenu();
                                ((HomeUIActivity) ABVUIActivity.this).refreshContentList();
                            } else {
                                ActivityHandlingHelper.getInstance().setRequireHomeReload(true);
                            }
                        }
                    });

                } catch (AcmsException e) {
                    String errorMsg = handleException(e);
                    // 401 の場合はエラーを表示しない
                    if (e.getHttpStatus() != 401) {
                        msg = errorMsg;
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "downloadContent failed. ", e);
                    msg = ErrorMessage.getErrorMessage(ABVUIActivity.this, ErrorCode.C_E_SYSTEM_0001);
                } finally {
                    // The push message activity is closed only when no error message remains.
                    if (!StringUtil.isNullOrEmpty(msg)) {
                        new NavigationExceptionForReader(navigationForReaderInterface, ABVUIActivity.this).goToNext(1, getRString(R.string.error), msg);
                    } else {
                        // エラーがない場合は push メッセージ画面を閉じる
                        pushMessageActivityFinish();
                    }
                    ProgressDialogHelper.closeProgressPopup();
                }
            }
        };
        DialogInterface.OnClickListener onCancelClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        showWifiDisconnectAlert(R.string.C_E_SYSTEM_0005, onClickListenerOk, onCancelClickListener);
    }

    /**
     * パスワードを入力して常時アクセス型コンテンツを表示する<br />
     * @param fqdn
     * @param shareKey
     */
    public void showPasswordInput(final String fqdn, final String shareKey) {

        // パスワード入力ダイアログ
        ABookAlertDialog alertDialog = AlertDialogUtil.createAlertDialog(this, getRString(R.string.reader_enter_password));
        // A single-line masked field whose trimmed text becomes urlPassword.
        final EditText editText = new EditText(this);
        editText.setSingleLine();
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setTransformationMethod(new PasswordTransformationMethod());
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Pressing Enter and pressing OK do the same thing: the trimmed password is stored
                // and the download is retried with useCache false and alert type 0. That retry
                // repeats the master transfer and resolves again with the new password.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    //パスワード入力後すぐにコンテンツ入手する
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
                    urlPassword = editText.getText().toString().trim();
                    callContentDownload(fqdn, shareKey, false, 0);
                    return true;
                }
                return false;
            }
        });

        alertDialog.setView(editText, 5, 5, 5, 0);
        alertDialog.setNegativeButton(R.string.cancel, null);

        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                urlPassword = editText.getText().toString().trim();
                callContentDownload(fqdn, shareKey, false, 0);
                return;
            }
        });
        showAlertDialog(alertDialog);

    }

    // ================================================================================================
    // Open push message setting dialog for payment site
    // ================================================================================================

    /**
     * push メッセージ受信許可ダイアログの表示
     * @param contractDto
     * @param callback
     */
    private void showPushMessageDialog(final ContractDto contractDto, final Callback callback) {
        // Agree stores 1 and disagree stores 2 in receivePushMessage, and both then run the
        // callback. The value 0 is what onDownloadingContentZip treats as not yet asked.
        ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(ABVUIActivity.this, getRString(R.string.push_message_setting), getRString(R.string.push_message_setting_dialog_summary));
        dialog.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                contractDto.receivePushMessage = 1;
                callback.callback(contractDto);
            }
        });
        dialog.setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                contractDto.receivePushMessage = 2;
                callback.callback(contractDto);
            }
        });
        showAlertDialog(dialog);
    }

    /**
     * push メッセージ受信許可の有無を更新する
     * @param contractDto
     */
    private void updateReceivePushMessage(final ContractDto contractDto) {
        // The popup is opened before the token check. The background update closes it in its
        // finally block.
        ProgressDialogHelper.showProgressPopup(ABVUIActivity.this, true);
        final String fcmToken = FcmManager.getFcmToken(ABVUIActivity.this);
        // A null token or the literal noneId means push is unavailable, so only the
        // fcm_not_supported toast is shown.
        if (fcmToken != null && !fcmToken.equals("noneId")) {
            CommonExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        AbstractLogic.getLogic(ContractLogic.class).updateReceivePushMessage(
                                getString(R.string.repository_fqdn), fcmToken, contractDto);

                    } catch (AcmsException e) {
                        ErrorMessage.showErrorMessageToast(
                                ABVUIActivity.this, e);
                        Logger.e("PushMessageSettingDialog", e);
                    } catch (NetworkDisconnectedException e) {
                        ABVToastUtil.showMakeText(ABVUIActivity.this,
                                R.string.NETWORK, Toast.LENGTH_SHORT);
                    } finally {
                        ProgressDialogHelper.closeProgressPopup();

                    }
                }
            });
        } else {
            ABVToastUtil.showMakeText(this, getString(R.string.fcm_not_supported), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDownloadingContentZip(ContentZipDownloadNotification ne) {
        super.onDownloadingContentZip(ne);
        // Auto-open happens only after a successful download with readerContentJson set, in Reader
        // mode, and with the application's auto-open flag on. Paused, AutoPaused and Failed clear
        // that flag. Canceled and any other status leave it as it is.
        if (readerContentJson != null && ne.downloadStatus == DownloadStatusType.Succeeded) { // Readerコンテンツのダウンロードが成功した
            if (ABVEnvironment.getInstance().isReader && ((ABVApplication) getApplication()).isAutoOpenAfterDownloadContent()) {
                // This id, taken from the last share-key resolution, is used only to look up the
                // contract. The viewer opens notification.contentId.
                final long contentId = ContentLogic.getReaderContentId(readerContentJson.siteId, readerContentJson.cmsContentId);
                final ContentZipDownloadNotification notification = ne;
                // First saves the push-message choice, then opens the content viewer on the UI
                // thread.
                final Callback callback = new Callback() {

                    @Override
                    public Object callback(Object contractDto) {
                        updateReceivePushMessage((ContractDto) contractDto);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                startContentViewActivity(notification.contentId);
                            }
                        });
                        return null;
                    }
                };

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ContractDto contractDto = AbstractLogic.getLogic(ContractLogic.class).getContractByContentId(contentId);

                        // 送信設定をするステータスの場合、ダイアログを表示する
                        if (contractDto != null && StringUtil.equals(contractDto.usablePushMessage, "Y") && contractDto.receivePushMessage.intValue() == 0) {
                            // The consent dialog appears only when the contract allows push
                            // messages ("Y") and the user has not answered yet (0).
                            showPushMessageDialog(contractDto, callback);
                        } else {
                            // Without the dialog the callback runs at once, so the setting update
                            // and the viewer opening follow immediately.
                            callback.callback(contractDto);
                        }
                        // アクティブな画面がホーム画面ならリストを更新し、他の画面ならホームの再読み込みを要求する。
                        if (ABVUIActivity.this instanceof HomeUIActivity) {
                            ((HomeUIActivity) ABVUIActivity.this).returnToDefalutMenu();
                            ((HomeUIActivity) ABVUIActivity.this).refreshContentList();
                        } else {
                            // On any non-home screen, the home screen is flagged to reload its
                            // list.
                            ActivityHandlingHelper.getInstance().setRequireHomeReload(true);
                        }

                    }
                });


            }
        } else if (ne.downloadStatus == DownloadStatusType.Paused || ne.downloadStatus == DownloadStatusType.AutoPaused) {
            ((ABVApplication) getApplication()).setAutoOpenAfterDownloadContent(false);
        } else if (ne.downloadStatus == DownloadStatusType.Failed) {
            ((ABVApplication) getApplication()).setAutoOpenAfterDownloadContent(false);
        }
    }

    public void showSettingPopup() {
        // CLEAR_TOP drops activities above an existing settings screen, and this activity finishes
        // after starting it.
        Intent i = new Intent();
        i.setClassName(getApplicationContext().getPackageName(), ABookSettingActivity.class.getName());
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
    * 画面遷移先の Activity などから push メッセージに対して操作を可能にするために
    * リスナーを定義する.
    */
    private NavigationContentDownloadForReader.NavigationForReaderInterface navigationForReaderInterface = new NavigationContentDownloadForReader.NavigationForReaderInterface() {

        // The navigation helpers call these methods to move the share-key flow on to its next
        // step.
        @Override
        public void showPassInput(String fqdn, String shareKey) {
            showPasswordInput(fqdn, shareKey);
        }

        // Clears the auto-open flag before opening. A download notification arriving afterwards
        // therefore does not take onDownloadingContentZip's auto-open path.
        @Override
        public void openContent(long contentId) {
            ((ABVApplication) getApplication()).setAutoOpenAfterDownloadContent(false);
            startContentViewActivity(contentId);
        }

        @Override
        public void downloadContent() {
            try {
                // Auto-open is switched on only when the home screen was received and this
                // activity is the push message dialog.
                if (ActivityHandlingHelper.getInstance().isHomeScreenReceived() && (ABVUIActivity.this instanceof ShowPushMessageDailogActivity)) {
                    ((ABVApplication) getApplication()).setAutoOpenAfterDownloadContent(true);
                }

                contentDownloadForReader();

            } catch (NetworkDisconnectedException e) {
                handleErrorMessageToast(ErrorCode.NETWORK);
            }
        }

        // With useCache true, the check-only step is skipped and the update goes straight to the
        // full resolveShareKey using alert type 0.
        @Override
        public void UpdateContent(String fqdn, String shareKey) {
            // 更新データをダウンロードする
            callContentDownload(fqdn, shareKey, true, 0);
        }

        @Override
        public void onFinishPushActivity() {
            // Ends the push message dialog when the navigation finishes; on other screens it does
            // nothing.
            pushMessageActivityFinish();
        }
    };

}

/*
 * Base activity for screens that need a logged-in user; it ties the content download, refresh and
 * viewing flow to the UI. On creation it resends a pending push token, then registers with
 * ActivityHandlingHelper until onDestroy removes it. Each onResume re-initialises the environment
 * if needed, checks the login state and subscribes this activity as a ContentDownloadListener;
 * onPause unsubscribes it. A content tap goes through contentOpenOrDownload to open, stream or
 * download. Opening passes through a chain of optional steps (content alert, password, location
 * notice) that ends in contentViewActivityMove. Sharing builds a share URL or QR code, and signage
 * downloads are post-processed on a two-thread pool.
 */
package jp.ralnovio.abook.abv.ui.common.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.WriterException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.ralnovio.abook.abv.bl.acms.client.json.DownloadedContentInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.ReaderShareUrlJSON;
import jp.ralnovio.abook.abv.bl.acms.type.DeliveryType;
import jp.ralnovio.abook.abv.bl.acms.type.DownloadStatusType;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.ABVProductCode;
import jp.ralnovio.abook.abv.bl.common.Callback;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.Constant;
import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.exception.ABVExceptionCode;
import jp.ralnovio.abook.abv.bl.common.exception.ABVRuntimeException;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.ContentFileUtil;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentIdConvDao;
import jp.ralnovio.abook.abv.bl.data.dao.MemberInfoDao;
import jp.ralnovio.abook.abv.bl.download.ContentDownloadListener;
import jp.ralnovio.abook.abv.bl.download.ContentDownloader;
import jp.ralnovio.abook.abv.bl.download.ContentFileExtractor;
import jp.ralnovio.abook.abv.bl.download.ContentRefresher;
import jp.ralnovio.abook.abv.bl.download.ContentZipDownloadNotification;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.ContentIdConvDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.BookmarkLogic;
import jp.ralnovio.abook.abv.bl.logic.CategoryLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.bl.logic.ContractLogic;
import jp.ralnovio.abook.abv.bl.logic.GroupLogic;
import jp.ralnovio.abook.abv.bl.logic.MemoLogic;
import jp.ralnovio.abook.abv.bl.logic.UserAuthenticateLogic;
import jp.ralnovio.abook.abv.bl.repo.RepoClient;
import jp.ralnovio.abook.abv.cl.billing.Purchase;
import jp.ralnovio.abook.abv.cl.helper.ABVUncaughtExceptionHandler;
import jp.ralnovio.abook.abv.cl.helper.PreferenceHelper;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.cl.util.AndroidStringUtil;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.cl.util.RawResourceUtil;
import jp.ralnovio.abook.abv.cl.util.StorageUtil;
import jp.ralnovio.abook.abv.launcher.android.ABVApplication;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.adapter.ShareAppListAdapter;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.constant.NaviConsts;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.dialog.OverlayDialog;
import jp.ralnovio.abook.abv.ui.common.helper.BillingHelper;
import jp.ralnovio.abook.abv.ui.common.helper.ProgressDialogHelper;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.common.util.DisplayUtil;
import jp.ralnovio.abook.abv.ui.common.util.Initializer;
import jp.ralnovio.abook.abv.ui.common.vo.Size;
import jp.ralnovio.abook.abv.ui.home.activity.HelpActivity;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.activity.LoginActivity;
import jp.ralnovio.abook.abv.ui.home.activity.ShowQrcodeActivity;
import jp.ralnovio.abook.abv.ui.home.activity.SplashScreenActivity;
import jp.ralnovio.abook.abv.ui.home.dialog.ContentShareInfoSettingDialog;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.abook.abv.ui.home.helper.ContentViewHelper;
import jp.ralnovio.abook.abv.ui.see.helper.SeeModeManager;
import jp.ralnovio.abook.abv.ui.viewer.activity.ParentWebViewActivity;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PdfImageProvider;
import jp.ralnovio.adf.net.http.HttpDownloadSimpleNotification;
import jp.ralnovio.adf.util.StringUtil;

import org.xwalk.core.XWalkView;

/**
 * ユーザー認証が必須のactivityの基底クラス
 */
public abstract class ABVAuthenticatedActivity extends ABVActivity implements ContentDownloadListener {

    /**
     * Log tag used by every Logger call in this class.
     */
    private static final String TAG = "ABVAuthenticatedActivity";

    /**
     * Singleton helper. onCreate assigns it, registers this activity as current, and onDestroy
     * unregisters it; content launches and beacon dialogs go through it.
     */
    protected ActivityHandlingHelper activityHandlingHelper;

    /**
     * Optional button that subclasses may assign. It can be null, so every use checks for null.
     * contentDownload shows it while unfinished downloads remain and hides it otherwise.
     */
    protected ImageButton btnDownload;

    /**
     * Date pattern rebuilt on every onResume from localized unit strings, so it follows the
     * current locale resources; it is null before the first onResume.
     */
    protected String dateFormat;

    /**
     * Data and logic singletons are fetched once when the instance is constructed and shared by
     * all methods below.
     */
    protected ContentDao contentDao = AbstractDao.getDao(ContentDao.class);
    protected GroupLogic groupLogic = AbstractLogic.getLogic(GroupLogic.class);
    protected MemoLogic memoLogic = AbstractLogic.getLogic(MemoLogic.class);
    protected BookmarkLogic bookmarkLogic = AbstractLogic.getLogic(BookmarkLogic.class);
    protected CategoryLogic categoryLogic = AbstractLogic.getLogic(CategoryLogic.class);

    /**
     * Shared singletons. This activity registers as a download listener only between onResume and
     * onPause, so download callbacks arrive only while it is in the foreground.
     */
    protected ContentDownloader contentDownloader = ContentDownloader.getInstance();
    protected ContentRefresher contentRefresher = ContentRefresher.getInstance();

    /**
     * Pool of two worker threads that runs initializeContent after a signage download succeeds.
     * onDestroy shuts it down: tasks already queued still finish, and tasks submitted later are
     * rejected by the ExecutorService.
     */
    private ExecutorService initilizeExecutor = Executors.newFixedThreadPool(2);

    /**
     * 画面ディスプレイサイズ
     */
    protected Size mDisplaySize;

    /**
     * Runs the token resend before the helper is set up, so sendRegistrationIdToCMS must not use
     * activityHandlingHelper.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sendRegistrationIdToCMS();
        activityHandlingHelper = ActivityHandlingHelper.getInstance();
        activityHandlingHelper.setCurrentActivity(this);
    }

    /**
     * Resends the push token only while the user preference "needSendToken" is true. The token
     * goes through UserAuthenticateLogic keyed either by MAC address or by UUID. At the end the
     * flag is rewritten as the opposite of success, so a failed or skipped send is retried on the
     * next onCreate. If push_message is not 1 or the token is null, isSendSuccess stays false and
     * the flag stays true.
     */
    private void sendRegistrationIdToCMS() {
        if (!PreferenceUtil.getUserPref(this, "needSendToken", false)) {
            return;
        }
        boolean isSendSuccess = false;
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Sending is attempted only when the push_message resource is 1 and the instance has a
        // token; otherwise nothing is sent and the resend flag stays set.
        if (getRInteger(R.integer.push_message) == 1 && refreshedToken != null) { //プッシュ通知使用設定
            try { //送信処理を試みる
                // The MAC-address path is used when the device ID type is MAC_ADDRESS and either
                // login_mode is neither 0 nor 4, or the user preference "agreeMacInfo" is set. For
                // example, login_mode 0 with agreeMacInfo false falls back to the UUID update.
                if (ABVEnvironment.getInstance().deviceIdType == Constant.DeviceIdType.MAC_ADDRESS
                        && ((getRInteger(R.integer.login_mode) != 0 && getRInteger(R.integer.login_mode) != 4)
                        || PreferenceUtil.getUserPref(this, "agreeMacInfo", false))) {
                    AbstractLogic.getLogic(UserAuthenticateLogic.class).updateDeviceTokenByMacAdress(refreshedToken);
                } else {
                    AbstractLogic.getLogic(UserAuthenticateLogic.class).updateDeviceTokenByUUID(refreshedToken);
                }
                // Reached only when the update call returned without throwing. A network loss is
                // logged as a warning, and any other exception is logged as an error.
                isSendSuccess = true;
            } catch (NetworkDisconnectedException e) {
                Logger.w(TAG, "[sendRegistrationIdToCMS] NetworkDisconnectedException");
            } catch (Exception e) {
                Logger.e(TAG, "[sendRegistrationIdToCMS]", e);
            }
        }
        // 送信失敗の場合はフラグを立てて次回以降再送
        PreferenceUtil.putUserPref(this, "needSendToken", !isSendSuccess);
    }

    /**
     * A pending bug report is sent each time the activity starts, except when the signage service
     * option is on.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!ABVDataCache.getInstance().serviceOption.isSignage()) {
            // サイネージ機能時はバグレポートを送信しない
            ABVUncaughtExceptionHandler.getInstancer().sendBugReport(this);
        }
    }

    /**
     * Order matters: the environment is initialized first, because the login check and the address
     * lookup below read ABVEnvironment state.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Initializer rebuilds ABVEnvironment from the application when it reports it is not
        // initialized.
        if (!ABVEnvironment.getInstance().isInitialized()) {
            Initializer.getInstance().init(getABVApplication());
        }

        // Reader mode skips the login check entirely; every other mode validates that member info
        // is present.
        if (!ABVEnvironment.getInstance().isReader) {
            validateLoginStatus();
        }

        // The server address is loaded only when it is still null, so a value that is already set
        // is never reloaded here.
        if (ABVEnvironment.getInstance().acmsAddress == null) {
            loadAddressIfSaasGeneral();
        }

        // Matched by removeContentDownloadListener in onPause, so callbacks such as
        // onDownloadingContentZip only reach a resumed activity.
        contentDownloader.addContentDownloadListener(this);

        // Builds a date-format pattern in which the localized year, month and day strings are
        // quoted as literals. If those resources were Y, M and D, the result would be
        // yyyy'Y'MM'M'dd'D'HH:mm:ss.
        dateFormat = "yyyy'" + getResources().getString(R.string.date_format_year)
                + "'MM'" + getResources().getString(R.string.date_format_month)
                + "'dd'" + getResources().getString(R.string.date_format_day)
                + "'HH:mm:ss";

        // 電話表示中は画面を展開する
        if (SeePreferenceHelper.getInstance().isPhoneShowing()) {
            // While the phone display preference is set, the mode manager expands the screen on
            // every resume.
            SeeModeManager.getInstance().expanseScreen();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the listener added in onResume, so a paused activity gets no download
        // notifications.
        contentDownloader.removeContentDownloadListener(this);
    }

    @Override
    protected void onDestroy() {
        // Releases the current-activity registration made in onCreate and stops the initialize
        // pool.
        super.onDestroy();
        activityHandlingHelper.removeCurrentActivity(this);
        initilizeExecutor.shutdown();
    }

    /**
     * When the app returns from the background in non-reader mode, the checks are posted to a
     * Handler on this thread's looper, so they run after the current callback has finished.
     */
    @Override
    protected void onApplicationBroughtFromBackground() {

        if (!ABVEnvironment.getInstance().isReader) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The checks run in a fixed order. A forced offline logout ends the activity
                    // first, an expired authentication time ends it next, and only when both pass
                    // is the password-change requirement checked. The null argument is passed
                    // through as is.
                    if (checkForceOfflineLogout()) {
                        finish();
                        return;
                    }
                    if (checkValidAuthTime()) {
                        //認証時間切れ
                        finish();
                        return;
                    }
                    //パスワード変更必須認証
                    checkRequiredChangePassword(null);
                }
            });
        }
    }

    /**
     * Decides whether the user still counts as logged in, and sends them to the splash or login
     * screen when not. Member info present means logged in. An ABVRuntimeException counts as
     * logged out only when its code is C_E_SECURITY_1004; any other exception is logged and
     * treated as logged in.
     */
    private void validateLoginStatus() {
        //ちゃんとログインできているかどうかのチェック
        boolean loggedIn = false;
        try {
            loggedIn = ABVDataCache.getInstance().getMemberInfo() != null;
        } catch (ABVRuntimeException e) {
            Logger.e("onResume failed", e);
            if (e.getCode() != ABVExceptionCode.C_E_SECURITY_1004) {
                loggedIn = true;
            }
        } catch (Exception e) {
            Logger.e("onResume failed", e);
            loggedIn = true;
        }
        
        if (!loggedIn) {
            // Product code 11 returns to SplashScreenActivity with a "logout" extra and CLEAR_TOP.
            // Every other product code opens LoginActivity with NO_HISTORY. Both paths finish this
            // activity.
            if (ABVProductCode.PoscoEBrochure == ABVEnvironment.getInstance().productCode) {
                /*	ランチャー画面へ	*/
                ErrorMessage.showErrorMessageToast(this, ErrorCode.C_E_SECURITY_1004);
                // CLEAR_TOP removes the activities above an existing SplashScreenActivity in the
                // task. The boolean "logout" extra is passed to that screen.
                Intent intent = new Intent();
                intent.putExtra("logout", true);
                intent.setClassName(getApplicationContext().getPackageName(), SplashScreenActivity.class.getName())
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                //ログイン画面へ
                ErrorMessage.showErrorMessageToast(this, ErrorCode.C_E_SECURITY_1004);
                Intent intent = new Intent();
                // NO_HISTORY keeps LoginActivity out of the back stack once the user leaves it.
                intent.setClassName(getApplicationContext().getPackageName(), LoginActivity.class.getName())
                        .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * コンテンツ詳細画面を表示します。
     *
     * @param contentId
     * @param name
     */
    public void contentDetailActivityMove(final long contentId, final String name) {
        // Uses deliveryType -1 and no maintenance-time display as defaults for callers that only
        // know the ID and name.
        contentDetailActivityMove(contentId, name, -1, false);
    }

    /**
     * Shows the progress popup before delegating to the helper. The callback always closes it, and
     * a non-null callback argument is treated as an error and shown as a toast.
     */
    protected void contentDetailActivityMove(final long contentId, final String name, int deliveryType, boolean showMaintenanceTime) {
        showProgressPopup();

        ActivityHandlingHelper.getInstance().contentDetailActivityMove(this, contentId, name, deliveryType, showMaintenanceTime,
                new Callback() {
					
					@Override
					public Object callback(Object o) {
                        closeProgressPopup();
                        if (o != null) {
                        	handleErrorMessageToast(o);
						}
						return null;
					}
				});
    }

    /**
     * Entry point for opening content with a prepared intent. A 360 content that the helper
     * already has a previous ID for only finishes this activity and opens nothing. Otherwise the
     * stored ID is deleted and the open goes through the alert chain, always with the Right
     * animation.
     */
    public void startContentViewActivity(final Intent intent, final long contentId) {

        if (checkPanoContent(contentId)) {
            if (ActivityHandlingHelper.getInstance().hasPreviousPanoContentId(contentId)) {
                finish();
                return;
            }
        }

        ActivityHandlingHelper.getInstance().deleteExistPanoContentId(contentId);

        // Reader mode or the contract's content-alert option selects the per-content alert chain;
        // otherwise only the location notice can appear before the content opens.
        if (ABVEnvironment.getInstance().isReader || AbstractLogic.getLogic(ContractLogic.class).getContentAlert()) {
            //管理側で設定されたお知らせを表示
            contentViewActivityMoveWithContentAlert(intent, contentId, NaviConsts.Right);
        } else {
            //位置情報の扱いに関するアラートを表示
            contentViewActivityMoveWithAccessLocationAlert(intent, contentId, NaviConsts.Right);
        }

    }

    /**
     * Returns true only for content whose 360 type is non-zero on KitKat or later, and type 1
     * additionally needs Lollipop. For example, type 1 on API 20 gives false, while type 2 on API
     * 19 gives true.
     */
    public boolean checkPanoContent(long contentId) {
        int check360Type = ContentViewHelper.getInstance().check360Content(contentId);
        if (check360Type == 0) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        // LOLLIPOP未満は種別1の360コンテンツを対象外とする
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || check360Type != 1;
    }

    /**
     * コンテンツ毎に設定されたお知らせに基づいた読み込み
     * <pre>
     * 0.位置情報の扱いに関するお知らせ
     * 1.コンテンツ設定時に設定されたお知らせ(アラートモード：メッセージのみ)
     * 2.パスワード認証
     * </pre>
     *
     * @param intent
     * @param contentId
     * @param naviAnim
     */
    private void contentViewActivityMoveWithContentAlert(final Intent intent, final long contentId, final NaviConsts naviAnim) {
        // The content's alertMessageLevel picks the first step of the chain. A level other than 0,
        // 1 or 2 matches no case, so the content is not opened at all.
        ContentDto contentDto = contentDao.getContent(contentId);

        switch (contentDto.alertMessageLevel) {
            case 0:
                contentViewActivityMoveWithAccessLocationAlert(intent, contentId, naviAnim);
                break;
            case 1:
                showContentMessageDialog(intent, contentId, contentDto.alertMessage, naviAnim);
                break;
            case 2:
                // When no authentication is required, the password step is skipped and the
                // location step is called with NaviConsts.Right instead of the passed animation.
                if (requireAuthentication()) {
                    showPasswordCheckDialog(intent, contentId, null, naviAnim);
                } else {
                    contentViewActivityMoveWithAccessLocationAlert(intent, contentId, NaviConsts.Right);
                }
                break;
        }
    }

    /**
     * 「位置情報の扱いに関するお知らせ」の有無の確認
     * <pre>
     * お知らせ有り
     * お知らせ表示
     * 　⇒「はい」：位置情報取得を許可
     * 　⇒「いいえ」：位置情報取得を許可しない
     * </pre>
     *
     * @param intent
     * @param contentId
     * @param naviAnim
     */
    private void contentViewActivityMoveWithAccessLocationAlert(final Intent intent, final long contentId, final NaviConsts naviAnim) {
        //読書ログにGPS情報を含めるかの確認
        if (!getABVUIDataCache().isShowedPermissionAccessLocationAlert()
                && (ABVEnvironment.getInstance().isReader || AbstractLogic.getLogic(ContractLogic.class).getUsableReadinglogGps())
                && getRInteger(R.integer.usable_location_service) == 1) {
            // The "already shown" preference is written before the dialog opens, so it is recorded
            // even if the user never presses a button.
            putUserPref("showedPermissionAccessLocationAlert", true);
            // The content opens only from the dialog's buttons; leaving the dialog any other way
            // opens nothing.
            showPermissionAccessLocationAlert(intent, contentId, naviAnim);
        } else {
            contentViewActivityMove(intent, contentId, naviAnim);
        }
    }

    /**
     * 「位置情報の扱いに関するお知らせ」ダイアログの表示
     *
     * @param intent
     * @param contentId
     * @param naviAnim
     */
    private void showPermissionAccessLocationAlert(final Intent intent, final long contentId, final NaviConsts naviAnim) {
        // Both buttons open the content. They differ only in the "permissionAccessLocation"
        // preference they store, true for yes and false for no.
        ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, R.string.app_name);
        dialog.setMessage(String.format(getString(R.string.access_location_message), getString(R.string.app_name)));
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                putUserPref("permissionAccessLocation", true);
                contentViewActivityMove(intent, contentId, naviAnim);
            }
        });
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                putUserPref("permissionAccessLocation", false);
                contentViewActivityMove(intent, contentId, naviAnim);
            }
        });
        showAlertDialog(dialog);
    }

    /**
     * コンテンツを表示します.
     *
     * @param intent Intent
     * @param contentId コンテンツID
     * @param naviAnim Navigation animation right or left
     */
    private void contentViewActivityMove(final Intent intent, final long contentId, final NaviConsts naviAnim) {

        // Last step of the open chain. It locks rotation, shows progress and starts the content
        // activity on a background executor, then cleans up in finally.
        Logger.v(TAG, "contentViewActivityMove. contentId=%s", contentId);

        // Rotation is fixed only for rotatable screens and released again in the finally block
        // below, so the orientation stays fixed while the content launches.
        if (isRotatable()) {
            setFixedOrientation(true);
        }

        showProgressPopup();

        // Captures the activity for the background runnable, whose own this refers to the
        // Runnable.
        final Context context = this;

        // The launch runs off the UI thread through CommonExecutor, so every UI effect below goes
        // through helper methods such as handleErrorMessageToast and closeProgressPopup.
        CommonExecutor.execute(new Runnable() {
            public void run() {
                try {
                    // Waits 500 ms on the worker thread after the progress popup was requested and
                    // before the content activity is started.
                    Thread.sleep(500);

                    // Errors map to toast codes: FileNotFoundException gives E105,
                    // ActivityNotFoundException gives E112, and anything else gives E107.
                    activityHandlingHelper.startContentActivity(context, intent, naviAnim, null, contentId);
                } catch (FileNotFoundException e) {
                    Logger.e(TAG, "startContentActivity " + contentId, e);
                    handleErrorMessageToast(ErrorCode.E105);
                } catch (ActivityNotFoundException e) {
                    Logger.e(TAG, "startContentActivity " + contentId, e);
                    handleErrorMessageToast(ErrorCode.E112);
                } catch (Exception e) {
                    Logger.e(TAG, "startContentActivity " + contentId, e);
                    handleErrorMessageToast(ErrorCode.E107);
                } finally {
                    // The finally block runs whether the launch succeeded or not, so the progress
                    // popup, the orientation lock and the finishing rules always apply.
                    closeProgressPopup();

                    // For the push-message dialog activity, a set auto-open flag is cleared and
                    // the activity stays; without the flag the activity finishes.
                    if (ABVAuthenticatedActivity.this instanceof ShowPushMessageDailogActivity) {
                        // 通知ダイアログからコンテンツ起動
                        if (getABVApplication().isAutoOpenAfterDownloadContent()) {
                            // 自動起動フラグを解除
                            ((ABVApplication) getApplication()).setAutoOpenAfterDownloadContent(false);
                        } else {
                            finish();
                        }
                    }

                    if (isRotatable()) {
                        setFixedOrientation(false);
                    }

                    // HomeUIActivity, compared by simple class name, is never finished here. A
                    // ParentWebViewActivity finishes only when its current content is not 360
                    // content, and every other activity finishes after the launch.
                    if (!HomeUIActivity.class.getSimpleName().equals(context.getClass().getSimpleName())) {
                        if (!(context instanceof ParentWebViewActivity)) {
                            finish();
                        } else if (ContentViewHelper.getInstance().check360Content(((ParentWebViewActivity) context).getContentId()) == 0) {
                            finish();
                        }
                    }
                }
            }
        });
    }

    /**
     * コンテンツの管理側で設定されたお知らせを表示します。
     *
     * @param intent
     * @param contentId
     * @param message
     * @param naviAnim
     */
    public void showContentMessageDialog(final Intent intent, final long contentId, String message, final NaviConsts naviAnim) {
        // Confirm continues to the location step. Cancel has no listener, so the dialog just
        // closes and the content is not opened.
        ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, R.string.app_name);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                contentViewActivityMoveWithAccessLocationAlert(intent, contentId, naviAnim);
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        showAlertDialog(dialog);
    }

    /**
     * コンテンツのパスワード認証ダイアログを表示します。
     *
     * @param intent
     * @param contentId
     * @param errMsg
     * @param naviAnim
     */
    public void showPasswordCheckDialog(final Intent intent, final long contentId, final String errMsg, final NaviConsts naviAnim) {
        // Builds a new dialog for each attempt. When errMsg is not null, it is shown in red under
        // the password field, which is how passwordCheck reports failures.
        ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, R.string.app_name);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Pads the custom layout by 10 px on each side.
        layout.setPadding(10, 0, 10, 0);

        TextView textView = new TextView(this);
        textView.setText(getString(R.string.L123));
        layout.addView(textView);

        final EditText edtPassword = new EditText(this);
        edtPassword.setSingleLine(true);
        // Combines the text class with the password variation so the typed characters are masked.
        edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(edtPassword);

        if (errMsg != null) {
            TextView tvError = new TextView(this);
            tvError.setText(errMsg);
            tvError.setTextColor(Color.RED);
            layout.addView(tvError);
        }

        // The keyboard action runs the same check as OK and returns true to consume the event.
        edtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                passwordCheck(intent, contentId, naviAnim, edtPassword.getText().toString());
                return true;
            }
        });

        dialog.setView(layout);
        // OK reads the field's text at click time and hands it to passwordCheck.
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                passwordCheck(intent, contentId, naviAnim, edtPassword.getText().toString());
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        showAlertDialog(dialog);
    }

    /**
     * Validates the typed password. Empty input reopens the dialog with E002, a wrong password
     * reopens it with E129, and a correct one continues to the location step. Each retry is a new
     * dialog, so the user can try any number of times.
     */
    private void passwordCheck(Intent intent, long contentId, NaviConsts naviAnim, String password) {
        if (StringUtil.isNullOrEmpty(password)) {
            //入力エラー
            showPasswordCheckDialog(intent, contentId, getString(R.string.E002), naviAnim);
        } else {
            // UserAuthenticateLogic decides whether the password matches; this method only routes
            // on the boolean result.
            boolean isAuth = AbstractLogic.getLogic(UserAuthenticateLogic.class).checkPassword(password);
            if (isAuth) {
                //alertが表示されます
                contentViewActivityMoveWithAccessLocationAlert(intent, contentId, naviAnim);
            } else {
                //認証エラー
                showPasswordCheckDialog(intent, contentId, getString(R.string.E129), naviAnim);
            }
        }
    }

    public static final String FILEPATH = "FILEPATH";
    public static final String INTERACTIVE_MODE = "InteractiveMode";

    /**
     * Reports the failure with S_E_ACMS_1403 when authentication is required and L124 otherwise.
     * It then calls the login activity, or deletes the stored member info and opens
     * SplashScreenActivity with NO_HISTORY. This activity is not finished here.
     */
    @Override
    public void onAuthenticationFailed() {
        if (requireAuthentication()) {
            handleErrorMessageToast(ErrorCode.S_E_ACMS_1403);
        } else {
            //認証切れ
            handleErrorMessageToast(ErrorCode.L124);
        }

        //ログイン画面へ
        if (requireAuthentication()) {
            callLoginActivity(true, false, false);
        } else {
            // ユーザー情報の削除を行う
            AbstractDao.getDao(MemberInfoDao.class).deleteMemberInfo();
            Intent intent = new Intent(this, SplashScreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }

    /**
     * Download callback for content zips. Errors are handled on the UI thread. The signage
     * post-processing below is checked separately, so it also runs when an error was reported
     * together with a Succeeded status.
     */
    @Override
    public void onDownloadingContentZip(final ContentZipDownloadNotification notification) {
        if (notification.getError() != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleError(notification.getError());
                }
            });
        }
        // Only a Succeeded status with the signage option triggers post-processing; every other
        // status and mode skips it.
        if (notification.getDownloadStatus() == DownloadStatusType.Succeeded
                && ABVDataCache.getInstance().serviceOption.isSignage()) {
            // ダウンロード終了（サイネージの場合はPDFイメージ等を作成）
            if (mDisplaySize == null) {
                // The display size is computed on this thread before the task is submitted,
                // because initializeContent reads mDisplaySize on the worker thread.
                setDisplaySize();
            }

            Runnable initRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        initializeContent(notification.getContentId());
                    } catch (Exception e) {
                        Logger.e(TAG, "onDownloadingContentZip do with pdf/moview failed. contentId="
                                        + notification.getContentId()
                                , e
                        );
                    }
                }

            };

            // Queued on the two-thread pool, so at most two contents are processed at the same
            // time.
            initilizeExecutor.execute(initRunnable);
        }
    }

    /**
     * Called after a content refresh. The error is logged here, then handled on the UI thread
     * together with the keep-screen update.
     */
    @Override
    public void onRefreshedContent(boolean success, long contentId, final Exception e) {
        if (e != null) {
            Logger.e(TAG, "onRefreshedContent failed. contentId=" + contentId, e);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The keep-screen setting is reconfigured only once the refresher reports that no
                // refresh is running, so it stays as set while a batch is still refreshing.
                if (!contentRefresher.isRefreshing()) {
                    configureKeepScreen();
                }

                if (e != null) {
                    handleError(e);
                }
            }
        });

    }


    /**
     * 編集履歴や配布期間に基づいたダウンロード可否を判断します。
     *
     * @param contentId
     * @return
     */
    public int contentValidCheck(long contentId) {
        // Runs the same checks as contentValidCheckAndShowMessage without the deliverability
        // messages. The unpaid dialog and the exception toasts in that method are still shown.
        return contentValidCheckAndShowMessage(contentId, MessageType.TYPE_SHOW_NONE);
    }

    /**
     * メッセージの表示タイプ
     */
    public interface MessageType {
        /**
         * メッセージを表示しません.
         */
        static final int TYPE_SHOW_NONE = 0;

        /**
         * Toastによるメッセージ表示をします.
         */
        static final int TYPE_SHOW_TOAST = 1;

        /**
         * ダイアログによるメッセージ表示をします.
         */
        static final int TYPE_SHOW_ALERT = 2;

    }

    /**
     * コンテンツ状態チェック結果
     */
    public interface ContentCheckResultType {
        /**
         * 処理に成功しました.
         */
        static final int SUCCESS = 0;

        /**
         * 権限がなくなったためコンテンツは削除されました.
         */
        static final int NO_AUTH_DELETE = 1;

        /**
         * コンテンツの編集が行われました.
         */
        static final int CHANGED_META_INFO = 2;

        /**
         * 未購入のため購読を促しています.
         */
        static final int PAYMENT = 3;

        /**
         * エラーが発生しました.
         */
        static final int ERROR = -1;

        /**
         * ネットワークが切断されていました.
         */
        static final int NETWORK_ERROR = -2;
    }

    /**
     * コンテンツの有効性を確認してダウンロードします。
     */
    public abstract boolean contentValidCheckAndDownload(final long contentId);

    /**
     * 配布期間、編集履歴に基づいたダウンロード可否を判断し、メッセージを表示します。
     *
     * @param contentId
     * @param mode
     * @return
     */
    protected int contentValidCheckAndShowMessage(long contentId, int mode) {

        // ERROR is the default, so it is returned whenever an ABVException or an unexpected
        // exception is caught.
        int result = ContentCheckResultType.ERROR;

        try {
            // An unknown content ID returns ERROR at once, without any message.
            ContentDto dto = contentDao.getContent(contentId);

            if (dto == null) {
                return ContentCheckResultType.ERROR;
            }

            // 配布期間、編集履歴（権限状態）の確認結果 0:正常 1:権限なし 2:コンテンツのメタ情報に変化あり
            ContractLogic contractLogic = AbstractLogic.getLogic(ContractLogic.class);

            // The logic's result codes line up with ContentCheckResultType: 0 normal, 1 no
            // permission, 2 meta info changed.
            int contentCheckResult = contentLogic.getContentCheckDeliverable(contentId, dto.resourceVersion);

            // 1:権限なしコンテンツはダウンロード済みコンテンツを削除する
            // 2:コンテンツのメタ情報変更
            if (contentCheckResult == ContentCheckResultType.NO_AUTH_DELETE) {// 権限なしダウンロード済みコンテンツ削除
                // サーバーに設定により、コンテンツを削除か未更新状態にするかが変わる
                if (contractLogic.isDeleteNoAuthContent()) {
                    if (contentDao.isExist(contentId)) {
                        deleteContent(contentDao.getContent(contentId), true);
                    }
                } else {
                    // 未更新状態にする
                    ContentDto d = contentDao.getContent(contentId);
                    if (d != null && d.downloadedFlg && d.updatedFlg) {
                        d.updatedFlg = false;
                        contentDao.updateContent(d, false);
                    }
                }

                // The message type decides between a toast, a dialog or no message; the same rule
                // applies to the CHANGED_META_INFO branch below.
                if (mode == MessageType.TYPE_SHOW_TOAST) {
                    handleErrorMessageToast(ErrorCode.M002);
                } else if (mode == MessageType.TYPE_SHOW_ALERT) {
                    handleErrorMessageDialog(R.string.app_name, ErrorCode.M002);
                }

            } else if (contentCheckResult == ContentCheckResultType.CHANGED_META_INFO) {
                if (mode == MessageType.TYPE_SHOW_TOAST) {
                    handleErrorMessageToast(ErrorCode.M005);
                } else if (mode == MessageType.TYPE_SHOW_ALERT) {
                    handleErrorMessageDialog(R.string.app_name, ErrorCode.M005);
                }
            } else {
                //回答済みのアンケートは表示しない
                DownloadedContentInfoJSON downloadedContentInfoJSON = ContentFileUtil.getDownloadedContentInfoJSON(contentId);
                if (("enquete".equals(downloadedContentInfoJSON.contentType)
                        || "exam".equals(downloadedContentInfoJSON.contentType))
                        && ActivityHandlingHelper.getInstance().isAnsweredEnquete(downloadedContentInfoJSON)) {
                    contentCheckResult = ContentCheckResultType.ERROR;
                }
            }

            // 有料コンテンツで未購読の場合
            if (dto.payFlg && !AbstractLogic.getLogic(ContentLogic.class).isAllSubscribed(dto)) {

                // 購入状態を確認
                Purchase purchase = BillingHelper.getInstance().queryPurchae(dto.productId);
                Logger.d(TAG, "purchase: " + purchase);
                // A missing purchase or any state other than 0 counts as not bought. The M007
                // dialog then appears whatever the message mode.
                if (null == purchase || purchase.getPurchaseState() != 0x00) {
                    // 購読可能なコンテンツではありません（未購入）とメッセージを表示します。
                    handleErrorMessageDialog(R.string.app_name, ErrorCode.M007);
                    contentCheckResult = ContentCheckResultType.PAYMENT;
                }
            }

            result = contentCheckResult;
        } catch (NetworkDisconnectedException e) {
            Logger.e(TAG, "NetworkDisconnectedException" + e);
            handleErrorMessageToast(ErrorCode.NETWORK);
            // A lost network is the only failure that returns a distinct code; it also always
            // shows the NETWORK toast.
            result = ContentCheckResultType.NETWORK_ERROR;
        } catch (ABVException e) {
            Logger.e(TAG, "contentCheckDeliverable ", e);

            // An authentication error starts the onAuthenticationFailed flow, and the method still
            // returns ERROR.
            if (e.getCode() == ABVExceptionCode.S_E_ACMS_1403) {
                onAuthenticationFailed();
            } else {
                handleErrorMessageToast(ErrorMessage.getErrorCode(e));
            }
        } catch (Exception e) {
            Logger.e(TAG, "contentCheckDeliverable failed.", e);
            handleErrorMessageToast(ErrorCode.E107);
        }


        return result;
    }

    /**
     * For signage PDFs, pending PDF image generation is cancelled before the content is deleted.
     */
    protected void deleteContent(ContentDto contentDto, boolean showAllErrors) {
        if (ABVDataCache.getInstance().serviceOption.isSignage() && contentDto.isPdf()) {
            PdfImageProvider.cancel(contentDto.contentId);
        }

        contentLogic.deleteContent(contentDto, showAllErrors);
    }

    protected boolean contentDownload(final long contentId) {
        // Defaults to checking the mobile-network alert first.
        return contentDownload(contentId, true);
    }

    /**
     * Returns true when the alert was scheduled or the download was handed to the downloader, not
     * when the download has finished. With the alert on, its positive button calls this method
     * again with checkWifiAlert false. Cancel feeds a synthetic Canceled notification into
     * onDownloadingContentZip.
     */
    protected boolean contentDownload(final long contentId, boolean checkWifiAlert) {

        boolean success = false;

        try {
            // When the network is not mobile or the alert is off, showWifiDisconnectAlert calls
            // the positive listener directly, so the nested download call finishes before this one
            // returns.
            if (checkWifiAlert) {
                showWifiDisconnectAlert(R.string.C_E_SYSTEM_0005, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        contentDownload(contentId, false);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContentZipDownloadNotification notification = new ContentZipDownloadNotification();
                        notification.contentId = contentId;
                        notification.downloadStatus = DownloadStatusType.Canceled;
                        onDownloadingContentZip(notification);
                    }
                });
            } else {
                // Low storage only shows a warning; the download request below still goes ahead.
                if (!StorageUtil.isFreeSpaceEnough(this)) {
                    handleErrorMessageToast(ErrorCode.STORAGE_WARNING);
                }

                contentDownloader.download(contentId);
            }

            success = true;
        } catch (NetworkDisconnectedException e) {
            Logger.e(TAG, "NetworkDisconnectedException" + e);
            handleErrorMessageToast(ErrorCode.NETWORK);
        } catch (ABVException e) {
            if (btnDownload != null) {
                btnDownload.setVisibility(View.INVISIBLE);
            }
            Logger.e("ABVException", e.toString());
        } catch (Exception e) {
            Logger.e(TAG, "Exception " + e);
            handleErrorMessageToast(ErrorCode.E107);
        } finally {
            // After every attempt the button's visibility is recomputed from the unfinished
            // downloads: a null or empty list hides it, any entries show it. If this query fails,
            // the method returns false even when the download was started.
            try {
                List<ContentDto> contentList = contentDao.getUnfinishedDownloadAll();
                if (contentList == null || contentList.size() <= 0) {
                    if (btnDownload != null) {
                        btnDownload.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (btnDownload != null) {
                        btnDownload.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception " + e);
                handleErrorMessageToast(ErrorCode.E107);
                success = false;
            }
        }

        return success;

    }

    /**
     * Wifi以外の接続時にアラートを表示し、設定に応じてアラートを表示するようにします。
     *
     * @param positive 「実行」を選択した時
     * @param negative 「キャンセル」を選択した時
     * @throws NetworkDisconnectedException ネットワーク未接続時
     */
    public void showWifiDisconnectAlert(final int messageResId, final DialogInterface.OnClickListener positive, final DialogInterface.OnClickListener negative)
            throws NetworkDisconnectedException {
        // Uses the download string as the dialog title.
        showWifiDisconnectAlert(messageResId, R.string.download, positive, negative);
    }

    /**
     * Shows the alert only when the active network is mobile and the "wifiAlertEnable" preference
     * is true, which is its default. In every other case the positive listener runs at once with a
     * null dialog and BUTTON_POSITIVE, so positive listeners must accept a null dialog.
     */
    public void showWifiDisconnectAlert(final int messageResId, final int titleId, final DialogInterface.OnClickListener positive,
                                        final DialogInterface.OnClickListener negative)
            throws NetworkDisconnectedException {
        if (ABVEnvironment.getInstance().networkAdapter.getActiveNetworkType() == ConnectivityManager.TYPE_MOBILE
                && PreferenceUtil.get(this, "wifiAlertEnable", true)) {
            // The dialog is built in a Runnable posted to the activity's handler, so this method
            // returns before the user answers.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final ABookAlertDialog alertDialog = AlertDialogUtil.createABookAlertDialog(ABVAuthenticatedActivity.this);

                    alertDialog.setTitle(titleId);
                    View view = getLayoutInflater().inflate(R.layout.item_check_box_alert, null);
                    alertDialog.setView(view);

                    TextView tvMessage = (TextView) view.findViewById(R.id.message);
                    tvMessage.setText(getString(messageResId));

                    final CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);

                    alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes saves the inverse of the checkbox, so ticking "don't show next
                            // time" turns the alert off for later downloads. No leaves the
                            // preference unchanged.
                            PreferenceUtil.put(ABVAuthenticatedActivity.this, "wifiAlertEnable", !checkBox.isChecked());
                            positive.onClick(dialog, which);
                        }
                    });

                    alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            negative.onClick(alertDialog, which);
                        }
                    });

                    TextView tvCheckBoxMessage = (TextView) view.findViewById(R.id.check_box_message);
                    tvCheckBoxMessage.setText(getString(R.string.not_show_nexttime));
                    // Tapping the label toggles the checkbox, so the whole text line acts as part
                    // of the checkbox.
                    tvCheckBoxMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkBox.setChecked(!checkBox.isChecked());
                        }
                    });

                    showAlertDialog(alertDialog);

                }
            });
        } else {
            positive.onClick(null, DialogInterface.BUTTON_POSITIVE);
        }

    }

    /**
     * QRコード表示のアプリ選択ダイアログを表示します。
     *
     * @param url QRコードに変換するURL文字列
     */
    protected void showShareAppList(String url) {
        // The adapter receives the URL, and its own item listener handles the chosen app.
        ShareAppListAdapter adapter = new ShareAppListAdapter(this, url);
        ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, R.string.share_contents);

        dialog.setAdapter(adapter, adapter.getItemClickListener());
        showAlertDialog(dialog);
    }

    /**
     * 共有情報設定ダイアログを表示します
     */
    protected void showSettingShareInfo(final long contentId) {
        // Opens the share-settings dialog for one content. On submit it closes the dialog and asks
        // the server for a share URL. The share text is then built from text1, text2 only when the
        // password is to be shown, and text3, and passed to the QR screen.
        final ContentShareInfoSettingDialog sd = new ContentShareInfoSettingDialog(this);
        final ContentDto dto = AbstractDao.getDao(ContentDao.class).getContent(contentId);
        sd.setContentDto(dto);

        sd.setContentShareInfoSettingDialogListener(new ContentShareInfoSettingDialog.ContentShareInfoSettingDialogListener() {
            @Override
            public void setContentShareInfo(
                    ContentShareInfoSettingDialog.ContentShareInfo contentShareInfo) {
                sd.dismiss();
                try {
                    ReaderShareUrlJSON shareUrlJSON = contentLogic.getReaderShareUrl(
                            contentId, contentShareInfo.urlStartDate,
                            contentShareInfo.urlEndDate,
                            contentShareInfo.downloadValidCount,
                            contentShareInfo.downloadPassword);

                    // When the response is not successful, nothing is shown and only the finally
                    // block runs.
                    if (shareUrlJSON.isSuccess) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(String.format(getString(R.string.content_share_text1),
                                dto.contentName, shareUrlJSON.shareUrl));
                        if (contentShareInfo.isShowPassword) {
                            sb.append(String.format(getString(R.string.content_share_text2),
                                    contentShareInfo.downloadPassword));
                        }
                        sb.append(getString(R.string.content_share_text3));
                        startShowQrcodeActivity(shareUrlJSON.shareUrl, sb.toString());
                    }
                } catch (AcmsException e) {
                    handleErrorMessageToast(e.getLoginErrorMessage());
                } catch (NetworkDisconnectedException e) {
                    handleErrorMessageToast(ErrorCode.NETWORK);
                } finally {
                    // Closes the shared progress popup whether the request succeeded, failed or
                    // returned no URL.
                    ProgressDialogHelper.closeProgressPopup();
                }
            }
        });

        // Passes the screen-size flag to the dialog before it is shown.
        sd.setNormalSizeFlag(isNormalSize());
        sd.show();
    }

    /**
     * Chooses the QR screen by class name. A normal-size screen starts ShowQrcodeActivity with the
     * view_up animation; any other size starts the class whose name adds the Dialog suffix,
     * without that animation.
     */
    public void startShowQrcodeActivity(final String url, final String shareUrlText) {
        String className = ShowQrcodeActivity.class.getName();
        boolean normalSize = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_NORMAL;
        if (!normalSize) {
            className += "Dialog"; // for Dialog
        }

        Intent intent = new Intent();
        intent.setClassName(getPackageName(), className);
        intent.putExtra("url", url);
        intent.putExtra("shareUrlText", shareUrlText);
        startActivity(intent);

        if (normalSize) {
            overridePendingTransition(R.anim.view_up, 0);
        }
    }

    /**
     * Reader-mode sharing. It prefers the short URL over the share URL, checks the key with the
     * repository, and then shows either an error dialog or the QR screen. Nothing happens when
     * both URLs are null or the chosen one does not match the pattern.
     */
    protected void contentShareFromReader(ContentDto targetContent) {
        String urlDispPartsSrc = null; // shareUrl or shorUrl
        if (targetContent.shortUrl != null) {
            urlDispPartsSrc = targetContent.shortUrl;
        } else {
            urlDispPartsSrc = targetContent.shareUrl;
        }
        if (urlDispPartsSrc != null) {
            String regEx = "https?://([^/]+)/(.+)";
            if (!urlDispPartsSrc.matches(regEx)) {
                return;
            }
            String path = StringUtil.extractRegexString(urlDispPartsSrc, regEx, 1);
            String key = StringUtil.extractRegexString(urlDispPartsSrc, regEx, 2);
            String tempUrlShowMsg = null; // 一時的なエラーメッセージ(ACMS応答エラーとNetwork未接続エラー)
            // When either part could not be extracted, both are set to null before the check.
            if (path != null && key != null) {
                path = path.trim();
                key = key.trim();
            } else {
                path = null;
                key = null;
            }
            try {
                // 共有キーの有効性チェック
                RepoClient.getInstance().resolveShareKeyCheckOnly(
                        path, key, null);
            } catch (AcmsException e) {
                // The message comes from handleException, and a 401 status clears it, so a 401 is
                // not reported as an error.
                tempUrlShowMsg = this.handleException(e);
                if (e.getHttpStatus() == 401) {
                    // 401の場合は警告しない
                    tempUrlShowMsg = null;
                }
            } catch (NetworkDisconnectedException e) {
                tempUrlShowMsg = ErrorMessage.getErrorMessage(this, ErrorCode.NETWORK);
            } finally {
                // Any non-empty message is shown in a dialog posted to the handler. Otherwise,
                // including when the check threw nothing, the QR screen opens with the selected
                // URL.
                if (!StringUtil.isNullOrEmpty(tempUrlShowMsg)) {
                    // 一時的なエラーメッセージ
                    final String errorMsg = tempUrlShowMsg;
                    this.handler.post(new Runnable() {

                        @Override
                        public void run() {
                            showSimpleAlertDialog(getRString(R.string.error),
                                    errorMsg);
                        }
                    });
                } else {
                    // エラーメッセージが無ければ共有URLのQRコードを表示する
                    this.startShowQrcodeActivity(urlDispPartsSrc,
                            String.format(getString(R.string.content_share_text1), targetContent.contentName, urlDispPartsSrc)
                                    + getString(R.string.content_share_text3)
                    );
                }
            }
        }
    }

    /**
     * Returns the contract's share type, which doWithContentShare uses to choose the share flow.
     */
    protected int getContentShareType() {
        ContractLogic contractLogic = AbstractLogic.getLogic(ContractLogic.class);
        return contractLogic.getContentShareType();
    }

    /**
     * Picks an error message in a fixed order. 401 gives null, then the login error message, then
     * the exception message, then the 403 or 404 strings, and finally the generic message. For
     * example, a 403 with a non-null exception message returns that message, not the 403 string.
     */
    protected String handleException(AcmsException e) {
        final String errorMsg;
        if (e.getHttpStatus() == 401) {
            // 401の場合はエラーメッセージなし
            errorMsg = null;
        } else if (e.getLoginErrorMessage() != null) {
            errorMsg = e.getLoginErrorMessage();
        } else if (e.getMessage() != null) {
            errorMsg = e.getMessage();
        } else if (e.getHttpStatus() == 403) {
            errorMsg = ErrorMessage.getErrorMessage(this, Integer.valueOf(R.string.reader_content_download_403));
        } else if (e.getHttpStatus() == 404) {
            errorMsg = ErrorMessage.getErrorMessage(this, Integer.valueOf(R.string.reader_content_download_404));
        } else {
            errorMsg = ErrorMessage.getErrorMessage(this, e);
        }
        return errorMsg;
    }

    /**
     * Decides what a tap on content does, from the service's delivery plan, the content's own
     * delivery type, its downloaded and updated flags, and two preferences.
     * tapActionOnDeliverySelect defaults to "2" (ask) and tapActionOnUpdate defaults to "0" (ask).
     * For example, a mixed plan with a content of type DOWNLOAD fails the first condition and
     * takes the download-only branch.
     */
    public void contentOpenOrDownload(final ContentDto contentDto) {
        Logger.d(TAG, "contentOpenOrDownload start. contentId=%s", contentDto.contentId);

        int deliveryTypePlan = ABVDataCache.getInstance().serviceOption.getDeliveryType();
        int tapAction = PreferenceUtil.getInt(this, "tapActionOnDeliverySelect", "2");
        int updateAction = PreferenceUtil.getInt(this, "tapActionOnUpdate", "0");

        // 配信タイプ 0:ダウンロード 1:ストリーミング
        if (deliveryTypePlan != DeliveryType.DOWNLOAD
                && (deliveryTypePlan == DeliveryType.STREAMING || contentDto.deliveryType != DeliveryType.DOWNLOAD)) {
            // ストリーミングを含む場合
            if (deliveryTypePlan == DeliveryType.STREAMING
                    || contentDto.deliveryType == DeliveryType.STREAMING) {
                // ストリーミングの場合　アップデータ判定
                if (contentDto.downloadedFlg) {
                    // コンテンツがダウンロードされている場合
                    if (contentDto.updatedFlg) {
                        // コンテンツが更新されている（更新をする必要があり）場合
                        switch (updateAction) {
                            // Streaming-only content with an update pending: 0 asks with open and
                            // stream buttons, 1 opens the downloaded copy, 2 streams. Any other
                            // value does nothing.
                            case 0:
                                // 表示選択ダイアログを表示
                                showUpdateSelectDialog(contentDto, true, false, true, false);
                                break;
                            case 1:
                                // 表示
                                startContentViewActivity(contentDto.contentId);
                                break;
                            case 2:
                                // ストリーミング
                                startStreamingActivity(contentDto.contentId);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // コンテンツは更新されていない（最新状態）場合
                        // コンテンツを開く
                        startContentViewActivity(contentDto.contentId);
                    }
                } else {
                    // コンテンツはダウンロードされていない場合
                    startStreamingActivity(contentDto.contentId);
                }
            } else {
                // ストリーミング・ダウンロード可能の場合
                // アップデータ判定
                if (contentDto.downloadedFlg) {
                    // コンテンツがダウンロードされている場合
                    if (contentDto.updatedFlg) {
                        // コンテンツが更新されている（更新をする必要があり）場合
                        switch (tapAction) {
                            // Tap preference 0 means download. The update preference then chooses
                            // between asking with open and update buttons, opening, and
                            // re-downloading.
                            case 0:
                                switch (updateAction) {
                                    case 0:
                                        // 表示選択ダイアログを表示
                                        showUpdateSelectDialog(contentDto, true, true, false, true);
                                        break;
                                    case 1:
                                        // 表示
                                        startContentViewActivity(contentDto.contentId);
                                        break;
                                    case 2:
                                        // 更新
                                        contentValidCheckAndDownload(contentDto.contentId);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Tap preference 1 means streaming. Update preferences 0 and 2 both
                            // stream; only 1 opens the downloaded copy.
                            case 1:
                                switch (updateAction) {
                                    case 0:
                                        startStreamingActivity(contentDto.contentId);
                                        break;
                                    case 1:
                                        startContentViewActivity(contentDto.contentId);
                                        break;
                                    case 2:
                                        startStreamingActivity(contentDto.contentId);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Tap preference 2 means ask. With update preference 0 the dialog
                            // offers open, update and stream together, labelled as an update.
                            case 2:
                                switch (updateAction) {
                                    case 0:
                                        // 表示選択ダイアログを表示
                                        showUpdateSelectDialog(contentDto, true, true, true, true);
                                        break;
                                    case 1:
                                        startContentViewActivity(contentDto.contentId);
                                        break;
                                    case 2:
                                        contentValidCheckAndDownload(contentDto.contentId);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // コンテンツは更新されていない（最新状態の場合）
                        // コンテンツを開く
                        startContentViewActivity(contentDto.contentId);
                    }
                } else {
                    // コンテンツはダウンロードされていない場合
                    switch (tapAction) {
                        // Content not yet downloaded: 0 downloads, 1 streams, 2 asks with only the
                        // download and stream buttons.
                        case 0:
                            // ダウンロード設定の場合
                            contentValidCheckAndDownload(contentDto.contentId);
                            break;
                        case 1:
                            // ストリーミングの設定の場合
                            startStreamingActivity(contentDto.contentId);
                            break;
                        case 2:
                            // 表示選択ダイアログを表示
                            showUpdateSelectDialog(contentDto, false, true, true, false);
                            break;
                        default:
                            break;
                    }
                }

            }
        } else {
            // ダウンロードの場合
            if (contentDto.downloadedFlg) {
                // コンテンツがダウンロードされている場合
                if (contentDto.updatedFlg) {
                    // コンテンツが更新されている（更新をする必要があり）場合
                    switch (updateAction) {
                        // Download-only plan with an update pending: 0 asks with open and update
                        // buttons, 1 opens the current copy, 2 re-downloads after the validity
                        // check.
                        case 0:
                            // 表示選択ダイアログを表示
                            showUpdateSelectDialog(contentDto, true, true, false, true);
                            break;
                        case 1:
                            // 表示
                            startContentViewActivity(contentDto.contentId);
                            break;
                        case 2:
                            // 更新
                            contentValidCheckAndDownload(contentDto.contentId);
                            break;
                        default:
                            break;
                    }
                } else {
                    // コンテンツは更新されていない（最新状態）場合
                    // コンテンツを開く
                    startContentViewActivity(contentDto.contentId);
                }
            } else {
                // コンテンツはダウンロードされていない場合
                contentValidCheckAndDownload(contentDto.contentId);
            }
        }
    }

    public void startStreamingActivity(long contentId) {
        // Uses a new intent with no extras other than the streaming flag.
        startStreamingActivity(contentId, null);
    }

    /**
     * Adds the "isStreaming" extra and goes through startContentViewActivity, so streaming passes
     * through the same 360 and alert checks as a normal open.
     */
    public void startStreamingActivity(long contentId,  Intent intent) {
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra("isStreaming", true);

        startContentViewActivity(intent, contentId);
    }

    /**
     * Uses the same branching as contentOpenOrDownload to choose the icon. It returns null when
     * the content is downloaded and current, meaning no icon. For example, download-only content
     * that is not downloaded gets ic_download.
     */
    public Integer getDownloadIconResId(final ContentDto contentDto) {
        Logger.d(TAG, "getDownloadIconResId start. contentId=%s", contentDto.contentId);

        int deliveryTypePlan = ABVDataCache.getInstance().serviceOption.getDeliveryType();

        // 配信タイプ 0:ダウンロード 1:ストリーミング
        if (deliveryTypePlan != DeliveryType.DOWNLOAD
                && (deliveryTypePlan == DeliveryType.STREAMING || contentDto.deliveryType != DeliveryType.DOWNLOAD)) {
            // ストリーミングを含む場合
            if (deliveryTypePlan == DeliveryType.STREAMING
                    || contentDto.deliveryType == DeliveryType.STREAMING) {
                // ストリーミングの場合　アップデータ判定
                if (contentDto.downloadedFlg) {
                    // コンテンツがダウンロードされている場合
                    if (contentDto.updatedFlg) {
                        // コンテンツが更新されている（更新をする必要があり）場合
                        return R.drawable.icon_contentdetail_streaming;
                    } else {
                        // 何もない
                        return null;
                    }
                } else {
                    // コンテンツはダウンロードされていない場合
                    return R.drawable.icon_contentdetail_streaming;
                }
            } else {
                // ストリーミング・ダウンロード可能の場合
                // アップデータ判定
                if (contentDto.downloadedFlg) {
                    // コンテンツがダウンロードされている場合
                    if (contentDto.updatedFlg) {
                        // コンテンツが更新されている（更新をする必要があり）場合
                        return R.drawable.ic_update_streaming_select;
                    } else {
                        // 何もしない
                        return null;
                    }
                } else {
                    // コンテンツはダウンロードされていない場合
                    return R.drawable.ic_download_streaming_select;
                }

            }
        } else {
            // ダウンロードの場合
            if (contentDto.downloadedFlg) {
                // コンテンツがダウンロードされている場合
                if (contentDto.updatedFlg) {
                    // コンテンツが更新されている（更新をする必要があり）場合
                    return R.drawable.ic_download_update;
                } else {
                    // 未更新の場合何もしない
                    return null;
                }
            } else {
                // コンテンツはダウンロードされていない場合
                return R.drawable.ic_download;
            }
        }
    }

    public ABookAlertDialog showBeacon(final long contentId, final String url, final long objectId, boolean isBeacon) {
        // Shows the dialog without a web view to notify.
        return showBeacon(contentId, url, objectId, isBeacon, null, null);
    }

    public ABookAlertDialog showBeaconForXWalkView(final long contentId, final String url, final long objectId, boolean isBeacon, XWalkView xWalkView) {
        // Notifies the given XWalkView once the page has loaded.
        return showBeacon(contentId, url, objectId, isBeacon, xWalkView, null);
    }

    public ABookAlertDialog showBeaconForWebView(final long contentId, final String url, final long objectId, boolean isBeacon, WebView WebViewView) {
        // Notifies the given WebView once the page has loaded.
        return showBeacon(contentId, url, objectId, isBeacon, null, WebViewView);
    }

    /**
     * Writes a QR image for the URL to the content cache, then shows it in a WebView dialog.
     * Returns null when encoding or saving fails. The returned dialog is shown only after the page
     * finishes loading, so it is not yet visible when this method returns. Every touch on the
     * dialog resets the content view's interactive timer.
     */
    public ABookAlertDialog showBeacon(final long contentId, final String url, final long objectId, boolean isBeacon, final XWalkView xWalkView, final WebView webView) {
        Logger.d(TAG, "[ShowBeaconDialog]");

        String imagePath = ABVEnvironment.getInstance().getContentCacheDirectoryPath(contentId);
        // 300 is the size passed to BitmapUtil.createQrCode for the image written to qrcode.jpg.
        int size = 300;
        imagePath += "qrcode.jpg";
        boolean saved;
        try {
            saved = BitmapUtil.outputFile(BitmapUtil.createQrCode(url, size), imagePath, true);
        } catch (WriterException e) {
            Logger.e(TAG, "create QR Code failed.", e);
            // QRコードエラーならダイアログ処理を行わない。
            return null;
        }
        if (!saved) {
            // QRコード画像の保存失敗
            Logger.w(TAG, AndroidStringUtil.format(this, R.string.save_fail, new int[]{R.string.show_qrcode_title}));
            handleErrorMessageToast(AndroidStringUtil.format(this, R.string.save_fail, new int[]{R.string.show_qrcode_title}));
            return null;
        }

        final ABookAlertDialog dialogF;
        final ABVContentViewActivity contentViewActivity = activityHandlingHelper.getContentViewActivity();


        // Kiosk mode with a beacon request uses the OverlayDialog; all other cases use a plain
        // ABookAlertDialog. Both reset the timer on touch.
        if (isBeacon && ABVEnvironment.getInstance().kiosk) {
            dialogF = new OverlayDialog(this, true) {
                @Override
                public boolean dispatchTouchEvent(MotionEvent ev) {
                    if (contentViewActivity != null) {
                        contentViewActivity.resetInteractiveTimer();
                    }
                    return super.dispatchTouchEvent(ev);
                }
            };

        }
        else {
            dialogF = new ABookAlertDialog(this) {
                @Override
                public boolean dispatchTouchEvent(MotionEvent ev) {
                    if (contentViewActivity != null) {
                        contentViewActivity.resetInteractiveTimer();
                    }
                    return super.dispatchTouchEvent(ev);
                }
            };
        }
        // Touches outside the dialog do not dismiss it.
        dialogF.setCanceledOnTouchOutside(false);

        final WebView beaconWebView = new WebView(this);
        beaconWebView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings webSettings = beaconWebView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(false);
        // Caching is disabled, so the page is rebuilt from the raw template each time.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        String html = RawResourceUtil.readAsString(this, R.raw.beacon);
        if (html != null) {
            // Substitutes the image path and the HTML-encoded URL into the template's %QRCODE_SRC%
            // and %URL% placeholders. Both steps are skipped when the raw resource could not be
            // read.
            html = html.replaceAll("%QRCODE_SRC%", imagePath);
        }
        if (html != null) {
            html = html.replace("%URL%", TextUtils.htmlEncode(url));
        }

        FrameLayout.LayoutParams viewLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        viewLp.gravity = Gravity.TOP;
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(beaconWebView, viewLp);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setPadding(3, 3, 3, 3);

        dialogF.setView(linearLayout);

        beaconWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Shows the dialog only once the page has loaded, so an empty dialog is never
                // shown.
                super.onPageFinished(beaconWebView, url);

                dialogF.show();

                // An objectId of -1 means the dialog is not linked to any object, so it is not
                // stored in the content view's popup map.
                if (contentViewActivity != null && objectId != -1L) {
                    contentViewActivity.objectIdPopupMap.put(objectId, dialogF);
                }

                // Each non-null view is told that the share dialog is open.
                if (xWalkView != null) {
                    // サイネージ画面へ共有表示を通知
                    javaScriptSignageCmd("opengetitsshare", xWalkView);
                }

                if (webView != null) {
                    // サイネージ画面へ共有表示を通知
                    javaScriptSignageCmd("opengetitsshare", webView);
                }
            }
        });

        // The android_res base URL is the origin against which the page resolves relative
        // references.
        beaconWebView.loadDataWithBaseURL("file:///android_res/raw/beacon.html", html, "text/html", "UTF-8", null);

        // Extends the interactive timer by the service's mode interval plus the beacon-specific
        // resource value while the dialog is on screen.
        if(contentViewActivity != null)
            contentViewActivity.resetInteractiveTimer(ABVDataCache.getInstance().serviceOption.getModeInterval() + getResources().getInteger(R.integer.interactive_timer_beacon), false);

        return dialogF;
    }

    public boolean isStreamingOnly(final ContentDto contentDto) {
        // Delegates the streaming-only decision to ContentViewHelper.
        return ContentViewHelper.getInstance().isStreamingOnly(contentDto);
    }

    public boolean isStreamingEnable(final ContentDto contentDto) {
        // Delegates to the activity helper, so both predicates reflect the same shared state.
        return activityHandlingHelper.isStreamingEnable(contentDto);
    }

    public void startContentViewActivity(final long contentId) {
        // Opens at page 0 by default.
        startContentViewActivity(contentId, 0);
    }

    /**
     * Puts the page in the "page" extra, then runs the standard open chain.
     */
    public void startContentViewActivity(final long contentId, int openPage) {
        Intent data = new Intent();
        data.putExtra("page", openPage);
        startContentViewActivity(data, contentId);
    }

    /**
     * Popup with open, download or update, stream and cancel buttons; the three flags hide the
     * matching buttons and isUpdate picks the label. The "don't ask next time" box writes back the
     * preferences that contentOpenOrDownload reads. For example, called for content that is not
     * downloaded (false, true, true, false), downloading with the box ticked stores
     * tapActionOnDeliverySelect "0", so later taps download directly.
     */
    protected void showUpdateSelectDialog(final ContentDto contentDto,
                                          final boolean hasOpen,
                                          final boolean hasUpdate,
                                          final boolean hasStreaming,
                                          final boolean isUpdate) {
        Logger.d(TAG, "showUpdateSelectDialog start");
        final PopupWindow popup;
        // The activity's content view is the anchor for centring the popup.
        View view = getWindow().findViewById(android.R.id.content);
        View contentView = getLayoutInflater().inflate(R.layout.popup_select_with_checkbox, null);

        popup = new PopupWindow(this);
        popup.setContentView(contentView);
        popup.setWidth(getRDimensionSize(R.dimen.popup_size_xlarge));

        TextView tvSelectTitle = (TextView) contentView.findViewById(R.id.select_title);
        tvSelectTitle.setText(contentDto.contentName);

        // チェックボックス
        final CheckedTextView checkedNonNexttime = (CheckedTextView) contentView.findViewById(R.id.checkedNonNexttime);
        // The checked view toggles itself on every click; the buttons read its state when pressed.
        checkedNonNexttime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CheckedTextView) v).toggle();
            }
        });

        //　表示
        Button btnSelectOpen = (Button) contentView.findViewById(R.id.select_open);
        btnSelectOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if open
                startContentViewActivity(contentDto.contentId);
                // Opening with the box ticked stores tapActionOnUpdate "1", so later updated
                // content opens directly.
                if (checkedNonNexttime.isChecked()) {
                    // 表示
                    PreferenceUtil.put(getApplicationContext(), "tapActionOnUpdate", "1");
                }
                popup.dismiss();
            }
        });
        if (!hasOpen) {
            btnSelectOpen.setVisibility(View.GONE);
        }

        // アップデータ・ダウンロード
        Button btnSelectDownload = (Button) contentView.findViewById(R.id.select_download);
        String update = getString(R.string.update);
        String download = getString(R.string.download);
        btnSelectDownload.setText(isUpdate ? update : download);
        btnSelectDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if update
                popup.dismiss();
                // The validity check and download are posted to the handler and run after this
                // click handler returns and the popup has been dismissed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        contentValidCheckAndDownload(contentDto.contentId);
                    }
                });

                if (checkedNonNexttime.isChecked()) {
                    // With a stream button shown and either open or update missing, the box stores
                    // the delivery choice "0"; otherwise it stores the update choice "2".
                    if (hasStreaming && (!hasOpen || !hasUpdate)) {
                        // ダウンロード
                        PreferenceUtil.put(getApplicationContext(), "tapActionOnDeliverySelect", "0");
                    } else {
                        // アップデータ
                        PreferenceUtil.put(getApplicationContext(), "tapActionOnUpdate", "2");
                    }
                }
            }
        });
        if (!hasUpdate) {
            btnSelectDownload.setVisibility(View.GONE);
        }

        //　ストリーミング
        Button btnSelectStreaming = (Button) contentView.findViewById(R.id.select_streaming);
        btnSelectStreaming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if streaming
                startStreamingActivity(contentDto.contentId);
                // The streaming choice is saved only when no open button was offered, that is, for
                // content that is not yet downloaded.
                if (checkedNonNexttime.isChecked() && !hasOpen) {
                    // ストリーミング
                    PreferenceUtil.put(getApplicationContext(), "tapActionOnDeliverySelect", "1");
                }

                popup.dismiss();
            }
        });
        if (!hasStreaming) {
            btnSelectStreaming.setVisibility(View.GONE);
        }

        // キャンセル
        Button btnSelectCancel = (Button) contentView.findViewById(R.id.select_cancel);
        btnSelectCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if cancel
                popup.dismiss();
            }
        });
        // The final size wraps the content; tapping outside the popup closes it.
        popup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.showAtLocation(view, Gravity.CENTER, 0, 0);

    }

    /**
     * Caches the display size that initializeContent uses for signage PDF images.
     */
    protected void setDisplaySize() {
        mDisplaySize = DisplayUtil.getDisplaySize2(getApplicationContext());
        Logger.v(TAG, "[Size] display width=%s, height=%s", mDisplaySize.width, mDisplaySize.height);
    }

    /**
     * Uses the same URL selection and pattern as contentShareFromReader. It returns true exactly
     * when that method would get past its URL check.
     */
    protected boolean hasShareUrl(final ContentDto contentDto) {
        String urlDispPartsSrc = null; // shareUrl or shorUrl
        if (contentDto.shortUrl != null) {
            urlDispPartsSrc = contentDto.shortUrl;
        } else {
            urlDispPartsSrc = contentDto.shareUrl;
        }
        if (urlDispPartsSrc != null) {
            String regEx = "https?://([^/]+)/(.+)";
            if (!urlDispPartsSrc.matches(regEx)) {
                return false;
            } else return true;
        }
        return false;
    }

    /**
     * In reader mode, a stored short URL replaces the content's own before the reader share flow
     * runs. Otherwise share type 2 opens the settings dialog, type 1 shows the QR code for the
     * content's share URL, and any other type does nothing.
     */
    protected void doWithContentShare(ContentDto targetContentDto) {
        if (ABVEnvironment.getInstance().isReader) {
            // コンテンツごとのQRコード
            ContentIdConvDto converter = AbstractDao.getDao(ContentIdConvDao.class).getDto(targetContentDto.contentId);
            if (converter.shortUrl != null) {
                // 短縮URLがあればそれを使用する
                targetContentDto.shortUrl = converter.shortUrl;
            }
            contentShareFromReader(targetContentDto);

        } else {
            // 共有タイプに応じた処理
            int type = getContentShareType();
            if (type == 2) {
                showSettingShareInfo(targetContentDto.contentId);

            } else if (type == 1) {
                final String text = String.format(getString(R.string.content_share_text1), targetContentDto.contentName, targetContentDto.shareUrl) + getString(R.string.content_share_text3);
                startShowQrcodeActivity(targetContentDto.shareUrl, text);
            }
        }
    }

    /**
     * コンテンツごとに必要なファイルを生成・キャッシュ<br>
     * （PDFデータ、動画サムネイルなど）.
     *
     * @param contentId contentId
     * @throws IOException IOException
     */
    private void initializeContent(long contentId) throws IOException {
        // Runs on the initialize pool after a signage download. PDFs get page images; signage
        // value 1 uses the preference-derived size, and any other value uses the raw display size.
        // Other content is extracted to its cache directory.
        ContentDto contentDto = AbstractDao.getDao(ContentDao.class).getContent(contentId);

        // PDFファイル表示イメージ作成
        if (contentDto.isPdf()) {
        	PdfImageProvider.createPdfImage(this, contentDto.signage == 1 ? PreferenceHelper.getInstance().getPdfImageSize(mDisplaySize) : mDisplaySize, contentId);
        	
        } else {
            // HTMLファイルUnZip
            String cacheDir = ContentFileExtractor
                    .getInstance()
                    .getContentCacheDirWithExtract(contentId);

            Logger.i(TAG, "extract content files to cache dir. contentId=%s, cacheDir=%s", contentId, cacheDir);
        }
        // 動画システムサムネイル作成
        if (contentDto.isMovie() && getRBoolean(R.bool.use_movie_thumbnail)) {
            List<String> pathList = ContentFileExtractor
                    .getInstance()
                    .getMoviePathList(contentId);
            if ((pathList != null) && !pathList.isEmpty()) {
                for (String moviePath : pathList) {
                    // 開始画像
                    String imagePath = ContentFileUtil.getMovieImageStartPath(moviePath);
                    Logger.v(TAG, "moviePath=%s, imagePath=%s", moviePath, imagePath);
                    BitmapUtil.createMovieThumbnail(moviePath, 0, null, imagePath);

                    // 終了画像
                    imagePath = ContentFileUtil.getMovieImageEndPath(moviePath);
                    Logger.v(TAG, "moviePath=%s, imagePath=%s", moviePath, imagePath);
                    BitmapUtil.createMovieThumbnail(moviePath, -1, null, imagePath);
                }
            }
        }
    }

    /**
     * No handling is done for downloaded content detail notifications.
     */
    @Override
    public void onDownloadedContentDetail(HttpDownloadSimpleNotification notification) {
    }

    /**
     * Only an AcmsException with code S_E_ACMS_1403 starts the authentication-failure flow; every
     * other error shows the generic L120 toast.
     */
    private void handleError(final Exception e) {
        if ((e instanceof AcmsException) &&
                (((AcmsException) e).getCode() == ABVExceptionCode.S_E_ACMS_1403)) {
            onAuthenticationFailed();
        } else {
            ErrorMessage.showErrorMessageToast(this, ErrorCode.L120);
        }
    }

    /**
     * Nothing happens here after a password change.
     */
    @Override
    protected void onPasswordChanged() {
    }

    /**
     * The dialog is shown directly with an OK button that only closes it.
     */
    public void showUnAuthorizedContentWarningDialog(String message) {
        ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, getString(R.string.app_name), message);
        dialog.setPositiveButton(R.string.ok, null);
        dialog.show();
    }

    /**
     * Runs the signage command in the XWalkView page on the UI thread. The command is inserted as
     * a single-quoted argument, so "opengetitsshare" produces
     * javascript:PLY.recieveSignageCmd('opengetitsshare').
     */
    public void javaScriptSignageCmd(final String cmd, final XWalkView xWalkView) {
        Logger.v(TAG, "run javaScript for Signage : cmd=%s", cmd);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (xWalkView != null) {
                    xWalkView.loadUrl("javascript:PLY.recieveSignageCmd('" + cmd + "')");
                }
            }
        });
    }

    /**
     * WebView version of the same call, also run on the UI thread and skipped when the view is
     * null.
     */
    public void javaScriptSignageCmd(final String cmd, final WebView webView) {
        Logger.v(TAG, "run javaScript for Signage : cmd=%s", cmd);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.loadUrl("javascript:PLY.recieveSignageCmd('" + cmd + "')");
                }
            }
        });
    }

    /**
     * The local named xlarge holds isNormalSize(). When it is false, the class name gets the
     * Dialog suffix. The help type is passed in the "helpViewType" extra.
     */
    public void showHelpViewDialog(int helpViewType) {
        Intent intent = new Intent();
        String className = HelpActivity.class.getName();

        boolean xlarge = isNormalSize();
        if (xlarge == false) {
            className += "Dialog"; // for Dialog
        }
        intent.putExtra("helpViewType", helpViewType);
        intent.setClassName(getApplicationContext().getPackageName(), className);
        startActivity(intent);
    }
}

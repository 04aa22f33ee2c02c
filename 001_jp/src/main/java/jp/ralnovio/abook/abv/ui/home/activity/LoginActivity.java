/*
 * Runs the login screen. onCreate decides which of the site id, URL path, login id and password
 * fields appear, using the login_mode and custom_uri_login resource integers and the stored member
 * record. The login button, the Enter keys and the automatic URI login all call tryLogin, which
 * copies the inputs into the m-prefixed strings, checks the password lock and validate, and then
 * branches to threadSaasLogin, offlineLogin or, after MAC-address consent, threadLogin. Server
 * results reach serverLoginAndCheckChangeUser, which may wipe the previous user's local data
 * before saveAndShowNextView stores the member and opens the main screen or asks for a password
 * change. Dialogs raised from background work are posted through handler to the UI thread.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import jp.ralnovio.abook.abv.bl.acms.client.json.reader.CmsUrlJSON;
import jp.ralnovio.abook.abv.bl.acms.type.LoginStatus;
import jp.ralnovio.abook.abv.bl.acms.type.RequirePasswordChangeCode;
import jp.ralnovio.abook.abv.bl.acms.type.RequirePasswordChangeType;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.ABVProductCode;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.exception.ABVExceptionCode;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.AcmsDao;
import jp.ralnovio.abook.abv.bl.data.dao.MemberInfoDao;
import jp.ralnovio.abook.abv.bl.data.dao.SearchHistoryDao;
import jp.ralnovio.abook.abv.bl.download.ContentRefresher;
import jp.ralnovio.abook.abv.bl.dto.MemberInfoDto;
import jp.ralnovio.abook.abv.bl.dto.PasswordLockInfoDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.BackupRestoreLogic;
import jp.ralnovio.abook.abv.bl.logic.ContractLogic;
import jp.ralnovio.abook.abv.bl.logic.ProjectLogic;
import jp.ralnovio.abook.abv.bl.logic.UserAuthenticateLogic;
import jp.ralnovio.abook.abv.bl.repo.RepoClient;
import jp.ralnovio.abook.abv.cl.environment.DeviceInfo;
import jp.ralnovio.abook.abv.cl.helper.PreferenceHelper;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.cl.helper.SignageSyncHelper;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVLoginActivity;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.helper.ABVViewUnbindHelper;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.common.vo.ContentMyList;
import jp.ralnovio.abook.abv.ui.see.helper.SeeModeManager;
import jp.ralnovio.abook.abv.ui.signage.service.SlideshowService;
import jp.ralnovio.adf.util.StringUtil;

/**
 * Extends ABVLoginActivity, whose handler, contentLogic, mAlertDialog, progress popup and
 * user-preference helpers are used throughout; serverLoginAndCheckChangeUser and goNext are
 * overridden below.
 */
public class LoginActivity extends ABVLoginActivity {

    private final static String TAG = "LoginActivity";

    private ContractLogic contractLogic;
    private UserAuthenticateLogic userAuthenticateLogic;

    /**
     * Read once in onCreate. A LimitLogin status here hides the login id field at start and later
     * sends tryLogin down the offline path instead of the server login.
     */
    private MemberInfoDto oldMemberInfoDto;
    private MemberInfoDao memberInfoDao;

    private EditText mEdtSiteId;
    private EditText mEdtUrlPath;
    private EditText mEdtLoginId;
    private EditText mEdtPassword;
    private TextView mTxtRequestLogin;
    private ImageButton mBtnDeviceInfo;

    // URLパス入力欄を自動設定で非表示にしたか
    private boolean mEdtUrlPathGoneFlg = false;
    // ログインID入力欄を自動設定で非表示にしたか
    private boolean mEdtLoginIdGoneFlg = false;

    /**
     * Copied from the inputs in tryLogin and read later on executor threads. mSiteId is only
     * copied while the site id field is visible, so otherwise it keeps its earlier value (null at
     * first) and checkSiteId skips the lookup.
     */
    private String mSiteId;
    private String mUrlPath;
    private String mLoginId;
    private String mPassword;
    /**
     * Refreshed on each tryLogin; handingLoginABVException increments or resets its
     * invalidPasswordCount after a failed server login.
     */
    private PasswordLockInfoDto passwordLockInfoDto;

    /**
     * Taps counted by showAcmsAddress; set back to 0 each time the address toast appears.
     */
    private int clickCount = 0;

    /**
     * Used to hide the keyboard in validate and onKeyUp and to show it on the first empty field
     * after the intro animation.
     */
    private InputMethodManager imm;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Logger.i(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_login);

        contractLogic = AbstractLogic.getLogic(ContractLogic.class);
        userAuthenticateLogic = AbstractLogic.getLogic(UserAuthenticateLogic.class);
        memberInfoDao = AbstractDao.getDao(MemberInfoDao.class);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mEdtSiteId = (EditText) findViewById(R.id.edt_site_id);
        mEdtUrlPath = (EditText) findViewById(R.id.edt_url_path);
        mEdtLoginId = (EditText) findViewById(R.id.edt_id);
        mEdtPassword = (EditText) findViewById(R.id.edt_pwd);
        mTxtRequestLogin = (TextView) findViewById(R.id.login_label);
        mBtnDeviceInfo = (ImageButton) findViewById(R.id.btn_deviceId);

        // The request label only becomes visible in the custom URI login branch at the end of
        // onCreate.
        mTxtRequestLogin.setVisibility(View.GONE);

        // login_mode 1 takes the path from the account_path string resource; any other mode uses
        // the stored contract URL path. A non-blank result is filled in and hidden, and
        // mEdtUrlPathGoneFlg tells the focus logic to skip this field.
        final String urlPath;
        if (getRInteger(jp.ralnovio.abook.abv.launcher.android.R.integer.login_mode) == 1) {
            urlPath = getString(jp.ralnovio.abook.abv.launcher.android.R.string.account_path);
        } else {
            urlPath = contractLogic.getUrlPath();
        }

        if (!StringUtil.isNullOrWhiteSpace(urlPath)) {
            mEdtUrlPath.setText(urlPath);
            mEdtUrlPath.setVisibility(View.GONE);
            mEdtUrlPathGoneFlg = true;
        }

        // The site id field is shown only in modes 3 and 4, and only while no ACMS address is set
        // yet.
        if (((getRInteger(jp.ralnovio.abook.abv.launcher.android.R.integer.login_mode) == 3)
                || (getRInteger(jp.ralnovio.abook.abv.launcher.android.R.integer.login_mode) == 4))
                && StringUtil.isNullOrWhiteSpace(ABVEnvironment.getInstance().acmsAddress)) {
            mEdtSiteId.setVisibility(View.VISIBLE);
        }

        // Mode 4 asks for no login id or password, so Enter on the URL path field submits instead;
        // validate skips those two checks in this mode.
        if (getRInteger(jp.ralnovio.abook.abv.launcher.android.R.integer.login_mode) == 4) {
            mEdtLoginId.setVisibility(View.GONE);
            mEdtPassword.setVisibility(View.GONE);

            mEdtUrlPath.setOnKeyListener(new View.OnKeyListener(){
                public boolean onKey(View v, int keyCode, KeyEvent event){
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
                        tryLogin();
                        return true;
                    }
                    return false;
                }
            });
        }

        // Enter on key-down submits and returns true so the key event is consumed by the listener.
        mEdtPassword.setOnKeyListener(new View.OnKeyListener(){
            public boolean onKey(View v, int keyCode, KeyEvent event){
                 if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
                      tryLogin();
                     return true;
                 }
                 return false;
            }
        });


        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryLogin();
            }
        });
        // API 23 and later show the button; older versions use INVISIBLE rather than GONE, so the
        // button keeps its space in the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBtnDeviceInfo.setVisibility(View.VISIBLE);
        } else {
            mBtnDeviceInfo.setVisibility(View.INVISIBLE);
        }

        mBtnDeviceInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ABookAlertDialog alert = AlertDialogUtil.createAlertDialog(LoginActivity.this, R.string.deviceId_title);
                alert.setMessage(ABVEnvironment.getInstance().deviceId);
                alert.setPositiveButton(jp.ralnovio.abook.abv.launcher.android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        alert.dismiss();
                    }
                });
                alert.show();
            }
        });

        // A previous LimitLogin member keeps the old login id filled in and hidden, so only the
        // password is typed and tryLogin takes the offline path. Both LimitLogin and
        // ForceLoggedOut show the L110 message on start.
        oldMemberInfoDto = AbstractDao.getDao(MemberInfoDao.class).getMemberInfo();
        if (oldMemberInfoDto != null) {
            if (oldMemberInfoDto.loginStatus == LoginStatus.LimitLogin.statusCode()) {
                // 前回指定ログイン
                mEdtLoginId.setText(oldMemberInfoDto.loginId);
                mEdtLoginId.setVisibility(View.GONE);
                ErrorMessage.showErrorMessageDialog(this, R.string.app_name, ErrorCode.L110);
                mEdtLoginIdGoneFlg = true;
            } else if ( oldMemberInfoDto.loginStatus == LoginStatus.ForceLoggedOut.statusCode() ) /* 強制ログアウト */{
                ErrorMessage.showErrorMessageDialog(this, R.string.app_name, ErrorCode.L110);
            }
        }
        // Guest login and the paid-member info text exist only for ABVProductCode.KOMAS; every
        // other product hides the whole guest layout. Guest login calls noAuthenticatedLogin
        // directly and skips tryLogin and its validation.
        if(ABVEnvironment.getInstance().productCode == ABVProductCode.KOMAS) {
            findViewById(R.id.btn_guestLogin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    noAuthenticatedLogin(true, null);
                }
            });
            findViewById(R.id.paymemberText).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ABookAlertDialog dialog = AlertDialogUtil
                            .createAlertDialog(LoginActivity.this, R.string.app_name);
                    dialog.setMessage(R.string.login_panel_text);
                    dialog.setNegativeButton(R.string.ok, null);
                    showAlertDialog(dialog);
                }
            });
        } else {
            findViewById(R.id.guestLayout).setVisibility(View.GONE);
        }

        // On an external monitor setup, the slideshow service, the signage sync server and the
        // schedule check timer are stopped when the login screen opens.
        if (PreferenceHelper.getInstance().isExtMonitor()) {
            stopService(new Intent(this, SlideshowService.class));
            SignageSyncHelper.getInstance().stopServer();
            getABVApplication().stopScheduleCheckTimer();
        }

        // A non-zero custom_uri_login logs in straight from the intent extras UriOfLoginID and
        // UriOfPassword (empty text when there are no extras). It hides the inputs and the login
        // button, shows the request label and calls tryLogin at once, so empty values stop in
        // validate with E001 or E002.
        if (getRInteger(R.integer.custom_uri_login) != 0) {
            Bundle bundle = getIntent().getExtras();
            mEdtLoginId.setText(bundle != null ? bundle.getString("UriOfLoginID") : "");
            mEdtPassword.setText(bundle != null ? bundle.getString("UriOfPassword") :"");
            mEdtLoginId.setVisibility(View.GONE);
            mEdtPassword.setVisibility(View.GONE);
            findViewById(R.id.btn_login).setVisibility(View.GONE);
            mTxtRequestLogin.setVisibility(View.VISIBLE);
            tryLogin();
        }

    }

    @Override
    public void onResume() {
        Logger.i(TAG, "onResume");

        super.onResume();
        // Content refresh is stopped while the login screen shows. isFirstLaunching is set and the
        // intro animation replays on every resume.
        ContentRefresher.getInstance().stopRefresh();

        getABVUIDataCache().isFirstLaunching = true;
        startLoadingAnimation();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the view references under linear_main once the screen is no longer visible.
        ABVViewUnbindHelper.unbindReferences(getContentViewId());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing on every pause means this activity never outlives leaving the foreground,
        // including when Back moves the task to the background or the next screen starts. Coming
        // back creates a new instance and runs onCreate again.
        finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Back hides the keyboard and sends the whole task to the background instead of returning
        // to an earlier screen; returning true stops the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            imm.hideSoftInputFromWindow(mEdtLoginId.getWindowToken(), 0);
            if (mEdtPassword != null) {
                imm.hideSoftInputFromWindow(mEdtPassword.getWindowToken(), 0);
            }
            moveTaskToBack(true);
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected View getContentViewId() {
        return findViewById(R.id.linear_main);
    }

    private void startLoadingAnimation() {
        // The logo slides up from 100 pixels below its place over 1000 ms. Only when that ends
        // does the login panel fade in over 2000 ms and get set VISIBLE, so the form appears after
        // the logo settles.
        TranslateAnimation translateAnim = new TranslateAnimation(0, 0, 100, 0);
        translateAnim.setDuration(1000);
        findViewById(R.id.img_logo).startAnimation(translateAnim);

        translateAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                Logger.d(TAG, "onAnimationStart");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.d(TAG, "onAnimationEnd");
                AlphaAnimation aniAnim = new AlphaAnimation(0f, 1f);
                aniAnim.setDuration(2000);
                findViewById(R.id.login_panel).startAnimation(aniAnim);
                aniAnim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Focus order: site id if shown; otherwise the URL path unless it was
                        // auto-filled; otherwise the login id unless it was fixed by a LimitLogin;
                        // otherwise the password.
                        findViewById(R.id.login_panel).setVisibility(View.VISIBLE);
                        // 最初に入力が必要な欄にフォーカスを当てる
                        if(mEdtSiteId.getVisibility() == View.VISIBLE) {
                            mEdtSiteId.requestFocus();
                            imm.showSoftInput(mEdtSiteId, InputMethodManager.SHOW_IMPLICIT);
                        } else {
                            // URLPATHで飛ばされないように
                            if(!mEdtUrlPathGoneFlg) {
                                mEdtUrlPath.requestFocus();
                                imm.showSoftInput(mEdtUrlPath, InputMethodManager.SHOW_IMPLICIT);
                            // URLPATHが自動表示されている場合はID・PASSから
                            } else {
                                if(!mEdtLoginIdGoneFlg){
                                mEdtLoginId.requestFocus();
                                imm.showSoftInput(mEdtLoginId, InputMethodManager.SHOW_IMPLICIT);
                                // IDが自動設定されている場合はPASSから
                                }else{
                                mEdtPassword.requestFocus();
                                imm.showSoftInput(mEdtPassword, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                        }
                    }
                });
            }
        });
    }

    private void tryLogin() {
        // When the site id field is hidden, mSiteId is left untouched.
        if (mEdtSiteId.getVisibility() == View.VISIBLE) {
            mSiteId = mEdtSiteId.getText().toString();
        }
        mUrlPath = mEdtUrlPath.getText().toString();
        mLoginId = mEdtLoginId.getText().toString();
        mPassword = mEdtPassword.getText().toString();
        // A stored lock date that isPasswordLocked still accepts ends the attempt with L117 before
        // validation, so no server call is made.
        passwordLockInfoDto = userAuthenticateLogic.getPasswordLockInfoDto();
        if ((passwordLockInfoDto != null) && (passwordLockInfoDto.passwordLockDate != null)) {
            if (userAuthenticateLogic.isPasswordLocked(passwordLockInfoDto.passwordLockDate)) {
                handleErrorMessageToast(ErrorCode.L117);
                return;
            }
        }
        if (validate()) {
            // Order matters: mode 4 goes to the site-id login first, then a previous LimitLogin
            // member logs in offline, and only the remaining cases reach the consent check and the
            // server login.
            if (getRInteger(R.integer.login_mode) == 4) {
                threadSaasLogin();
                return;
            }
            if ((oldMemberInfoDto != null) && (oldMemberInfoDto.loginStatus == LoginStatus.LimitLogin.statusCode())) {
                offlineLogin();
                return;
            }
            boolean agreeMacFlag = false;
            // Custom URI login counts as already agreed to MAC-address use; otherwise the
            // agreeMacInfo user preference decides.
            if (getRInteger(R.integer.custom_uri_login) == 0) {
                agreeMacFlag = getUserPref("agreeMacInfo", false);
            } else {
                agreeMacFlag = true;
            }
            // deviceType stays 0 when getDeviceIdType throws. The policy dialog appears only when
            // consent is missing and the type is 0; for example, no consent with a non-zero type
            // goes straight to threadLogin.
            int deviceType = 0;
            try {
                deviceType = DeviceInfo.getDeviceIdType(this, false);
            } catch (ABVException e1) {
                // 取得できない場合は0のまま
            }
            if (!agreeMacFlag && (deviceType == 0)) {
                showPolicyInfoDialog();
            } else {
                threadLogin();
            }
        }
    }

    private boolean validate() {
        // The keyboard is hidden whether or not validation passes. Checks run in order site id,
        // URL path, login id, password; the first blank one shows E003, E000, E001 or E002, takes
        // focus and returns false. Hidden site id and URL path fields are never checked.
        imm.hideSoftInputFromWindow(mEdtLoginId.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdtPassword.getWindowToken(), 0);

        if (mEdtSiteId.getVisibility() == View.VISIBLE && StringUtil.isNullOrWhiteSpace(mSiteId)) {
            handleErrorMessageToast(ErrorCode.E003);
            mEdtSiteId.requestFocus();
            return false;
        }

        if (mEdtUrlPath.getVisibility() == View.VISIBLE && StringUtil.isNullOrWhiteSpace(mUrlPath)) {
            handleErrorMessageToast(ErrorCode.E000);
            mEdtUrlPath.requestFocus();
            return false;
        }

        if (getRInteger(R.integer.login_mode) != 4) {
            if (StringUtil.isNullOrWhiteSpace(mLoginId)) {
                handleErrorMessageToast(ErrorCode.E001);
                mEdtLoginId.requestFocus();
                return false;
            }

            if (StringUtil.isNullOrWhiteSpace(mPassword)) {
                handleErrorMessageToast(ErrorCode.E002);
                mEdtPassword.requestFocus();
                return false;
            }
        }

        return true;
    }

    private void showPolicyInfoDialog() {
        ABookAlertDialog dialog = AlertDialogUtil
                .createAlertDialog(LoginActivity.this, R.string.app_name);
        dialog.setMessage(R.string.abook_policy_information1);
        // Disagree has no listener, so the dialog only closes and no login starts. Agree stores
        // agreeMacInfo as true, so later attempts skip this dialog.
        dialog.setNegativeButton(jp.ralnovio.abook.abv.launcher.android.R.string.disagree, null);

        dialog.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            putUserPref("agreeMacInfo", true);
            threadLogin();
            }
        });

        showAlertDialog(dialog);
    }

    private void threadLogin() {
        // Check if the network is disconnected
        if (!ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()) {
            // When offline, the NETWORK error shows and the method returns before any progress
            // popup opens.
            showSimpleAlertDialog(R.string.error, R.string.NETWORK);
            return;
        }
        try {
            // If the Wi-Fi MAC address can't be loaded, the attempt ends with C_E_SYSTEM_0004.
            loadWifiMacAddress();
        } catch (ABVException e) {
            Logger.e(TAG, "loadWifiMacAddress error. " + e.toString());
            showSimpleAlertDialog(R.string.error, R.string.C_E_SYSTEM_0004);
            return;
        }
        // The progress popup stays open while fcmRegister runs on a CommonExecutor thread, off the
        // UI thread.
        showProgressPopup();
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                fcmRegister();
            }
        });
    }

    private void threadSaasLogin() {
        showProgressPopup();
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // checkSiteId makes its repository request on this executor thread. A null ACMS
                // address afterwards ends the attempt and checkSiteId has already shown any error;
                // otherwise it logs in without credentials using the URL path.
                checkSiteId();
                if(ABVEnvironment.getInstance().acmsAddress == null) {
                    closeProgressPopup();
                } else {
                    noAuthenticatedLogin(false, mUrlPath);
                }
            }
        });
    }

    private void offlineLogin() {
        try {
            // Checks the password against the stored member record without a server call; success
            // opens the main screen with the entered login id. An ABVException is turned into a
            // message by handingLoginABVException, and the progress popup is closed in every case.
            userAuthenticateLogic.offLineLogin(oldMemberInfoDto, mPassword);
            showMainActivity(mLoginId);
        } catch (ABVException e) {
            Logger.e("ABVException", e.toString());
            handingLoginABVException(e);
        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }
        closeProgressPopup();
    }

    @Override
    protected void serverLoginAndCheckChangeUser(String pushToken) {
        try {
            // Uses the same site-id lookup as the SaaS path; a null ACMS address returns without a
            // server login.
            checkSiteId();
            if (ABVEnvironment.getInstance().acmsAddress == null) {
                return;
            }
            // Sends the URL path, login id, password and push token. isRequiredDeleteLocalData
            // returning 0 means the local data can stay; any other value picks the change-user
            // variant in showChangeUserDialog.
            MemberInfoDto memberInfoDto = userAuthenticateLogic.serverLogin(mUrlPath, mLoginId, mPassword, pushToken);
            initPrefValue();
            int needDeletion = userAuthenticateLogic.isRequiredDeleteLocalData(memberInfoDto);
            if (needDeletion == 0) {
                saveAndShowNextView(memberInfoDto);
            } else {
                // A normal login asks the user first. Custom URI login always runs the full wipe
                // changeUserInit, whatever the returned deletion type.
                if (getRInteger(R.integer.custom_uri_login) == 0) {
                    showChangeUserDialog(memberInfoDto, needDeletion);
                } else {
                    // 請求ログインの場合は、強制でユーザ切り替えを実施する (画面を介さない)
                    changeUserInit();
                    saveAndShowNextView(memberInfoDto);
                }
            }
        } catch (NetworkDisconnectedException e) {
            Logger.e("NetworkDisconnectedException serverLoginAndCheckChangeUser ", e);
            String msg = e.getMessage();
            // Only the exact message "server is disconnected." gives L120; any other or null
            // message gives the generic NETWORK code.
            if(msg != null && msg.equals("server is disconnected.")) {
                handleErrorMessageToast(ErrorCode.L120);
            } else {
                handleErrorMessageToast(ErrorCode.NETWORK);
            }
        } catch (ABVException e) {
            Logger.e("ABVException", e.toString());
            handingLoginABVException(e);
        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }
    }

    private void checkSiteId() {
        if (mSiteId != null){
            try {
                // The repository host comes from the repository_fqdn resource, and the site id is
                // parsed as an int, so "12a" throws NumberFormatException and shows E003. On
                // success the returned addresses are applied and logged, and the return skips the
                // reset below.
                CmsUrlJSON ret = RepoClient.getInstance().getCmsUrl(getString(R.string.repository_fqdn), Integer.parseInt(mSiteId), mUrlPath);
                ABVEnvironment.getInstance().setAddress(ret);
                Logger.i(TAG, "acmsAddress=%s,", ABVEnvironment.getInstance().acmsAddress);
                Logger.i(TAG, "downloadServerAddress=%s,", ABVEnvironment.getInstance().downloadServerAddress);
                Logger.i(TAG, "websocketServerHttpUrl=%s,", ABVEnvironment.getInstance().websocketServerHttpUrl);
                Logger.i(TAG, "websocketServerWsUrl=%s,", ABVEnvironment.getInstance().websocketServerWsUrl);
                return;
            } catch (AcmsException e) {
                handleErrorMessageToast(e.getMessage());
            } catch (NetworkDisconnectedException e) {
                handleErrorMessageToast(e);
            } catch (NumberFormatException e) {
                Logger.e(TAG, "invalid siteId", e);
                handleErrorMessageToast(ErrorCode.E003);
            }
            // Each caught failure clears the environment addresses with setAddress(null); callers
            // then test acmsAddress for null to stop.
            ABVEnvironment.getInstance().setAddress(null);
        }
    }

    private void handingLoginABVException(final ABVException exception) {
        // A bad-password code gives a message only while passwordLockInfoDto is non-null. With
        // limit checking on, a count of 3 becomes 4 and the message adds L118 formatted with 5 − 4
        // = 1 attempt left; at 5 or more it adds L117 instead. With checking off the count is
        // reset to 0 and nothing is added.
        if (exception.getCode() == ABVExceptionCode.S_E_ACMS_L001) {
            if (passwordLockInfoDto != null) {
                boolean isCheckInvalidPasswordLimit = ABVEnvironment.getInstance().isCheckInvalidPasswordLimit;
                if (isCheckInvalidPasswordLimit) {
                    passwordLockInfoDto.invalidPasswordCount++;
                } else {
                    passwordLockInfoDto.invalidPasswordCount = 0;
                }
                // The base text comes from the cause when there is one, otherwise from the
                // exception message.
                String errorMsg = exception.getCause() == null ? ErrorMessage.getErrorMessage(LoginActivity.this, exception.getMessage()) : ErrorMessage.getErrorMessage(LoginActivity.this, exception.getCause());

                if (isCheckInvalidPasswordLimit) {
                    if (passwordLockInfoDto.invalidPasswordCount >= 5) {
                        errorMsg += "\n" + ErrorMessage.getMessageByErrorCode(LoginActivity.this, ErrorCode.L117);
                    } else {
                        errorMsg += "\n" + String.format(ErrorMessage.getMessageByErrorCode(LoginActivity.this, ErrorCode.L118), (5 - passwordLockInfoDto.invalidPasswordCount));
                    }
                }
                handleErrorMessageToast(errorMsg);
            }
        } else if (exception.getCode() == ABVExceptionCode.C_E_SECURITY_1001) {
            handleErrorMessageToast(ErrorMessage.getErrorCode(exception));
        } else if (exception.getCode() == ABVExceptionCode.C_E_SECURITY_1007) {
            final String errorMessage = getResources().getString(R.string.C_E_SECURITY_1007, exception.getMessage());
            handleErrorMessageToast(errorMessage);
        } else if (exception.getCause()!=null && exception.getCause() instanceof AcmsException) {
            handleErrorMessageToast(ErrorMessage.getErrorMessage(LoginActivity.this, exception.getCause()));
        } else {
            handleErrorMessageToast(ErrorMessage.getErrorCode(exception));
        }
    }

    private void saveAndShowNextView(final MemberInfoDto memberInfoDto) {
        int passType = RequirePasswordChangeType.NONE;
        if (getRInteger(R.integer.custom_uri_login) == 0) {
            // 通常パスワード変更処理
            passType = RequirePasswordChangeCode.getRequirePasswordChangeType(memberInfoDto.requiredPasswordChange);
        } else {
            // 請求ログインの場合は、パスワード変更のポップアップは常に非表示 (画面を介さない)
        }
        // The login status is derived from passType before saving, so the stored member record
        // carries whether a password change is pending. It is saved together with the URL path.
        memberInfoDto.loginStatus = userAuthenticateLogic.convertLoginStatusFromChangePasswordType(passType);
        userAuthenticateLogic.saveMemberInfo(memberInfoDto, mUrlPath);
        if (passType == RequirePasswordChangeType.NONE) {
            showMainActivity(mLoginId);
        } else {
            showChangePasswordDialog(passType);
        }
    }

    // パスワード変更分岐
    private void showChangePasswordDialog(final int rpccType) {
        // A type outside the four cases leaves the message empty.
        String message = "";
        switch (rpccType) {
            case RequirePasswordChangeType.NEWLOGIN_REMINDER:
                message = getResources().getString(R.string.pwd_change_newlogin_reminder_message);
                break;
            case RequirePasswordChangeType.REMINDER:
                message = getResources().getString(R.string.pwd_change_reminder_message);
                break;
            case RequirePasswordChangeType.NEWLOGIN_ENFORCEMENT:
                message = getResources().getString(R.string.pwd_change_newlogin_enforcement_message);
                break;
            case RequirePasswordChangeType.REMINDER_ENFORCEMENT:
                message = getResources().getString(R.string.pwd_change_reminder_enforcement_message);
                break;
        }
        final String message_ = message;
        // Show the dialog on the UI thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                final ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(LoginActivity.this, R.string.pwd_change);
                dialog.setMessage(message_);
                dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel continues to the main screen only for the two reminder types. For
                        // the enforcement types the listener does nothing, so the user stays on
                        // the login screen.
                        if(rpccType == RequirePasswordChangeType.NEWLOGIN_REMINDER || rpccType == RequirePasswordChangeType.REMINDER) {
                            showMainActivity(mLoginId);
                        }
                    }
                });
                dialog.setPositiveButton(R.string.pwd_change, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The change screen receives the type, login id and password, and
                        // NO_HISTORY keeps it off the back stack; this activity finishes right
                        // after.
                        final Intent intent = new Intent();
                        intent.putExtra("type", rpccType);
                        intent.putExtra("loginId", mLoginId);
                        intent.putExtra("password", mPassword);
                        intent.setClassName(getApplicationContext().getPackageName(), LoginPasswordChangeActivity.class.getName()).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                        LoginActivity.this.finish();
                        dialog.dismiss();
                    }
                });
                // Closes the progress popup opened by the login attempt before the dialog shows.
                closeProgressPopup();
                showAlertDialog(dialog);
            }
        });
    }

    private void showChangeUserDialog(final MemberInfoDto memberInfoDto, final int deleteType) {
        // Show the dialog on the UI thread
        handler.post(new Runnable() {

            @Override
            public void run() {
                final ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(LoginActivity.this, R.string.change_user);
                // Deletion type 1 shows the first message and runs the full wipe changeUserInit;
                // any other value shows message2 and runs the lighter changeUserInit2. No has no
                // listener, so nothing is saved and the login screen stays.
                if (1 == deleteType) {
                    dialog.setMessage(R.string.change_user_message);
                } else {
                    dialog.setMessage(R.string.change_user_message2);
                }
                dialog.setNegativeButton(R.string.no, null);
                dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The open alert is dismissed and progress shown, then the wipe, the
                        // fetch-date reset, the member save and the next screen run in that order
                        // on one executor thread before the popup closes.
                        if (mAlertDialog != null && mAlertDialog.isShowing()) {
                            mAlertDialog.dismiss();
                        }
                        showProgressPopup();
                        CommonExecutor.execute(new Runnable() {

                            @Override
                            public void run() {
                                Logger.i(TAG, "Try change user login");
                                if (1 == deleteType) {
                                    changeUserInit();
                                } else {
                                    changeUserInit2();
                                 }
                                AbstractDao.getDao(AcmsDao.class).clearFetchDate();
                                saveAndShowNextView(memberInfoDto);
                                closeProgressPopup();
                            }
                        });
                    }
                });
                closeProgressPopup();
                showAlertDialog(dialog);
            }
        });
    }

    private void deleteSeeInforWhenChangeUser(){
        // See data is removed only when the see_mode resource boolean is true.
        if (!getRBoolean(R.bool.see_mode)) {
            return;
        }
        //See関連を消す
        SeePreferenceHelper.getInstance().clearSeeModeData();
        SeeModeManager.getInstance().deleteSeeInfor();
    }

    private void changeUserInit() {
        // Full wipe of the previous user's state: folder list, preferences, UI cache, member info,
        // content marking, contents, backup and restore time, member content info and search
        // history.
        ContentMyList.initLocalFolderList();
        PreferenceUtil.clear(LoginActivity.this);
        getABVUIDataCache().clear();

        // clearUserPref runs before the editor below, which is why agreeMacInfo has to be put back
        // as true afterwards.
        PreferenceUtil.clearUserPref(LoginActivity.this);

        memberInfoDao.deleteMemberInfo();
        BackupRestoreLogic backupRestoreLogic = AbstractLogic.getLogic(BackupRestoreLogic.class);

        // コンテンツのマーキング情報削除
        contentLogic.deleteContentMarkingData();
        // not_delete_all_contents 1 keeps material files; the same flag goes to deleteAllContent
        // and deleteMemberContentInfo.
        boolean deleteAllMaterialFile = true;
        if (getRInteger(R.integer.not_delete_all_contents) == 1) {
            deleteAllMaterialFile = false;
        }
        contentLogic.deleteAllContent(deleteAllMaterialFile);

        // Check Action project data is deleted only when isABookCheck is true.
        if(ABVEnvironment.getInstance().isABookCheck()){
            // Check Action用のデータ削除
            ProjectLogic projectLogic = AbstractLogic.getLogic(ProjectLogic.class);
            projectLogic.deleteAllProject();
        }

        // バックアップ・リストア復元日時情報削除
        backupRestoreLogic.deleteBackupRestoreTime();
        memberInfoDao.deleteMemberContentInfo(deleteAllMaterialFile);

        // 検索履歴の全件削除
        AbstractDao.getDao(SearchHistoryDao.class).deleteAllSearchHistory();

        // MACアドレス利用の同意は残し、オフラインキーと会議情報を削除する
        SharedPreferences.Editor editor = PreferenceUtil.getUserEditor(LoginActivity.this);
        editor.putBoolean("agreeMacInfo", true);
        editor.remove("skey");
        editor.remove("meetingId");
        editor.remove("meetingPassword");
        editor.remove("meetingEnteredFlg");
        editor.remove("meetingEnteredTime");
        // commit writes the preference changes synchronously before the See data is removed.
        editor.commit();
        deleteSeeInforWhenChangeUser();
    }

    private void changeUserInit2(){
        // Lighter variant: preferences, UI cache, contents and search history stay. Only member
        // info, marking data, the backup and restore time, member my-data info and See data are
        // removed.
        memberInfoDao.deleteMemberInfo();
        BackupRestoreLogic backupRestoreLogic = AbstractLogic.getLogic(BackupRestoreLogic.class);
        contentLogic.deleteContentMarkingData();
        // バックアップ・リストア復元日時情報削除
        backupRestoreLogic.deleteBackupRestoreTime();
        memberInfoDao.deleteMemberMydataInfo();
        deleteSeeInforWhenChangeUser();
    }

    /**
     * シークレットモード
     * 10回押されるとACMSアドレスの表示を行う。
     * @param view
     */
    public void showAcmsAddress(View view) {
        // Pre-increment, so the tenth tap shows the acms_address string as a long toast at the
        // top. The counter then drops to 0, and ten more taps show it again.
        if(++clickCount >= 10) {
            Toast toast = Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.acms_address),
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();

            clickCount = 0;
        }
    }

    @Override
    protected void goNext(){
        // Finishes the superclass's goNext step by opening the main screen with the entered login
        // id.
        showMainActivity(mLoginId);
    }
}

/*
 * Login screen driven by "session" and "group" intent extras, reusing the shared login layout with
 * its input fields hidden. The login button opens the mshop app through a custom URI with this
 * app's scheme URL as callback; when no app handles it, a dialog offers to open the mshop web page
 * instead. When the extras are present, onCreate checks the network and loads the Wi-Fi MAC
 * address, then shows a progress popup and runs fcmRegister on a background executor. The
 * overridden serverLoginAndCheckChangeUser reuses the stored group and session with the supplied
 * code to log in, saves the member info and opens the main screen; failures end in a toast.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.exception.ABVExceptionCode;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.UserAuthenticateLogic;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVLoginActivity;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;

public class MCMLoginActivity extends ABVLoginActivity {
    /**
     * デバッグ用タグ.
     */
    private final static String TAG = "MCMLoginActivity";
    /**
     * Set only from intent extras in onCreate and read later by serverLoginAndCheckChangeUser;
     * stays null when the activity starts without extras.
     */
    private String session;
    private String group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_login);

        findViewById(R.id.login_panel).setVisibility(View.VISIBLE);
        // Site, URL, ID, password and guest inputs are hidden because credentials come from the
        // session and group extras, not from typing.
        findViewById(R.id.edt_site_id).setVisibility(View.GONE);
        findViewById(R.id.edt_url_path).setVisibility(View.GONE);
        findViewById(R.id.edt_id).setVisibility(View.GONE);
        findViewById(R.id.edt_pwd).setVisibility(View.GONE);
        findViewById(R.id.guestLayout).setVisibility(View.GONE);
        // The shared layout's logo calls LoginActivity's showAcmsAddress, which this screen lacks.
        findViewById(R.id.img_logo).setOnClickListener(null);

        // Despite the variable name, this is the login button; it starts the mshop hand-off
        // instead of a credential login.
        Button mCopyBtn = (Button)findViewById(R.id.btn_login);
        mCopyBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mShopLogin();
            }

        });

        Bundle bundle = this.getIntent().getExtras();
        // Without extras no automatic login is attempted and only the button is usable.
        if (bundle != null) {
            session = bundle.getString("session");
            group = bundle.getString("group");
            tryThreadMCMLogin(session, group);
        }
    }

    private void tryThreadMCMLogin(String session, String group) {
        // Checked before anything else, so an offline device gets an alert and no progress popup
        // is left showing.
        if (!ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()) {
            showSimpleAlertDialog(R.string.error, R.string.NETWORK);
            return;
        }

        try {
            // The MAC address is loaded before registration starts; if it fails, a system error
            // alert is shown and registration is skipped.
            loadWifiMacAddress();
        } catch (ABVException e) {
            Logger.e(TAG, "loadWifiMacAddress error. " + e.toString());
            showSimpleAlertDialog(R.string.error, R.string.C_E_SYSTEM_0004);
            return;
        }

        // The popup is shown on the UI thread before fcmRegister is moved to the background
        // executor.
        showProgressPopup();
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                fcmRegister();
            }
        });
    }

    @Override
    protected View getContentViewId() {
        return null;
    }

    @Override
    protected void goNext() {

    }

    private void mShopLogin() {
        // The custom scheme carries this app's own scheme URL as the callback for the return trip.
        String callback = "mshop://callback=" + getRString(R.string.scheme_url);

        Uri uri = Uri.parse(callback);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        try {
            // Throws ActivityNotFoundException when no installed app handles the mshop scheme,
            // which leads to the install prompt below.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, R.string.app_name, R.string.msg_not_installed_mshop);
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String mshopUrl = "https://mshop.example/miaps/mshop/";
                    // OK opens the web page through an ACTION_VIEW intent; cancel only closes the
                    // dialog.
                    Uri uri = Uri.parse(mshopUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.show();
        }
    }

    @Override
    protected void serverLoginAndCheckChangeUser(String code) {
        UserAuthenticateLogic logic = AbstractLogic.getLogic(UserAuthenticateLogic.class);
        try {
            // Order matters: the server login result is passed straight into saveMemberInfo with
            // the same group, and the main screen is opened only if both calls succeed.
            logic.saveMemberInfo(logic.serverKTLogin(group, session, code), group);

            showMainActivity(null);
        } catch (NetworkDisconnectedException exception) {
            Logger.e("NetworkDisconnectedException getAllContentList ", exception);
            handleErrorMessageToast(ErrorCode.NETWORK);

        } catch (ABVException exception) {

            Logger.e("ABVException", exception.toString());
            handingLoginABVException(exception);

        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }
    }

    private void handingLoginABVException(ABVException exception) {

        // Security code 1001 and errors with no AcmsException cause both show the message mapped
        // from the exception code; an AcmsException cause is turned into a message from the cause
        // itself.
        if (exception.getCode() == ABVExceptionCode.C_E_SECURITY_1001) {
            handleErrorMessageToast(ErrorMessage.getErrorCode(exception));
        } else if (exception.getCause() != null && exception.getCause() instanceof AcmsException) {
            handleErrorMessageToast(ErrorMessage.getErrorMessage(this, exception.getCause()));
        } else {
            handleErrorMessageToast(ErrorMessage.getErrorCode(exception));
        }
    }

}

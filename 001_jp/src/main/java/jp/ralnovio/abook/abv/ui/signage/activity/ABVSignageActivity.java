/*
 * Runs a full-screen signage screen that keeps the application's content-update and schedule-check
 * timers running and watches every touch for a hidden exit gesture. Each touch first goes to
 * multiTapDetector and then to the normal view handling. A single tap goes to the subclass's
 * onSingleTap. The multi-tap gesture opens a password dialog. An empty or wrong password reopens
 * the dialog with a red error line, so the dialog repeats until the password is correct or the
 * user cancels. A correct password enables admin mode, detaches the schedule listener, stops both
 * timers, unlocks kioskLocker and returns to the home screen.
 */
package jp.ralnovio.abook.abv.ui.signage.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.UserAuthenticateLogic;
import jp.ralnovio.abook.abv.cl.helper.SignageSyncHelper;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVAuthenticatedActivity;
import jp.ralnovio.abook.abv.ui.common.detector.MultiTapDetector;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.common.util.KioskLocker;
import jp.ralnovio.abook.abv.ui.common.util.ViewUtil;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.adf.util.StringUtil;

/**
 * サイネージ画面（待機画面、スライドショー、インタラクティブ待機画面）の基底クラスです。
 * 全画面で表示し、コンテンツ・スケジュールの定期取得とスケジュール確認のタイマーを動かします。
 * 画面のタップを multiTapDetector で判定します。1本指のタップは onSingleTap に、
 * 複数本の指での連続タップ（マルチタップ）はサイネージを抜けるためのパスワード確認にします。
 * パスワード（ログインユーザのもの）が合っていれば管理者モードにしてタイマーを止め、ホーム画面に戻ります。
 */
public abstract class ABVSignageActivity extends ABVAuthenticatedActivity {
    private static final String TAG = "ABVSignageActivity";

    /** マルチタップの指の数 */
    private static final int MULTI_TAP_POINTS = 2;
    /** マルチタップの回数 */
    private static final int MULTI_TAP_TAPS = 3;

    /**
     * Built in onCreate; dispatchTouchEvent passes it every touch event, including touches that
     * child views then handle.
     */
    protected MultiTapDetector multiTapDetector;
    /**
     * Shared instance from SignageSyncHelper.getInstance(); the info button reads whether sync is
     * running and whether this device is the parent.
     */
    protected SignageSyncHelper signageSyncHelper;
    /**
     * This class only ever calls unlock on it: once in onDestroy and once after a correct
     * password.
     */
    protected KioskLocker kioskLocker = new KioskLocker();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDisplaySize();

        signageSyncHelper = SignageSyncHelper.getInstance();
        // Gets the application context rather than this activity, because the helper is a shared
        // instance that can outlive this screen.
        signageSyncHelper.setContext(getApplicationContext());

        // サイネージ中はコンテンツ・スケジュールの取得とスケジュールの確認を定期的に行う（動いていれば何もしない）
        getABVApplication().startUpdateNewContentTimer();
        getABVApplication().startScheduleCheckTimer();

        // The detector is given MULTI_TAP_POINTS fingers and MULTI_TAP_TAPS taps (2 and 3); its
        // two callbacks split single taps from the exit gesture.
        multiTapDetector = new MultiTapDetector(this, MULTI_TAP_POINTS, MULTI_TAP_TAPS) {
            @Override
            public void onSingleTapUp() {
                onSingleTap();
            }

            @Override
            public void onMultiTap() {
                showPasswordCheckDialog();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume rather than only at creation, so full-screen is set again each time
        // the screen returns to the foreground.
        ViewUtil.configureFullScreen(findViewById(android.R.id.content));
    }

    @Override
    protected void onDestroy() {
        // Unlocks before the superclass teardown, so the lock is released even if the screen is
        // closed without the password.
        kioskLocker.unlock();
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 画面のどこをタップしても判定する（子ビューにも渡す）
        multiTapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 1本指でタップされた時の処理
     */
    protected abstract void onSingleTap();

    /**
     * 情報ボタン：アプリのバージョン、ログインIDとサイネージ同期の状態（親機、または子機の親機）を表示します。
     */
    public void onClickInfoButton(View v) {
        // Builds a message of up to three lines: the app version, then the login ID, then the sync
        // state. Each of the last two lines is added only when its data exists.
        StringBuilder message = new StringBuilder();
        message.append(getString(R.string.version)).append(": ").append(ABVEnvironment.getInstance().appVersion);
        // Member info can be null, for example before any login data is cached; the login ID line
        // is then left out.
        if (ABVDataCache.getInstance().getMemberInfo() != null) {
            message.append('\n').append(ABVDataCache.getInstance().getMemberInfo().loginId);
        }
        // The sync line appears only while sync runs. A parent device shows the parent-device
        // label, and a child device shows the value of getCurrentParent().
        if (signageSyncHelper.isRunning()) {
            message.append('\n').append(getString(R.string.signage_sync)).append(": ")
                    .append(signageSyncHelper.isParent() ? getString(R.string.parent_device) : signageSyncHelper.getCurrentParent());
        }
        ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, getString(R.string.app_info), message.toString());
        // A null listener means OK only closes the dialog.
        dialog.setPositiveButton(R.string.ok, null);
        showAlertDialog(dialog);
    }

    /**
     * サイネージを抜けるためのパスワード確認ダイアログを表示します。
     */
    public void showPasswordCheckDialog() {
        // A null message builds the dialog without the red error line.
        showPasswordCheckDialog(null);
    }

    /**
     * Builds the dialog layout in code, from top to bottom: a label, a single-line masked password
     * field and, when errMsg is given, a red error line.
     */
    private void showPasswordCheckDialog(String errMsg) {
        ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, R.string.app_name);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(10, 0, 10, 0);

        TextView textView = new TextView(this);
        textView.setText(getString(R.string.password));
        layout.addView(textView);

        final EditText edtPassword = new EditText(this);
        edtPassword.setSingleLine(true);
        // The password variation hides the typed characters.
        edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(edtPassword);

        if (errMsg != null) {
            TextView tvError = new TextView(this);
            tvError.setText(errMsg);
            tvError.setTextColor(Color.RED);
            layout.addView(tvError);
        }

        // The keyboard's editor action submits the password just as OK does; returning true marks
        // the action as handled.
        edtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                passwordCheck(edtPassword.getText().toString());
                return true;
            }
        });

        dialog.setView(layout);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                passwordCheck(edtPassword.getText().toString());
            }
        });
        // Cancel only closes the dialog, so the screen stays in signage and the timers keep
        // running.
        dialog.setNegativeButton(R.string.cancel, null);
        showAlertDialog(dialog);
    }

    /**
     * 空なら E002、違っていれば E129 でダイアログを出し直します。合っていれば管理者モードにしてホーム画面を開きます。
     */
    private void passwordCheck(String password) {
        // A null or empty password reopens the dialog with E002 without asking the authentication
        // logic.
        if (StringUtil.isNullOrEmpty(password)) {
            showPasswordCheckDialog(getString(R.string.E002));
        } else if (!AbstractLogic.getLogic(UserAuthenticateLogic.class).checkPassword(password)) {
            showPasswordCheckDialog(getString(R.string.E129));
        } else {
            Logger.i(TAG, "exit signage mode.");
            // Sets admin mode first, then clears the schedule listener before stopping the timers,
            // so no schedule callback reaches this screen while it leaves.
            getABVUIDataCache().setAdminMode(true);
            getABVApplication().setScheduleCheckListener(null);
            getABVApplication().stopScheduleCheckTimer();
            getABVApplication().stopUpdateNewContentTimer();
            kioskLocker.unlock();
            Intent intent = new Intent();
            // Names the home activity by class name within this app's own package.
            intent.setClassName(getApplicationContext().getPackageName(), HomeUIActivity.class.getName());
            // With CLEAR_TOP, if the home screen is already in the task, the activities above it
            // are removed instead of a second copy being stacked; finish() then closes this
            // screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Returns true at once, without waiting for the result. The validity check and any download
     * run later on CommonExecutor.
     */
    @Override
    public boolean contentValidCheckAndDownload(final long contentId) {
        // 有効なコンテンツならバックグラウンドでダウンロードする（結果は待たない）
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Downloads only when contentValidCheckAndShowMessage returns 0; any other result
                // skips the download.
                if (contentValidCheckAndShowMessage(contentId, 1) == 0) {
                    contentDownload(contentId);
                }
            }
        });
        return true;
    }
}

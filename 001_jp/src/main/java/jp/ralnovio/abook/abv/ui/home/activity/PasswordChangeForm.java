/*
 * Binds the shared password-change layout to a check-then-submit flow used by two activities. The
 * constructor fills and locks the ID field and wires the change button. submit checks the inputs
 * on the UI thread; only when they pass does it show a progress popup and run changePassword on
 * CommonExecutor. changePassword calls the server logic on that worker, turns each kind of failure
 * into an error-code toast, closes the popup in every case, and on success posts the listener to
 * the UI thread.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.UserAuthenticateLogic;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVActivity;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.adf.util.StringUtil;

/**
 * パスワード変更画面（レイアウト ac_password_change）の入力欄と変更処理です。
 * ChangePasswordActivity と LoginPasswordChangeActivity が使います。
 * 入力チェックは画面の上から順に行い、最初の誤りだけを表示します（E101 現在のパスワード、E102 新しいパスワード、
 * E103 確認入力、E104 新しいパスワードと確認入力の不一致）。
 */
class PasswordChangeForm {
    private static final String TAG = "PasswordChangeForm";

    /**
     * Called on the UI thread after a successful change, and only then; the owning activity
     * decides where to go next.
     */
    interface OnPasswordChangedListener {
        void onPasswordChanged();
    }

    private final ABVActivity activity;
    private final EditText edtPwdNow;
    private final EditText edtPwdNew;
    private final EditText edtPwdReNew;
    /**
     * When non-null this value is sent as the current password, and the hidden field's text is
     * ignored.
     */
    private final String currentPassword;
    private final OnPasswordChangedListener listener;

    /**
     * @param currentPassword 現在のパスワードが分かっている場合（ログイン直後）はその値。入力欄は隠します。null なら入力してもらいます
     */
    PasswordChangeForm(ABVActivity activity, String loginId, String currentPassword, OnPasswordChangedListener listener) {
        this.activity = activity;
        this.currentPassword = currentPassword;
        this.listener = listener;
        EditText edtId = (EditText) activity.findViewById(R.id.edt_id);
        edtId.setText(loginId);
        // The ID is shown for reference only; disabling the field keeps it from being edited.
        edtId.setEnabled(false);
        edtPwdNow = (EditText) activity.findViewById(R.id.edt_pwd_now);
        edtPwdNew = (EditText) activity.findViewById(R.id.edt_pwd_new);
        edtPwdReNew = (EditText) activity.findViewById(R.id.edt_pwd_renew);
        if (currentPassword != null) {
            edtPwdNow.setVisibility(View.GONE);
        }
        activity.findViewById(R.id.btn_pwd_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * 入力をチェックし、正しければサーバーでパスワードを変更します。
     */
    void submit() {
        // nowPwd and newPwd are final because the worker Runnable captures them.
        final String nowPwd = currentPassword != null ? currentPassword : edtPwdNow.getText().toString();
        final String newPwd = edtPwdNew.getText().toString();
        String newRePwd = edtPwdReNew.getText().toString();

        // Checks run top to bottom and only the first failure is reported. Example: an empty
        // current password together with mismatched new entries reports E101 alone.
        if (StringUtil.isNullOrEmpty(nowPwd)) {
            showError(ErrorCode.E101, edtPwdNow);
        } else if (StringUtil.isNullOrEmpty(newPwd)) {
            showError(ErrorCode.E102, edtPwdNew);
        } else if (StringUtil.isNullOrEmpty(newRePwd)) {
            showError(ErrorCode.E103, edtPwdReNew);
        } else if (!newPwd.equals(newRePwd)) {
            showError(ErrorCode.E104, edtPwdReNew);
        } else {
            // The popup is shown before the worker starts and closed in changePassword's finally
            // block, so every outcome dismisses it.
            activity.showProgressPopup();
            CommonExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    changePassword(nowPwd, newPwd);
                }
            });
        }
    }

    private void changePassword(String nowPwd, String newPwd) {
        try {
            UserAuthenticateLogic logic = AbstractLogic.getLogic(UserAuthenticateLogic.class);
            // A false result with no exception is reported as E107, the same code as an unexpected
            // exception.
            if (logic.changePassword(nowPwd, newPwd, false)) {
                ABVToastUtil.showMakeText(activity, R.string.change_password_ok, Toast.LENGTH_SHORT);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPasswordChanged();
                    }
                });
            } else {
                activity.handleErrorMessageToast(ErrorCode.E107);
            }
        } catch (NetworkDisconnectedException e) {
            Logger.e(TAG, "NetworkDisconnectedException", e);
            activity.handleErrorMessageToast(ErrorCode.NETWORK);
        } catch (ABVException e) {
            Logger.e(TAG, "ABVException " + e);
            activity.handleErrorMessageToast(ErrorMessage.getErrorCode(e));
        } catch (IllegalArgumentException e) {
            // パスワード規約に合わない
            Logger.e(TAG, "IllegalArgumentException", e);
            activity.handleErrorMessageToast(ErrorCode.E109);
        } catch (Exception e) {
            Logger.e(TAG, "changePassword failed.", e);
            activity.handleErrorMessageToast(ErrorCode.E107);
        } finally {
            // Runs after success and after each handled failure alike.
            activity.closeProgressPopup();
        }
    }

    /**
     * Shows the error toast, then moves focus to the field that needs correcting.
     */
    private void showError(ErrorCode code, EditText target) {
        activity.handleErrorMessageToast(code);
        target.requestFocus();
    }
}

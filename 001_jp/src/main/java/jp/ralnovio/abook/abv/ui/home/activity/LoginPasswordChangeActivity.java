/*
 * Password change step run before the main screen. The type extra picks the message shown, and
 * PasswordChangeForm receives the login ID and the intent's password, which hides the
 * current-password field when present. Success goes to the main screen. Cancel, from the button or
 * a Back release, goes there too for reminders but back to login for enforced types.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import jp.ralnovio.abook.abv.bl.acms.type.RequirePasswordChangeType;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVNoAuthenticatedActivity;

/**
 * ログイン直後に、サーバーからパスワード変更を求められた場合の変更画面です（LoginActivity が開きます）。
 * <pre>
 * extras: type  1:新規ログイン時の変更のお願い 2:定期変更のお願い 3:新規ログイン時の変更が必須 4:定期変更が必須
 *         loginId, password（ログインに使ったパスワード）
 * </pre>
 * 変更できたらメイン画面へ進みます。キャンセルした場合、1・2はそのままメイン画面へ、3・4はログイン画面へ戻ります。
 */
public class LoginPasswordChangeActivity extends ABVNoAuthenticatedActivity {
    private static final String TAG = "LoginPasswordChangeActivity";

    /**
     * Request type from the intent, 0 when the extra is absent.
     */
    private int mType;
    private String mLoginId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_password_change);

        mType = getIntent().getIntExtra("type", 0);
        mLoginId = getIntent().getStringExtra("loginId");
        String password = getIntent().getStringExtra("password");
        Logger.i(TAG, "type=%s", mType);

        TextView message = (TextView) findViewById(R.id.txt_pwd_change_message);
        switch (mType) {
            case RequirePasswordChangeType.NEWLOGIN_REMINDER:
                message.setText(R.string.pwd_change_newlogin_reminder_message);
                break;
            case RequirePasswordChangeType.REMINDER:
                message.setText(R.string.pwd_change_reminder_message);
                break;
            case RequirePasswordChangeType.NEWLOGIN_ENFORCEMENT:
                message.setText(R.string.pwd_change_newlogin_enforcement_message);
                break;
            case RequirePasswordChangeType.REMINDER_ENFORCEMENT:
                message.setText(R.string.pwd_change_reminder_enforcement_message);
                break;
            // Any other value, including the 0 default, hides the message; cancel then treats it
            // like a reminder and continues to the main screen.
            default:
                message.setVisibility(View.GONE);
                break;
        }

        // The form calls this listener on the UI thread after the server accepts the change, so
        // goNext runs there.
        new PasswordChangeForm(this, mLoginId, password, new PasswordChangeForm.OnPasswordChangedListener() {
            @Override
            public void onPasswordChanged() {
                goNext();
            }
        });
        findViewById(R.id.btn_pwd_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key release and consumed, so the activity's default Back handling
        // never runs and the type rule in cancel always applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancel();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 変更が必須（3・4）ならログイン画面へ戻り、お願い（1・2）ならメイン画面へ進みます。
     */
    private void cancel() {
        if (mType == RequirePasswordChangeType.NEWLOGIN_ENFORCEMENT || mType == RequirePasswordChangeType.REMINDER_ENFORCEMENT) {
            Intent intent = new Intent();
            // FLAG_ACTIVITY_NO_HISTORY keeps the relaunched login screen out of the back stack
            // once the user leaves it. finish removes this screen, so Back cannot return here.
            intent.setClassName(getApplicationContext().getPackageName(), LoginActivity.class.getName()).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
            finish();
        } else {
            goNext();
        }
    }

    @Override
    protected View getContentViewId() {
        return findViewById(R.id.password_change_main);
    }

    @Override
    protected void goNext() {
        // Reached after a successful change or a cancelled reminder; it opens the main screen with
        // the login ID from the intent.
        showMainActivity(mLoginId);
    }
}

/*
 * Password change screen for a signed-in member. It loads the shared layout, hides the explanatory
 * message and hands the fields to PasswordChangeForm with the cached login ID; both a successful
 * change and the cancel button finish the activity.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.os.Bundle;
import android.view.View;

import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVUIActivity;

/**
 * パスワード変更画面（設定画面から開きます）。現在のパスワードと新しいパスワードを入力して変更し、変更できたら閉じます。
 */
public class ChangePasswordActivity extends ABVUIActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_password_change);

        findViewById(R.id.txt_pwd_change_message).setVisibility(View.GONE);
        // Null member info leaves the ID field empty. Passing null as the current password makes
        // the form show that field and ask for it.
        String loginId = ABVDataCache.getInstance().getMemberInfo() != null ? ABVDataCache.getInstance().getMemberInfo().loginId : null;
        new PasswordChangeForm(this, loginId, null, new PasswordChangeForm.OnPasswordChangedListener() {
            @Override
            public void onPasswordChanged() {
                finish();
            }
        });
        findViewById(R.id.btn_pwd_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

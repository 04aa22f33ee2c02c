/*
 * Launcher entry that runs its base class's splash behaviour and then sets the application's
 * main-activity-called flag.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.os.Bundle;

import jp.ralnovio.abook.abv.ui.common.activity.ABVSplashActivity;

/**
 * アプリの起動画面（ランチャー）。ロゴを表示し、ログイン画面またはメイン画面へ進みます（ABVSplashActivity）。
 */
public class SplashScreenActivity extends ABVSplashActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 起動画面を通ったことを記録する（HomeUIActivity は記録がないと起動画面へ戻す）
        getABVApplication().setMainActivityCalled(true);
    }
}

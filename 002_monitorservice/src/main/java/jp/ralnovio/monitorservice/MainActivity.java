/*
 * Lets the user start and stop MonitorService and shows whether monitoring is on. The target
 * package name comes from the launching intent's "packageName" extra and is persisted through
 * MonitorPreferenceUtil, so later launches without the extra still know the target. The start and
 * stop buttons save the monitoring flag, which MonitorApplication and MonitorService read on their
 * own. Both buttons refuse to act, and show a toast instead, while no target is known.
 */
package jp.ralnovio.monitorservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 *
 * サービス起動用のメインアクティビティ。<br>
 * ✓監視開始ボタンでサービスを開始。<br>
 * ✓監視停止ボタンでサービスを停止。<br>
 * ✓画面上のサービス稼働、停止を確認、監視対象のパッケージ名の設定<br>
 * <br>
 * 監視対象のアプリはパラメータのパッケージ名を読み込み可能<br>
 * <br>
 */
@SuppressLint("ShowToast")
public class MainActivity extends Activity{
    /** デバッグ用タグ */
    private static final String TAG = MainActivity.class.getSimpleName();
    /** 　呼び出し元が送信する起動パラメータのキー */
    private static final String KEY = "packageName";

    /**
     * Stays null until an intent extra or the stored preference supplies a name; both button
     * handlers use it as their guard.
     */
    private String mTargetPackageName;
    /**
     * Assigned in onCreate and used in onResume, which the activity lifecycle always runs after
     * onCreate.
     */
    private TextView mPackageNameTxt;


    /** 監視サービス稼働フラグ */
    private boolean isStartTextFlg = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "[onCreate]");
        setContentView(R.layout.main);

        // Runs before onResume, which then reads back the value just stored, so the extra and the
        // preference agree.
        saveTargetPackageName(getIntent());

        //ボタンの取得とイベント登録
        final Button startButton = (Button) findViewById(R.id.startButton);
        final Button stopButton = (Button) findViewById(R.id.stopButton);
        Button closeButton = (Button) findViewById(R.id.closeButton);
        final TextView serviceCheckText = (TextView) findViewById(R.id.serviceCheckText);
        mPackageNameTxt = (TextView) findViewById(R.id.packageName);
        //監視サービスの稼働、停止の判定
        isStartTextFlg = MonitorPreferenceUtil.isStartMonitoringService(getApplicationContext());
        // The label reflects the persisted flag, not a check of whether the service process is
        // actually running.
        if (isStartTextFlg) {
            serviceCheckText.setText(R.string.service_start);
        }
        else {
            serviceCheckText.setText(R.string.service_stop);
        }
        //サービス稼働、停止の表示色を変更
        int color = isStartTextFlg ? Color.BLUE : Color.RED;
        serviceCheckText.setTextColor(color);
        //各ボタンのイベント登録
        // 「監視開始」ボタン
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 監視対象の未設定の場合、トースト表示
                if (mTargetPackageName == null) {
                    Toast.makeText(MainActivity.this, R.string.isNotTargetApp, Toast.LENGTH_SHORT).show();
                }
                else {
                    // The UI is updated first, then the flag is saved, then the service is
                    // started. The service's timer reads this flag on every tick and counts
                    // background time only while it is true.
                    serviceCheckText.setText(R.string.service_start);
                    serviceCheckText.setTextColor(Color.BLUE);//サービス稼働時の色
                    // サービス開始状態のフラグを保存
                    MonitorPreferenceUtil.setStartMonitoringFlag(getApplicationContext(), true);
                    // サービス開始
                    getApplication().startService(new Intent(getApplication(), MonitorService.class));
                    // ボタンのアクティブを切り替え
                    startButton.setEnabled(false);
                    stopButton.setEnabled(true);
                }
            }
        });
        // 「監視停止」ボタン
        stopButton.setOnClickListener(new OnClickListener() {
            // Stopping the service and then clearing the flag also keeps MonitorApplication from
            // restarting the service the next time the process is created.
            public void onClick(View v) {
                // 監視対象の未設定の場合、トースト表示
                if (mTargetPackageName == null) {
                    Toast.makeText(MainActivity.this, R.string.isNotTargetApp, Toast.LENGTH_SHORT).show();
                }
                else {
                    // サービス停止
                    getApplication().stopService(new Intent(getApplication(), MonitorService.class));
                    // サービス停止状態のフラグを保存
                    MonitorPreferenceUtil.setStartMonitoringFlag(getApplicationContext(), false);
                    // サービス停止の表示に変更
                    serviceCheckText.setText(R.string.service_stop);
                    serviceCheckText.setTextColor(Color.RED);//サービス停止時の色
                    // ボタンのアクティブを切り替え
                    startButton.setEnabled(true);
                    stopButton.setEnabled(false);
                }
            }
        });
        //　終了ボタン
        closeButton.setOnClickListener(new OnClickListener() {
            // Only the activity closes; a service started with startService keeps running until
            // stopService is called.
            @Override
            public void onClick(View v) {
                // アクティビティ終了
                MainActivity.this.finish();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // getIntent() still returns the first intent here, so the new extra is taken from the
        // parameter.
        super.onNewIntent(intent);
        Log.d(TAG,"[onNewIntent]");
        //最前面化の場合も呼ばれるので設定を保存
        saveTargetPackageName(intent);
    }

    /**
     * A stored name replaces the field only when it is non-null, so a value set by an extra is
     * never cleared by a missing preference.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "[onResume]");

        //前回設定保存の監視パッケージの名前を取得
        String targetPackageName = MonitorPreferenceUtil.getTargetPackageName(this);
        if (targetPackageName != null) {
            mTargetPackageName = targetPackageName;
        }
        // 監視対象が未設定の場合、トースト表示
        if (mTargetPackageName == null) {
            Toast.makeText(MainActivity.this, R.string.isNotTargetApp, Toast.LENGTH_SHORT).show();
        }

        mPackageNameTxt.setText(mTargetPackageName);
    }

    /**
     * 起動パラメータのパッケージネームを保存
     *
     * @param intent
     */
    private void saveTargetPackageName(Intent intent) {
        // A missing extra changes nothing; a present one overwrites both the field and the stored
        // value, so the latest caller's package wins.
        String targetPackageName = intent.getStringExtra(KEY);
        Log.i(TAG, "[saveTargetPackageName]:targetPackageName=" + targetPackageName);
        if (targetPackageName != null) {
            mTargetPackageName = targetPackageName;
            MonitorPreferenceUtil.setTargetPackageName(this, mTargetPackageName);
        }
    }
}

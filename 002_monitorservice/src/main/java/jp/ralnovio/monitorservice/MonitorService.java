/*
 * A started, unbound service that polls two persisted flags on a timer: whether monitoring is on
 * and whether the target app is in the foreground. Each tick with monitoring on and the target in
 * the background increments a counter, and any other tick resets it. When the counter exceeds
 * background_max_count, a launch of the target package is posted to the main thread. The timer
 * lives from onCreate until onDestroy.
 */
package jp.ralnovio.monitorservice;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * サービスクラス<br>
 * <br>
 */
public class MonitorService extends Service {
    /** デバッグ用タグ */
    private static final String TAG = "MonitorService";
    /** タイマー */
    private Timer mTimer = null;
    /** 背景化への経過時の実行回数 */
    private int mCheckCount = 0;
    /** ハンドラー */
    private Handler mHandler = null;

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();

        // Created on the main thread, so it posts to the main looper; restart's startActivity and
        // Toast run there instead of on the timer thread.
        mHandler = new Handler();

        //タイマーの実行
        mTimer = new Timer(true);
        // A daemon timer whose first run has no delay and which then repeats every
        // monitor_interval milliseconds.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Both flags are re-read from preferences on each tick, so changes made by
                // MainActivity and MonitorRecevier take effect without messaging the service.
                boolean isStartMonitoringService = MonitorPreferenceUtil.isStartMonitoringService(getApplicationContext());
                boolean isTargetForeground = MonitorPreferenceUtil.isTargetForeground(getApplicationContext());
                Log.d(TAG, "isStartMonitoringService:" + isStartMonitoringService + ", TargetAppStatus:" + isTargetForeground);

                if (isStartMonitoringService && !isTargetForeground) {
                    // With background_max_count set to 3, for example, the returned counts run 1,
                    // 2, 3, 4, and the relaunch is posted on the fourth consecutive background
                    // tick.
                    if (incrementCount() > getResources().getInteger(R.integer.background_max_count)) {
                        // 背景化した状態が続いたら再起動
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The counter is reset after the launch attempt, so the target
                                // gets a fresh full period before another relaunch.
                                restart();
                                resetCount();
                            }
                        });
                    }
                }
                else {
                    if (mCheckCount != 0) {
                        Log.d(TAG, "アプリ監視:" + isStartMonitoringService + ", TargetAppStatus:" + isTargetForeground + ":[pid]=" + Thread.currentThread().getId());
                    }

                    // A tick with monitoring off or the target in the foreground zeroes the
                    // counter, so only consecutive background ticks add up.
                    resetCount();
                }
            }
            //タイマー実行
        }, 0x00, getResources().getInteger(R.integer.monitor_interval));
    }



    @Override
    public void onDestroy() {
        boolean isStartMonitoringService = MonitorPreferenceUtil.isStartMonitoringService(getApplicationContext());
        boolean isTargetForeground = MonitorPreferenceUtil.isTargetForeground(getApplicationContext());
        Log.i(TAG, "[onDestroy]:isStartMonitoringService:" + isStartMonitoringService + ", TargetAppStatus:" + isTargetForeground);
        super.onDestroy();
        //タイマー停止
        if (mTimer != null) {
            // Cancelling stops any further ticks; a run already in progress may still finish.
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is only used through startService
        // and stopService.
        return null;
    }


    /**
     * Synchronized because the timer thread and the main-thread runnable both change the counter.
     */
    private synchronized void resetCount() {
        mCheckCount = 0;
    }

    /**
     * カウンター加算
     *
     * @return 加算後のカウンター
     */
    private synchronized int incrementCount() {
        // The log shows the value before the increment, while the method returns the value after
        // it; starting from 0, it logs 0 and returns 1.
        Log.d(TAG, "[incrementCount]:Count=" + mCheckCount++);

        return mCheckCount;
    }


    /**
     * 監視プロセスを最前面化に設定<br>
     */
    private void restart() {
        String targetProcess = MonitorPreferenceUtil.getTargetPackageName(getApplicationContext());

        Log.i(TAG, "[restart] TargetPackage:" + targetProcess);
        // Without a stored target there is nothing to launch, so the counter is cleared and the
        // method returns.
        if (targetProcess == null) {
            resetCount();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // An explicit component: a fixed activity class name inside the target package. Launching
        // throws ActivityNotFoundException if that package has no such activity.
        intent.setClassName(targetProcess, "jp.ralnovio.abook.abv.ui.home.activity.SplashScreenActivity");
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Service context,
        // which has no task of its own.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "activity not found. " + targetProcess, Toast.LENGTH_LONG).show();
        }
    }
}

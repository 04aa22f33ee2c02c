/*
 * Watches app startup in auto-restart mode and restarts the process if startup stalls. A
 * background thread checks about every 3 seconds and stops quietly once there is no logged-in
 * member, the pdfImageSize preference is missing, or one of the listed activities is tracked. If
 * none of those happens within about 30 seconds, restartApplication schedules the launch intent 2
 * seconds ahead and kills the current process. stopWatcher ends the loop through the volatile keep
 * flag and an interrupt.
 */
package jp.ralnovio.abook.abv.launcher.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.UserAuthenticateLogic;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.abook.abv.ui.signage.activity.InteractiveReadyActivity;
import jp.ralnovio.abook.abv.ui.signage.activity.ReadySlideShowActivity;
import jp.ralnovio.abook.abv.ui.signage.activity.SlideShowActivity;

public class ABVApplicationHelper {
    private static final String TAG = "ABVApplicationHelper";

    private static final int CHECK_INTERVAL = 3; // 秒
    /**
     * 30000 / 3000 = 10. The check passes the limit on the 11th count, about 30 seconds after the
     * first check.
     */
    private static final int MAX_COUNT = 30000 / (CHECK_INTERVAL * 1000);

    /**
     * Volatile because stopWatcher writes it from another thread while the watcher loop reads it.
     */
    private volatile boolean keep;
    private Thread thread;
    /**
     * Not reset by startWatcher, so counts add up across watcher starts.
     */
    private int checkCount;

    private Context mContext;

    public ABVApplicationHelper(Context context) {
        mContext = context;
    }

    public void startWatcher() {
        keep = true;
        thread = new Thread() {
            @Override
            public void run() {
                Logger.i(TAG, "start watcher thread.");
                String reason = "";
                while (true) {
                    if (!keep) {
                        reason = " set keep=false";
                        break;
                    }
                    try {
                        // ログインしてるか？
                        if (AbstractLogic.getLogic(UserAuthenticateLogic.class).getMemberInfo() == null) {
                            reason = "not login";
                            break;
                        }
                        // PDF画像サイズの設定をしているか？
                        if (!PreferenceUtil.userPrefContains(mContext, "pdfImageSize")) {
                            reason = "not set pdfImageSize";
                            break;
                        }
                        if (ActivityHandlingHelper.getInstance()
                                .contains(ReadySlideShowActivity.class,
                                        SlideShowActivity.class,
                                        InteractiveReadyActivity.class,
                                        HomeUIActivity.class)) {
                            reason = "valid start up";
                            break;
                        }

                        checkCount++;
                        Logger.d(TAG, "Watcher thread.Count=" +
                                MAX_COUNT + ", checkCount=" + checkCount);
                        if (checkCount > MAX_COUNT) {
                            Logger.w(TAG, "The application does not seem to start up correctly after 30 sec. Try restart!");
                            restartApplication();
                            break;
                        }
                    } catch (Exception e) {
                        // An exception before checkCount++ skips that increment, so a failed check
                        // does not count toward the restart.
                        Logger.e(TAG, "watcher encountered a error.", e);
                    }

                    try {
                        Thread.sleep(CHECK_INTERVAL * 1000);
                    } catch (InterruptedException e) {
                        // An interrupt from stopWatcher loops back, and the keep check then ends
                        // the loop with the keep=false reason; any other interrupt ends it with
                        // "interrupt".
                        if (!keep) continue;
                        reason = "interrupt";
                        break;
                    }
                }
                Logger.i(TAG, "end watcher thread due to " + reason);
            }
        };
        thread.start();
    }

    public void stopWatcher() {
        keep = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * アプリケーションを再起動します。
     * 完了するとアプリケーションが終了するため、それ以降は処理が止まります。
     */
    public void restartApplication() {
        Logger.w(TAG, "Restart ABook Application!");

        Intent i = mContext.getPackageManager()
                .getLaunchIntentForPackage(mContext.getPackageName());

        // The launch intent is wrapped so AlarmManager can start the app's main activity after
        // this process is gone.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                mContext, 0, i, 0);

        AlarmManager alarmMgr =
                (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device, so the relaunch fires 2 s after
        // now or when the device next wakes.
        alarmMgr.set(AlarmManager.RTC,
                System.currentTimeMillis() + 2000, pendingIntent);

        // The process is killed right after the alarm is set, so code after a restartApplication
        // call does not run.
        Process.killProcess(Process.myPid());
    }
}

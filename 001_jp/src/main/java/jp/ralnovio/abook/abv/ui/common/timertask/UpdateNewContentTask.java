/*
 * TimerTask that stamps the time in signage_info on every run. It then refreshes the content list
 * and notifies the listener, but only when a member is logged in, the network is connected, no
 * refresh is running and the refresher's date check passes. The interval given to the constructor
 * is used only for that date check, converted to whole minutes. Exceptions are caught and logged
 * as warnings, so they do not escape to the Timer thread.
 */
package jp.ralnovio.abook.abv.ui.common.timertask;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;

import java.util.Date;
import java.util.TimerTask;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.download.ContentRefresher;
import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * サイネージで新しいコンテンツ（コンテンツ一覧・スケジュール）をサーバーから定期的に取得します。
 * 実行した日時を signage_info の lastUpdateNewContentDate に記録します（ABVApplication が止まったタイマーの検出に使います）。
 */
public class UpdateNewContentTask extends TimerTask {
    private static final String TAG = "UpdateNewContentTask";

    public interface UpdateNewContentCheckListener {
        /**
         * 新しいコンテンツの取得を始めたときに呼ばれます。
         */
        void onUpdateNewContentCheck();
    }

    /**
     * 実行間隔（ミリ秒）
     */
    private final int interval;

    private volatile UpdateNewContentCheckListener listener;

    public UpdateNewContentTask(int interval) {
        this.interval = interval;
    }

    public void setUpdateNewContentCheckListener(UpdateNewContentCheckListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Stamped outside the try and before any check, so runs that skip the refresh still record
        // that the timer fired.
        saveUpdateDate();
        try {
            // The interval reaches isRefreshDateAfter in whole minutes through integer division:
            // 300000 ms gives 5, 90000 ms gives 1, and anything under 60000 gives 0.
            ContentRefresher refresher = ContentRefresher.getInstance();
            // ログイン前、オフライン、リフレッシュ中、または間隔内に他でリフレッシュした場合は取得しない
            if (ABVDataCache.getInstance().getMemberInfo() == null
                    || !ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()
                    || refresher.isRefreshing()
                    || !refresher.isRefreshDateAfter(interval / (60 * 1000))) {
                return;
            }
            refresher.refreshContentList(null);
            UpdateNewContentCheckListener current = listener;
            if (current != null) {
                current.onUpdateNewContentCheck();
            }
        } catch (Exception e) {
            Logger.w(TAG, "update new content failed. " + e);
        }
    }

    private void saveUpdateDate() {
        Application app = ActivityThread.currentApplication();
        if (app != null) {
            app.getSharedPreferences("signage_info", Context.MODE_PRIVATE).edit()
                    .putString("lastUpdateNewContentDate", DateTimeUtil.toString(new Date(), "yyyy-MM-dd HH:mm:ss")).commit();
        }
    }
}

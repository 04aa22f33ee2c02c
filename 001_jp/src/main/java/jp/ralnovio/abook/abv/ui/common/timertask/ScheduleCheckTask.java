/*
 * TimerTask run repeatedly by a timer. Each run first writes the current time to the signage_info
 * preferences. It then asks ScheduleLogic for the schedule active now and tells the listener
 * either to start that schedule or to stop playback. The listener can be set or replaced from
 * another thread, and each run reads it only once. Any exception is caught and logged, so it does
 * not escape to the Timer thread and end later runs.
 */
package jp.ralnovio.abook.abv.ui.common.timertask;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;

import java.util.Date;
import java.util.TimerTask;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.dto.ScheduleDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ScheduleLogic;
import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * サイネージのスケジュールを定期的に確認し、今のスケジュールがあれば再生開始を、なければ停止をリスナーに伝えます。
 * 確認した日時を signage_info の lastCheckScheduleDate に記録します（ABVApplication が止まったタイマーの検出に使います）。
 */
public class ScheduleCheckTask extends TimerTask {
    private static final String TAG = "ScheduleCheckTask";

    public interface ScheduleCheckListener {
        /**
         * 今のスケジュールで再生を始めます。
         */
        void startPlayListWithSchedule(ScheduleDto scheduleDto);

        /**
         * 今のスケジュールがないので再生を止めます。
         */
        void stopPlayList();
    }

    /**
     * volatile, so a listener set from another thread is seen by the timer thread.
     */
    private volatile ScheduleCheckListener listener;

    public void setScheduleCheckListener(ScheduleCheckListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            // Written before the lookup, and even when no listener is set, so the timestamp shows
            // that the timer fired even if the lookup then throws.
            saveCheckDate();
            ScheduleDto schedule = AbstractLogic.getLogic(ScheduleLogic.class).getNowSchedule();
            ScheduleCheckListener current = listener;
            if (current == null) {
                return;
            }
            if (schedule != null) {
                Logger.d(TAG, "now schedule : %s", schedule.scheduleId);
                current.startPlayListWithSchedule(schedule);
            } else {
                current.stopPlayList();
            }
        } catch (Exception e) {
            Logger.e(TAG, "schedule check failed.", e);
        }
    }

    private void saveCheckDate() {
        Application app = ActivityThread.currentApplication();
        if (app != null) {
            app.getSharedPreferences("signage_info", Context.MODE_PRIVATE).edit()
                    .putString("lastCheckScheduleDate", DateTimeUtil.toString(new Date(), "yyyy-MM-dd HH:mm:ss")).commit();
        }
    }
}

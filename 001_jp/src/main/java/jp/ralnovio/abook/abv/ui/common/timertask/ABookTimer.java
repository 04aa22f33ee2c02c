/*
 * Timer on a daemon thread that records the task given to either overridden schedule(task,
 * delay...) overload, replacing the previous one; tasks passed to the other schedule overloads are
 * not recorded.
 */
package jp.ralnovio.abook.abv.ui.common.timertask;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 最後に登録したタスクを取り出せるタイマーです（デーモンスレッドで動きます）。
 */
public class ABookTimer extends Timer {

    private TimerTask timerTask;

    public ABookTimer() {
        super(true);
    }

    @Override
    public void schedule(TimerTask task, long delay, long period) {
        timerTask = task;
        super.schedule(task, delay, period);
    }

    @Override
    public void schedule(TimerTask task, long delay) {
        timerTask = task;
        super.schedule(task, delay);
    }

    /**
     * 最後に登録したタスク。なければ null です。
     */
    public TimerTask getTimerTask() {
        return timerTask;
    }
}

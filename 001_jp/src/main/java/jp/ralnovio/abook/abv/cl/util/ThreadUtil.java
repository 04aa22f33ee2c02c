/*
 * Checks for a live thread by name and sleeps without throwing InterruptedException.
 */
package jp.ralnovio.abook.abv.cl.util;

/**
 * スレッドの共通処理
 */
public class ThreadUtil {

    /**
     * 指定した名前の実行中のスレッドがあるかどうかを返します。
     */
    public static boolean isLiveThread(String threadName) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Checks every live thread from the getAllStackTraces snapshot, matching the name
            // exactly and returning on the first match.
            if (thread.isAlive() && thread.getName().equals(threadName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 指定したミリ秒だけ待ちます。割り込まれた場合は割り込み状態を戻して復帰します。
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that callers can still see it; the sleep ends
            // early.
            Thread.currentThread().interrupt();
        }
    }
}

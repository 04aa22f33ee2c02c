/*
 * Runs background tasks on one shared cached thread pool. Threads are created when needed and
 * reused when idle. A shared counter names them CommonExecutor-1, CommonExecutor-2 and so on.
 */
package jp.ralnovio.abook.abv.bl.common;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * アプリ共通のバックグラウンド実行スレッドプールです。
 * スレッドはデーモンなので、プロセスの終了を妨げません。
 */
public class CommonExecutor {

    private static final AtomicInteger threadNumber = new AtomicInteger(1);

    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "CommonExecutor-" + threadNumber.getAndIncrement());
            // Because the threads are daemons, work still running can be cut off when the JVM
            // exits. A task that must finish should be awaited, for example through the Future
            // from submit.
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * 処理をバックグラウンドで実行します。
     */
    public static void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * 処理をバックグラウンドで実行し、結果を受け取る Future を返します。
     */
    public static <T> Future<T> submit(Callable<T> task) {
        // An exception thrown by the task is kept in the Future and comes out of get(). With
        // execute, it reaches the worker thread instead.
        return executor.submit(task);
    }
}

/*
 * Runs one daemon listening thread per instance, named after the subclass and port; subclasses
 * supply receive() as the loop and closeSocket() to end it, and pass what they get to observers
 * through notifyData. startThread and stopAll are synchronized so a start and a stop do not
 * interleave.
 */
package jp.ralnovio.adf.net.socket;

import java.util.Observable;

/**
 * ポートで待ち受けるスレッドの共通部分です。受信内容や例外はオブザーバへ通知します。
 */
abstract class SocketReceiver extends Observable {

    protected final int port;
    private volatile Thread thread;

    SocketReceiver(int port) {
        this.port = port;
    }

    /**
     * 待ち受けを始めます。既に動いている場合は何もしません。
     */
    public synchronized void startThread() {
        if (isRunning()) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                receive();
            }
        }, getClass().getSimpleName() + "-" + port);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * 待ち受けを止めます。
     */
    public synchronized void stopAll() {
        Thread t = thread;
        // Clearing the field first makes isRunning report false at once; closing the socket is
        // what ends a receive that is blocked waiting.
        thread = null;
        if (t != null) {
            t.interrupt();
        }
        closeSocket();
    }

    public boolean isRunning() {
        Thread t = thread;
        return t != null && t.isAlive();
    }

    protected synchronized void notifyData(Object data) {
        setChanged();
        notifyObservers(data);
    }

    /**
     * 待ち受けのループです（待ち受けスレッドで動きます）。
     */
    protected abstract void receive();

    /**
     * 待ち受けているソケットを閉じます。
     */
    protected abstract void closeSocket();
}

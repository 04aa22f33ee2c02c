/*
 * Listens for TCP connections in receive and reads each accepted connection on its own daemon
 * thread. A reader collects bytes until the peer closes its side, decodes them and notifies a
 * ReceivePacketNotification, or notifies the IOException instead. closeSocket closes the listener
 * from another thread, which makes the blocked accept throw and ends the loop.
 */
package jp.ralnovio.adf.net.socket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 指定ポートでTCP接続を待ち受けるサーバーです。接続ごとに、相手が閉じるまでに送った内容を1つのメッセージとして
 * オブザーバへ ReceivePacketNotification で通知します。待ち受けに失敗した場合はその例外を通知して終わります。
 */
public class ServerService extends SocketReceiver {

    /**
     * Volatile so that closeSocket, running on another thread, sees the socket set by receive.
     */
    private volatile ServerSocket serverSocket;

    public ServerService(int port) {
        super(port);
    }

    @Override
    protected void receive() {
        serverSocket = null;
        ServerSocket server = null;
        try {
            server = new ServerSocket();
            // Published right after creation, so closeSocket can close it while accept blocks.
            serverSocket = server;
            // Reuse must be set before bind to take effect; it lets the port be bound again soon
            // after an earlier close.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
            // accept does not react to interruption, so this check runs only between connections;
            // closing the socket is what ends a blocked accept.
            while (!Thread.currentThread().isInterrupted()) {
                final Socket socket = server.accept();
                Thread reader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        read(socket);
                    }
                }, "ServerService-client");
                // Daemon readers do not keep the JVM running.
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException e) {
            // stopAll でソケットを閉じた場合は正常な終了
            if (server == null || !server.isClosed()) {
                notifyData(e);
            }
        } finally {
            if (server != null) {
                try {
                    server.close();
                } catch (IOException e) {
                    // 閉じる時の失敗は無視する
                }
            }
        }
    }

    private void read(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Reads until end of stream, so a peer that never closes its side produces no
            // notification, and the whole message is held in memory.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The bytes are decoded with SocketUtil.UTF8.
            notifyData(new ReceivePacketNotification(socket.getInetAddress(), new String(out.toByteArray(), SocketUtil.UTF8)));
        } catch (IOException e) {
            // Read errors also go to observers, so each connection reports either a message or an
            // exception.
            notifyData(e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // 閉じる時の失敗は無視する
            }
        }
    }

    @Override
    protected void closeSocket() {
        ServerSocket server = serverSocket;
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                // 閉じる時の失敗は無視する
            }
        }
    }
}

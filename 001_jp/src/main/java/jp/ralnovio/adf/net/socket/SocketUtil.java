/*
 * Sends UTF-8 strings either as single UDP datagrams, optionally from a new thread, or over a
 * short-lived TCP connection whose closing marks the end of the message.
 */
package jp.ralnovio.adf.net.socket;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * UDP・TCPでメッセージ（UTF-8の文字列）を送るユーティリティです。
 */
public class SocketUtil {

    static final Charset UTF8 = Charset.forName("UTF-8");
    static final int ConnectTimeoutMillis = 5000;

    /**
     * UDPパケットを送ります。
     * @param async true の場合は別スレッドで送り、すぐに戻ります（送信の失敗は通知されません）
     */
    public static void sendUdpPacket(final InetAddress address, final int port, final String msg, boolean async) throws IOException {
        // With async set, send errors are swallowed inside the new thread; only the synchronous
        // path lets them reach the caller.
        if (async) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendUdp(address, port, msg);
                    } catch (IOException e) {
                        // 非同期送信の失敗は呼び出し元に返せない
                    }
                }
            }).start();
        } else {
            sendUdp(address, port, msg);
        }
    }

    /**
     * 同じネットワークの全端末（255.255.255.255）にUDPでブロードキャストします。
     * @param async true の場合は別スレッドで送り、すぐに戻ります（送信の失敗は通知されません）
     */
    public static void sendUdpBroadcast(int port, String msg, boolean async) throws IOException {
        sendUdpPacket(InetAddress.getByName("255.255.255.255"), port, msg, async);
    }

    private static void sendUdp(InetAddress address, int port, String msg) throws IOException {
        byte[] data = msg.getBytes(UTF8);
        // A new socket is opened and closed for every message, and broadcast is enabled on it each
        // time, so the same path serves both single hosts and 255.255.255.255.
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(data, data.length, address, port));
        } finally {
            socket.close();
        }
    }

    /**
     * TCPで接続してメッセージを送り、接続を閉じます。受信側は接続が閉じるまでを1つのメッセージとして読みます。
     * @throws java.net.ConnectException 接続できない場合
     */
    public static void sendTcpMessage(InetAddress address, int port, String msg) throws IOException {
        // A null message sends nothing and opens no connection.
        if (msg == null) return;
        Socket socket = new Socket();
        try {
            // Connecting gives up after five seconds instead of waiting for the system default.
            socket.connect(new InetSocketAddress(address, port), ConnectTimeoutMillis);
            OutputStream out = socket.getOutputStream();
            out.write(msg.getBytes(UTF8));
            out.flush();
            // Shutting down output sends end of stream, so the receiver, which reads until the
            // connection closes, knows the message is complete.
            socket.shutdownOutput();
        } finally {
            socket.close();
        }
    }
}

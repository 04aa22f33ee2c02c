/*
 * Binds a reusable, broadcast-enabled UDP socket on the port, decodes each datagram as UTF-8 and
 * notifies observers with the sender and text until the thread is interrupted or the socket fails.
 */
package jp.ralnovio.adf.net.socket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * 指定ポートでUDPパケットを待ち受け、受信するたびにオブザーバへ ReceivePacketNotification を通知します。
 * 待ち受けに失敗した場合はその例外を通知して終わります。
 */
public class UdpReceiver extends SocketReceiver {

    private static final int MaxPacketSize = 65507;

    private volatile DatagramSocket socket;

    public UdpReceiver(int port) {
        super(port);
    }

    @Override
    protected void receive() {
        // Cleared first so the catch below can tell a failure before binding (socket still null,
        // reported) from a close by stopAll (socket closed, not reported).
        socket = null;
        try {
            DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.setBroadcast(true);
            s.bind(new InetSocketAddress(port));
            socket = s;
            byte[] buffer = new byte[MaxPacketSize];
            while (!Thread.currentThread().isInterrupted()) {
                // A new packet each time resets its length to the whole buffer; the buffer itself
                // is reused, so the text is decoded before the next receive.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                s.receive(packet);
                String msg = new String(packet.getData(), packet.getOffset(), packet.getLength(), SocketUtil.UTF8);
                notifyData(new ReceivePacketNotification(packet.getAddress(), msg));
            }
        } catch (IOException e) {
            // stopAll でソケットを閉じた場合は正常な終了
            if (socket == null || !socket.isClosed()) {
                notifyData(e);
            }
        } finally {
            closeSocket();
        }
    }

    @Override
    protected void closeSocket() {
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }
}

/*
 * Sends real TCP and UDP messages over loopback to ServerService and UdpReceiver, then reads what
 * their observers publish. Each observer only pushes notifications into a blocking queue, so the
 * test thread waits with timeouts instead of sharing state with the receiver threads. Both
 * receivers are stopped at the end, and the queue is then checked to hold only message
 * notifications.
 */
package jp.ralnovio.adf.net.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SocketTest {

    /**
     * Binds port 0 to learn a free port, then closes the socket so a receiver can bind it.
     */
    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    private static Observer queueing(final BlockingQueue<Object> queue) {
        return new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                queue.add(arg);
            }
        };
    }

    @Test
    public void tcpAndUdpMessagesReachTheObserversWithTheSender() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

        int tcpPort = freePort();
        ServerService server = new ServerService(tcpPort);
        server.addObserver(queueing(received));
        server.startThread();
        // The server thread may not be listening yet, so refused connections are retried up to 50
        // times at 50 ms, about 2.5 seconds in all.
        for (int i = 0; i < 50; i++) {
            try {
                SocketUtil.sendTcpMessage(local, tcpPort, "{\"cmd\":\"REG_OK\"}");
                break;
            } catch (java.net.ConnectException notYet) {
                Thread.sleep(50);
            }
        }
        ReceivePacketNotification tcp = (ReceivePacketNotification) received.poll(5, TimeUnit.SECONDS);
        assertEquals("{\"cmd\":\"REG_OK\"}", tcp.msg);
        // The sender's address travels with the message; here it is the loopback address.
        assertEquals(local, tcp.address);
        SocketUtil.sendTcpMessage(local, tcpPort, null);
        server.stopAll();

        int udpPort = freePort();
        UdpReceiver receiver = new UdpReceiver(udpPort);
        receiver.addObserver(queueing(received));
        receiver.startThread();
        Object udp = null;
        // A datagram sent before the receiver binds is lost without error, so it is resent every
        // 100 ms until one arrives or 50 tries pass.
        for (int i = 0; i < 50 && udp == null; i++) {
            // The non-ASCII text checks that the message survives encoding on send and decoding on
            // receipt.
            SocketUtil.sendUdpPacket(local, udpPort, "SCAN 日本", false);
            udp = received.poll(100, TimeUnit.MILLISECONDS);
        }
        assertEquals("SCAN 日本", ((ReceivePacketNotification) udp).msg);
        assertTrue(receiver.isRunning());
        receiver.stopAll();
        // Gives the receive thread time to leave its loop before isRunning is checked.
        Thread.sleep(200);
        assertFalse(receiver.isRunning());
        // 停止による終了は例外として通知しない
        Thread.sleep(100);
        for (Object o : received) {
            assertTrue(o instanceof ReceivePacketNotification);
        }
    }
}

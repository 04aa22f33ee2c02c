package jp.ralnovio.abook.abv.ui.home;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Test helper: a TCP relay on a free local port to the server replacement. As a slow link its
 * answers trickle (32 bytes every 50 ms) and stop while held, so that a running content download
 * can be paused or cancelled; as a tunnel it is an HTTP proxy that answers CONNECT and relays at
 * full speed (the app's repository address names the default port, the test server runs on a free
 * one).
 */
final class LocalRelay implements Runnable {

    private final ServerSocket listener;
    private final int targetPort;
    private final boolean tunnel;
    static volatile boolean held;

    LocalRelay(int targetPort) throws IOException {
        this(targetPort, false);
    }

    LocalRelay(int targetPort, boolean tunnel) throws IOException {
        this.targetPort = targetPort;
        this.tunnel = tunnel;
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this, "LocalRelay");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return listener.getLocalPort();
    }

    void close() throws IOException {
        listener.close();
    }

    @Override
    public void run() {
        try {
            while (true) {
                final Socket client = listener.accept();
                final Socket server = new Socket(InetAddress.getLoopbackAddress(), targetPort);
                if (tunnel) {
                    // the CONNECT request's head, then the tunnel is open
                    InputStream in = client.getInputStream();
                    int state = 0;
                    while (state < 4) {
                        int c = in.read();
                        if (c < 0) {
                            break;
                        }
                        state = (c == '\r' || c == '\n') ? state + 1 : 0;
                    }
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
                }
                pipe(client.getInputStream(), server.getOutputStream(), 0, server);
                pipe(server.getInputStream(), client.getOutputStream(), tunnel ? 0 : 50, client);
            }
        } catch (IOException e) {
            // closed
        }
    }

    private static void pipe(final InputStream in, final OutputStream out, final long pauseMs, final Socket sink) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[pauseMs > 0 ? 32 : 8192];
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        while (held && pauseMs > 0) {
                            Thread.sleep(pauseMs);
                        }
                        out.write(buf, 0, n);
                        out.flush();
                        if (pauseMs > 0) {
                            Thread.sleep(pauseMs);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // the other side went away
                } finally {
                    try {
                        sink.shutdownOutput();
                    } catch (IOException e) {
                        // already closed
                    }
                }
            }
        }, "LocalRelay-pipe");
        t.setDaemon(true);
        t.start();
    }
}

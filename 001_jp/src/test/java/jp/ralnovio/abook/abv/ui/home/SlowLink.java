package jp.ralnovio.abook.abv.ui.home;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Test helper: a TCP relay on a free local port to the server replacement whose answers trickle
 * (32 bytes every 50 ms), so that a running content download can be paused or cancelled.
 */
final class SlowLink implements Runnable {

    private final ServerSocket listener;
    private final int targetPort;

    SlowLink(int targetPort) throws IOException {
        this.targetPort = targetPort;
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this, "SlowLink");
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
                pipe(client.getInputStream(), server.getOutputStream(), 0, server);
                pipe(server.getInputStream(), client.getOutputStream(), 50, client);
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
        }, "SlowLink-pipe");
        t.setDaemon(true);
        t.start();
    }
}

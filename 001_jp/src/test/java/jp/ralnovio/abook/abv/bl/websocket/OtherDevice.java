package jp.ralnovio.abook.abv.bl.websocket;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.adf.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import jp.ralnovio.stubs.server.ServerMain;

/**
 * Another device in a meeting: a plain WebSocket client of the relay, with its own session key.
 */
public class OtherDevice extends WebSocketClient {
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    public OtherDevice(int meetingId, String skey) throws Exception {
        super(new URI(ServerMain.wsUrl() + "/?meetingId=" + meetingId + "&skey=" + skey));
        if (!connectBlocking(10, TimeUnit.SECONDS)) {
            throw new AssertionError("not connected");
        }
    }

    /**
     * The next message with the command, others (as a viewer's cursor mode) passed over; the app's
     * main looper runs meanwhile.
     */
    public JSONObject next(String cmd) throws Exception {
        for (int i = 0; i < 200; i++) {
            String text = received.poll();
            if (text == null) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            } else if (cmd.equals(new JSONObject(text).getString("cmd"))) {
                return new JSONObject(text);
            }
        }
        throw new AssertionError("no " + cmd + " received");
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onMessage(String message) {
        received.add(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}

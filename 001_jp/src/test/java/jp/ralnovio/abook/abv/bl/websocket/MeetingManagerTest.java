package jp.ralnovio.abook.abv.bl.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.adf.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.common.exception.HttpUnauthorizedException;
import jp.ralnovio.abook.abv.bl.dto.MeetingDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.UserAuthenticateLogic;
import jp.ralnovio.stubs.server.ServerMain;

/**
 * MeetingManager against the meeting relay of the server replacement. The second participant
 * (user demo02) is a plain WebSocket client, as another device would be.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeetingManagerTest {

    private final MeetingManager manager = MeetingManager.getInstance();
    private final BlockingQueue<Object> notified = new LinkedBlockingQueue<Object>();
    private final Observer observer = new Observer() {
        @Override
        public void update(Observable o, Object data) {
            notified.add(data);
        }
    };
    private Participant other;

    @Before
    public void setUp() throws Exception {
        BlTestEnvironment.init();
        manager.addObserver(observer);
    }

    @After
    public void tearDown() throws Exception {
        manager.close();
        manager.deleteObserver(observer);
        if (other != null) {
            other.closeBlocking();
        }
    }

    /** J20: a room is created and joined, a second participant follows the leader's page moves, then leads. */
    @Test
    public void ownerLeadsSecondParticipantFollowsThenTakesTheLead() throws Exception {
        AbstractLogic.getLogic(UserAuthenticateLogic.class).serverLogin(BlTestEnvironment.URL_PATH, "demo02", "demo5678", null);
        String otherSkey = manager.getSessionKey(false);
        BlTestEnvironment.login();
        String skey = manager.getSessionKey(false);
        assertNotEquals(otherSkey, skey);

        int meetingId = manager.createMeeting(skey, "Room A", "");
        MeetingDto listed = find(manager.getMeetingList(skey), meetingId);
        assertEquals(2, listed.type);
        assertEquals(skey, listed.presenterskey);
        assertEquals(MeetingManager.MEETING_VERSION, listed.appversion);

        manager.join(meetingId, skey, "", true);
        assertEquals("onOpen:101", next());
        assertEquals("meetinginfo", ((JSONObject) next()).getString("cmd"));
        assertTrue(manager.isSendable());

        other = new Participant(meetingId, otherSkey);
        JSONObject info = other.next();
        assertEquals("meetinginfo", info.getString("cmd"));
        assertFalse(info.getBoolean("owner"));

        manager.sendWs("movePage", 7L, 2, null, null);
        JSONObject move = other.next();
        assertEquals("movePage", move.getString("cmd"));
        assertEquals(7L, move.getLong("contentId"));
        assertEquals(2, move.getInt("pageNumber"));
        assertEquals(BlTestEnvironment.LOGIN_ID, move.getString("senderLoginId"));

        // the participant asks to lead, the owner approves and follows from then on
        other.send("{\"cmd\":\"presenterRequest\"}");
        JSONObject request = (JSONObject) next();
        assertEquals("presenterRequest", request.getString("cmd"));
        assertEquals(otherSkey, request.getString("id"));
        manager.sendWs("approvalStatus", null, null, null, new JSONObject().put("id", otherSkey).put("approved", true));
        assertTrue(other.next().getBoolean("approved"));
        manager.setOwner(false);
        assertTrue(manager.isSubscribed());

        other.send("{\"cmd\":\"movePage\",\"contentId\":7,\"pageNumber\":4}");
        assertEquals(4, ((JSONObject) next()).getInt("pageNumber"));

        // paused: the next page move is kept back and applied on resuming
        manager.setPaused(true);
        other.send("{\"cmd\":\"movePage\",\"contentId\":7,\"pageNumber\":5}");
        assertEquals(null, notified.poll(500, TimeUnit.MILLISECONDS));
        manager.setPaused(false);
        assertEquals(5, ((JSONObject) next()).getInt("pageNumber"));

        manager.close();
        assertEquals("onClose:1000;0", next());
        assertFalse(manager.isConnected());
    }

    /** A wrong room password is an entry failure; an invalid session key is renewed; a deleted room disconnects. */
    @Test
    public void refusedEntryInvalidSkeyAndDeletedRoom() throws Exception {
        BlTestEnvironment.login();
        String skey = manager.getSessionKey(false);
        int locked = manager.createMeeting(skey, "Locked", "abc");
        assertEquals(0, find(manager.getMeetingList(skey), locked).type);

        manager.join(locked, skey, "xyz", true);
        assertEquals("onClose:4003;5", next());
        assertEquals(MeetingManager.STATUS_ENTRY_FAILED, manager.getStatus());
        assertFalse(manager.isConnected());

        try {
            manager.getMeetingList("no-such-key");
            fail();
        } catch (HttpUnauthorizedException e) {
            assertEquals(401, e.getErrorCode());
        }
        manager.setSkey("no-such-key");
        String renewed = manager.refreshSkeyIfInvalid();
        assertNotNull(renewed);
        assertEquals(null, manager.refreshSkeyIfInvalid());

        manager.join(locked, renewed, "abc", true);
        assertEquals("onOpen:101", next());
        next();
        manager.deleteMeeting(locked, renewed);
        assertEquals("onClose:4004;2", next());
        assertEquals(-1, manager.getJoinedMeetingId());
    }

    private Object next() throws InterruptedException {
        Object o = notified.poll(10, TimeUnit.SECONDS);
        assertNotNull("no notification", o);
        return o;
    }

    private static MeetingDto find(List<MeetingDto> list, int meetingId) {
        for (MeetingDto dto : list) {
            if (dto.meetingId == meetingId) {
                return dto;
            }
        }
        throw new AssertionError("meeting " + meetingId + " not listed");
    }

    /** Another device in the meeting. */
    private static class Participant extends WebSocketClient {
        private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

        Participant(int meetingId, String skey) throws Exception {
            super(new URI(ServerMain.wsUrl() + "/?meetingId=" + meetingId + "&skey=" + skey));
            assertTrue(connectBlocking(10, TimeUnit.SECONDS));
        }

        JSONObject next() throws InterruptedException {
            String text = received.poll(10, TimeUnit.SECONDS);
            assertNotNull("nothing received", text);
            return new JSONObject(text);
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
}

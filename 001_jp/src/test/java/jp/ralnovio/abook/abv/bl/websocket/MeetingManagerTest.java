/*
 * Drives the MeetingManager singleton against the meeting relay, with an OtherDevice as the second
 * participant. Each notification the manager sends its observers is added to a blocking queue.
 * next() takes them in order with a 10-second limit, so each test asserts the exact sequence of
 * open, JSON, command and close notifications. setUp registers the observer after initialising the
 * environment; tearDown closes the manager and removes the observer, since the singleton outlives
 * each test.
 */
package jp.ralnovio.abook.abv.bl.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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

/**
 * MeetingManager against the meeting relay of the server replacement. The second participant
 * (user demo02) is a plain WebSocket client, as another device would be.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeetingManagerTest {

    private final MeetingManager manager = MeetingManager.getInstance();
    /**
     * The queue is filled from whichever thread notifies the observers; a LinkedBlockingQueue lets
     * the test thread wait on it.
     */
    private final BlockingQueue<Object> notified = new LinkedBlockingQueue<Object>();
    private final Observer observer = new Observer() {
        @Override
        public void update(Observable o, Object data) {
            notified.add(data);
        }
    };
    /**
     * Only set by a test that brings in a second participant, and null otherwise, which tearDown
     * checks before closing it.
     */
    private OtherDevice other;

    @Before
    public void setUp() throws Exception {
        BlTestEnvironment.init();
        manager.addObserver(observer);
    }

    @After
    public void tearDown() throws Exception {
        // The manager is a singleton, so the meeting is closed and the observer removed here;
        // otherwise both would carry over into the next test.
        manager.close();
        manager.deleteObserver(observer);
        if (other != null) {
            other.closeBlocking();
        }
    }

    /** A follower that pauses keeps the leader's last page move back and applies it on resuming. */
    @Test
    public void pausedFollowerAppliesTheLastMoveOnResuming() throws Exception {
        AbstractLogic.getLogic(UserAuthenticateLogic.class).serverLogin(BlTestEnvironment.URL_PATH, "demo02", "demo5678", null);
        // getSessionKey(false) is read right after each login, so otherSkey belongs to demo02 and
        // skey to the sample user; swapping these lines would mix the two keys up.
        String otherSkey = manager.getSessionKey(false);
        BlTestEnvironment.login();
        String skey = manager.getSessionKey(false);

        // the other device (demo02) made the room and leads it
        int meetingId = manager.createMeeting(otherSkey, "Room B", "");
        // Creating the room with otherSkey makes demo02 its owner, and the listing seen with the
        // app's key reports the room at MEETING_VERSION.
        assertEquals(MeetingManager.MEETING_VERSION, find(manager.getMeetingList(skey), meetingId).appversion);
        // The other device connects before the app joins, so the app enters a room that already
        // has its leader.
        other = new OtherDevice(meetingId, otherSkey);
        manager.join(meetingId, skey, null, false);
        // Joining notifies first the string onOpen:101 and then a JSON object whose owner flag is
        // false, since the app did not create the room.
        assertEquals("onOpen:101", next());
        assertFalse(((JSONObject) next()).getBoolean("owner"));
        assertTrue(manager.isSubscribed());

        other.send("{\"cmd\":\"movePage\",\"contentId\":7,\"pageNumber\":4}");
        assertEquals(4, ((JSONObject) next()).getInt("pageNumber"));
        // While the app is paused, the move to page 5 produces no notification but toBookShelf
        // still does, so toBookShelf is the next notification taken.
        manager.setPaused(true);
        other.send("{\"cmd\":\"movePage\",\"contentId\":7,\"pageNumber\":5}");
        other.send("{\"cmd\":\"toBookShelf\"}");
        assertEquals("toBookShelf", ((JSONObject) next()).getString("cmd"));
        manager.setPaused(false);
        // Resuming notifies the move kept during the pause, page 5, which was the leader's last
        // move.
        assertEquals(5, ((JSONObject) next()).getInt("pageNumber"));

        manager.close();
        // Closing from the app notifies onClose:1000;0 and leaves the manager disconnected.
        assertEquals("onClose:1000;0", next());
        assertFalse(manager.isConnected());
    }

    /** A wrong room password is an entry failure; an invalid session key is renewed; a deleted room disconnects. */
    @Test
    public void refusedEntryInvalidSkeyAndDeletedRoom() throws Exception {
        BlTestEnvironment.login();
        String skey = manager.getSessionKey(false);
        int locked = manager.createMeeting(skey, "Locked", "abc");
        // The room is protected by the password abc, and the listing reports its type as 0.
        assertEquals(0, find(manager.getMeetingList(skey), locked).type);

        manager.join(locked, skey, "xyz", true);
        // The wrong password xyz ends the connection with onClose:4003;5 and leaves the status at
        // STATUS_ENTRY_FAILED.
        assertEquals("onClose:4003;5", next());
        assertEquals(MeetingManager.STATUS_ENTRY_FAILED, manager.getStatus());
        assertFalse(manager.isConnected());

        try {
            manager.getMeetingList("no-such-key");
            fail();
        } catch (HttpUnauthorizedException e) {
            // An unknown key makes the list request fail with an HttpUnauthorizedException
            // carrying 401.
            assertEquals(401, e.getErrorCode());
        }
        manager.setSkey("no-such-key");
        // With the invalid key set, refreshSkeyIfInvalid returns a renewed key; called again with
        // that key in place, it returns null because nothing needs renewing.
        String renewed = manager.refreshSkeyIfInvalid();
        assertNotNull(renewed);
        assertEquals(null, manager.refreshSkeyIfInvalid());

        manager.join(locked, renewed, "abc", true);
        assertEquals("onOpen:101", next());
        // Skips the JSON notification that follows onOpen, so that the next one taken is the
        // close.
        next();
        manager.deleteMeeting(locked, renewed);
        // Deleting the joined room disconnects the app with onClose:4004;2 and resets the joined
        // meeting id to -1.
        assertEquals("onClose:4004;2", next());
        assertEquals(-1, manager.getJoinedMeetingId());
    }

    /** Leaving after a refused entry goes back to no meeting and tells the observers so. */
    @Test
    public void closeAfterRefusedEntryEndsTheMeeting() throws Exception {
        BlTestEnvironment.login();
        String skey = manager.getSessionKey(false);
        int locked = manager.createMeeting(skey, "Locked", "abc");
        manager.join(locked, skey, "xyz", true);
        assertEquals("onClose:4003;5", next());
        manager.close();
        // close() after the refused entry still notifies onClose:1000;0 and returns the status to
        // STATUS_NONE.
        assertEquals("onClose:1000;0", next());
        assertEquals(MeetingManager.STATUS_NONE, manager.getStatus());
    }

    private Object next() throws InterruptedException {
        // poll returns null when nothing arrives within 10 s, and the assertion turns that into a
        // failure instead of a hang.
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
        // A meeting missing from the list fails the test at once instead of returning null.
        throw new AssertionError("meeting " + meetingId + " not listed");
    }
}

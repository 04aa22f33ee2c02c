package jp.ralnovio.abook.abv.ui.see.activity;

import android.app.Application;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.mb.api.VTCallsManager;
import com.mb.gui.VideoCallActivity;
import com.mb.mediaengine.MediaEngineAudioDB;
import com.mb.mediaengine.MediaEngineVideoDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.DBConnector;
import jp.ralnovio.abook.abv.bl.websocket.MeetingManager;
import jp.ralnovio.abook.abv.cl.push.ABVFcmListenerService;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ShowPushMessageDailogActivity;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.see.helper.SeeModeManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J21: video-call rooms of the see edition against the server replacement and the VoIP engine
 * stand-in: a room with chosen users (refused once when over the site's room size), the call into
 * it, the call screen and its end; an invitation answered from the room list.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Path siteOverride;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the app's services (VoipService, CallVideoService) run when the app binds them
        System.setProperty("robolectric.bindRealServices", "true");
        // the see edition (see_mode, set before the Initializer makes the database with the see tables)
        ABVEnvironment.getInstance().isSeeMode = true;
        DBConnector.getInstance().close();
        app.deleteDatabase(DBConnector.DatabaseName);
        BlTestEnvironment.init();
        BlTestEnvironment.login();
        // the device's front and back cameras
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        siteOverride = BlTestEnvironment.serverState().resolve("site.json");
    }

    @After
    public void tearDown() throws Exception {
        Files.deleteIfExists(siteOverride);
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        ABVEnvironment.getInstance().isSeeMode = false;
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    @Test
    public void roomWithChosenUserCalledAndEnded() throws Exception {
        // the site allows one person per room: the caller and an invitee are refused
        Files.createDirectories(siteOverride.getParent());
        String site = Files.readString(siteOverride.getParent().getParent().resolve("site.json"));
        Files.writeString(siteOverride, site.replace("\"maxRoomUsers\": 10", "\"maxRoomUsers\": 1"));

        CreateCallEventActivity create = open(CreateCallEventActivity.class, null).get();
        ListView list = (ListView) create.findViewById(android.R.id.list);
        waitFor(() -> list.getChildCount() > 1);
        assertEquals("Second User", ((TextView) list.getChildAt(1).findViewById(R.id.targetId)).getText().toString());
        list.getChildAt(1).findViewById(R.id.targetCheck).performClick();
        create.findViewById(R.id.videoCallId).performClick();
        String over = String.format(create.getString(R.string.over_user_count), "1");
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.main_text) instanceof TextView t
                && over.contentEquals(t.getText()));
        assertEquals(1, SeeModeManager.getInstance().getSeeRoomList().size());

        // with room for ten the room is made and called
        Files.delete(siteOverride);
        create.findViewById(R.id.videoCallId).performClick();
        Intent calling = started();
        assertEquals(VideoCallActivity.class.getName(), calling.getComponent().getClassName());

        ActivityController<VideoCallActivity> call = open(VideoCallActivity.class, calling);
        // the call window over the screens: mute, speaker, front/back camera, end
        waitFor(() -> callWindow().findViewById(R.id.endCall) != null);
        View window = callWindow();
        window.findViewById(R.id.call_port_mute).performClick();
        assertTrue(MediaEngineAudioDB.isSendChannelMute());
        boolean speaker = MediaEngineAudioDB.isbIsSpeakerOn();
        window.findViewById(R.id.call_port_speaker).performClick();
        assertEquals(!speaker, MediaEngineAudioDB.isbIsSpeakerOn());
        int camera = MediaEngineVideoDB.getCurrentCameraId();
        window.findViewById(R.id.call_port_camera_toggle).performClick();
        waitFor(() -> camera != MediaEngineVideoDB.getCurrentCameraId());

        // ending closes the room, whose end hangs the line up, and the screen returns home
        window.findViewById(R.id.endCall).performClick();
        waitFor(() -> call.get().isFinishing());
        assertEquals(1, SeeModeManager.getInstance().getSeeRoomList().size());
        assertEquals(HomeUIActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void invitationAnsweredFromTheRoomList() throws Exception {
        // the inviting side's meeting for the sample room 80000000001 (stubs/server/sample/rooms.json)
        MeetingManager meetings = MeetingManager.getInstance();
        int meetingId = meetings.createMeeting(meetings.getSessionKey(true), "see", "");
        // its invitation arrives as a push (room, meeting, video, inviter, from the room owner, sent)
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        push.putExtra("message", "call");
        push.putExtra("data", "80000000001," + meetingId + ",1,Second User,0,2024-01-01 00:00:00");
        Robolectric.buildService(ABVFcmListenerService.class, push).create().startCommand(0, 1);
        open(ShowPushMessageDailogActivity.class, started());
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) question.findViewById(R.id.main_text)).getText().toString().startsWith("Second User"));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the room list opens and calls the room as soon as the line is registered
        Intent roomList = started();
        assertEquals(ListSeeRoomActivity.class.getName(), roomList.getComponent().getClassName());
        ListSeeRoomActivity rooms = open(ListSeeRoomActivity.class, roomList).get();
        Intent calling = started();
        assertEquals(1, ((ListView) rooms.findViewById(android.R.id.list)).getAdapter().getCount());
        assertEquals(VideoCallActivity.class.getName(), calling.getComponent().getClassName());

        // once connected the call joins the room's meeting, not as its owner
        open(VideoCallActivity.class, calling);
        waitFor(() -> meetings.isConnected() && meetingId == meetings.getJoinedMeetingId());
        assertFalse(SeeModeManager.getInstance().isOwner());
        // a member hangs up at once
        callWindow().findViewById(R.id.endCall).performClick();
        waitFor(() -> VTCallsManager.getCallList().isEmpty());
    }

    private View callWindow() {
        WindowManager wm = (WindowManager) app.getSystemService(WindowManager.class);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        return views.get(views.size() - 1);
    }

    /** runs the main looper while the app's worker threads work, until the condition holds */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 400);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** the next activity started */
    private Intent started() throws Exception {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }
}

package jp.ralnovio.abook.abv.editions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.json.adf.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.download.ContentDownloader;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.UserAuthenticateLogic;
import jp.ralnovio.abook.abv.bl.websocket.MeetingManager;
import jp.ralnovio.abook.abv.bl.websocket.OtherDevice;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.activity.MeetingListActivity;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.abook.abv.ui.viewer.activity.ContentViewActivity;

/**
 * J20 from the home screen: a meeting room is created in the meeting list (a blank name refused
 * once), a second participant (another device: user demo02 on the relay) joins, a page move in the
 * app's viewer reaches it; after handing over the lead, its page move is followed by the app's viewer.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MeetingJobTest {

    private OtherDevice other;

    @After
    public void tearDown() throws Exception {
        MeetingManager.getInstance().close();
        if (other != null) {
            other.closeBlocking();
        }
        AppRun.reset();
    }

    @Test
    public void createJoinAndFollowPageMoves() throws Exception {
        AppRun.prepare(0, false);
        // the other device's session key (user demo02), then the app's user again
        AbstractLogic.getLogic(UserAuthenticateLogic.class).serverLogin(BlTestEnvironment.URL_PATH, "demo02", "demo5678", null);
        String otherSkey = MeetingManager.getInstance().getSessionKey(false);
        BlTestEnvironment.login();

        HomeUIActivity home = AppRun.startUntil(HomeUIActivity.class);
        home.findViewById(R.id.menu_meeting).performClick();
        final MeetingListActivity list = (MeetingListActivity) AppRun.follow();
        assertNotNull(list);

        list.findViewById(R.id.add).performClick();
        EditText name = (EditText) list.findViewById(R.id.meeting_room_name);
        name.setText("  ");
        list.findViewById(R.id.create).performClick();
        assertEquals(list.getString(R.string.E121), name.getError().toString());
        assertFalse(MeetingManager.getInstance().isConnected());

        name.setText("Room A");
        list.findViewById(R.id.create).performClick();
        AppRun.await("the app leads the room", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MeetingManager.getInstance().isSendable();
            }
        });
        assertTrue(list.isFinishing());

        other = new OtherDevice(MeetingManager.getInstance().getJoinedMeetingId(), otherSkey);
        assertFalse(other.next("meetinginfo").getBoolean("owner"));

        // the app's viewer moves a page: the other device gets it
        ContentDownloader.getInstance().download(1);
        AppRun.await("content 1 downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AbstractDao.getDao(ContentDao.class).getContent(1).downloadedFlg;
            }
        });
        ActivityHandlingHelper.getInstance().startContentActivity(1L, 0);
        final ContentViewActivity viewer = (ContentViewActivity) AppRun.follow();
        // the viewer's first page settles (its scroll runs on the looper) before the next move
        AppRun.idle(1000);
        viewer.jumpToPage(1);
        JSONObject move = other.next("movePage");
        assertEquals(1L, move.getLong("contentId"));
        assertEquals(1, move.getInt("pageNumber"));

        // the other device asks for the lead; the app approves it and follows from then on
        other.send("{\"cmd\":\"presenterRequest\"}");
        AppRun.await("approval asked", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(other.next("approvalStatus").getBoolean("approved"));
        assertTrue(MeetingManager.getInstance().isSubscribed());

        other.send("{\"cmd\":\"movePage\",\"contentId\":1,\"pageNumber\":2}");
        AppRun.await("the viewer follows to page 2", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return viewer.getCurrentPageNumber() == 2;
            }
        });
    }
}

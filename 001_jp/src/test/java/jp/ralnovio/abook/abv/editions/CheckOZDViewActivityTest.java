package jp.ralnovio.abook.abv.editions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.ProjectListActivity;
import jp.ralnovio.abook.abv.ui.viewer.activity.CheckOZDViewActivity;
import jp.ralnovio.abook.abv.ui.viewer.activity.ContentViewActivity;

/**
 * J19 report form from the launcher: the task page's command opens the task's report form (received
 * with the project) in the report viewer; a choice and a toggle entered there are saved as the task's
 * .ozd when the form is closed, and that .ozd is what opens next time.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CheckOZDViewActivityTest {

    private static final String SHOW = "abook://abookcheck-api?cmd=showReportOzd&taskKey=task-0001";

    @After
    public void tearDown() {
        AppRun.reset();
    }

    private static View find(View root, String text, int flags) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, flags);
        return found.get(0);
    }

    /** The form opened, closed (saving it) and the values of the saved .ozd. */
    private static JSONArray saved(CheckOZDViewActivity form) throws Exception {
        form.findViewById(R.id.btn_close).performClick();
        assertTrue(form.isFinishing());
        File ozd = new File(ABVEnvironment.getInstance().getTempFilePath(1, "task-0001", "taskReportOzd.ozd"));
        return new JSONObject(new String(Files.readAllBytes(ozd.toPath()), StandardCharsets.UTF_8)).getJSONArray("fields");
    }

    @Test
    public void reportFormIsFilledInAndSavedAsOzd() throws Exception {
        AppRun.prepare(5, false);
        ContentViewActivity viewer = ProjectJobTest.openTask(ProjectJobTest.listed(AppRun.startUntil(ProjectListActivity.class)));
        ProjectJobTest.link(viewer, SHOW);
        CheckOZDViewActivity form = (CheckOZDViewActivity) AppRun.follow();
        View page = form.findViewById(R.id.ozd_layout);

        // the power: an item of the combo's list
        find(page, "Power", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        ShadowLooper.idleMainLooper();
        View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View off = find(popup, "Off", View.FIND_VIEWS_WITH_TEXT);
        long t = SystemClock.uptimeMillis();
        off.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        off.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // the result: a tap moves the toggle on to its next item
        find(page, "Result", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        ShadowLooper.idleMainLooper();

        JSONArray values = saved(form);
        assertEquals("Off", values.getJSONObject(0).getString("value"));
        assertEquals("Done", values.getJSONObject(1).getString("value"));

        // the saved report is what opens next time
        ProjectJobTest.link(viewer, SHOW);
        assertEquals(values.toString(), saved((CheckOZDViewActivity) AppRun.follow()).toString());
    }

    @Test
    public void formWithoutItsFileClosesOnClose() throws Exception {
        AppRun.prepare(5, false);
        Intent intent = new Intent().putExtra("contentId", 1L).putExtra("projectId", 1L).putExtra("taskKey", "task-none");
        CheckOZDViewActivity form = Robolectric.buildActivity(CheckOZDViewActivity.class, intent).setup().get();
        form.findViewById(R.id.btn_close).performClick();
        assertTrue(form.isFinishing());
    }
}

package jp.ralnovio.abook.abv.ui.viewer.activity;

import android.app.Activity;
import android.net.Uri;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.DBConnector;
import jp.ralnovio.abook.abv.bl.dto.ProjectDto;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import oz.client.shape.ui.OZComponentWnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Report forms of a Check task: the task page's command opens the form in the report viewer
 * (ActivityHandlingHelper.startOZViewerActivity), where it is filled in and saved as an .ozd file
 * that opens again with the entered values; a form the viewer cannot open is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckOZDViewActivityTest {

	private static final long PROJECT_ID = 3;
	private static final long CONTENT_ID = 30;
	private static final String TASK_KEY = "task1";
	private File mForm;

	@Before
	public void setUp() throws Exception {
		// the Check edition, whose database has the project tables
		ABVEnvironment.getInstance().editionType = 5;
		DBConnector.getInstance().close();
		RuntimeEnvironment.getApplication().deleteDatabase(DBConnector.DatabaseName);
		BlTestEnvironment.init();
		BlTestEnvironment.login();
		mForm = new File(ABVEnvironment.getInstance().getDefaultOzFilePath(CONTENT_ID, TASK_KEY, "taskReportOzr.ozr"));
		mForm.getParentFile().mkdirs();
	}

	@After
	public void tearDown() {
		ABVEnvironment.getInstance().editionType = 0;
	}

	/** A content screen showing a task page, as far as the page's commands go. */
	public static class TaskPage extends ABVContentViewActivity {
		void command(String cmd) {
			mProjectId = PROJECT_ID;
			projectDto = new ProjectDto();
			projectDto.contentId = CONTENT_ID;
			commonShouldOverrideUrlLoading(Uri.parse("abook://abookcheck-api?cmd=" + cmd + "&taskKey=" + TASK_KEY), null);
		}
	}

	/** Opens the task's report form as the task page asks (show: input, preview: read only). */
	private CheckOZDViewActivity open(boolean readOnly) {
		TaskPage page = Robolectric.buildActivity(TaskPage.class).setup().get();
		page.command(readOnly ? "previewReportOzd" : "showReportOzd");
		Intent intent = shadowOf(page).getNextStartedActivity();
		CheckOZDViewActivity activity = Robolectric.buildActivity(CheckOZDViewActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static void find(View v, Class<?> type, List<View> out) {
		if (type.isInstance(v)) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				find(((ViewGroup) v).getChildAt(i), type, out);
			}
		}
	}

	private static List<View> fields(Activity activity) {
		List<View> out = new ArrayList<View>();
		find(activity.findViewById(R.id.ozd_layout), OZComponentWnd.class, out);
		return out;
	}

	private static View text(View root, String text) {
		List<View> all = new ArrayList<View>();
		find(root, TextView.class, all);
		for (View v : all) {
			if (text.contentEquals(((TextView) v).getText())) {
				return v;
			}
		}
		throw new AssertionError("no view shows " + text);
	}

	@Test
	public void reportFormIsFilledInAndSavedAsOzd() throws Exception {
		Files.write(mForm.toPath(), ("{\"title\": \"Daily check\", \"fields\": ["
				+ "{\"id\": \"weather\", \"type\": \"combo\", \"caption\": \"Weather\", \"x\": 20, \"y\": 20, \"w\": 200, \"h\": 30, \"items\": [\"Sunny\", \"Rain\"]},"
				+ "{\"id\": \"result\", \"type\": \"toggle\", \"x\": 20, \"y\": 70, \"w\": 100, \"h\": 30, \"items\": [\"OK\", \"NG\"], \"value\": \"OK\"}]}")
				.getBytes(StandardCharsets.UTF_8));
		CheckOZDViewActivity activity = open(false);
		List<View> fields = fields(activity);
		assertEquals(2, fields.size());

		// weather: the combo's list, then its OK button
		fields.get(0).performClick();
		ShadowLooper.idleMainLooper();
		View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		View rain = text(popup, "Rain");
		rain.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		rain.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		text(popup, "OK").performClick();
		// result: a tap moves the toggle on to its next item
		fields.get(1).performClick();
		ShadowLooper.idleMainLooper();

		activity.findViewById(R.id.btn_close).performClick();
		assertTrue(activity.isFinishing());
		File saved = new File(ABVEnvironment.getInstance().getTempFilePath(CONTENT_ID, TASK_KEY, "taskReportOzd.ozd"));
		JSONArray values = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)).getJSONArray("fields");
		assertEquals("Rain", values.getJSONObject(0).getString("value"));
		assertEquals("NG", values.getJSONObject(1).getString("value"));

		// the saved report is what opens next time
		assertEquals("Rain", ((TextView) fields(open(true)).get(0)).getText().toString());
	}

	@Test
	public void formTheViewerCannotOpenIsRefusedOnce() throws Exception {
		Files.write(mForm.toPath(), "not a report form".getBytes(StandardCharsets.UTF_8));
		CheckOZDViewActivity activity = open(false);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("OZD Load Fail", ShadowToast.getTextOfLatestToast());
		assertEquals(0, fields(activity).size());
		// with nothing entered, closing leaves the screen
		activity.findViewById(R.id.btn_close).performClick();
		assertTrue(activity.isFinishing());
	}
}

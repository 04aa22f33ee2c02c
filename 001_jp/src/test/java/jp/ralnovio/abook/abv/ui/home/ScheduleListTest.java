/*
 * Walks the schedule list three levels down and one back. The test server's schedule data is
 * edited so that the schedule's first content carries an interactive link, and the schedule logic
 * is made to reload it. The list screen opened from home keeps one ListView and changes its title
 * and adapter as rows are tapped, so every count and title is read from the same view after each
 * tap.
 */
package jp.ralnovio.abook.abv.ui.home;

import static jp.ralnovio.abook.abv.ui.home.ScreensRun.next;
import static jp.ralnovio.abook.abv.ui.home.ScreensRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.widget.ListView;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ScheduleLogic;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.activity.ScheduleListActivity;
import jp.ralnovio.abook.abv.ui.home.adapter.InteractiveInfoListAdapter;

/**
 * The schedule list opened from the home screen goes down from the signage schedules to a
 * playlist's contents and to a content's interactive links (page ranges and their target), and back.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleListTest {

    @Test
    public void schedulesDownToInteractiveLinks() throws Exception {
        HomeUIActivity home = HomeTestSupport.startAtHome();
        // the schedule's first content links its pages 1 to 2 to content 2
        Path schedules = BlTestEnvironment.serverState().resolve("schedules.json");
        // Reads the unedited schedules.json from the sibling data folder and replaces only the
        // first empty interactiveInfo array with one link, mapping "1-2:1" to content 2. It then
        // writes the result into the state folder. The asserts below show this mapping as source
        // pages 1 to 2 and target pages 1 to 1.
        Files.write(schedules, new String(Files.readAllBytes(BlTestEnvironment.serverState().resolveSibling("schedules.json")),
                StandardCharsets.UTF_8).replaceFirst("\"interactiveInfo\": \\[\\]",
                "\"interactiveInfo\": [{\"dstContentId\": 2, \"mapping\": \"1-2:1\"}]").getBytes(StandardCharsets.UTF_8));
        // This must run after the write. Home was started before the edit, so without it the app
        // would keep the old schedules.
        AbstractLogic.getLogic(ScheduleLogic.class).initializeSchedule();

        // A null view is passed, as a tap would hand the button.
        home.onClickScheduleList(null);
        ScheduleListActivity list = next(ScheduleListActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.listView1);
        assertEquals(1, rows.getAdapter().getCount());
        // Tapping the single schedule replaces the rows with its playlist's two contents, under
        // the content-list title.
        rows.performItemClick(null, 0, 0);
        assertEquals(list.getString(R.string.content_list), text(list, R.id.title));
        assertEquals(2, rows.getAdapter().getCount());
        // Tapping the first content, "Product guide", switches the same list to an
        // InteractiveInfoListAdapter holding the injected link.
        rows.performItemClick(null, 0, 0);
        assertEquals("Product guide", text(list, R.id.title));
        assertTrue(rows.getAdapter() instanceof InteractiveInfoListAdapter);
        View link = rows.getAdapter().getView(0, null, rows);
        assertEquals(list.getString(R.string.interactive_page_range, 1, 2), rowText(link, R.id.text_page_range));
        assertEquals("Office photo", rowText(link, R.id.text_content_name));
        assertEquals(list.getString(R.string.interactive_page_range, 1, 1), rowText(link, R.id.text_dst_page_range));

        // Back goes up one level only, to the content list, not to the schedules.
        list.findViewById(R.id.back).performClick();
        assertEquals(list.getString(R.string.content_list), text(list, R.id.title));
    }

    /**
     * Reads a TextView inside a row view built by the adapter rather than one found in the
     * activity.
     */
    private static String rowText(View view, int id) {
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
    }
}

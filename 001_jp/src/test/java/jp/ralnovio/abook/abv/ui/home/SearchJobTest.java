/*
 * Drives the search screen opened from home as a user would. An empty keyword is shown to start
 * nothing. A title search (the default target) then opens the result screen with type 0 and one
 * hit. Going back to a new search shows that the keyword outlives the result and search activities
 * in the history list, until it is cleared through a confirmation dialog. The help screen leads
 * back to search, and a tag search finds the same content by a word that appears in no title. Each
 * screen is built from the intent the previous one sent, through ScreensRun.next.
 */
package jp.ralnovio.abook.abv.ui.home;

import static jp.ralnovio.abook.abv.ui.home.ScreensRun.click;
import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.idle;
import static jp.ralnovio.abook.abv.ui.home.ScreensRun.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.SearchActivity;
import jp.ralnovio.abook.abv.ui.home.activity.SearchHelpActivity;
import jp.ralnovio.abook.abv.ui.home.activity.SearchResultActivity;

/**
 * J10: search from the home screen by keyword (by title as the screen shows checked, then by tag),
 * the results, the search history kept and cleared, and the search help.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    @Test
    public void keywordSearchKeepsHistoryUntilCleared() throws Exception {
        SearchActivity search = ScreensRun.fromHome(R.id.icon_search, SearchActivity.class);

        // an empty keyword searches nothing
        search.onClickSearch(null);
        // idle lets any posted work run, so a late activity start would still show up in the check
        // below.
        idle(500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // Title search is checked by default, before any tap.
        assertEquals(R.id.search_content_title, ((RadioGroup) search.findViewById(R.id.search_target_group)).getCheckedRadioButtonId());
        ((EditText) search.findViewById(R.id.search_text)).setText("guide");
        search.onClickSearch(null);
        SearchResultActivity result = next(SearchResultActivity.class);
        // Type 0 is what the search sends when the title target is checked.
        assertEquals(0, result.getIntent().getIntExtra(SearchActivity.KEY_SEARCH_TYPE, -1));
        ListView results = (ListView) result.findViewById(R.id.search_result_list);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Product guide", ((ContentDto) results.getAdapter().getItem(0)).contentName);
        // The count label shows the number of hits as text.
        assertEquals("1", ((TextView) result.findViewById(R.id.search_count)).getText().toString());

        // back to a new search: the keyword is in the history
        click(result, R.id.btn_search);
        search = next(SearchActivity.class);
        ListView history = (ListView) search.findViewById(R.id.search_history_list);
        // Only one history entry exists, since "guide" is the only non-empty search so far.
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("guide", history.getAdapter().getItem(0));

        click(search, R.id.btn_search_history_clear);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the clear empties the adapter of the list already on screen; the asserted
        // count reads that same adapter.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(0, history.getAdapter().getCount());

        // The help screen has its own search button, which leads back to a new search screen.
        click(search, R.id.btn_search_help);
        SearchHelpActivity help = next(SearchHelpActivity.class);
        click(help, R.id.btn_search);
        search = next(SearchActivity.class);

        // by tag: "pdf" is a tag of the guide, in no title
        click(search, R.id.search_content_tag);
        ((EditText) search.findViewById(R.id.search_text)).setText("pdf");
        search.onClickSearch(null);
        results = (ListView) next(SearchResultActivity.class).findViewById(R.id.search_result_list);
        assertEquals("Product guide", ((ContentDto) results.getAdapter().getItem(0)).contentName);
    }
}

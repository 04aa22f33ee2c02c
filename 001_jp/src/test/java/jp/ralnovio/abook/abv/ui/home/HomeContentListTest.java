package jp.ralnovio.abook.abv.ui.home;

import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.idle;
import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.shownList;
import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.shownNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.ralnovio.abook.abv.launcher.android.ABVApplication;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.view.ABVListDialog;
import jp.ralnovio.abook.abv.ui.common.view.ABVPopupListWindow;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.adapter.ContentListAdapter;
import jp.ralnovio.abook.abv.ui.home.adapter.ContentPanelAdapter;
import jp.ralnovio.abook.abv.ui.home.adapter.ContentThumbnailAdapter;

/**
 * J4: the home screen refreshes its list from the server and shows it (thumbnails, then a list),
 * sorts it, filters favourites, and follows the side menu into a group and a category.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeContentListTest {

    @Test
    public void refreshShowSortFilterAndSideMenu() throws Exception {
        HomeUIActivity home = HomeTestSupport.startAtHome();

        // the refreshed list, as thumbnails (newest delivery first: all three share one date)
        assertTrue(shownList(home) instanceof GridView);
        assertTrue(shownList(home).getAdapter() instanceof ContentThumbnailAdapter);
        assertEquals(3, shownNames(home).size());

        // list mode from the pull-down menu's view-mode buttons
        home.findViewById(R.id.view_mode_list).performClick();
        idle(200);
        assertTrue(shownList(home) instanceof ListView);
        assertTrue(shownList(home).getAdapter() instanceof ContentListAdapter);

        // sort by name in the right side menu
        home.onClickShowSubMenu(home.findViewById(R.id.right_submenu));
        home.findViewById(R.id.sort_1).performClick();
        home.findViewById(R.id.behind_btn).performClick();
        idle(200);
        assertEquals(Arrays.asList("Office photo", "Product guide", "Welcome page"), shownNames(home));

        // a favourite, then only favourites
        home.contentFavoriteFlgChange(2);
        home.onClickShowSubMenu(home.findViewById(R.id.right_submenu));
        ((CheckBox) home.findViewById(R.id.check_favorite)).setChecked(true);
        home.findViewById(R.id.behind_btn).performClick();
        idle(200);
        assertEquals(Arrays.asList("Office photo"), shownNames(home));
        home.onClickShowSubMenu(home.findViewById(R.id.right_submenu));
        ((CheckBox) home.findViewById(R.id.check_favorite)).setChecked(false);
        home.findViewById(R.id.behind_btn).performClick();
        idle(200);

        // side menu: groups, then the child group "Sales" from the group dialog
        home.findViewById(R.id.menu_group).performClick();
        idle(200);
        home.findViewById(R.id.main_title).performClick();
        ABVListDialog groups = (ABVListDialog) ShadowDialog.getLatestDialog();
        ListView groupList = groups.getListView();
        assertEquals("Sales", groupList.getAdapter().getItem(0));
        groupList.performItemClick(groupList.getChildAt(0), 0, 0);
        idle(200);
        assertEquals(Arrays.asList("Welcome page"), shownNames(home));

        // categories: "General", then its child "Manuals" (the dialog opens again one level down)
        home.findViewById(R.id.menu_category).performClick();
        idle(200);
        home.findViewById(R.id.main_title).performClick();
        for (String name : Arrays.asList("General", "Manuals")) {
            ListView categoryList = ((ABVListDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals(name, categoryList.getAdapter().getItem(0));
            categoryList.performItemClick(categoryList.getChildAt(0), 0, 0);
            idle(200);
        }
        assertEquals(Arrays.asList("Product guide"), shownNames(home));

        // my data: the reading history from the my-data menu
        home.findViewById(R.id.menu_mydata).performClick();
        ListView myData = ((ABVPopupListWindow) shadowOf(home.getApplication()).getLatestPopupWindow()).getListView();
        int history = myData.getAdapter().getCount() - 1;
        assertEquals(home.getString(R.string.content_read_history), myData.getAdapter().getItem(history).toString());
        myData.performItemClick(myData.getChildAt(history), history, history);
        idle(200);
        assertEquals("readingdate", ABVApplication.getABVUIDataCache(home).getMyDataSubmenu());
        assertEquals(home.getString(R.string.mydata), ((TextView) home.findViewById(R.id.main_title)).getText().toString());
    }

    @Test
    public void panelOfContentWithoutDeliveryPeriodShowsNone() throws Exception {
        HomeUIActivity home = HomeTestSupport.startAtHome();
        home.findViewById(R.id.view_mode_panel).performClick();
        idle(200);
        AbsListView panels = shownList(home);
        ContentPanelAdapter adapter = (ContentPanelAdapter) panels.getAdapter();
        adapter.getItem(1).deliveryStartDate = null;
        adapter.getItem(1).deliveryEndDate = null;

        // a panel that showed the first content's period is reused for the second
        View panel = adapter.getView(1, adapter.getView(0, null, panels), panels);
        assertEquals("", ((TextView) panel.findViewById(R.id.content_delivery_date)).getText().toString());
    }

    @Test
    public void contentTypesAfterStartingInMyData() throws Exception {
        HomeUIActivity home = HomeTestSupport.startAtHome();
        // my data's first submenu, still selected when the home screen is created again
        home.findViewById(R.id.menu_mydata).performClick();
        ListView myData = ((ABVPopupListWindow) shadowOf(home.getApplication()).getLatestPopupWindow()).getListView();
        myData.performItemClick(myData.getChildAt(0), 0, 0);
        idle(200);
        HomeUIActivity again = Robolectric.buildActivity(HomeUIActivity.class, home.getIntent()).setup().get();
        idle(300);

        // back to the contents: the right side menu lists every content type, all chosen
        again.findViewById(R.id.menu_content).performClick();
        idle(200);
        again.onClickShowSubMenu(again.findViewById(R.id.right_submenu));
        LinearLayout types = (LinearLayout) again.findViewById(R.id.content_type_list_layout);
        assertTrue(types.getChildCount() > 2);
        assertTrue(((CheckBox) types.getChildAt(types.getChildCount() - 1)).isChecked());
    }
}

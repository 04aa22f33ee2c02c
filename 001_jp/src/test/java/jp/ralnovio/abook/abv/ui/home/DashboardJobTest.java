/*
 * Walks the dashboard through one long test. It opens the dashboard from the home menu and checks
 * its group titles and item counts in normal and full mode. It then edits the groups on the spare
 * board and feeds that result back to the dashboard by hand. Last, it places and configures the
 * app widget and checks the widget's title and its stack factory. Each step relies on the state
 * the previous step left, and choices are made by row position, so the order of steps matters.
 */
package jp.ralnovio.abook.abv.ui.home;

import static jp.ralnovio.abook.abv.ui.home.ScreensRun.click;
import static jp.ralnovio.abook.abv.ui.home.ScreensRun.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.DashSpareboard;
import jp.ralnovio.abook.abv.ui.home.activity.DashboardActivity;
import jp.ralnovio.abook.abv.ui.widget.ABVAppWidgetProvider;
import jp.ralnovio.abook.abv.ui.widget.ABVAppWidgetService;
import jp.ralnovio.abook.abv.ui.widget.DashboardWidgetSettingActivity;

/**
 * J11: the dashboard's lists (from the server's dashboard setting) with their contents, a list in
 * full, editing the lists, and the home-screen widget showing one list.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobTest {

    @Test
    public void dashboardListsEditedAndShownInWidget() throws Exception {
        DashboardActivity dashboard = ScreensRun.fromHome(R.id.menu_dashboard, DashboardActivity.class);
        // the server's setting: "new" and category "Manuals" fixed, "recent" and "favorite" offered
        ListView lists = (ListView) dashboard.findViewById(R.id.lv_normal_mode);
        // Group titles in the order given by the server's dashboard setting.
        assertEquals(Arrays.asList("新着", "Manuals", "最近読んだコンテンツ", "お気に入り"), titles(lists));
        // Row views are built with getView and never attached; clicks on them still run the
        // listeners the adapter set.
        View manuals = lists.getAdapter().getView(1, null, lists);
        assertEquals(1, ((GridView) manuals.findViewById(R.id.gv_board_child_list)).getAdapter().getCount());

        // the list in full, and back
        manuals.findViewById(R.id.btn_mode_change).performClick();
        ViewGroup full = (ViewGroup) dashboard.findViewById(R.id.linear_full_mode);
        assertEquals(View.VISIBLE, full.getVisibility());
        assertEquals(View.GONE, lists.getVisibility());
        assertEquals(1, ((GridView) full.findViewById(R.id.gv_board_child_list)).getAdapter().getCount());
        // The full view has its own mode button, which brings the normal list back.
        full.findViewById(R.id.btn_mode_change).performClick();
        assertEquals(View.VISIBLE, lists.getVisibility());

        // editing: "favorite" leaves the dashboard, category "General" joins it
        click(dashboard, R.id.btn_edit);
        Intent spareIntent = ScreensRun.nextIntent();
        DashSpareboard spare = Robolectric.buildActivity(DashSpareboard.class, spareIntent).setup().get();
        ((ViewGroup) spare.findViewById(R.id.list_left)).getChildAt(3).findViewById(R.id.btn_delete).performClick();
        click(spare, R.id.btn_add);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_plus).performClick();
        // The dialog is looked up again after btn_plus, so the category list is read from
        // whichever dialog is now the latest.
        ListView categories = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_category);
        View general = categories.getAdapter().getView(0, null, categories);
        assertEquals("General", ((TextView) general.findViewById(R.id.txt_title)).getText().toString());
        general.findViewById(R.id.rel_cell).performClick();
        click(spare, R.id.btn_close);
        // Closing is expected to finish the spare board with a result code.
        assertTrue(spare.isFinishing());
        // The spare board was built apart from the dashboard, so its result code is handed back by
        // hand with the same intent the dashboard started.
        shadowOf(dashboard).receiveResult(spareIntent, shadowOf(spare).getResultCode(), null);
        HomeTestSupport.idle(300);
        // After the result is handled, General takes the fourth place.
        assertEquals(Arrays.asList("新着", "Manuals", "最近読んだコンテンツ", "General"), titles(lists));

        // the widget placed on the home screen and set to show "Manuals"
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // createWidget binds a new widget id to the provider with this layout.
        int widgetId = shadowOf(widgets).createWidget(ABVAppWidgetProvider.class, R.layout.dashboard_widget_main);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The configure activity reads the widget id from the intent, as it would when a launcher
        // places the widget.
        DashboardWidgetSettingActivity setting = Robolectric.buildActivity(DashboardWidgetSettingActivity.class, configure)
                .setup().get();
        ListView choices = (ListView) setting.findViewById(R.id.list_dashboard);
        // Position 1 is expected to be Manuals; the title check below confirms it.
        choices.getAdapter().getView(1, null, choices).performClick();
        click(setting, R.id.btn_select);
        // RESULT_OK is the result that tells a widget host the configuration was accepted.
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        HomeTestSupport.idle(300);
        // The view shows the widget as the provider last updated it.
        View widget = shadowOf(widgets).getViewFor(widgetId);
        assertEquals("Manuals", ((TextView) widget.findViewById(R.id.txt_dashboard_title)).getText().toString());
        // the widget's stack shows the list's contents
        RemoteViewsService.RemoteViewsFactory stack = Robolectric.buildService(ABVAppWidgetService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // onCreate is called before getCount, in the order a widget host uses.
        stack.onCreate();
        assertEquals(1, stack.getCount());
        // apply inflates the remote item view with the setting activity as its context and no
        // parent.
        View item = stack.getViewAt(0).apply(setting, null);
        assertEquals("Product guide", ((TextView) item.findViewById(R.id.content_name)).getText().toString());
    }

    /**
     * Builds each row fresh through getView and collects its group title in adapter order.
     */
    private static List<String> titles(ListView lists) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < lists.getAdapter().getCount(); i++) {
            View row = lists.getAdapter().getView(i, null, lists);
            titles.add(((TextView) row.findViewById(R.id.txt_board_group_title)).getText().toString());
        }
        return titles;
    }
}

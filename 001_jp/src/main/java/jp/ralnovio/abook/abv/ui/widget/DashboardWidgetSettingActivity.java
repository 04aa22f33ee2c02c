/*
 * Settings screen for one dashboard widget. It lists the dashboard lists stored in the "dashboard"
 * preferences, lets the user pick one, and saves that choice under the widget's id in
 * "dashboardwidget". Saving commits the choice, broadcasts SETTING_ACTION so the provider redraws
 * every widget and their factories reload, and returns the id with RESULT_OK. The auto update
 * toggle is stored separately, as soon as it changes, and is read later by the provider's
 * onUpdate.
 */
package jp.ralnovio.abook.abv.ui.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;

import jp.ralnovio.abook.abv.bl.acms.type.LoginStatus;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.dto.DashBoardListDto;
import jp.ralnovio.abook.abv.bl.dto.MemberInfoDto;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;

public class DashboardWidgetSettingActivity extends Activity {

    private final String TAG = "DashboardWidgetSetting";
    ArrayList<DashBoardListDto> leftArrayList;
    ListView lvDashboard;
    DashboardWidgetListAdapter listAdapter;
    SharedPreferences dashboardPref;
    SharedPreferences widgetPref;
    SharedPreferences.Editor widgetEditor;
    ToggleButton tbtnUpdate;

    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent has no widget id extra; it is the
     * suffix of every per-widget key written here.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Logger.i(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dashboard_widget_setting);

        //  Read the AppWidgetId.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        dashboardPref = getSharedPreferences("dashboard", Context.MODE_PRIVATE);
        // Number of saved dashboard lists; entries are stored under keys numbered 0 to total-1.
        int total = dashboardPref.getInt("total", 0);
        widgetPref = getSharedPreferences("dashboardwidget", Context.MODE_PRIVATE);
        widgetEditor = widgetPref.edit();

        MemberInfoDto memberInfo = ABVDataCache.getInstance().getMemberInfo();
        // Logged-in users and reader mode may pick only when at least one dashboard list exists;
        // otherwise a toast explains why and the screen closes.
        if ((memberInfo!=null && memberInfo.loginStatus == LoginStatus.LoggedIn.statusCode()) ||
                ABVEnvironment.getInstance().isReader) {
            if (total == 0) {
                ABVToastUtil.showMakeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.dash_nolistinfo), Toast.LENGTH_LONG);

                finish();
            }

        } else {
            ABVToastUtil.showMakeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.dash_logininfo), Toast.LENGTH_LONG);

            finish();
        }

        leftArrayList = new ArrayList<>();

        lvDashboard = (ListView) findViewById(R.id.list_dashboard);
        tbtnUpdate = (ToggleButton) findViewById(R.id.tbtn_update);

        boolean autoUpdate = widgetPref.getBoolean("autoUpdate", false);
        // autoUpdate is one flag shared by all widgets, not keyed by widget id.
        tbtnUpdate.setChecked(autoUpdate);


        // setList must run first, because setDashboardList hands the filled list to the adapter.
        setList();
        setDashboardList();


        Logger.d(TAG, "mAppWidgetId : " + mAppWidgetId);


        //    1.1 Select Button Tasks.
        Button btnSelect = (Button) findViewById(R.id.btn_select);      //	Click, if the select button.
        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = DashboardWidgetSettingActivity.this;

                DashBoardListDto selectedList = listAdapter.getCheckedList();

                // With no row selected, the tap does nothing and the screen stays open.
                if (selectedList == null)
                    return;

                widgetEditor.putInt("widgetListId" + mAppWidgetId, selectedList.listId);
                widgetEditor.putString("widgetListName" + mAppWidgetId, selectedList.listName);
                widgetEditor.putString("widgetListItem" + mAppWidgetId, selectedList.item);

                Logger.d(TAG, "widgetListId : " + selectedList.listId);
                Logger.d(TAG, "widgetListName : " + selectedList.listName);
                Logger.d(TAG, "widgetListItem : " + selectedList.item);

                // Read only for the log line; the toggle has already stored its own value.
                boolean isAutoUpdate = widgetPref.getBoolean("autoUpdate", false);

                Logger.d(TAG, "autoUpdate : " + isAutoUpdate);

                widgetEditor.putInt("settingWidgetId", mAppWidgetId);
                // Committed before the broadcast so that the provider and the factory find the new
                // choice when they handle it; settingWidgetId records the last widget configured.
                widgetEditor.commit();


                // update broadcast
                Intent refreshIntent = new Intent();
                refreshIntent.setAction(ABVAppWidgetProvider.SETTING_ACTION);
                refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                // SETTING_ACTION redraws every widget, not only this one, and clears any refresh
                // indicator.
                context.sendBroadcast(refreshIntent);

                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                // The widget id is returned with RESULT_OK for a caller that started this screen
                // for a result.
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });

        tbtnUpdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean ischecked) {

                // Each change is committed at once, so it stays saved even if the user then
                // cancels.
                if (ischecked)
                    widgetEditor.putBoolean("autoUpdate", true);
                else
                    widgetEditor.putBoolean("autoUpdate", false);

                widgetEditor.commit();
            }
        });

        //    1.2 Cancel Button Tasks.
        View btnCancel = findViewById(R.id.btn_cancel);      //	Click, when cancelling the event button.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without a result or broadcast; only a changed auto update flag remains
                // stored.
                finish();
            }
        });

    }

    /**
     * Builds the dashboard list, marking the entry saved for this widget as checked.
     **/
    private void setList() {

        // The saved name and item identify the widget's current list; an unconfigured widget uses
        // the defaults given here.
        String widgetListName = widgetPref.getString("widgetListName" + mAppWidgetId, "");
        String widgetListItem = widgetPref.getString("widgetListItem" + mAppWidgetId, "");

        // Rebuilds one entry per stored index; for example, a total of 3 reads boardListName0 to
        // boardListName2.
        for (int loop = 0; loop < dashboardPref.getInt("total", 0); loop++) {

            DashBoardListDto listDto = new DashBoardListDto();

            listDto.listId = dashboardPref.getInt("boardListId" + loop, 0);
            listDto.listName = dashboardPref.getString("boardListName" + loop, null);
            listDto.item = dashboardPref.getString("boardListItem" + loop, null);

            // An entry counts as the current list only when both name and item equal the saved
            // ones; if several match, the adapter selects the first.
            if (listDto.listName.equals(widgetListName) && listDto.item.equals(widgetListItem))
                listDto.checked = true;

            leftArrayList.add(listDto);
        }

    }

    /* Viewing widget shown in list. */
    private void setDashboardList() {
        listAdapter = new DashboardWidgetListAdapter(this,
                R.layout.dashboard_widget_menu_render, leftArrayList);

        lvDashboard.setAdapter(listAdapter);

        // The adapter tracks the selection itself through its row click listener.
        lvDashboard.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    }

}

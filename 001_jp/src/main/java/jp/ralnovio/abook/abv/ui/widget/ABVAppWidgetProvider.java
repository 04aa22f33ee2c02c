/*
 * Draws the home-screen dashboard widgets and drives their content refresh. Every redraw goes
 * through updateAllAppWidget, which rebuilds each widget's RemoteViews from the list choice saved
 * per widget id in the "dashboardwidget" preferences, then tells the stack views to reload so each
 * StackRemoteViewsFactory refetches its rows. A refresh broadcast first shows a progress indicator
 * and starts the ContentRefresher; a background poll then redraws once the refresher is idle. The
 * contentRefresher field is filled in onReceive before super.onReceive, so onUpdate and the
 * refresh helpers depend on a broadcast having arrived first.
 */
package jp.ralnovio.abook.abv.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import jp.ralnovio.abook.abv.bl.acms.type.LoginStatus;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.download.ContentRefresher;
import jp.ralnovio.abook.abv.bl.dto.DashBoardListDto;
import jp.ralnovio.abook.abv.bl.dto.MemberInfoDto;
import jp.ralnovio.abook.abv.cl.environment.NetworkAdapter;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.helper.DashBoardContentListHelper;

/**
 * The widget's AppWidgetProvider.
 */
public class ABVAppWidgetProvider extends AppWidgetProvider {

    /**
     * Broadcast sent by each widget's refresh button; onReceive handles it by itself, without help
     * from the base class.
     */
    public static final String WIDGET_REFRESH_ACTION  =  "jp.ralnovio.abook.abv.launcher.android.ABVAppWidgetProvider.WIDGETREFRESH";
    /**
     * Sent by the settings screen after a list is saved, to redraw every widget without fetching
     * content.
     */
    public static final String SETTING_ACTION  =  "jp.ralnovio.abook.abv.launcher.android.ABVAppWidgetProvider.SETTING";

    private static final String TAG  =  "AppWidgetProvider";

    // Taken when a broadcast arrives: the host (Robolectric) builds manifest receivers before the
    // application's start has filled ABVEnvironment, which the refresher's singletons read once.
    private ContentRefresher contentRefresher;

    @Override
    public void onReceive(Context context, Intent intent) {
        contentRefresher = ContentRefresher.getInstance();

        // A settings change only needs a redraw with the refresh button showing, so isRefresh is
        // false.
        if(intent.getAction().equals(SETTING_ACTION)){
            updateAllAppWidget(context, false);
        }else if (intent.getAction().equals(WIDGET_REFRESH_ACTION)) {
            // The progress indicator is shown first. When isReader is set or there is no network,
            // the second redraw puts the button back at once, and the method returns before
            // super.onReceive, which has no use for this custom action.
            updateAllAppWidget(context, true);
            if(ABVEnvironment.getInstance().isReader||!NetworkAdapter.getInstance().isNetworkConnected()){
                updateAllAppWidget(context, false);
                return;
            }
            // Refresh is started, then checkRefresh polls on another thread and redraws when it
            // finishes; both use the contentRefresher taken above.
            refreshContents(context);
            checkRefresh(context);
        }
        // Standard widget broadcasts reach onUpdate through here, after contentRefresher has been
        // set.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Widgets are drawn first so they show the saved list even when no fetch follows. Content
        // is fetched only when auto update is on, isReader is not set and the network is up; the
        // autoUpdate flag is written by the settings toggle.
        updateAllAppWidget(context, appWidgetManager, appWidgetIds, false);

        SharedPreferences settingPref = context.getSharedPreferences("dashboardwidget", Context.MODE_PRIVATE);
        boolean autoUpdate = settingPref.getBoolean("autoUpdate", false);

        if (!ABVEnvironment.getInstance().isReader && autoUpdate && NetworkAdapter.getInstance().isNetworkConnected()) {

            refreshContents(context);

        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Redraws every instance of this provider, looking the ids up from the manager rather than
     * taking them from a broadcast.
     */
    private void updateAllAppWidget(Context context, boolean isRefresh){
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, ABVAppWidgetProvider.class);
        updateAllAppWidget(context, AppWidgetManager.getInstance(context), mgr.getAppWidgetIds(cn), isRefresh);
    }

    private void updateAllAppWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean isRefresh){

        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, isRefresh);
        }
        // Makes each widget's factory run onDataSetChanged, so the rows are reloaded from the
        // saved choice and the database, not only the frame around them.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.stack_view);
    }

    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean isRefresh) {

        Intent serviceIntent = new Intent(context, ABVAppWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent equality ignores extras, so the widget id is folded into the data URI; without it
        // every widget would share one remote adapter and show the same list.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.dashboard_widget_main);

        //	1. set Button Tasks.
        MemberInfoDto memberInfo = ABVDataCache.getInstance().getMemberInfo();
        //	Check for logged-in status.
        if ((memberInfo != null && memberInfo.loginStatus == LoginStatus.LoggedIn.statusCode()) ||
                ABVEnvironment.getInstance().isReader) {

            // Logged-in users and reader mode get the full widget; everyone else sees only the
            // login message, with no buttons wired.
            rv.setViewVisibility(R.id.linear_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.tv_logininfo, View.GONE);

            SharedPreferences settingPref = context.getSharedPreferences("dashboardwidget", Context.MODE_PRIVATE);

            DashBoardListDto dashboardDto = new DashBoardListDto();
            // Per-widget keys end in the widget id, so widget 7 reads "widgetListId7". Until the
            // settings screen saves a choice, these reads return 0 and null.
            dashboardDto.listId = settingPref.getInt("widgetListId" + appWidgetId, 0);
            dashboardDto.listName = settingPref.getString("widgetListName" + appWidgetId, null);
            dashboardDto.item = settingPref.getString("widgetListItem" + appWidgetId, null);

            String title = DashBoardContentListHelper.convertListTitle(context, dashboardDto);

            rv.setTextViewText(R.id.txt_dashboard_title, title);

            rv.setRemoteAdapter(R.id.stack_view, serviceIntent);

            rv.setEmptyView(R.id.stack_view, R.id.empty_view);

            Intent clickIntent = new Intent(context, HomeUIActivity.class);
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The widget id is the request code, so each widget keeps its own PendingIntent;
            // FLAG_UPDATE_CURRENT replaces the extras of an existing one.
            PendingIntent clickPendingIntent = PendingIntent.getActivity(context, appWidgetId,
                    clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Template for row clicks; the factory adds the widgetContentId fill-in intent for the
            // tapped item.
            rv.setPendingIntentTemplate(R.id.stack_view, clickPendingIntent);

            Intent settingIntent = new Intent(context, DashboardWidgetSettingActivity.class);
            settingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            PendingIntent pendingSettingIntent = PendingIntent.getActivity(context, appWidgetId, settingIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.btn_setting, pendingSettingIntent);


            Intent refreshIntent = new Intent(WIDGET_REFRESH_ACTION);
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, refreshIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.btn_refresh, pendingIntent);


            // The progress indicator and the refresh button swap places, so refresh cannot be
            // tapped again until a redraw with isRefresh false.
            if (isRefresh) {
                rv.setViewVisibility(R.id.progress_refresh, View.VISIBLE);
                rv.setViewVisibility(R.id.btn_refresh, View.GONE);
            } else {
                rv.setViewVisibility(R.id.progress_refresh, View.GONE);
                rv.setViewVisibility(R.id.btn_refresh, View.VISIBLE);
            }
        }
        else {

            rv.setViewVisibility(R.id.linear_widget, View.GONE);
            rv.setViewVisibility(R.id.tv_logininfo, View.VISIBLE);
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /**
     * Starts a content list refresh unless one is already running. It is synchronized with
     * checkRefresh on this instance, and failures are only logged, leaving the widget as drawn.
     */
    public synchronized void refreshContents(Context context) {

        try {
            if(!contentRefresher.isRefreshing()) {
                contentRefresher.refreshContentList(null);
            }
        } catch (Exception e) {
            Logger.d(TAG, "refreshContents error : " + e.toString());
        }
    }

    public synchronized void checkRefresh(final Context context) {

        // Polls every 500 ms off the calling thread until the refresher is idle, then redraws with
        // the refresh button back. If the refresh has already ended, the redraw follows the first
        // check.
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    while (contentRefresher.isRefreshing()) {
                        Thread.sleep(500);
                    }
                    updateAllAppWidget(context,false);
                } catch (Exception e) {
                    Logger.e(TAG, e.toString());
                }
            }
        });
    }

}

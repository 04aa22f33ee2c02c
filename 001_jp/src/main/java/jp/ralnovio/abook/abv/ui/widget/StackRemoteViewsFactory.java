/*
 * Supplies the rows of one widget's stack view. On creation and on each data change it reads the
 * list saved for its widget id, checks that the list still exists in the dashboard preferences,
 * and loads the matching contents from ContentDao. Each row shows a content name and a resized
 * thumbnail, and carries the content id as a fill-in intent for the provider's click template.
 */
package jp.ralnovio.abook.abv.ui.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.DashBoardListDto;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.launcher.android.R;

class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private List<ContentDto> listContent = new ArrayList<>();
    private int appWidgetId;
    private Context mContext;

    public StackRemoteViewsFactory(Context context, Intent intent) {

        // The widget id comes from the service intent that the provider built for each widget.
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        this.mContext = context;

    }

    public void onCreate() {

        setContentList();
    }

    @Override
    public void onDataSetChanged() {

        // Triggered by the provider's notifyAppWidgetViewDataChanged after any redraw, so a new
        // choice or refreshed content shows up.
        setContentList();
    }

    private void setContentList() {

        SharedPreferences listPref = mContext.getSharedPreferences("dashboardwidget", Context.MODE_PRIVATE);
        DashBoardListDto dashboardDto = new DashBoardListDto();

        dashboardDto.listId = listPref.getInt("widgetListId" + appWidgetId, 0);
        dashboardDto.listName = listPref.getString("widgetListName" + appWidgetId, null);
        dashboardDto.item = listPref.getString("widgetListItem" + appWidgetId, null);

        ContentDao contentDao = AbstractDao.getDao(ContentDao.class);

        // An unconfigured widget, or one whose list was removed from the dashboard, gets an empty
        // list, so the provider's empty view is shown.
        if(dashboardDto.item == null || isExistWidgetList(mContext, appWidgetId) == false){
            listContent = new ArrayList<>();
            return;
        }

        // Fixed lists are capped at 20 items, while group, genre and myfolder lists use the saved
        // listId instead. An unknown item leaves the previous contents in place.
        if (dashboardDto.item.equals("new")) {
            //  NEW
            listContent = contentDao.getNewContents(20);
        } else if (dashboardDto.item.equals("recent")) {
            //  RECENT
            listContent = contentDao.getReadingDateContents(20);
        } else if (dashboardDto.item.equals("most_viewed")) {
            //  MOST_VIEWED
            listContent = contentDao.getMostviewedContents(20);
        } else if (dashboardDto.item.equals("update")) {
            //  UPDATE
            listContent = contentDao.getUpdateContents(20);
        } else if (dashboardDto.item.equals("favorite")) {
            //  FAVORITE
            listContent = contentDao.getFavoriteContents(20);
        } else if (dashboardDto.item.equals("group")) {
            //  GROUP
            listContent = contentDao.getGroupContents(dashboardDto.listId);
        } else if (dashboardDto.item.equals("genre") || dashboardDto.item.equals("genre_specify")) {
            //  GENRE
            listContent = contentDao.getCategoryContents(dashboardDto.listId);
        } else if (dashboardDto.item.equals("myfolder")) {
            //  MYFOLDER
            listContent = contentDao.getMyFolderContents(dashboardDto.listId);
        }

    }

    /**
     * A saved listId of 0 is matched by item name, otherwise by id. For example, saved 0 with item
     * "favorite" passes when any entry's item is "favorite", while saved 12 passes only if some
     * entry has boardListId 12.
     */
    private boolean isExistWidgetList(Context context, int appWidgetId){

        SharedPreferences listPref = context.getSharedPreferences("dashboardwidget", Context.MODE_PRIVATE);
        int widgetListId = listPref.getInt("widgetListId" + appWidgetId, 0);
        String widgetItem = listPref.getString("widgetListItem" + appWidgetId, null);

        SharedPreferences pref = context.getSharedPreferences("dashboard", Context.MODE_PRIVATE);

        for (int boardListPosition = 0; boardListPosition < pref.getInt("total", 0); boardListPosition++) {

            DashBoardListDto dto = new DashBoardListDto();

            dto.listId = pref.getInt("boardListId" + boardListPosition, 0);
            dto.listName = pref.getString("boardListName" + boardListPosition, null);
            dto.item = pref.getString("boardListItem" + boardListPosition, null);

            if(widgetListId == 0){
                if(dto.item != null && dto.item.equals(widgetItem))
                    return true;

            } else if(dto.listId == widgetListId){
                return true;
            }

        }

        return false;
    }

    @Override
    public void onDestroy() {
        // Drops the loaded rows when the host unbinds this factory.
        listContent.clear();
    }

    @Override
    public int getCount() {
        return listContent.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {

        // Out-of-range positions return null; with 3 rows, position 3 fails because 3 < 4.
        if (getCount() < position +1)
            return null;

        RemoteViews mView = new RemoteViews(mContext.getPackageName(), R.layout.item_dashboard_widget);
        ContentDto contentDto = listContent.get(position);

        mView.setTextViewText(R.id.content_name, contentDto.contentName);

        int width = mContext.getResources().getDimensionPixelSize(R.dimen.content_panel_image_size_width);
        int height = mContext.getResources().getDimensionPixelSize(R.dimen.content_panel_image_size_height);

        // The thumbnail is scaled to the panel size in RGB_565, which uses half the memory of
        // ARGB_8888.
        Bitmap src = BitmapUtil.getResizedBitmap(contentDto.thumbnailNormalPath, width, height, Bitmap.Config.RGB_565);

        mView.setImageViewBitmap(R.id.content_thumbnail, src);

        Bundle extras = new Bundle();
        extras.putLong("widgetContentId", contentDto.contentId);
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        // Only the thumbnail is clickable; its fill-in intent merges with the provider's template
        // that opens HomeUIActivity.
        mView.setOnClickFillInIntent(R.id.content_thumbnail, fillInIntent);

        return mView;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}

/*
 * Builds the home-screen list of reading history, bookmarks or memos as an expandable list, with
 * one group per content and that content's entries as its children. getContentList creates the
 * header, list view and adapter, and fills groupContents and childData through
 * setContentMydDataList. refreshList, the edit-mode methods and both delete paths then work on
 * those same two lists, which must stay aligned by index. Most public methods use mAdapter and the
 * views that getContentList sets up, so it must run first. A deletion removes the stored record
 * first, then the list entry, and drops a group once it has no children left.
 */
package jp.ralnovio.abook.abv.ui.home.helper;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.type.ContentSortingType;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.SortDirection;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentMemoDao;
import jp.ralnovio.abook.abv.bl.dto.MydataDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.BookmarkLogic;
import jp.ralnovio.abook.abv.bl.logic.MyDataLogic;
import jp.ralnovio.abook.abv.launcher.android.ABVApplication;
import jp.ralnovio.abook.abv.launcher.android.ABVUIDataCache;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.adapter.ContentMyDataAdapter;

public class MyDataHelper extends AbstractContentListHelper {
    private static final String TAG = "MyDataHelper";

    private MyDataLogic myDataLogic;
    private ContentMemoDao contentMemoDao;
    private BookmarkLogic bookmarkLogic;

    /** 選択中のサブメニュー種別 */
    private String mSelectedSubMenuType;
    /**
     * Group rows, one per distinct contentId; index i here belongs to index i of childData, and
     * both delete paths remove from the two lists at the same index.
     */
    List<MydataDto> groupContents;
    /**
     * Children of each group: the entries MyDataLogic.getMyDataList returns for that group's
     * contentId, in group order.
     */
    List<List<MydataDto>> childData;

    private ExpandableListView child;
    private TextView readingCountText;
    private LinearLayout nodataLayout;
    private ContentMyDataAdapter mAdapter;

    public MyDataHelper(HomeUIActivity appActivity, String selectedSubMenuType) {
        super(appActivity);

        myDataLogic = AbstractLogic.getLogic(MyDataLogic.class);
        contentMemoDao = AbstractDao.getDao(ContentMemoDao.class);
        bookmarkLogic = AbstractLogic.getLogic(BookmarkLogic.class);

        // Compared with "bookmark", "memo" and "readingdate" through equals, so it must not be
        // null; any value other than bookmark or memo gets the reading-history icon and title.
        mSelectedSubMenuType = selectedSubMenuType;
    }

    //最終閲覧日/ブックマーク/メモ表示ヘルパークラス

    /**
     * 最終閲覧日/ブックマーク/メモの表示Listener
     */
    private ContentMyDataAdapter.OnMyDataTransferListener mOnMyDataTransferListener = new ContentMyDataAdapter.OnMyDataTransferListener() {
        @Override
        public void onMyDataRunTransfer(long contentId, int pageNum) {
            //移動
            mAppActivity.startContentViewActivity(contentId, pageNum);
        }

        @Override
        public void onMyDataRemoveTransfer(MydataDto removeFile, int groupposition, int childPosition) {
            // The adapter passes the entry's current group and child positions, which removeMyData
            // uses directly as indexes.
            removeMyData(removeFile, groupposition, childPosition);
        }
    };

    @Override
    public void refreshList() {
        if (mAdapter != null) {
            Logger.d(TAG, "refreshList");
            // Reloads both lists, then hands them to the adapter again, because
            // setContentMydDataList may replace groupContents with a new list object.
            setContentMydDataList();
            mAdapter.setItem(groupContents, childData);

            //展開状態を維持
            for (int j = 0; j < groupContents.size(); j++) {
                child.expandGroup(j);
            }
        }
    }

    /* (非 Javadoc)
     * @see jp.ralnovio.abook.abv.ui.home.helper.AbstractContentListHelper#getContentList()
     */
    @Override
    public ViewGroup getContentList() {
        Logger.i(TAG, "getMyData: mSelectedSubMenuType=" + mSelectedSubMenuType + " contentLocationType="
                + ABVApplication.getABVUIDataCache(mAppActivity).getContentLocationType());

        LinearLayout contentLayout = new LinearLayout(mAppActivity.getApplicationContext());
        contentLayout.setPadding(20, 10, 15, 15);
        child = new ExpandableListView(mAppActivity);

        //グループアイコンを非表示
        child.setGroupIndicator(null);

        LayoutInflater inflater = (LayoutInflater) mAppActivity.getApplication().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        LinearLayout mydataTitleLayout = (LinearLayout) inflater.inflate(R.layout.ac_content_mydata_title, null);

        ImageButton myDateIcon = (ImageButton) mydataTitleLayout.findViewById(R.id.mydata_title_image);
        TextView myDataTitle = (TextView) mydataTitleLayout.findViewById(R.id.mydata_title_text);
        readingCountText = (TextView) mydataTitleLayout.findViewById(R.id.reading_count_text);
        nodataLayout = (LinearLayout) mydataTitleLayout.findViewById(R.id.linear_nomydata);

        String title = "";
        // The submenu type picks the header icon and title; anything but bookmark or memo falls
        // through to reading history.
        if (mSelectedSubMenuType.equals("bookmark")) {
            myDateIcon.setBackgroundResource(R.drawable.icon_mydata_bookmark);
            title = mAppActivity.getResources().getString(R.string.bookmark);
        } else if (mSelectedSubMenuType.equals("memo")) {
            myDateIcon.setBackgroundResource(R.drawable.icon_mydata_memo);
            title = mAppActivity.getResources().getString(R.string.memo);
        } else {
            myDateIcon.setBackgroundResource(R.drawable.icon_mydata_history);
            title = mAppActivity.getResources().getString(R.string.content_read_history);
        }

        myDataTitle.setText(title);
        // The title row is added as a list header, so it scrolls with the entries and holds the
        // count text and the no-data view.
        child.addHeaderView(mydataTitleLayout);

        setContentMydDataList();
        mAdapter = new ContentMyDataAdapter(mAppActivity,
                R.layout.item_content_mydata_render, groupContents, childData, mSelectedSubMenuType);
        mAdapter.setMyDataTransferListener(mOnMyDataTransferListener);
        child.setAdapter(mAdapter);

        // 表示日付が無い場合は表示しない。
        setNoDataLayoutVisibility();

        // 項目が無い場合は以下の処理を行わずに終了
        if (mAdapter == null) {
            contentLayout.addView(mydataTitleLayout);
            return contentLayout;
        }

        // グループをすべて展開状態にする
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            child.expandGroup(i);
        }

        child.setScrollingCacheEnabled(false);
        child.setDrawSelectorOnTop(true);

        // グループを閉じないようにする
        child.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // 常にtrueを返す
                return true;
            }
        });


        contentLayout.addView(child, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return contentLayout;
    }

    /**
     * コンテンツリストデータをセットする
     */
    private void setContentMydDataList() {
        ABVUIDataCache uiDataCache = ABVApplication.getABVUIDataCache(mAppActivity);
        // The one stored sort condition yields both the sorting type and the direction through the
        // inherited converters.
        final int sortType = uiDataCache.getSortCondition();
        final String[] contentType;
        // The content-type filter is chosen by the submenu stored in the UI cache: reading history
        // uses the general filter, the other tabs use the my-data filter.
        if ("readingdate".equals(uiDataCache.getMyDataSubmenu())) {
            contentType = convertContentType(uiDataCache.getContentTypes());
        } else {
            contentType = convertContentType(uiDataCache.getContentTypesForMyData());
        }
        final ContentSortingType sortingType = convertSortType(sortType);
        final SortDirection sortDirection = getSortDirection(sortType);
        List<MydataDto> myDataList = myDataLogic.getAllMyDataList(mSelectedSubMenuType, sortingType, sortDirection, contentType);

        // Cleared rather than recreated, so the list object the adapter already holds sees the
        // reload.
        if (childData == null) {
            childData = new ArrayList<>();
        } else {
            childData.clear();
        }

        if (groupContents == null) {
            groupContents = new ArrayList<>();
        } else {
            groupContents.clear();
        }

        // Keeps only the first entry of each contentId in fetch order: ids 5, 7, 5 give groups 5
        // and 7. The nested scan costs time quadratic in the number of entries.
        List<MydataDto> distinctList = new ArrayList<>();
        for (MydataDto all : myDataList) {
            boolean isSameContentId = false;
            for (MydataDto distict : distinctList) {
                if (distict.contentId == all.contentId) {
                    isSameContentId = true;
                    break;
                }
            }
            if (!isSameContentId) {
                distinctList.add(all);
            }
        }

        // お気に入りコンテンツのみ表示
        if (uiDataCache.getFavoriteFlag()) {
            for (MydataDto mydataDtoAll : distinctList) {
                if (mydataDtoAll.favoriteFlg) {
                    groupContents.add(mydataDtoAll);
                }
            }
        } else {
            // Here groupContents becomes distinctList itself, a new object on every load, which is
            // why refreshList passes the lists to the adapter again.
            groupContents = distinctList;
        }

        //// 作成済みのlistを破棄し、あらたに作成 ////
        for (MydataDto group : groupContents) {
            childData.add(myDataLogic.getMyDataList(mSelectedSubMenuType, group.contentId));
        }
    }

    /**
     * 最終閲覧日/ブックマーク/メモの編集モード
     */
    public void setEditMode(boolean flag) {
        // Leaving edit mode also clears every selection, so no stale check marks survive into the
        // next edit session.
        mAdapter.isEditMode = flag;
        if (!flag) {
            allCheck(false);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 対象データのeditFlgをすべてセット
     */
    public void allCheck(boolean flag) {
        // Only child entries carry editFlg; groups have no flag of their own here.
        for (List<MydataDto> item : childData) {
            for (MydataDto dto : item) dto.editFlg = flag;
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * True when no child entry is checked, and also when childData is null or empty.
     */
    public boolean ischeckedListEmpty() {
        if (childData != null && !childData.isEmpty()) {
            for (List<MydataDto> item : childData) {
                for (MydataDto dto : item) {
                    if (dto.editFlg) return false;
                }
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * 最終閲覧日/ブックマーク/メモタブ編集中に選択したものを削除する
     */
    public void selectedCheckListRemove() {
        // Runs from the last group down, so removing group i does not shift the groups still to
        // visit: with groups 0 to 2, emptying group 1 removes it and the loop goes on to group 0
        // at its old index.
        for (int i = childData.size() - 1; i >= 0; i--) {
            Iterator<MydataDto> it = childData.get(i).iterator();
            while (it.hasNext()) {
                MydataDto dto = it.next();
                if (dto.editFlg) {
                    // 削除
                    removeRealData(dto);

                    // リストから削除
                    it.remove();

                    // リストサイズが0の場合はグループも削除
                    if (childData.get(i).size() == 0) {
                        groupContents.remove(i);
                        childData.remove(i);
                    }
                }
            }
        }

        mAdapter.notifyDataSetChanged();

        // 表示日付が無い場合は表示しない。
        setNoDataLayoutVisibility();
    }

    private void removeRealData(MydataDto dto) {
        // The entry's item string picks the store: a memo is deleted by contentId, page and
        // memoId, a bookmark by contentId and page, and anything else by contentId alone as a
        // reading date, followed by a long toast.
        if (dto.item.equals("memo")) {
            contentMemoDao.deleteMemo(dto.contentId, dto.pageNum, dto.memoId);
        } else if (dto.item.equals("bookmark")) {
            bookmarkLogic.deleteContentBookmark(dto.contentId, dto.pageNum);
        } else {
            myDataLogic.removeReadingDate(dto.contentId);
            ABVToastUtil.showMakeText(mAppActivity, mAppActivity.getResources().getString(R.string.remove_redaigdate_info), Toast.LENGTH_LONG);
        }
    }

    /**
     * Both positions must be valid current indexes into childData; the stored record is deleted
     * before the in-memory lists change.
     */
    private void removeMyData(MydataDto removeFile, int groupposition, int childPosition) {
        final MydataDto dto = removeFile;

        // 削除
        removeRealData(dto);

        // リストから削除
        childData.get(groupposition).remove(childPosition);

        // リストサイズが0の場合はグループも削除
        if (childData.get(groupposition).size() == 0) {
            groupContents.remove(groupposition);
            childData.remove(groupposition);
        }

        mAdapter.notifyDataSetChanged();

        // 表示日付が無い場合は表示しない。
        setNoDataLayoutVisibility();
    }

    /**
     * 表示日付が無い場合は表示しない。
     */
    private void setNoDataLayoutVisibility() {
        // The reading count shows only on the reading-history tab with at least one group; a null
        // or empty list hides it and shows the no-data view instead.
        if (groupContents != null && groupContents.size() > 0) {
            if (mSelectedSubMenuType.equals("readingdate")) {
                readingCountText.setVisibility(View.VISIBLE);
            } else {
                readingCountText.setVisibility(View.GONE);
            }
            nodataLayout.setVisibility(View.GONE);
        } else {
            readingCountText.setVisibility(View.GONE);
            nodataLayout.setVisibility(View.VISIBLE);
        }
    }

}

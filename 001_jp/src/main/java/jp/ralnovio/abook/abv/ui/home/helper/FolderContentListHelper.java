/*
 * Browses content by folder hierarchy. A FolderDto stack, shared through the application UI data
 * cache, holds the path from the root to the folder being shown, and each level has a breadcrumb
 * button. Pushing or popping changes the stack and the breadcrumbs together, then reloads the
 * list. The list comes from findContentList for the folder on top of the stack, using the cached
 * sort and type settings.
 */
package jp.ralnovio.abook.abv.ui.home.helper;

import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.type.ContentSortingType;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.SortDirection;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.FolderDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.FolderDto;
import jp.ralnovio.abook.abv.launcher.android.ABVApplication;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.vo.ContentMyList;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;

public class FolderContentListHelper extends HierarchyContentListHelper<FolderDto> {
    private static final String TAG = FolderContentListHelper.class.getSimpleName();

    private FolderDao folderDao;

    public FolderContentListHelper(HomeUIActivity ui) {
        super(ui);

        folderDao = AbstractDao.getDao(FolderDao.class);

        // Reuses the cached stack so the opened path carries over to a new helper, and rebuilds
        // its breadcrumbs with levels 1..n to match stack positions.
        stack = ABVApplication.getABVUIDataCache(mAppActivity).folderStack;
        for (int i = 0; i < stack.size(); i++) {
            addBreadCrumbs(stack.get(i).folderName, i + 1);
        }

        // With no cached path, starts at the root folder; if none is found, the stack stays empty
        // and no refresh happens here.
        if (stack.size() == 0) {
            FolderDto rootFolderDto = getRootFolder();
            if (rootFolderDto != null) {
                pushList(rootFolderDto); // 最上位フォルダを追加
            }
        }
    }

    @Override
    public void popList(int popIndex) {
        // Removes popIndex levels, dropping the current last breadcrumb each time, and refreshes
        // once at the end; with crumbs at levels 1 to 3, popIndex 2 leaves only the root.
        for (int i = 0; i < popIndex; i++) {
            stack.pop();
            // popListを実行するとremoveBreadCrumbsの結果、breadCrumbListの要素数が変動していく
            removeBreadCrumbs(breadCrumbList.get(breadCrumbList.size() - 1));
        }
        refreshList();
    }

    /**
     * The breadcrumb is added before the push because addBreadCrumbs(String) takes its level from
     * stack.size() + 1.
     */
    @Override
    public void pushList(FolderDto folderDto) {
        addBreadCrumbs(folderDto.folderName);
        stack.push(folderDto);
        refreshList();
    }

    @Override
    public String getPrePeekName() {
        if (stack.size() > 1) {
            return stack.get(stack.size() - 2).folderName;
        } else {
            return "";
        }
    }

    @Override
    public String getPeekName() {
        if (stack.size() > 0) {
            return stack.peek().folderName;
        } else {
            return "";
        }
    }

    public FolderDto getPeek() {
        if (stack.size() > 0) {
            return stack.peek();
        } else {
            return null;
        }
    }

    /**
     * 子フォルダを取得する
     *
     * @return
     */
    @Override
    public List<FolderDto> getChildList() {
        // Lists the subfolders of the folder on top of the stack; Stack.peek throws when the stack
        // is empty.
        return getFolderList(new int[]{this.stack.peek().folderId});
    }

    /**
     * A DAO exception is logged and shown as an E107 toast, and null is returned, so callers must
     * handle null.
     */
    public List<FolderDto> getFolderList(int[] parentFolderIds) {
        List<FolderDto> folderList = null;
        try {
            folderList = folderDao.getFolderList(parentFolderIds);
        } catch (Exception e) {
            Logger.e(TAG, "getFolderList", e);
            ErrorMessage.showErrorMessageToast(mAppActivity.getApplicationContext(), ErrorCode.E107);
        }
        return folderList;
    }

    /**
     * ルートフォルダを取得する
     *
     * @return ルートフォルダ
     */
    public FolderDto getRootFolder() {
        // ルートフォルダを取得(1件のみ)
        List<FolderDto> rootFolderList = getFolderList(new int[]{-1});
        // The list read for parent ID -1 is taken as the root; only its first entry is used, and
        // null comes back when the list is empty or the read failed.
        if (rootFolderList != null && rootFolderList.size() > 0) {
            return rootFolderList.get(0);
        } else {
            return null;
        }
    }

    @Override
    protected List<ContentDto> findContentList() throws Exception {
        Logger.v(TAG, "findContentList()");
        int sortCondition = ABVApplication.getABVUIDataCache(mAppActivity).getSortCondition();
        String[] contentTypes = convertContentType(ABVApplication.getABVUIDataCache(mAppActivity)
                .getContentTypes());
        ContentSortingType sortingType = convertSortType(sortCondition);
        SortDirection direction = getSortDirection(sortCondition);
        // The current folder is the top of the stack; the sort and content-type filters come from
        // the UI data cache through the inherited converters.
        FolderDto peek = stack.peek();
        return contentLogic.getContentListByFolder(true, null, null, peek.folderId, sortingType,
                direction, ContentMyList.searchFlg, contentTypes);
    }
}

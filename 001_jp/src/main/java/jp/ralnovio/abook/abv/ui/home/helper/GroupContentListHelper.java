/*
 * Browses content by group hierarchy. A GroupDto stack from the application UI data cache records
 * the path of opened groups, breadcrumbs mirror it, and each push or pop reloads the contents of
 * the top group. Child groups come from GroupDao. findContentList picks the ContentLogic group
 * query from the cached location type, sort condition and content types.
 */
package jp.ralnovio.abook.abv.ui.home.helper;

import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.type.ContentSortingType;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.SortDirection;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.GroupDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.GroupDto;
import jp.ralnovio.abook.abv.launcher.android.ABVApplication;
import jp.ralnovio.abook.abv.ui.common.vo.ContentMyList;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;

public class GroupContentListHelper extends HierarchyContentListHelper<GroupDto> {
    private static final String TAG = GroupContentListHelper.class.getSimpleName();

    private GroupDao groupDao;

    public GroupContentListHelper(HomeUIActivity ui) {
        super(ui);
        groupDao = AbstractDao.getDao(GroupDao.class);

        // Restores the cached path and rebuilds its breadcrumbs at levels that match stack
        // positions.
        stack = ABVApplication.getABVUIDataCache(mAppActivity).groupStack;
        for (int i = 0; i < stack.size(); i++) {
            addBreadCrumbs(stack.get(i).groupName, i + 1);
        }

        // With an empty path, the first child of group ID 0 becomes the start. If there is none,
        // GroupDao's top group info is used, and a null result is then skipped by pushList.
        if (stack.size() == 0) {
            List<GroupDto> list = getChildList(0);
            GroupDto groupDto = null;
            if (list.size() > 0) {
                groupDto = list.get(0);
            } else {
                // トップグループがない場合はトップグループ情報を取得する
                groupDto = groupDao.getTopGroupInfo();
            }
            pushList(groupDto); // 最上位グループを追加
        }
    }

    @Override
    public void popList(int popIndex) {
        // Each pop also removes the current last breadcrumb, so stack and breadcrumbs shrink by
        // the same amount before a single refresh.
        for (int i = 0; i < popIndex; i++) {
            stack.pop();
            // popListを実行するとremoveBreadCrumbsの結果、breadCrumbListの要素数が変動していく
            removeBreadCrumbs(breadCrumbList.get(breadCrumbList.size() - 1));
        }
        refreshList();
    }

    @Override
    public void pushList(GroupDto groupDto) {
        // A null group is logged and ignored, leaving the stack and breadcrumbs untouched.
        if (groupDto == null) {
            Logger.w(TAG, "[pushList] groupDto is null");
            return;
        }
        // Breadcrumb first, then push, so the crumb's level equals the new stack depth.
        addBreadCrumbs(groupDto.groupName);
        stack.push(groupDto);
        refreshList();
    }

    @Override
    public String getPrePeekName() {
        if (stack.size() > 1) {
            return stack.get(stack.size() - 2).groupName;
        } else {
            return "";
        }
    }

    @Override
    public String getPeekName() {
        if (stack.size() > 0) {
            return stack.peek().groupName;
        } else {
            return "";
        }
    }

    /**
     * 子グループを取得する
     *
     * @return
     */
    @Override
    public List<GroupDto> getChildList() {
        // Children of the group on top of the stack; the overloads reduce a GroupDto to its
        // groupId and ask GroupDao.
        return getChildList(this.stack.peek());
    }

    /**
     * 子グループを取得する
     *
     * @param groupDto
     * @return
     */
    public List<GroupDto>getChildList(GroupDto groupDto) {
        return getChildList(groupDto.groupId);
    }

    public List<GroupDto>getChildList(int groupId) {
        return groupDao.getGroupChildList(groupId);
    }

    @Override
    protected List<ContentDto> findContentList() throws Exception {
        List<ContentDto> contentList;

        int contentLocationType = ABVApplication.getABVUIDataCache(mAppActivity).getContentLocationType();
        int sortCondition = ABVApplication.getABVUIDataCache(mAppActivity).getSortCondition();
        String[] contentTypes = convertContentType(ABVApplication.getABVUIDataCache(mAppActivity).getContentTypes());

        ContentSortingType sortingType = convertSortType(sortCondition);
        SortDirection direction = getSortDirection(sortCondition);

        GroupDto peek = stack.peek();
        // Location type 1 passes false and 2 passes true as the first argument of
        // getContentListByGroup; any other value passes null, and all other arguments are the
        // same.
        switch (contentLocationType) {
            case 1:
                contentList = contentLogic.getContentListByGroup(false, peek.groupId, null, null, sortingType, direction, ContentMyList.searchFlg, contentTypes);
                break;
            case 2:
                contentList = contentLogic.getContentListByGroup(true, peek.groupId, null, null,  sortingType, direction, ContentMyList.searchFlg, contentTypes);
                break;
            default:
                contentList = contentLogic.getContentListByGroup(null, peek.groupId, null, null, sortingType, direction, ContentMyList.searchFlg, contentTypes);
                break;
        }

        return contentList;
    }
}

/*
 * Supplies the flat home content list: findContentList reads the location type, sort condition and
 * content types from the application UI data cache and fetches the matching contents from
 * ContentLogic.
 */
package jp.ralnovio.abook.abv.ui.home.helper;

import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.type.ContentSortingType;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.SortDirection;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.launcher.android.ABVApplication;
import jp.ralnovio.abook.abv.ui.common.vo.ContentMyList;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;

public class HomeContentListHelper extends ContentListHelper {
    private static final String TAG = HomeContentListHelper.class.getSimpleName();

    public HomeContentListHelper(HomeUIActivity ui) {
        super(ui);
    }

    @Override
    protected List<ContentDto> findContentList() throws Exception {
        Logger.v(TAG, "findContentList()");
        // The settings are read again on each call, so changes in the cache apply at the next
        // load.
        int contentLocationType = ABVApplication.getABVUIDataCache(mAppActivity).getContentLocationType();
        int sortCondition = ABVApplication.getABVUIDataCache(mAppActivity).getSortCondition();
        String[] contentTypes = convertContentType(ABVApplication.getABVUIDataCache(mAppActivity).getContentTypes());

        ContentSortingType sortingType = convertSortType(sortCondition);
        SortDirection direction = getSortDirection(sortCondition);

        List<ContentDto> contentList;
        // Location type 1 passes false and 2 passes true as the first argument of getContentList,
        // and any other value passes null; the two null arguments, the sort, the search flag and
        // the content types are the same in every case.
        switch (contentLocationType) {
            case 1:
                contentList = contentLogic.getContentList(false, null, null, sortingType, direction, ContentMyList.searchFlg, contentTypes);
                break;
            case 2:
                contentList = contentLogic.getContentList(true, null, null, sortingType, direction, ContentMyList.searchFlg, contentTypes);
                break;
            default:
                contentList = contentLogic.getContentList(null, null, null, sortingType, direction, ContentMyList.searchFlg, contentTypes);
                break;
        }

        return contentList;
    }
}

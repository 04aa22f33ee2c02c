/*
 * Queries the publisher content list for the home screen from cached UI state. Site, contract,
 * location type, sort condition and content types are read from the data cache. The sort condition
 * is converted into a sorting type and direction before the query runs.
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

public class PublisherContentListHelper extends ContentListHelper {

    private static final String TAG = "PublisherContentListHelper";

    public PublisherContentListHelper(HomeUIActivity appActivity) {
        super(appActivity);
    }

	@Override
	protected List<ContentDto> findContentList() throws Exception {
		Logger.v(TAG, "findContentList()");
		int siteId = ABVApplication.getABVUIDataCache(mAppActivity).getHomeSiteId();
		int contractId = ABVApplication.getABVUIDataCache(mAppActivity).getHomeContractId();
		int contentsListDisplayMode = ABVApplication.getABVUIDataCache(mAppActivity).getContentLocationType();
		int sortCondition = ABVApplication.getABVUIDataCache(mAppActivity).getSortCondition();
		// The cached content types are turned into a string array by the inherited
		// convertContentType.
		String[] contentType = convertContentType(ABVApplication.getABVUIDataCache(mAppActivity).getContentTypes());
		ContentSortingType sortingType = convertSortType(sortCondition);
		SortDirection sortDirection = getSortDirection(sortCondition);

		// コンテンツの取得
		List<ContentDto> contentDtoList = null;
		// Location type 1 passes false and 2 passes true as the first query argument, and any
		// other value passes null; all other arguments are the same in every branch.
		if (contentsListDisplayMode == 1) {
			contentDtoList = contentLogic.getContentListByPublisher(false, siteId, contractId, null, null, sortingType, sortDirection,
					ContentMyList.searchFlg, contentType);
		} else if (contentsListDisplayMode == 2) {
			contentDtoList = contentLogic.getContentListByPublisher(true, siteId, contractId, null, null, sortingType, sortDirection,
					ContentMyList.searchFlg, contentType);
		} else {
			contentDtoList = contentLogic.getContentListByPublisher(null, siteId, contractId, null, null, sortingType, sortDirection,
					ContentMyList.searchFlg, contentType);
		}
		return contentDtoList;
	}
}

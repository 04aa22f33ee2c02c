/*
 * Supplies the home list's contents while the user moves through the category hierarchy. The
 * category stack is the one held in the application's UI data cache, so the position survives when
 * the helper is recreated; the constructor rebuilds the breadcrumbs from it or seeds it with the
 * top category (id 0). findContentList runs the all-content query at the top and the per-category
 * query elsewhere, and both read location, sort and type settings from the cache. pushList and
 * popList keep the stack and breadcrumbs the same length and refresh afterwards.
 */
package jp.ralnovio.abook.abv.ui.home.helper;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.type.ContentSortingType;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.SortDirection;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.CategoryDao;
import jp.ralnovio.abook.abv.bl.dto.CategoryDto;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.launcher.android.ABVApplication;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.vo.ContentMyList;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;

/**
 * Category のヘルパークラス
 *
 */
public class CategoryContentListHelper extends HierarchyContentListHelper<CategoryDto> {

    private static final String TAG = "CategoryContentListHelper";

    // Dao
    private CategoryDao categoryDao = AbstractDao.getDao(CategoryDao.class);

    //--------------------
    // Constructor
    //--------------------

    /**
     * アクティビティを設定し、カテゴリのスタックとパンくずリストを復元します。
     * スタックが空の場合はトップを追加します。
     */
    public CategoryContentListHelper(HomeUIActivity activity) {
        super(activity);

        // This assigns a reference, not a copy, so every push and pop here changes the cached
        // stack directly.
        stack = ABVApplication.getABVUIDataCache(activity).categoryStack;
        // Breadcrumbs are rebuilt from the bottom of the stack (index 0) upward, each with the
        // position i+1 passed along with its name.
        for (int i=0; i<stack.size(); i++) {
            addBreadCrumbs(stack.get(i).categoryName, i+1);
        }

        // With an empty cache, pushing the top category also adds its breadcrumb and triggers a
        // first refresh from inside the constructor.
        if (stack.size() == 0) {
            CategoryDto dto = new CategoryDto();
            dto.categoryId = 0;
            dto.categoryName = activity.getString(R.string.top);
            pushList(dto);
        }
    }

    @Override
    protected List<ContentDto> findContentList() throws Exception {
        Logger.v(TAG, "findContentList()");
        List<ContentDto> result;

        // Id 0 marks the top level. The constructor leaves at least one entry on the stack, so
        // peek has something to return unless every entry is popped later.
        if (stack.peek().categoryId == 0) {
            result = getContentListHome();

        } else {
            result = getContentListByCategory();
        }

        return result;
    }

    private List<ContentDto> getContentListHome() throws Exception {
        Logger.v(TAG, "getContentListHome()");

        List<ContentDto> result;

        // The settings are read again on every call, so a change takes effect at the next refresh.
        int locationType = ABVApplication.getABVUIDataCache(mAppActivity).getContentLocationType();
        int sortCondition = ABVApplication.getABVUIDataCache(mAppActivity).getSortCondition();
        ArrayList<Integer> selectedTypes = ABVApplication.getABVUIDataCache(mAppActivity).getContentTypes();

        String[] contentTypes = convertContentType(selectedTypes);
        ContentSortingType sortType = convertSortType(sortCondition);
        SortDirection direction = getSortDirection(sortCondition);

        // Location type 1 passes false, 2 passes true, and any other value passes null as the
        // first argument. For example, type 0 gives null.
        switch (locationType) {
            case 1 :
                result = contentLogic.getContentList(false, null, null, sortType, direction, ContentMyList.searchFlg, contentTypes);
                break;

            case 2 :
                result = contentLogic.getContentList(true, null, null, sortType, direction, ContentMyList.searchFlg, contentTypes);
                break;

            default:
            	result = contentLogic.getContentList(null, null, null, sortType, direction, ContentMyList.searchFlg, contentTypes);
        }

        return result;
    }

    private List<ContentDto> getContentListByCategory() throws Exception {
        Logger.v(TAG, "getContentListByCategory()");

        List<ContentDto> result;

        // The category currently on top of the stack is the one whose contents are listed.
        CategoryDto dto = stack.peek();

        int locationType = ABVApplication.getABVUIDataCache(mAppActivity).getContentLocationType();
        int sortCondition = ABVApplication.getABVUIDataCache(mAppActivity).getSortCondition();
        ArrayList<Integer> selectedTypes = ABVApplication.getABVUIDataCache(mAppActivity).getContentTypes();

        String[] contentTypes = convertContentType(selectedTypes);
        ContentSortingType sortType = convertSortType(sortCondition);
        SortDirection direction = getSortDirection(sortCondition);

        // Same mapping of location type as at the top level; the only addition is the category id.
        switch (locationType) {
            case 1 :
                result = contentLogic.getContentListByCategory(false, dto.categoryId, null, null, sortType, direction, ContentMyList.searchFlg, contentTypes);
                break;

            case 2 :
                result = contentLogic.getContentListByCategory(true, dto.categoryId, null, null, sortType, direction, ContentMyList.searchFlg, contentTypes);
                break;

            default:
                result = contentLogic.getContentListByCategory(null, dto.categoryId, null, null, sortType, direction, ContentMyList.searchFlg, contentTypes);
        }

        return result;
    }



    /**
     *  階層を移動する時は、スタックを上から指定数分Popします。
     *  そしてそれに合わせ、パンくずリストも同じだけPopし、最後に一覧の更新をおこないます。
     *
     * @param distance Popする数
     */
    @Override
    public void popList(int distance) {
        // Each step pops one category and removes the last breadcrumb, so both shrink together.
        // For example, distance 2 from Top > A > B leaves Top. Distance 0 only refreshes.
        for (int i=0; i<distance; i++) {
            stack.pop();
            removeBreadCrumbs(breadCrumbList.get(breadCrumbList.size()-1));
        }
        // Refreshes once, after all the pops, rather than once per level.
        refreshList();
    }

    /**
     * スタックに新規アイテムをプッシュ。
     * パンくずリストにもアイテムを追加し、一覧を更新します。
     */
    @Override
    public void pushList(CategoryDto item) {
        // Breadcrumb first, then push, then refresh, so the refresh reads the new category as the
        // top of the stack.
        addBreadCrumbs(item.categoryName);
        stack.push(item);
        refreshList();
    }

    /**
     * 一つ上の階層の名前を取得します。
     * 存在しない場合は空文字を返します。
     * @return 一つ上の階層の名前、存在しない場合、""
     */
    @Override
    public String getPrePeekName() {
        String result = "";
        // Reads the entry just below the top. With only the top category on the stack, the result
        // stays "".
        if (stack.size() > 1) {
            result = stack.get(stack.size()-2).categoryName;
        }
        return result;
    }

    /**
     * 現在表示中の名前を取得します。
     * @return 名前
     */
    @Override
    public String getPeekName() {
        String result = "";
        // Guards an empty stack, which would otherwise have no entry to peek.
        if (stack.size() > 0) {
            result = stack.peek().categoryName;
        }
        return result;
    }

    @Override
    public List<CategoryDto> getChildList() {
        // Lists the children of the category currently shown.
        return getCategoryChildList(stack.peek());
    }

    /**
     * 指定されている Dto の子を取得します。
     */
    public List<CategoryDto> getCategoryChildList(CategoryDto dto) {
        return getCategoryChildList(dto.categoryId);
    }

    /**
     * 指定されている categoryID の子を取得します。
     */
    public List<CategoryDto> getCategoryChildList(int categoryId) {
        return categoryDao.getCategoryChildList(categoryId);
    }
}

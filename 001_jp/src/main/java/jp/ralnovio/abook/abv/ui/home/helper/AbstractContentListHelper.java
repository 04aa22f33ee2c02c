/*
 * Base for the home screen's content list helpers. It holds the activity, a HeaderLayout built
 * from that activity, an optional checked listener and the three logic objects taken from
 * AbstractLogic. Subclasses supply the list view and the refresh. The static methods turn stored
 * integer settings into the sort type, the sort direction and the content type strings that
 * subclasses pass to ContentLogic queries, as CategoryContentListHelper does before each fetch.
 */
package jp.ralnovio.abook.abv.ui.home.helper;

import android.view.ViewGroup;
import android.widget.RadioGroup;

import java.util.ArrayList;

import jp.ralnovio.abook.abv.bl.acms.type.ContentSortingType;
import jp.ralnovio.abook.abv.bl.data.SortDirection;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.CategoryLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.bl.logic.GroupLogic;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.library.HeaderLayout;

/**
 * 一覧のHelper抽象クラス
 *
 */
public abstract class AbstractContentListHelper {

    /**
     * Created once in the constructor; the view-mode methods below all forward to it.
     */
    protected final HeaderLayout mHeaderLayout;
    protected HomeUIActivity mAppActivity;
    /**
     * Stays null until setContentCheckedListener is called.
     */
    protected ContentCheckedListener contentCheckedListener;

    /**
     * These field initializers run before the constructor body, so the logic objects are already
     * set when subclass constructors run.
     */
    protected ContentLogic contentLogic = AbstractLogic.getLogic(ContentLogic.class);
    protected CategoryLogic categoryLogic = AbstractLogic.getLogic(CategoryLogic.class);
    protected GroupLogic groupLogic = AbstractLogic.getLogic(GroupLogic.class);

    public interface ContentCheckedListener {
        public void onContentChecked(boolean checked, boolean queued, boolean isEncryptReady, boolean isContentDto);
    }

    public AbstractContentListHelper(HomeUIActivity activity) {
        mAppActivity = activity;
        mHeaderLayout = new HeaderLayout(activity);
    }

    public void setContentCheckedListener(ContentCheckedListener listener) {
        this.contentCheckedListener = listener;
    }

    public void setViewModeChangeListener(RadioGroup.OnCheckedChangeListener listener) {
        mHeaderLayout.setOnCheckedChangeListener(listener);
    }

    /**
     * The int is passed unchanged to the header's view-mode group as its visibility value.
     */
    public void setHeaderLayoutVisable(int show) {
        mHeaderLayout.setViewModeGroupVisibility(show);
    }

    public void checkedViewMode(int viewMode) {
        mHeaderLayout.checkedViewMode(viewMode);
    }

    /**
     * 各ListView を取得します。
     */
    public abstract ViewGroup getContentList();

    /**
     * 一覧を更新します
     */
    public abstract void refreshList();

    //--------------------
    // Static
    //--------------------

    /**
     * 保存されている並び替え情報から ContentSortingType に変換して返す。
     *
     * @param sortCondition 並び替え条件
     */
    static public ContentSortingType convertSortType(int sortCondition) {
        ContentSortingType result;
        // Codes: 0 name, 1 id, 2 delivery start date, 3 size, 4 download date, 5 reading count, 6
        // reading date. Any other value, for example 7, also gives DeliveryStartDate.
        switch (sortCondition) {
            case 0:
                result = ContentSortingType.ContentName;
                break;

            case 1:
                result = ContentSortingType.ContentId;
                break;

            case 4:
                result = ContentSortingType.DownloadDate;
                break;

            case 5:
                result = ContentSortingType.ReadingCount;
                break;

            case 6:
                result = ContentSortingType.ReadingDate;
                break;

            case 3:
                result = ContentSortingType.ContentSize;
                break;

            case 2:
            default:
                result = ContentSortingType.DeliveryStartDate;
                break;
        }
        return result;
    }

    /**
     * 保存されている並び替え情報から SortDirection に変換して返す。
     *
     * @param sortCondition 並び替え条件
     */
    static public SortDirection getSortDirection(int sortCondition) {
        SortDirection result;
        // Name and id sort ascending; codes 2 to 6 sort descending. Unknown codes sort ascending,
        // so code 9 yields DeliveryStartDate ascending, while code 2 yields the same field
        // descending.
        switch (sortCondition) {
            case 0:
            case 1:
                result = SortDirection.ASC;
                break;

            case 5:
            case 4:
            case 6:
            case 3:
            case 2:
                result = SortDirection.DESC;
                break;
            default:
                result = SortDirection.ASC;
                break;
        }

        return result;
    }

    /**
     * 選択されているコンテンツ種別に合わせて String 配列に変換して返す。
     */
    static public String[] convertContentType(ArrayList<Integer> selectedTypes) {
        // The output has one string per input entry, in the same order. Duplicates are kept, and
        // an empty list gives an empty array. A null element would throw when it is unboxed to
        // int.
        String[] contentTypes = new String[selectedTypes.size()];
        int count = 0;
        for (int type : selectedTypes) {
            String typeStr;
            switch (type) {
                case 9:
                    typeStr = "exam";
                    break;

                case 8:
                    typeStr = "enquete";
                    break;

                case 3:
                    typeStr = "music";
                    break;

                case 0:
                    typeStr = "pdf";
                    break;

                case 5:
                    typeStr = "url";
                    break;

                case 1:
                    typeStr = "movie";
                    break;

                case 2:
                    typeStr = "image";
                    break;

                case 6:
                    typeStr = "none";
                    break;

                case 7:
                    typeStr = "other";
                    break;

                case 4:
                    typeStr = "html";
                    break;

                case 12: // パノラマビデオ
                    typeStr = "panoMovie";
                    break;

                case 13: // パノラマ画像
                    typeStr = "panoImage";
                    break;
                    
                case 14:
                	typeStr = "objectvr";
                	break;

                // Codes with no case, such as 10, 11 or 15, become "pdf", the same as 0.
                default:
                    typeStr = "pdf";
                    break;
            }

            // count advances once per element, so every slot is filled.
            contentTypes[count++] = typeStr;
        }
        return contentTypes;
    }

    /**
     * The default does nothing, so helpers that do not override it ignore download updates.
     */
    public void updateDownloadView(ContentDto dto){}
}

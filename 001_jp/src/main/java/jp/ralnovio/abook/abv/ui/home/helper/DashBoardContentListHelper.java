/*
 * Turns dashboard list entries into content lists and display titles, and answers duplicate checks
 * over dashboard entries. A DashBoardListDto's item string selects the ContentDao query in
 * getContentList, and its listName selects the title in convertListTitle. The three static
 * contains methods scan a list for an entry that matches by item or type together with a name or
 * genre ID. The string constants are the shared keys that tie these methods together, and the size
 * constants cap the ranked lists.
 */
package jp.ralnovio.abook.abv.ui.home.helper;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.DashBoardListDto;
import jp.ralnovio.abook.abv.bl.dto.DashboardDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.adf.util.StringUtil;

public class DashBoardContentListHelper {

    /**
     * Obtained in the constructor; only getContentList uses it, as the other methods are static.
     */
    private ContentDao contentDao;

    public static final String LIST_MYFOLDER = "myfolder";
    /**
     * 最近読んだコンテンツを表すitem
     */
    public static final String LIST_RECENT = "recent";
    public static final int LIST_RECENT_SIZE = 20;
    /**
     * 新着コンテンツを表すitem
     */
    public static final String LIST_NEW = "new";
    public static final int LIST_NEW_SIZE = 20;
    /**
     * アップデートを表すitem
     */
    public static final String LIST_UPDATED = "update";
    public static final int LIST_UPDATED_SIZE = 20;
    /**
     * 閲覧数多いコンテンツを表すitem
     */
    public static final String LIST_MOSTVIEWED = "most_viewed";
    public static final int LIST_MOSTVIEWED_SIZE = 20;
    /**
     * お気に入りコンテンツを表すitem
     */
    public static final String LIST_FAVORITE = "favorite";
    public static final int LIST_FAVORITE_SIZE = 20;
    /**
     * ジャンル一覧を表すitem
     */
    public static final String LIST_CATEGORY = "genre";
    public static final String LIST_GENRE_SPECIFY = "genre_specify";
    public static final String LIST_GROUP = "group";

    public DashBoardContentListHelper() {
        this.contentDao = AbstractDao.getDao(ContentDao.class);
    }

    /**
     * Dispatches on item with equals, so item must be non-null and matching is case-sensitive. The
     * new, recent, most viewed, updated and favorite lists ask for at most 20 rows each; group,
     * genre, genre_specify and myfolder query by listId instead.
     */
    public List<ContentDto> getContentList(DashBoardListDto dashBoardListDto) {
        List<ContentDto> contentList;
        if (dashBoardListDto.item.equals(LIST_NEW)) {
            contentList = contentDao.getNewContents(LIST_NEW_SIZE);
        } else if (dashBoardListDto.item.equals(LIST_RECENT)) {
            contentList = contentDao.getReadingDateContents(LIST_RECENT_SIZE);
        } else if (dashBoardListDto.item.equals(LIST_MOSTVIEWED)) {
            contentList = contentDao.getMostviewedContents(LIST_MOSTVIEWED_SIZE);
        } else if (dashBoardListDto.item.equals(LIST_UPDATED)) {
            contentList = contentDao.getUpdateContents(LIST_UPDATED_SIZE);
        } else if (dashBoardListDto.item.equals(LIST_FAVORITE)) {
            contentList = contentDao.getFavoriteContents(LIST_FAVORITE_SIZE);
        } else if (dashBoardListDto.item.equals(LIST_GROUP)) {
            contentList = contentDao.getGroupContents(dashBoardListDto.listId);
        } else if (dashBoardListDto.item.equals(LIST_CATEGORY) || dashBoardListDto.item.equals(LIST_GENRE_SPECIFY)) {
            // genre and genre_specify share the category query, so both return the contents of the
            // genre whose ID is listId.
            contentList = contentDao.getCategoryContents(dashBoardListDto.listId);
        } else if (dashBoardListDto.item.equals(LIST_MYFOLDER)) {
            contentList = contentDao.getMyFolderContents(dashBoardListDto.listId);
        } else {
            // An unknown item falls back to an empty ArrayList, so this branch never yields null.
            contentList = new ArrayList<>();
        }
        // Each branch's list is passed to ContentLogic.removeHide before returning, and its return
        // value is not used; the logic object is looked up through AbstractLogic on every call.
        ContentLogic contentlogic = AbstractLogic.getLogic(ContentLogic.class);
        contentlogic.removeHide(contentList);
        return contentList;
    }

    /**
     * ダッシュボードリスト用のタイトルを生成する。 リストのアイテムがgroup、genre、myfolderであればlistNameをそのまま返し、
     * "new"や"recent"などならstringリソースの名前に切り替える。
     *
     * @param context
     * @param dashBoardListDto
     * @return 新しい名前
     */
    public static String convertListTitle(Context context, DashBoardListDto dashBoardListDto) {
        // Both branches start from listName; for group, genre and myfolder it is returned
        // unchanged, even when null.
        String listTitle = "";

        if (dashBoardListDto.item != null
                && (dashBoardListDto.item.equals(LIST_GROUP) || dashBoardListDto.item
                .equals(LIST_CATEGORY) || dashBoardListDto.item.equals(LIST_MYFOLDER))) {
            listTitle = dashBoardListDto.listName;
        } else {
            // Here listName, not item, is compared with the keys. A listName of "new" becomes the
            // dash_new string, and a null or empty one becomes "". Any other name is returned
            // unchanged, including for genre_specify entries.
            listTitle = dashBoardListDto.listName;
            if (StringUtil.isNullOrEmpty(listTitle)) {
                listTitle = "";
            } else if (listTitle.equals(LIST_NEW)) {
                listTitle = context.getResources().getString(R.string.dash_new);
            } else if (listTitle.equals(LIST_RECENT)) {
                listTitle = context.getResources().getString(R.string.dash_recent);
            } else if (listTitle.equals(LIST_MOSTVIEWED)) {
                listTitle = context.getResources().getString(R.string.dash_most_viewed);
            } else if (listTitle.equals(LIST_UPDATED)) {
                listTitle = context.getResources().getString(R.string.dash_update);
            } else if (listTitle.equals(LIST_FAVORITE)) {
                listTitle = context.getResources().getString(R.string.dash_favorite);
            }
        }
        return listTitle;
    }

    /**
     * リストの中にitemとlistNameが同じDashBoardListDtoがあるかの判定
     *
     * @param list              操作するリスト
     * @param dashBoardListDto  チェックするdto
     * @return
     */
    public static boolean listContainsDashBoardListDto(List<DashBoardListDto> list, DashBoardListDto dashBoardListDto) {
        // Calls equals on each element's item and listName, so those must be non-null in every
        // element; the first match returns true, and an empty list returns false.
        for (DashBoardListDto listItem : list) {
            if (listItem.item.equals(dashBoardListDto.item)
                    && listItem.listName.equals(dashBoardListDto.listName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * リストの中に同じtypeのDashboardがあるかの判定 genre_specifyの場合はgenreIdも比較する
     *
     * @param list              操作するリスト
     * @param dashboard         チェックするdto
     * @return
     */
    public static boolean listContainsDashBoardDto(List<DashboardDto> list, DashboardDto dashboard) {
        // List entries of type genre_specify match only when both type and genreId agree; other
        // entries match on type alone. For example, a list holding genre_specify with genreId 3
        // does not contain genre_specify with genreId 5, but any list holding recent contains
        // every recent dashboard.
        for (DashboardDto listItem : list) {
            if (listItem.type.equals(LIST_GENRE_SPECIFY)) {// genre_specify判定用
                if (listItem.type.equals(dashboard.type)
                        && listItem.genreId == dashboard.genreId) {
                    return true;
                }
            } else {
                if (listItem.type.equals(dashboard.type)) {
                    return true;
                }
            }
        }
        return false;
    }



    /**
     * リストの中にitemとlistNameが同じDashBoardListDtoがあるかの判定 ただし、リスト側のitemがgenre_specifyの場合は
     * item値をgenreにしてから比較する。
     *
     * @param list              操作するリスト
     * @param dashBoardListDto  チェックするdto
     * @return
     */
    public static boolean listContainsDashBoardListDtoGenreSpecifyAsGenre(List<DashBoardListDto> list, DashBoardListDto dashBoardListDto) {
        for (DashBoardListDto listItem : list) {
            String item = listItem.item;
            // Only the list side is normalised: a list entry genre_specify/"A" matches a query
            // genre/"A", but a query whose item is genre_specify never matches any entry.
            item = item.equals(LIST_GENRE_SPECIFY) ? LIST_CATEGORY : item;
            if ((item.equals(dashBoardListDto.item))
                    && listItem.listName.equals(dashBoardListDto.listName)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Reads the "my data" lists of bookmarks, memos and reading history for display, picking the DAO
 * by a type string. Both list methods accept only "bookmark", "memo" or "readingdate" and return
 * null for any other value. mydataType must not be null, since equals is called on it. The
 * remaining methods pass straight through to ContentDao for reading history and the last viewed
 * page.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.type.ContentSortingType;
import jp.ralnovio.abook.abv.bl.data.SortDirection;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentBookmarkDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentMemoDao;
import jp.ralnovio.abook.abv.bl.dto.MydataDto;

public class MyDataLogic extends AbstractLogic{

    private ContentBookmarkDao contentBookmarkDao;
    private ContentMemoDao contentMemoDao;
    private ContentDao contentDao;

    public MyDataLogic() {
        contentBookmarkDao = AbstractDao.getDao(ContentBookmarkDao.class);
        contentMemoDao = AbstractDao.getDao(ContentMemoDao.class);
        contentDao = AbstractDao.getDao(ContentDao.class);
    }

    /**
     * The sort type, direction and viewed filter are passed unchanged to whichever DAO is chosen.
     */
    public List<MydataDto> getAllMyDataList(String mydataType, ContentSortingType sorttype, SortDirection sortDirection, String[] filterViewedList) {
        List<MydataDto> resultList = null;
        if (mydataType.equals("bookmark")) {
            resultList = contentBookmarkDao.getAllMyDataList(sorttype, sortDirection, filterViewedList);

        } else if (mydataType.equals("memo")) {
            resultList = contentMemoDao.getAllMyDataList(sorttype, sortDirection, filterViewedList);

        } else if (mydataType.equals("readingdate")) {
            resultList = contentDao.getAllMyDataList(sorttype, sortDirection, filterViewedList);
        }

        return resultList;
    }

    /**
     * Uses the same dispatch as getAllMyDataList but limits the result to one content.
     */
    public List<MydataDto> getMyDataList(String mydataType, long contentId) {
        List<MydataDto> resultList = null;
        if (mydataType.equals("bookmark")) {
            resultList = contentBookmarkDao.getMyDataList(contentId);

        } else if (mydataType.equals("memo")) {
            resultList = contentMemoDao.getMyDataList(contentId);

        } else if (mydataType.equals("readingdate")) {
            resultList = contentDao.getMyDataList(contentId);
        }

        return resultList;
    }

    /**
     * The argument is handed directly to ContentDao.removeReadingContent as the key of the reading
     * entry to remove.
     */
    public void removeReadingDate(long readingDateLog){
        contentDao.removeReadingContent(readingDateLog);
    }

    public int getLastViewedPageNum(long contentId){
        int lastViewedPageNum = contentDao.getLastViewedPageNum(contentId);

        return lastViewedPageNum;
    }
}

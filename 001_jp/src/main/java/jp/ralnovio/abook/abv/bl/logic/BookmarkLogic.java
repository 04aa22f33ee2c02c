/*
 * Reads, adds, deletes and copies bookmarks through the bookmark, page and content DAOs, which the
 * constructor fetches once. An insert fills missing page text from the page table and stamps both
 * dates with the current time. A copy reuses that insert path inside one transaction on the
 * bookmark DAO.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.util.Date;
import java.util.List;

import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentBookmarkDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentPageDao;
import jp.ralnovio.abook.abv.bl.dto.ContentBookmarkDto;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * しおり（{@link ContentBookmarkDto}）に関する処理を提供するクラスです。
 */
public class BookmarkLogic extends AbstractLogic {
    private ContentBookmarkDao contentBookmarkDao;
    private ContentPageDao contentPageDao;
    private ContentDao contentDao;

    public BookmarkLogic() {
        contentBookmarkDao = AbstractDao.getDao(ContentBookmarkDao.class);
        contentPageDao = AbstractDao.getDao(ContentPageDao.class);
        contentDao = AbstractDao.getDao(ContentDao.class);
    }

    /**
     * しおりが1件でもあるか
     */
    public boolean isBookmarkExist() {
        return contentBookmarkDao.getBookmarkCount() > 0;
    }

    /**
     * 全てのしおりをコンテンツ名付きで取得します。
     */
    public List<ContentBookmarkDto> getContentBookmark() {
        return contentBookmarkDao.getAllBookmarks();
    }

    public boolean isExsitContentBookmark(long contentId, int pageNum) {
        return contentBookmarkDao.isExistBookmark(contentId, pageNum);
    }

    /**
     * しおりを登録します。ページテキストは詳細情報（t_content_page）から取り、日時は現在時刻。
     */
    public void insertContentBookmark(ContentBookmarkDto dto) {
        // Text supplied by the caller is kept; only null triggers the lookup.
        if (dto.pageText == null) {
            dto.pageText = contentPageDao.getContentPageText(dto.contentId, dto.pageNum);
        }
        // One timestamp serves both dates, so a new bookmark has equal insert and update times.
        Date now = DateTimeUtil.getCurrentDate();
        dto.insertDate = now;
        dto.updateDate = now;
        contentBookmarkDao.insertBookmark(dto);
    }

    public boolean deleteContentBookmark(long contentId, int pageNum) {
        return contentBookmarkDao.deleteBookmark(contentId, pageNum);
    }

    /**
     * しおりを別のコンテンツにコピーします。コピー先のページ数を超えるページは最終ページにし、既にしおりのあるページは飛ばします。
     */
    public void copyContentBookmark(long sourceContentId, long destinationContentId) {
        // Read before the transaction starts; a null destination makes the page clamp below throw
        // inside the try, which leads to rollback.
        ContentDto destination = contentDao.getContent(destinationContentId);
        List<ContentBookmarkDto> bookmarks = contentBookmarkDao.getBookmarks(sourceContentId);
        try {
            contentBookmarkDao.beginTransaction();
            for (ContentBookmarkDto dto : bookmarks) {
                dto.contentId = destinationContentId;
                // Clamps to the last page: with 10 pages in the destination, a bookmark on page 12
                // moves to page 9.
                if (destination.allPageNum - 1 < dto.pageNum) {
                    dto.pageNum = destination.allPageNum - 1;
                }
                // Pages where the destination already has a bookmark are skipped.
                if (!contentBookmarkDao.isExistBookmark(dto.contentId, dto.pageNum)) {
                    // Clears the source text so that insertContentBookmark reads it again from the
                    // destination page.
                    dto.pageText = null;
                    insertContentBookmark(dto);
                }
            }
            contentBookmarkDao.commit();
        } catch (Exception e) {
            contentBookmarkDao.rollback();
            // After rollback, any failure is rethrown unchecked with its cause kept.
            throw new RuntimeException(e);
        }
    }
}

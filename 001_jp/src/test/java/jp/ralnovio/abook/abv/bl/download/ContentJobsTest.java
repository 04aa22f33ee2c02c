package jp.ralnovio.abook.abv.bl.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.acms.type.ContentSortingType;
import jp.ralnovio.abook.abv.bl.acms.type.DownloadStatusType;
import jp.ralnovio.abook.abv.bl.acms.type.SearchDivisionType;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.SortDirection;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.adf.net.http.HttpDownloadSimpleNotification;

/**
 * Content list refresh, content download with extraction, and local search, through the given
 * ContentRefresher / ContentDownloader / ContentLogic against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentJobsTest implements ContentDownloadListener {

    private final List<DownloadStatusType> downloadStatus = new ArrayList<DownloadStatusType>();
    private ContentDao contentDao;

    @Before
    public void setUp() throws Exception {
        BlTestEnvironment.init();
        BlTestEnvironment.login();
        contentDao = AbstractDao.getDao(ContentDao.class);
        refresh();
    }

    @Test
    public void refreshStoresTheServerContentList() {
        List<ContentDto> contents = contentDao.getAllContents();
        assertEquals(3, contents.size());
        ContentDto guide = contentDao.getContent(1);
        assertEquals("Product guide", guide.contentName);
        assertEquals("pdf", guide.contentType);
        assertTrue(new File(guide.thumbnailNormalPath).isFile());
    }

    @Test
    public void downloadExtractsTheContentAndSendsTheLog() throws Exception {
        ContentDownloader downloader = ContentDownloader.getInstance();
        downloader.addContentDownloadListener(this);
        try {
            downloader.download(1);
            downloader.download(3);
            waitFor(2);
        } finally {
            downloader.removeContentDownloadListener(this);
        }

        ContentDto guide = contentDao.getContent(1);
        assertTrue(guide.downloadedFlg);
        assertTrue(guide.logSendedFlg);
        ABVEnvironment env = ABVEnvironment.getInstance();
        assertTrue(new File(env.getContentResourcesDirectoryPath(1, false), "guide.pdf").isFile());
        assertEquals(new File(env.getContentResourcesDirectoryPath(1, false), "guide.pdf").getPath(),
                ContentFileExtractor.getInstance().getPdfPath(1));
        // the HTML content's inner index.zip is unpacked into the content's cache directory
        String cache = ContentFileExtractor.getInstance().getContentCacheDirWithExtract(3);
        assertTrue(new File(cache, "index/index.html").isFile());
        assertTrue(ContentFileExtractor.getInstance().isCompleteContentExtract(3));
    }

    @Test
    public void localSearchFindsContentsByTitleAndTag() throws Exception {
        ContentLogic logic = AbstractLogic.getLogic(ContentLogic.class);

        List<ContentDto> byTitle = logic.getSearchResultContentList(null, "guide", SearchDivisionType.Title,
                ContentSortingType.ContentName, SortDirection.ASC, false, null);
        assertEquals(1, byTitle.size());
        assertEquals(1L, byTitle.get(0).contentId);

        List<ContentDto> byTag = logic.getSearchResultContentList(null, "pdf", SearchDivisionType.Tag,
                ContentSortingType.ContentName, SortDirection.ASC, false, null);
        assertEquals(1, byTag.size());
    }

    private void refresh() throws Exception {
        ContentRefresher.getInstance().refreshContentList(this);
        long end = System.currentTimeMillis() + 30000;
        while (ContentRefresher.getInstance().isRefreshing() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(false, ContentRefresher.getInstance().isRefreshing());
    }

    private void waitFor(int succeeded) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            synchronized (downloadStatus) {
                int count = 0;
                for (DownloadStatusType status : downloadStatus) {
                    assertTrue("download " + status, status != DownloadStatusType.Failed && status != DownloadStatusType.Canceled);
                    if (status == DownloadStatusType.Succeeded) {
                        count++;
                    }
                }
                if (count >= succeeded) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("downloads not finished: " + downloadStatus);
    }

    @Override
    public void onDownloadingContentZip(ContentZipDownloadNotification notification) {
        synchronized (downloadStatus) {
            downloadStatus.add(notification.getDownloadStatus());
        }
    }

    @Override
    public void onDownloadedContentDetail(HttpDownloadSimpleNotification notification) {
    }

    @Override
    public void onRefreshedContent(boolean success, long contentId, Exception e) {
    }

    @Override
    public void onAuthenticationFailed() {
    }
}

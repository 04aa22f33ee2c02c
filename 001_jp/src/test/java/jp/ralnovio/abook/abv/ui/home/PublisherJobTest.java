/*
 * Runs the reader edition against the test server, starts at home, moves the repository master to
 * the test host, and picks site 1 and contract 1 in the UI data cache. It then opens the publisher
 * list and checks the web page's URL. Finally it hands a content download link to the page's
 * WebViewClient and polls the DAO until that content is downloaded. RepositoryOnTestServer shadows
 * the repository for this class, and tearDown clears the reader flag.
 */
package jp.ralnovio.abook.abv.ui.home;

import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.waitFor;
import static jp.ralnovio.abook.abv.ui.home.ScreensRun.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.webkit.WebView;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.bl.repo.RepoClient;
import jp.ralnovio.abook.abv.launcher.android.ABVApplication;
import jp.ralnovio.abook.abv.launcher.android.ABVUIDataCache;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.activity.PublisherContentListActivity;
import jp.ralnovio.stubs.server.ServerMain;

/**
 * J27, publisher list (reader edition): the publisher's content list page of the site master's
 * site, and a content downloaded from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RepositoryOnTestServer.class)
public class PublisherJobTest {

    @After
    public void tearDown() {
        // The reader flag is shared state and would otherwise carry over into later tests.
        ABVEnvironment.getInstance().isReader = false;
    }

    @Test
    public void publisherPageDownloadsAContent() throws Exception {
        // Both switches are made before startAtHome, so the home screen starts as the reader
        // edition against the test server's site master.
        ScreensRun.readerEdition();
        ScreensRun.siteMasterOnTestServer();
        HomeUIActivity home = HomeTestSupport.startAtHome();
        // This is done after home starts, so later repository requests go to the test server's
        // host.
        RepoClient.getInstance().transferMaster(ServerMain.repositoryHost());
        // the publisher chosen in the side menu
        ABVUIDataCache cache = ((ABVApplication) home.getApplication()).getABVUIDataCache();
        // The publisher page is built for the site and contract set here.
        cache.setHomeSiteId(1);
        cache.setHomeContractId(1);

        home.findViewById(R.id.icon_publisher_all).performClick();
        PublisherContentListActivity publisher = next(PublisherContentListActivity.class);
        // Shows that the list activity did not close itself on opening.
        assertFalse(publisher.isFinishing());
        WebView page = (WebView) publisher.findViewById(R.id.webView);
        String url = shadowOf(page).getLastLoadedUrl();
        // Only the prefix is checked; the key parameter's value is not.
        assertTrue(url, url.startsWith("https://" + ServerMain.repositoryHost() + "/acms/demo/open/getContentList/html/?key="));

        // a content's download link on the page
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "content-dl://download?contentId=1"));
        // The link names contentId=1 and site 1 was chosen above; this is the id those two map to
        // in the reader edition.
        final long contentId = ContentLogic.getReaderContentId(1, 1L);
        waitFor("the content's download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The row can be missing until the download has stored it, hence the null check.
                ContentDto content = AbstractDao.getDao(ContentDao.class).getContent(contentId);
                return content != null && content.downloadedFlg;
            }
        });
        // Checks that the downloaded row carries the sample content's name.
        assertEquals("Product guide", AbstractDao.getDao(ContentDao.class).getContent(contentId).contentName);
    }
}

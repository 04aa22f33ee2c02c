package jp.ralnovio.abook.abv.bl.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.acms.client.json.ReaderShareUrlJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.reader.ReaderContentJSON;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.SiteDao;
import jp.ralnovio.abook.abv.bl.download.ReaderContentDownloader;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.bl.logic.UserAuthenticateLogic;
import jp.ralnovio.stubs.server.ServerMain;

/**
 * J28 (reader edition): the site master read from the repository over TLS and a content downloaded by
 * share key. The edition is chosen as the Initializer does it: ABVEnvironment.isReader (from
 * R.bool.reader_mode) is set before the database is opened, since the reader's tables differ.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReaderShareDownloadTest {

    @Before
    public void setUp() throws Exception {
        ABVEnvironment.getInstance().isReader = true;
        BlTestEnvironment.init();
        ServerMain.useTrustStore();
        // the sample site's URLs name the default ports; this server runs on free ones
        Path sample = Paths.get("../stubs/server/sample/repository.json");
        String master = new String(Files.readAllBytes(sample), StandardCharsets.UTF_8)
                .replace("http://127.0.0.1:50080/acms", ServerMain.acmsUrl());
        Files.createDirectories(BlTestEnvironment.serverState());
        Files.write(BlTestEnvironment.serverState().resolve("repository.json"), master.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        ABVEnvironment.getInstance().isReader = false;
    }

    @Test
    public void siteMasterAndDownloadByShareKey() throws Exception {
        String host = ServerMain.repositoryHost();
        assertNull(RepoClient.getInstance().transferMaster(host));
        assertEquals("Demo site", AbstractDao.getDao(SiteDao.class).getDto(1).siteName);
        // read again: nothing changed since the stored update date
        assertNull(RepoClient.getInstance().transferMaster(host));

        // a user of the content server shares content 1 (PDF) with a password
        AbstractLogic.getLogic(UserAuthenticateLogic.class).serverLogin(BlTestEnvironment.URL_PATH,
                BlTestEnvironment.LOGIN_ID, BlTestEnvironment.PASSWORD, null);
        ReaderShareUrlJSON share = AbstractLogic.getLogic(ContentLogic.class).getReaderShareUrl(1, null, null, 0, "pw1");
        assertTrue(share.isSuccess);
        String shareKey = share.shareUrl.substring(share.shareUrl.lastIndexOf('/') + 1);

        try {
            RepoClient.getInstance().resolveShareKeyCheckOnly(host, shareKey, "wrong");
            fail();
        } catch (AcmsException e) {
            assertEquals(403, e.getHttpStatus());
        }
        ReaderContentJSON json = RepoClient.getInstance().resolveShareKey(host, shareKey, "pw1");
        assertEquals(1, json.siteId);
        assertEquals(1L, json.cmsContentId);

        ReaderContentDownloader.getInstance().downloadContent(json);
        long contentId = ContentLogic.getReaderContentId(json.siteId, json.cmsContentId);
        ContentDto content = null;
        for (int i = 0; i < 100 && (content == null || !content.downloadedFlg); i++) {
            Thread.sleep(100);
            content = AbstractDao.getDao(ContentDao.class).getContent(contentId);
        }
        assertNotNull(content);
        assertTrue(content.downloadedFlg);
        assertEquals(contentId, content.contentId);
    }
}

package jp.ralnovio.abook.abv.bl.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.SiteDao;
import jp.ralnovio.abook.abv.bl.dto.SiteDto;
import jp.ralnovio.stubs.server.ServerMain;

/**
 * The reader's repository rule (RepoClient over TLS): the site master's update check. The edition is chosen as the Initializer does it: ABVEnvironment.isReader (from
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

    /** The master is stored once and not again while unchanged. */
    @Test
    public void unchangedMasterIsNotReadAgain() throws Exception {
        String host = ServerMain.repositoryHost();
        assertNull(RepoClient.getInstance().transferMaster(host));
        assertEquals("Demo site", AbstractDao.getDao(SiteDao.class).getDto(1).siteName);
        SiteDto site = AbstractDao.getDao(SiteDao.class).getDto(1);
        site.siteName = "kept";
        AbstractDao.getDao(SiteDao.class).update(site);
        // nothing changed on the server since the stored update date (304): the master is not read again
        assertNull(RepoClient.getInstance().transferMaster(host));
        assertEquals("kept", AbstractDao.getDao(SiteDao.class).getDto(1).siteName);
    }
}

package jp.ralnovio.abook.abv.bl.logic;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.acms.type.ContentReadingStatus;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentReadingLogDao;

/**
 * Reading log of a content and its pages, sent to the server replacement when reading ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentReadingLogLogicTest {

    @Before
    public void setUp() throws Exception {
        BlTestEnvironment.init();
        BlTestEnvironment.login();
    }

    @Test
    public void endingTheReadingLogSendsItWithThePageLog() throws Exception {
        ContentReadingLogLogic logic = AbstractLogic.getLogic(ContentReadingLogLogic.class);
        ContentPageReadingLogLogic pageLogic = AbstractLogic.getLogic(ContentPageReadingLogLogic.class);
        ContentReadingLogDao dao = AbstractDao.getDao(ContentReadingLogDao.class);

        logic.prepareContentReadLog(1, 0);
        int readingLogId = logic.startContentReadLog(1, 0);
        pageLogic.startContentPageReadLog(1, readingLogId, 0);
        assertTrue(dao.getContentReadLogs(ContentReadingStatus.reading).size() == 1);

        logic.endContentReadLog(1, 0);

        // sent and deleted: nothing left to send, nothing marked as a send error
        assertTrue(dao.getContentReadLogs().isEmpty());
        assertTrue(dao.getContentReadLogs(ContentReadingStatus.sendError).isEmpty());
        Path log = BlTestEnvironment.serverState().resolve("logs/contentReadingLog.jsonl");
        String sent = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        assertTrue(sent, sent.contains("pageLog"));
    }
}

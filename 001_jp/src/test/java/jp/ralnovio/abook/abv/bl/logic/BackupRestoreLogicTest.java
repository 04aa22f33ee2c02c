/*
 * Checks that restoring a backup memo through BackupRestoreLogic stores it, and that restoring the
 * same memo again with an earlier update date leaves the stored text in place. The environment is
 * set up afresh by BlTestEnvironment.init() before the test.
 */
package jp.ralnovio.abook.abv.bl.logic;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentMemoDao;
import jp.ralnovio.abook.abv.bl.dto.ContentMemoDto;

/**
 * Restoring a backup's memos (BackupRestoreLogic): a restored memo is stored, and an older copy of
 * it does not replace it. The backup and restore themselves run in SettingsJobTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackupRestoreLogicTest {

    @Before
    public void setUp() throws Exception {
        BlTestEnvironment.init();
    }

    @Test
    public void anOlderMemoDoesNotReplaceARestoredOne() throws Exception {
        BackupRestoreLogic logic = AbstractLogic.getLogic(BackupRestoreLogic.class);
        ContentMemoDto memo = new ContentMemoDto();
        memo.contentId = 1;
        memo.memoId = "memo-1";
        memo.memo = "restored";
        memo.updateDate = new Date(2000000000000L);
        logic.restoreMemo(memo);
        memo.memo = "older";
        // The second restore keeps the same contentId and memoId but has the earlier update date
        // (1000000000000 ms against 2000000000000 ms), so it arrives as an older copy of the memo
        // already stored.
        memo.updateDate = new Date(1000000000000L);
        logic.restoreMemo(memo);
        // The result is read back through ContentMemoDao rather than from the DTO that was changed
        // in between, and get(0) expects the restored memo to be the first one listed.
        assertEquals("restored", AbstractDao.getDao(ContentMemoDao.class).getAllMemoList().get(0).memo);
    }
}

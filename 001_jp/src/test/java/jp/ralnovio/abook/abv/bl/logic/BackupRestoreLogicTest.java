package jp.ralnovio.abook.abv.bl.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentMemoDao;
import jp.ralnovio.abook.abv.bl.dto.ContentMemoDto;
import jp.ralnovio.adf.util.FileUtil;

/**
 * Backup to and restore from the server replacement through BackupRestoreLogic.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackupRestoreLogicTest {

    @Before
    public void setUp() throws Exception {
        BlTestEnvironment.init();
        BlTestEnvironment.login();
    }

    @Test
    public void uploadedBackupIsListedDownloadedAndRestored() throws Exception {
        BackupRestoreLogic logic = AbstractLogic.getLogic(BackupRestoreLogic.class);
        String memoJson = "{\"type\":\"1\",\"data\":[]}";
        File memoFile = new File(ABVEnvironment.getInstance().getBackupFileDirectoryPath(), "ContentMemo.json");
        FileUtil.createFile(memoFile.getPath(), memoJson);

        assertEquals("success", logic.notifyBackupStart("1"));
        assertTrue(logic.uploadBackupFile(memoFile));
        assertEquals("success", logic.notifyBackupFinish("1"));

        assertArrayEquals(new boolean[]{true, false, false}, logic.isRestoreItem(logic.getBackupFileList()));
        logic.deleteBackupFile();
        assertFalse(memoFile.exists());
        assertTrue(logic.getBackupFile("1"));
        assertEquals(memoJson, FileUtil.readTextFile(memoFile.getPath()));

        // a restored memo is stored; an older copy of it does not replace it
        ContentMemoDto memo = new ContentMemoDto();
        memo.contentId = 1;
        memo.memoId = "memo-1";
        memo.memo = "restored";
        memo.updateDate = new Date(2000000000000L);
        logic.restoreMemo(memo);
        memo.memo = "older";
        memo.updateDate = new Date(1000000000000L);
        logic.restoreMemo(memo);
        assertEquals("restored", AbstractDao.getDao(ContentMemoDao.class).getAllMemoList().get(0).memo);
    }
}

/*
 * Exercises FileUtil on a temporary folder: password-protected zips, tree copy, move and delete,
 * and path-name helpers. It also runs RuntimeUtil.exec with a spaced file name and with heavy
 * error output.
 */
package jp.ralnovio.adf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void savesZipWithPasswordThatExtractsOnlyWithIt() throws Exception {
        String dir = temp.getRoot().getPath();
        FileUtil.createFile(dir + "/src/a.txt", "日本語 text");
        FileUtil.createFile(dir + "/src/sub/b.txt", "b");
        String zip = dir + "/out/x.zip";
        // The output directory is created from the zip path before saveZip writes into it.
        FileUtil.createParentDirectory(zip);
        // A file and a directory are added together; the file lands at the archive root and the
        // directory keeps its name, giving a.txt and sub/b.txt.
        FileUtil.saveZip(zip, "secret", dir + "/src/a.txt", dir + "/src/sub");

        try {
            // Extraction with a wrong password must throw ZipException; reaching fail means the
            // archive was not protected.
            new ZipFile(zip, "wrong".toCharArray()).extractAll(dir + "/bad");
            fail();
        } catch (ZipException expected) {
            // パスワード違い
        }
        new ZipFile(zip, "secret".toCharArray()).extractAll(dir + "/ok");
        // The Japanese text checks that the content round-trips through the zip unchanged.
        assertEquals("日本語 text", FileUtil.readTextFile(dir + "/ok/a.txt"));
        assertEquals("b", FileUtil.readTextFile(dir + "/ok/sub/b.txt"));
    }

    @Test
    public void copiesMovesAndDeletesTrees() throws Exception {
        String dir = temp.getRoot().getPath();
        FileUtil.createFile(dir + "/t/1/a.txt", "1");
        FileUtil.createFile(dir + "/t/2.txt", "2");
        assertTrue(FileUtil.copy(dir + "/t", dir + "/c", true));
        assertEquals("1", FileUtil.readTextFile(dir + "/c/1/a.txt"));
        FileUtil.createFile(dir + "/c/2.txt", "changed");
        // With overwrite false, an existing target file keeps its changed content.
        assertTrue(FileUtil.copy(dir + "/t", dir + "/c", false));
        assertEquals("changed", FileUtil.readTextFile(dir + "/c/2.txt"));
        // Without overwrite the move is refused because c already holds the same names; with
        // overwrite it succeeds, removes t and replaces 2.txt with "2".
        assertFalse(FileUtil.move(dir + "/t", dir + "/c", false));
        assertTrue(FileUtil.move(dir + "/t", dir + "/c", true));
        assertFalse(FileUtil.exists(dir + "/t"));
        assertEquals("2", FileUtil.readTextFile(dir + "/c/2.txt"));
        // Removes only the files directly inside c, leaving the subdirectory and its file.
        assertTrue(FileUtil.deleteFileOnly(dir + "/c"));
        assertFalse(FileUtil.exists(dir + "/c/2.txt"));
        assertTrue(FileUtil.exists(dir + "/c/1/a.txt"));
        // delete removes the rest of the tree, subdirectories included.
        assertTrue(FileUtil.delete(new File(dir + "/c")));
        assertFalse(FileUtil.exists(dir + "/c"));
        // The query and only the last extension are stripped, so a.b.zip?q=1 gives a.b; a trailing
        // slash is ignored when taking the parent path.
        assertEquals("a.b", FileUtil.getFilenameWithoutExt("http://h/x/a.b.zip?q=1"));
        assertEquals("zip", FileUtil.getExtension("x/a.b.zip"));
        assertEquals("/r/x", FileUtil.getParentPath("/r/x/y/"));
    }

    @Test
    public void chmodsAFileWhoseNameHasASpace() throws Exception {
        File file = temp.newFile("a b.txt");
        // Clearing execute for everyone first means canExecute can only be true if chmod applied
        // 755; the space in the name checks that each argument reaches the command whole.
        assertTrue(file.setExecutable(false, false));
        assertEquals(0, RuntimeUtil.exec("chmod", "755", file.getPath()));
        assertTrue(file.canExecute());
    }

    @Test(timeout = 10000)
    public void execEndsWhenTheCommandWritesMuchToItsErrorStream() throws Exception {
        // 200000 bytes written to stderr exceed a typical pipe buffer, so the call ends within the
        // timeout only if exec drains the error stream while waiting.
        assertEquals(0, RuntimeUtil.exec("sh", "-c", "head -c 200000 /dev/zero >&2"));
    }
}

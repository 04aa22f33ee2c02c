/*
 * Builds small encrypted zips with zip4j and checks ContentFileExtractor against them. Each zip
 * holds one entry, 7.json, whose text is "hello". A content zip opens only with the password
 * ZipKey derives for that content id. A .abk file is checked against a given password, or against
 * the .abk default when none is given. setUp sets isReader to false before taking the extractor
 * singleton.
 */
package jp.ralnovio.abook.abv.bl.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.zip.ZipKey;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Extraction of content zips with the password ZipKey gives for the content, and of .abk files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentFileExtractorTest {

    /**
     * Gives each test its own directory, which is removed after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ContentFileExtractor extractor;

    @Before
    public void setUp() {
        ABVEnvironment.getInstance().isReader = false;
        extractor = ContentFileExtractor.getInstance();
    }

    @Test
    public void contentZipOpensWithTheContentsZipKeyPasswordOnly() throws Exception {
        // The zip is encrypted with the password ZipKey gives for content id 7, so extracting as
        // id 7 must work.
        File zip = zip("content.zip", ZipKey.getOutZipPassword("7", "ABook+"));

        File out = new File(temp.getRoot(), "out");
        extractor.extractZipFile(7, zip.getPath(), out.getPath());
        assertEquals("hello", new String(Files.readAllBytes(new File(out, "7.json").toPath()), StandardCharsets.UTF_8));

        try {
            // Id 8 derives a different password, so zip4j must report WRONG_PASSWORD rather than
            // extract anything.
            extractor.extractZipFile(8, zip.getPath(), new File(temp.getRoot(), "other").getPath());
            fail();
        } catch (ZipException e) {
            assertEquals(ZipException.Type.WRONG_PASSWORD, e.getType());
        }
    }

    @Test
    public void abkPasswordIsCheckedBeforeImport() throws Exception {
        File abk = zip("user.abk", "secret");
        // Each check gets its own folder because TemporaryFolder.newFolder fails on a name that
        // already exists.
        assertFalse(extractor.checkPassword(abk.getPath(), temp.newFolder("a").getPath(), "wrong"));
        assertTrue(extractor.checkPassword(abk.getPath(), temp.newFolder("b").getPath(), "secret"));

        // without a password the default one of .abk files is used
        File plain = zip("default.abk", ABVEnvironment.AbkDefaultZipPassword);
        assertTrue(extractor.checkPassword(plain.getPath(), temp.newFolder("c").getPath(), null));
        File out = temp.newFolder("d");
        // Id -1 with a null password still opens the file encrypted with the .abk default and
        // writes 7.json.
        extractor.extractZipFile(-1, plain.getPath(), out.getPath(), null, false);
        assertTrue(new File(out, "7.json").isFile());
    }

    /**
     * The entry's source file is named after the zip, but it is stored as 7.json, so every zip has
     * the same entry. Each zip name can be used only once per test because newFile refuses an
     * existing file.
     */
    private File zip(String name, String password) throws Exception {
        File entry = temp.newFile(name + ".json");
        Files.write(entry.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        ZipParameters params = new ZipParameters();
        // Without this flag zip4j writes the entry unencrypted and the password has no effect.
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        params.setFileNameInZip("7.json");
        File file = new File(temp.getRoot(), name);
        ZipFile zipFile = new ZipFile(file, password.toCharArray());
        zipFile.addFile(entry, params);
        // Closing finishes writing the zip before the extractor reads it.
        zipFile.close();
        return file;
    }
}

/*
 * Builds a password-encrypted .abk zip from the sample content in a temporary folder, opens it
 * with an ACTION_VIEW intent at the home screen, and answers the password dialog first with a
 * wrong password, then with the right one. After the wrong password the test checks for the E129
 * toast. After the right one it polls until the content row exists in the DAO, the home list shows
 * its name, and its PDF sits in the content's resource directory. tearDown clears the reader flag
 * on the shared ABVEnvironment so later tests do not inherit it.
 */
package jp.ralnovio.abook.abv.ui.home;

import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.idle;
import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.shownNames;
import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;

/**
 * J17 (reader edition): an .abk file opened with the app is imported at the home screen. It is
 * protected by a password: a wrong one is refused and asked again, the right one imports the
 * content, which the home screen then lists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderEditionApplication.class)
public class ImportAbkTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards; it holds both the staging
     * folder and the finished .abk.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void tearDown() {
        // The flag lives on the ABVEnvironment singleton, so without this reset it would still be
        // set in the next test run in the same JVM.
        ABVEnvironment.getInstance().isReader = false;
    }

    @Test
    public void passwordProtectedAbkIsImported() throws Exception {
        // The same text must be passed to the second enterPassword call, or the import never
        // succeeds.
        File abk = makeAbk("abk-pass");
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(abk));
        final HomeUIActivity home = HomeTestSupport.startAtHome(open);

        // enterPassword casts the latest dialog, so the password dialog has to be showing before
        // the first attempt.
        waitFor("the password is asked", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        enterPassword("wrong");
        // The second attempt again takes the latest dialog, so it works whether the refused dialog
        // stays open or a new one replaces it.
        assertEquals(home.getString(R.string.E129), ShadowToast.getTextOfLatestToast());
        enterPassword("abk-pass");

        // makeAbk writes siteId 1 and contentId 1 into meta.json, and this id is derived from
        // those two values.
        final long contentId = ContentLogic.getReaderContentId(1, 1);
        waitFor("the content is imported", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test needs both checks, since the row can be stored before the home list is
                // refreshed.
                return AbstractDao.getDao(ContentDao.class).exists(contentId) && shownNames(home).contains("Product guide");
            }
        });
        // guide.pdf comes from the sample's resources folder, which makeAbk zipped into the
        // archive.
        assertTrue(new File(ABVEnvironment.getInstance().getContentResourcesDirectoryPath(contentId, false), "guide.pdf").isFile());
    }

    private static void enterPassword(String password) {
        // This throws ClassCastException if the latest dialog is not an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // If the dialog holds no EditText, findEditText returns null and setText throws.
        EditText field = findEditText(dialog.getWindow().getDecorView());
        field.setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's work run, such as the toast or the start of the import, before the
        // caller's assertions.
        idle(300);
    }

    /**
     * Depth-first search that returns the first EditText met, or null if the tree has none.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** An .abk of the sample guide (content 1 of site 1): meta.json, thumbnails and resources. */
    private File makeAbk(String password) throws Exception {
        // Relative path, resolved against the test run's working directory.
        Path sample = Paths.get("../stubs/server/sample/contents/1");
        // The files staged here end up at the root of the zip.
        File dir = temp.newFolder("guide");
        // the content's information as the info zip's json.txt has it, plus its site and contract
        String meta = new String(Files.readAllBytes(sample.resolve("content.json")), StandardCharsets.UTF_8).trim()
                .replace("\"deliveryStartDate\": \"2024-01-01 00:00:00\"", "\"deliveryStartDateUTC\": \"2024-01-01T00:00:00Z\"");
        // The earlier trim makes '}' the last character, so the text is cut just before it and the
        // extra fields are appended before the brace is closed again. For example, {"a": 1}
        // becomes {"a": 1, "contentId": 1, ...}.
        meta = meta.substring(0, meta.lastIndexOf('}')) + ", \"contentId\": 1, \"siteId\": 1, \"contractId\": 1,"
                + " \"contractContentId\": 1, \"companyName\": \"Demo Company\", \"urlPath\": \"demo\","
                + " \"undeliverableDelete\": \"N\", \"usablePushMessage\": \"N\", \"usableReadinglogGps\": \"N\","
                + " \"usableReadinglogObject\": \"N\"}";
        Files.write(dir.toPath().resolve("meta.json"), meta.getBytes(StandardCharsets.UTF_8));
        for (String name : new String[] {"thumbnail.png", "thumbnail_big.png"}) {
            Files.copy(sample.resolve("info").resolve(name), dir.toPath().resolve(name));
        }
        File abk = new File(temp.getRoot(), "guide.abk");
        ZipParameters parameters = new ZipParameters();
        // ZIP_STANDARD encrypts every entry with the password given to the ZipFile constructor.
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        ZipFile zip = new ZipFile(abk, password.toCharArray());
        // The staging folder holds meta.json and the two thumbnails, each added as a top-level
        // entry.
        for (File file : dir.listFiles()) {
            zip.addFile(file, parameters);
        }
        // The resources folder is added with its own name as the folder entry.
        zip.addFolder(sample.resolve("resources").toFile(), parameters);
        // Closing finishes the archive before the intent hands it to the app.
        zip.close();
        return abk;
    }
}

/*
 * Runs the reader edition's push-message setting end to end under Robolectric. The app is switched
 * to the reader edition, its repository master is pointed at the test server, and one content row
 * ties the device to a contract; the settings screen's push preference then opens a dialog listing
 * that contract's publisher. Switching the row on and pressing OK sends the choice to the
 * repository and stores it locally. The test checks both sides: the server's stored accounts file
 * and the local contract table. The RepositoryOnTestServer shadow makes the app's repository
 * address resolve to the test server.
 */
package jp.ralnovio.abook.abv.ui.home;

import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.preference.Preference;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentIdConvDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContractDao;
import jp.ralnovio.abook.abv.bl.dto.ContentIdConvDto;
import jp.ralnovio.abook.abv.bl.repo.RepoClient;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.ABookSettingActivity;
import jp.ralnovio.abook.abv.ui.home.activity.ABookSettingFragment;
import jp.ralnovio.stubs.server.ServerMain;

/**
 * J13, push settings (a reader edition entry): the publishers of the reader's contents that offer
 * push messages are listed; the chosen ones are sent to the repository with the device's token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RepositoryOnTestServer.class)
public class PushSettingJobTest {

    /**
     * readerEdition sets isReader on the shared ABVEnvironment singleton, so it is reset here to
     * keep the reader edition from leaking into later tests in the same JVM.
     */
    @After
    public void tearDown() {
        ABVEnvironment.getInstance().isReader = false;
    }

    @Test
    public void chosenPublishersReceivePushMessages() throws Exception {
        // the reader edition (R.bool.reader_mode: its database has the reader's tables) with the
        // repository's site master
        ScreensRun.readerEdition();
        // The order matters. readerEdition comes first because it closes and deletes the database,
        // so the database is made again with the reader's tables. This step then writes the site
        // master that names the test server's ports.
        ScreensRun.siteMasterOnTestServer();
        // Login works on the freshly recreated reader database.
        BlTestEnvironment.login();
        // Takes the repository's site master from the copy written by siteMasterOnTestServer.
        RepoClient.getInstance().transferMaster(ServerMain.repositoryHost());
        // a content of site 1's contract 1 is on the device (as a share-key download leaves it)
        AbstractDao.getDao(ContentIdConvDao.class).insert(new ContentIdConvDto(1001, 1, 1, 1, 1, null, null));

        // setup() carries the activity through create, start and resume, so its fragment is
        // attached before findFragmentById is called.
        ABookSettingActivity settings = Robolectric.buildActivity(ABookSettingActivity.class).setup().get();
        ABookSettingFragment fragment = (ABookSettingFragment) settings.getFragmentManager().findFragmentById(R.id.setting_fragment_view);
        Preference push = fragment.findPreference("pushMessage");
        // The preference's click listener is called directly rather than by clicking its row in
        // the list.
        push.getOnPreferenceClickListener().onPreferenceClick(push);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ListView publishers = (ListView) dialog.findViewById(R.id.list_contract);
        // There is exactly one row, since only one contract is tied to a content on the device.
        assertEquals(1, publishers.getAdapter().getCount());
        View row = publishers.getAdapter().getView(0, null, publishers);
        // The bracketed 1-1 in the row's name matches the "1_1" the server's accounts file is
        // expected to hold below.
        assertEquals("Demo Company[1-1]", ((TextView) row.findViewById(R.id.tv_contract_name)).getText().toString());
        ((CompoundButton) row.findViewById(R.id.sw_contract)).setChecked(true);
        dialog.findViewById(R.id.ok).performClick();
        // OK's work does not end at once, so the test polls until the dialog is dismissed before
        // reading any result.
        waitFor("the dialog closes", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dialog.isShowing();
            }
        });

        String accounts = new String(Files.readAllBytes(BlTestEnvironment.serverState().resolve("readerAccounts.json")),
                StandardCharsets.UTF_8);
        // The whole file is the assert message, so a failure shows what the server actually
        // stored.
        assertTrue(accounts, accounts.contains("\"siteContractIds\": \"1_1\""));
        // Locally, exactly one contract is now flagged to receive push messages.
        assertEquals(1, AbstractDao.getDao(ContractDao.class).findByReceivePushMessage(1).size());
    }
}

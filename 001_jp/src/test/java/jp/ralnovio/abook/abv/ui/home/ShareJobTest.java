/*
 * Tests content sharing for the two share types, chosen by service option 78, which is written
 * before home starts so login picks it up. share() opens content 1's menu from home and taps its
 * share item. With type 1 this leads straight to the QR screen, and the URL shown there is
 * resolved on the repository back to content 1. With type 2 it opens
 * ContentShareInfoSettingDialog, whose OK validates the period, download count and password, then
 * shows a server-issued URL. The QR image is decoded with ZXing to compare it with that URL. A
 * last test feeds a scanned URL back to home, which offers to download the content.
 */
package jp.ralnovio.abook.abv.ui.home;

import static jp.ralnovio.abook.abv.ui.home.ScreensRun.elapse;
import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.waitFor;
import static jp.ralnovio.abook.abv.ui.home.ScreensRun.next;
import static jp.ralnovio.abook.abv.ui.home.ScreensRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.repo.RepoClient;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.CaptureQRCodeActivity;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.activity.ShowQrcodeActivity;
import jp.ralnovio.abook.abv.ui.home.adapter.ContentCheckListTypeItem;
import jp.ralnovio.abook.abv.ui.home.dialog.ContentShareInfoSettingDialog;
import jp.ralnovio.stubs.server.ServerMain;

/**
 * J14 and the share settings of J13: a content's own share URL (service option 78 = 1) shown, as
 * the reader resolves it; with settings (78 = 2), a content's menu opens the share settings; their
 * checks; the share URL issued by the server is shown as a QR code; a scanned QR code of a
 * content's URL downloads it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {

    /**
     * Set by startAtHome. share() and the dialog helpers read it for the menu and for string
     * lookups.
     */
    private HomeUIActivity home;

    /** Home on a site of the share type (service option 78). */
    private void startAtHome(String shareType) throws Exception {
        // Written before home starts, since the app takes site options only at login.
        ScreensRun.siteOption(78, shareType);
        home = HomeTestSupport.startAtHome();
    }

    @Test
    public void contentsOwnShareUrlShownAsQrCode() throws Exception {
        startAtHome("1");
        share();
        // The label reads "URL: " and then the URL, so the prefix is cut off.
        String url = text(next(ShowQrcodeActivity.class), R.id.qrcodeUrl).substring("URL: ".length());
        // The JVM must trust the test server's certificate before the repository is called over
        // HTTPS directly.
        ServerMain.useTrustStore();
        // The share key is the URL's last path segment. Resolving it must yield CMS content 1, the
        // content that was shared.
        assertEquals(1L, RepoClient.getInstance().resolveShareKeyCheckOnly(ServerMain.repositoryHost(),
                url.substring(url.lastIndexOf('/') + 1), null).cmsContentId);
    }

    @Test
    public void shareUrlShownAsQrCode() throws Exception {
        Dialog settings = openShareSettings();
        // Both limits are set here: at most 3 downloads and the password "abc123", both checked on
        // the server below.
        check(settings, R.id.limit_download_count);
        ((EditText) settings.findViewById(R.id.download_counter)).setText("3");
        check(settings, R.id.set_password);
        ((EditText) settings.findViewById(R.id.share_password)).setText("abc123");
        settings.findViewById(R.id.ok).performClick();
        // Lets the main looper's delayed tasks come due, so the QR screen's start can be seen.
        elapse(300);

        final ShowQrcodeActivity qr = next(ShowQrcodeActivity.class);
        String url = text(qr, R.id.qrcodeUrl).substring("URL: ".length());
        // Unlike type 1's own URL, this one is issued by the test server over plain http.
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        // The QR bitmap is set after the activity is built, so the test polls until the ImageView
        // holds a BitmapDrawable.
        waitFor("the QR code", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) qr.findViewById(R.id.qrcodeView)).getDrawable() instanceof BitmapDrawable;
            }
        });
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrcodeView)).getDrawable()).getBitmap();
        // ARGB pixels are copied row by row, with the bitmap's width as the stride, then fed to
        // ZXing as a luminance source. The binarizer turns it into black and white for decoding.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // The decoded text must equal the URL shown in the label, character for character.
        assertEquals(url, new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());

        // the server keeps the share's limits
        String shares = new String(Files.readAllBytes(BlTestEnvironment.serverState().resolve("shares.json")),
                StandardCharsets.UTF_8);
        // The server's shares file must hold both the password and the download limit of 3 from
        // this share.
        assertTrue(shares, shares.contains("\"abc123\"") && shares.contains("\"maxDlCount\": 3"));
    }

    @Test
    public void shareSettingsAreChecked() throws Exception {
        Dialog settings = openShareSettings();
        // With a validity period on, OK checks the start and end dates.
        check(settings, R.id.url_valid_period);
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        // 86400000 ms is one day, so this is yesterday's date in the same format the dialog
        // expects.
        String yesterday = new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() - 86400000L));

        // Each case names the error it should give. An end date already past gives period01; a
        // future end that falls before its start gives period03; a start before content 1's
        // delivery gives period02.
        assertEquals(R.string.error_content_share_url_period01, periodError(settings, today, yesterday));
        assertEquals(R.string.error_content_share_url_period03, periodError(settings, "2099/01/02", "2099/01/01"));
        // content 1 is delivered from 2024/01/01
        assertEquals(R.string.error_content_share_url_period02, periodError(settings, "2023/12/31", today));

        // a valid period, but a download limit without a count
        check(settings, R.id.limit_download_count);
        // Starting on content 1's first delivery day and ending today passes the period check, so
        // no period message is shown. The download limit now fails on its empty count.
        assertEquals(0, periodError(settings, "2024/01/01", today));
        // The count field gets the need-data error, not the period label.
        assertEquals(home.getString(R.string.error_content_share_need_data), submitError(settings, R.id.download_counter));
        ((EditText) settings.findViewById(R.id.download_counter)).setText("1");
        check(settings, R.id.set_password);
        // With the password switch on and the field empty, the same need-data error lands on the
        // password field.
        assertEquals(home.getString(R.string.error_content_share_need_data), submitError(settings, R.id.share_password));
        ((EditText) settings.findViewById(R.id.share_password)).setText("pass word");
        // A password with a space is refused with the wrong-password error.
        assertEquals(home.getString(R.string.error_content_share_password_wrong), submitError(settings, R.id.share_password));
        // Every failed check keeps the dialog open and starts no activity.
        assertTrue(settings.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void scannedQrCodeDownloadsTheContent() throws Exception {
        startAtHome("1");
        // Camera permission is granted up front; the test then expects the scanner to be started
        // for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home.onClickQRCode(null);
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(CaptureQRCodeActivity.class.getName(), scan.getComponent().getClassName());
        // the scanner hands back the content's open URL on this site
        String url = ABVEnvironment.getInstance().acmsAddress + ABVDataCache.getInstance().getUrlPath() + "/open/uri/1";
        // Hands home the scanner's result, with the URL in the SCAN_RESULT extra, as if scanning
        // had succeeded.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", url));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Content 1 is not on the device, so home asks first, with the no_content3 text.
        // Confirming starts the download.
        assertEquals(home.getString(R.string.no_content3), ((TextView) ask.findViewById(R.id.main_text)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("content 1 downloaded by the scan", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AbstractDao.getDao(ContentDao.class).getContent(1).downloadedFlg;
            }
        });
    }

    /** The share settings of content 1 on a site of share type 2. */
    private Dialog openShareSettings() throws Exception {
        // Share type 2 makes the share item open the settings dialog rather than the QR screen.
        startAtHome("2");
        share();
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings instanceof ContentShareInfoSettingDialog);
        return settings;
    }

    /** The content's menu (a long press on content 1 at home), item "share". */
    private void share() {
        home.showSubMenuDialog(AbstractDao.getDao(ContentDao.class).getContent(1));
        // The menu dialog's list is found by searching its whole view tree for the first ListView.
        ListView items = ScreensRun.listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < items.getCount(); i++) {
            // Each item is matched by its id field, not by its position. If no item matches,
            // nothing is clicked and the caller's next step fails.
            if (((ContentCheckListTypeItem) items.getItemAtPosition(i)).id == 12) {
                items.performItemClick(null, i, i);
            }
        }
    }

    /**
     * setChecked fires the switch's change listener, as a tap would, so the dependent fields are
     * enabled.
     */
    private static void check(Dialog dialog, int switchId) {
        ((CompoundButton) dialog.findViewById(switchId)).setChecked(true);
    }

    /** The period error shown for the dates (string id), or 0. */
    private int periodError(Dialog dialog, String start, String end) {
        ((TextView) dialog.findViewById(R.id.start_date)).setText(start);
        ((TextView) dialog.findViewById(R.id.end_date)).setText(end);
        dialog.findViewById(R.id.ok).performClick();
        elapse(300);
        // The shown message is matched against the three period strings, and the matching string
        // id is returned.
        String shown = ((TextView) dialog.findViewById(R.id.error_message)).getText().toString();
        for (int id : new int[] {R.string.error_content_share_url_period01, R.string.error_content_share_url_period02,
                R.string.error_content_share_url_period03}) {
            if (home.getString(id).equals(shown)) {
                return id;
            }
        }
        // Any text other than the three period messages fails here. An empty message returns 0,
        // meaning the period passed.
        assertEquals("", shown);
        return 0;
    }

    /** The error the field of the id shows after OK. */
    private static String submitError(Dialog dialog, int fieldId) {
        EditText field = (EditText) dialog.findViewById(fieldId);
        // The old error is cleared first, so an error left by an earlier OK is not mistaken for
        // this one's.
        field.setError(null);
        dialog.findViewById(R.id.ok).performClick();
        elapse(300);
        // String.valueOf turns a missing error into the text "null", which never equals the
        // expected messages.
        return String.valueOf(field.getError());
    }
}

/*
 * Runs the reader edition's beacon path. The test serves a repository master that points at the
 * test server's ACMS URL, and it sends connections for the app's configured repository host
 * through a local relay via a replaced default proxy selector. It then opens the home screen,
 * sends the broadcast a beacon would trigger, accepts the offered download and waits until the
 * shared content's row is marked downloaded. tearDown undoes every piece of shared state: the
 * reader flag, the JVM-wide proxy selector, the relay and the repository file. Without that they
 * would carry over into later tests in the same JVM.
 */
package jp.ralnovio.abook.abv.ui.home;

import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.idle;
import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.ralnovio.abook.abv.bl.acms.client.json.ReaderShareUrlJSON;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.stubs.server.ServerMain;

/**
 * J25 (reader edition): a beacon's broadcast (major and minor make a share key) reaches the app
 * with its home screen in front, which asks whether to fetch the shared content and downloads it
 * from the repository.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderEditionApplication.class)
public class BeaconContentTest {

    /**
     * The JVM default selector in force before the test; it stays null until the test replaces it,
     * so tearDown restores only what was changed.
     */
    private ProxySelector proxySelector;
    /**
     * Relay that repository traffic is routed to; closed in tearDown.
     */
    private LocalRelay tunnel;

    @After
    public void tearDown() throws Exception {
        // ABVEnvironment is a shared instance, so the reader flag is reset to false for tests that
        // run with the default application.
        ABVEnvironment.getInstance().isReader = false;
        if (proxySelector != null) {
            ProxySelector.setDefault(proxySelector);
        }
        if (tunnel != null) {
            tunnel.close();
        }
        Files.deleteIfExists(HomeTestSupport.serverState().resolve("repository.json"));
    }

    @Test
    public void beaconLeadsToItsContent() throws Exception {
        // the repository the app names (its default port) is reached through a tunnel to the test
        // server; the site master names the test server's content server
        ServerMain.useTrustStore();
        Path state = HomeTestSupport.serverState();
        String master = new String(Files.readAllBytes(Paths.get("../stubs/server/sample/repository.json")), StandardCharsets.UTF_8)
                .replace("http://127.0.0.1:50080/acms", ServerMain.acmsUrl());
        Files.write(state.resolve("repository.json"), master.getBytes(StandardCharsets.UTF_8));
        tunnel = new LocalRelay(Integer.parseInt(ServerMain.repositoryHost().replaceAll(".*:", "")), true);
        final String repository = RuntimeEnvironment.getApplication().getString(
                jp.ralnovio.abook.abv.launcher.android.R.string.repository_fqdn);
        proxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // The match is on host:port, the way the repository_fqdn string is written; a URI
                // with no explicit port has getPort() of -1 and so never matches.
                if (repository.equals(uri.getHost() + ":" + uri.getPort())) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", tunnel.port())));
                }
                // Every other URI, including the ACMS URL written into the master, connects
                // directly.
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });

        HomeUIActivity home = HomeTestSupport.startAtHome();

        // a user of the content server shares the guide; its key goes out in a beacon
        ReaderShareUrlJSON share = AbstractLogic.getLogic(ContentLogic.class).getReaderShareUrl(1, null, null, 0, null);
        // The share key is the last path segment of the share URL. It is split into two halves for
        // major and minor, so an odd-length key puts the extra character in minor; a length of 9
        // gives half 4, so major gets 4 characters and minor gets 5.
        String shareKey = share.shareUrl.substring(share.shareUrl.lastIndexOf('/') + 1);
        int half = shareKey.length() / 2;
        Intent beacon = new Intent("jp.ralnovio.abook.action.Receive_iBeacon_Message");
        beacon.putExtra("major", shareKey.substring(0, half));
        beacon.putExtra("minor", shareKey.substring(half));
        // Sent through the home activity while it is in front, which is the case the class comment
        // describes.
        home.sendBroadcast(beacon);

        waitFor("the download is offered", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The instanceof check rules out both null and other dialog types before the cast
                // below.
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // The reader-edition copy is stored under the id getReaderContentId(1, 1) returns. A null
        // row only means the download has not been saved yet, so the poll keeps waiting.
        final long contentId = ContentLogic.getReaderContentId(1, 1);
        waitFor("the shared guide is downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ContentDto content = AbstractDao.getDao(ContentDao.class).getContent(contentId);
                return content != null && content.downloadedFlg;
            }
        });
    }
}

/*
 * Runs an in-process HTTP server on a loopback port and drives HttpFileDownloader and
 * HttpRequestSender against it. Before each test, startServer fills the byte pattern and registers
 * two contexts. /file serves that pattern whole or from a Range offset. /echo replies with the
 * request's Content-Type and body under an error status. Every /file request is logged as
 * "query|Range" so tests can check what the client sent, and the server is stopped after each
 * test.
 */
package jp.ralnovio.adf.net.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpFileDownloaderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    /**
     * The 100000 bytes served by /file; filled in startServer and compared against each downloaded
     * file.
     */
    private final byte[] content = new byte[100000];
    /**
     * One "query|Range" entry per /file request, in arrival order; a missing query or header
     * appears as the text null through string concatenation.
     */
    private final List<String> requests = new ArrayList<String>();
    private String base;

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < content.length; i++) {
            // Multiplying by 31 makes neighbouring bytes differ, so a resume at the wrong offset
            // or a dropped chunk changes the file and fails the array comparison.
            content[i] = (byte) (i * 31);
        }
        // Port 0 lets the system pick a free port; base is built from the real port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                String range = ex.getRequestHeaders().getFirst("Range");
                requests.add(ex.getRequestURI().getQuery() + "|" + range);
                // Every non-digit is stripped, so "bytes=40000-" becomes 40000; with no header the
                // whole file is sent from offset 0.
                int start = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                if (start > 0) {
                    ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (content.length - 1) + "/" + content.length);
                }
                // A partial reply gets 206 and only the remaining length, e.g. 100000 - 40000 =
                // 60000 bytes.
                ex.sendResponseHeaders(start > 0 ? 206 : 200, content.length - start);
                OutputStream out = ex.getResponseBody();
                out.write(content, start, content.length - start);
                out.close();
            }
        });
        server.createContext("/echo", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // The request body is read fully before any status is sent, so both branches
                // consume it.
                HttpRequestSender.copy(ex.getRequestBody(), body);
                String reply = ex.getRequestHeaders().getFirst("Content-Type") + "\n" + body.toString("UTF-8");
                // Paths ending in 401 answer with no body (length -1), which lets a test check
                // that a bodiless error yields a null body.
                if (ex.getRequestURI().getPath().endsWith("401")) {
                    ex.sendResponseHeaders(401, -1);
                } else {
                    byte[] bytes = reply.getBytes("UTF-8");
                    ex.getResponseHeaders().add("ETag", "\"e1\"");
                    // A 400 that still carries a body and an ETag shows that the sender reads both
                    // on error statuses.
                    ex.sendResponseHeaders(400, bytes.length);
                    ex.getResponseBody().write(bytes);
                }
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The parent directory "dir" does not exist yet, so the download must create it. The sid
     * getter becomes the query sid=abc, and a fresh download sends no Range header. Exactly two
     * notifications are expected, and the rate reaches 100 once every byte has arrived.
     */
    @Test
    public void downloadsWholeFileWithQueryAndNotifiesStates() throws Exception {
        File out = new File(temp.getRoot(), "dir/a.zip");
        HttpFileDownloader downloader = new HttpFileDownloader(base + "/file", new HttpParameterObject() {
            public String getSid() { return "abc"; }
        }, out.getPath());
        final List<HttpDownloadState> states = new ArrayList<HttpDownloadState>();
        downloader.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                states.add(((HttpDownloadNotification) arg).getDownloadState());
            }
        });
        downloader.downloadSync();
        assertEquals(HttpDownloadState.finished, downloader.getState());
        assertEquals(Arrays.asList(HttpDownloadState.downloading, HttpDownloadState.finished), states);
        assertArrayEquals(content, Files.readAllBytes(out.toPath()));
        assertEquals(100f, downloader.getDownloadRate(), 0.001f);
        assertEquals("sid=abc|null", requests.get(0));
    }

    /**
     * The file already holds the first 40000 bytes and the start byte is 40000, so the request
     * carries "bytes=40000-" and no query. The downloader must append the 60000-byte 206 reply to
     * reach the full content. The custom value 7 comes back on the last notification, and the
     * downloaded size counts the resumed part, giving 100000.
     */
    @Test
    public void resumesFromStartByteWithRange() throws Exception {
        File out = temp.newFile("part.zip");
        FileOutputStream partial = new FileOutputStream(out);
        partial.write(content, 0, 40000);
        partial.close();
        final List<HttpDownloadNotification> done = new ArrayList<HttpDownloadNotification>();
        HttpFileDownloader downloader = new HttpFileDownloader(base + "/file", out.getPath(), 40000L, new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                done.add((HttpDownloadNotification) arg);
            }
        }, Long.valueOf(7));
        // join waits for the background download, so the assertions see its final notifications.
        downloader.downloadAsync().join();
        assertEquals("null|bytes=40000-", requests.get(0));
        assertArrayEquals(content, Files.readAllBytes(out.toPath()));
        HttpDownloadNotification last = done.get(done.size() - 1);
        assertEquals(HttpDownloadState.finished, last.getDownloadState());
        assertEquals(Long.valueOf(7), last.getCustomInformation());
        assertEquals(content.length, last.getDownloadedSize());
    }

    @Test
    public void failsOnErrorStatusAndCancelsWhenIdle() throws Exception {
        // /missing has no context, so the server answers 404 and the error message carries that
        // code.
        HttpFileDownloader downloader = new HttpFileDownloader(base + "/missing", null, new File(temp.getRoot(), "m").getPath());
        downloader.downloadSync();
        assertEquals(HttpDownloadState.failed, downloader.getState());
        assertTrue(downloader.getError().getMessage().contains("404"));

        HttpFileDownloader idle = new HttpFileDownloader(base + "/file", null, new File(temp.getRoot(), "n").getPath());
        // A downloader that was never started can still be canceled.
        idle.cancel();
        assertEquals(HttpDownloadState.canceled, idle.getState());
    }

    @Test
    public void postsFormsAndMultipartsAndReadsErrorBodies() throws Exception {
        // "user 1" is form-encoded as loginId=user+1 after the echoed Content-Type line.
        HttpResponse form = HttpRequestSender.post(base + "/echo", new HttpParameterObject() {
            public String getLoginId() { return "user 1"; }
        });
        assertEquals(400, form.httpResponseCode);
        assertEquals("\"e1\"", form.eTag);
        assertTrue(form.httpResponseBody.endsWith("\nloginId=user+1"));

        File file = temp.newFile("log.txt");
        Files.write(file.toPath(), "LOG".getBytes("UTF-8"));
        HttpResponse multipart = HttpRequestSender.post(base + "/echo", new HttpMultipart("sid", "s1"), new HttpMultipart("formFile", file));
        assertTrue(multipart.httpResponseBody.startsWith("multipart/form-data; boundary="));
        // Multipart parts are checked for CRLF framing, and the file part for its file name and a
        // text/plain type.
        assertTrue(multipart.httpResponseBody.contains("name=\"sid\"\r\n\r\ns1\r\n"));
        assertTrue(multipart.httpResponseBody.contains("name=\"formFile\"; filename=\"log.txt\"\r\nContent-Type: text/plain\r\n\r\nLOG\r\n"));

        // A null parameter object sends no query.
        HttpResponse unauthorized = HttpRequestSender.get(base + "/echo401", null);
        assertEquals(401, unauthorized.httpResponseCode);
        assertNull(unauthorized.httpResponseBody);
    }
}

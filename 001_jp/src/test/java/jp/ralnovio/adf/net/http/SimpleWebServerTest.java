/*
 * Starts SimpleWebServer over a temporary root on a free loopback port. It checks directory index
 * serving, byte ranges, a missing file and a path that climbs out of the root. The server is
 * stopped in finally, so a failed assertion does not leave it listening.
 */
package jp.ralnovio.adf.net.http;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.ralnovio.adf.util.FileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleWebServerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Reads a single chunk of at most 1024 bytes, enough for these short bodies; statuses of 400
     * and above are read from the error stream, and end of stream gives "".
     */
    private static String read(HttpURLConnection conn) throws Exception {
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        byte[] data = new byte[1024];
        int n = in.read(data);
        in.close();
        return n < 0 ? "" : new String(data, 0, n, "UTF-8");
    }

    @Test
    public void servesFilesWithRangesAndRefusesEscapes() throws Exception {
        File root = temp.getRoot();
        FileUtil.createFile(root.getPath() + "/pano/index.html", "0123456789");
        SimpleWebServer server = new SimpleWebServer("127.0.0.1", 0, root.getPath(), false, false, null);
        server.start(5000, true);
        try {
            String base = "http://127.0.0.1:" + server.getListeningPort();
            // A request for the directory, with a query attached, serves its index.html as
            // text/html.
            HttpURLConnection index = (HttpURLConnection) new URL(base + "/pano/?app=android").openConnection();
            assertEquals(200, index.getResponseCode());
            assertEquals("text/html", index.getContentType());
            assertEquals("0123456789", read(index));

            HttpURLConnection range = (HttpURLConnection) new URL(base + "/pano/index.html").openConnection();
            // The range end is inclusive, so 3-5 returns three bytes, and Content-Range reports
            // the full size of 10.
            range.setRequestProperty("Range", "bytes=3-5");
            assertEquals(206, range.getResponseCode());
            assertEquals("bytes 3-5/10", range.getHeaderField("Content-Range"));
            assertEquals("345", read(range));

            HttpURLConnection missing = (HttpURLConnection) new URL(base + "/none.html").openConnection();
            assertEquals(404, missing.getResponseCode());
            // The two ".." steps resolve above the root, which is refused with 403 rather than
            // 404.
            HttpURLConnection escape = (HttpURLConnection) new URL(base + "/pano/../../etc").openConnection();
            assertEquals(403, escape.getResponseCode());
        } finally {
            server.stop();
        }
    }
}

/*
 * Serves files under wwwRoot over HTTP with NanoHTTPD and can reply with a byte range. serve
 * records the access time and passes the URI through modifyUri; any exception from modifyUri
 * becomes a 403. It parses POST and PUT bodies, then hands the URI, parameters, headers and
 * session to getResponse. The default getResponse maps the URI to a file, using index.html for
 * folders, and serveFile streams all of it or one range.
 */
package jp.ralnovio.adf.net.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

/**
 * wwwRoot 以下のファイルを配信する小さなWebサーバーです（NanoHTTPD）。
 * サブクラスは modifyUri でURIを検証・変換し、getResponse で独自の応答を返せます。
 * ファイルは Range 指定（bytes=開始-終了）に応じて一部だけ返せるので、動画も再生できます。
 */
public class SimpleWebServer extends NanoHTTPD {

    private static final Logger LOG = Logger.getLogger(SimpleWebServer.class.getName());
    /**
     * Accepts "bytes=start-end", "bytes=start-" and the suffix form "bytes=-n". A list such as
     * "bytes=0-1,5-6" does not match, so the whole file is sent.
     */
    private static final Pattern RangePattern = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final File wwwRoot;
    private final boolean logEnabled;
    /**
     * パノラマ表示用のサーバーかどうか（呼び出し元が渡す設定値）
     */
    private final boolean isPan;
    /**
     * 呼び出し元が渡す識別用のパターン
     */
    private final List<String> cgiPatterns;
    /**
     * Volatile because request threads write it while other threads read it through getLastAccess.
     * It starts at construction time.
     */
    private volatile long lastAccess = System.currentTimeMillis();

    public SimpleWebServer(String host, int port, String wwwRoot, boolean logEnabled, boolean isPan, List<String> cgiPatterns) {
        super(host, port);
        this.wwwRoot = new File(wwwRoot);
        this.logEnabled = logEnabled;
        this.isPan = isPan;
        // A null list becomes an empty one; a non-null list is kept as the same object.
        this.cgiPatterns = cgiPatterns == null ? new ArrayList<String>() : cgiPatterns;
    }

    /**
     * 最後にリクエストを受けた時刻（ミリ秒）です。
     */
    public long getLastAccess() {
        return lastAccess;
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Set before validation, so rejected requests also count as access.
        lastAccess = System.currentTimeMillis();
        String uri;
        try {
            uri = modifyUri(session.getUri());
        } catch (Exception e) {
            // The exception message from modifyUri becomes part of the 403 body.
            return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "Forbidden: " + e.getMessage());
        }
        Map<String, String> files = new HashMap<String, String>();
        if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
            try {
                // The body is parsed before getParms is read, so form fields sent in a POST or PUT
                // body are included in parms.
                session.parseBody(files);
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Bad request");
            }
        }
        // Copied into a new map so getResponse can change it without touching the session's map.
        Map<String, String> parms = new HashMap<String, String>(session.getParms());
        Map<String, String> headers = session.getHeaders();
        if (logEnabled) {
            LOG.log(Level.INFO, session.getMethod() + " " + uri + " " + parms);
        }
        return getResponse(uri, parms, headers, session);
    }

    /**
     * URIを検証し、wwwRoot からの相対パスにします。上位フォルダへの参照は拒否します。
     * @throws Exception 許可しないURIの場合
     */
    protected String modifyUri(String uri) throws Exception {
        // A null URI becomes "/". Backslashes become '/' so that a path like "..\\x" is caught by
        // the check below.
        String path = uri == null ? "/" : uri.trim().replace('\\', '/');
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        // For example, "/a/../b" and "/.." are refused, while "/a..b/" passes because it neither
        // contains "../" nor ends with "..".
        if (path.contains("../") || path.endsWith("..")) {
            throw new Exception("You are not allowed to access.");
        }
        return path.startsWith("/") ? path : "/" + path;
    }

    /**
     * 応答を返します。既定では wwwRoot のファイル（フォルダなら index.html）を返します。
     */
    protected Response getResponse(String uri, Map<String, String> parms, Map<String, String> headers, IHTTPSession session) {
        File file = new File(wwwRoot, uri);
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        // A missing file, or a folder without index.html, gives 404.
        if (!file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
        try {
            // NanoHTTPD stores header names in lower case, so the Range header is looked up as
            // "range".
            return serveFile(file, headers.get("range"));
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Internal Error");
        }
    }

    private Response serveFile(File file, String range) throws IOException {
        String mime = getMimeTypeForFile(file.getName());
        long length = file.length();
        long start = 0;
        long end = length - 1;
        boolean partial = false;
        if (range != null) {
            Matcher matcher = RangePattern.matcher(range.trim());
            if (matcher.matches()) {
                // For a file of length 1000: "bytes=100-199" gives 100..199, "bytes=100-" gives
                // 100..999, "bytes=900-5000" caps the end at 999, "bytes=-200" gives 800..999 and
                // "bytes=-5000" gives 0..999.
                if (matcher.group(1).length() > 0) {
                    start = Long.parseLong(matcher.group(1));
                    if (matcher.group(2).length() > 0) {
                        end = Math.min(end, Long.parseLong(matcher.group(2)));
                    }
                } else if (matcher.group(2).length() > 0) {
                    start = Math.max(0, length - Long.parseLong(matcher.group(2)));
                }
                // "bytes=200-100", "bytes=1000-" and "bytes=-0" on a 1000-byte file give 416, as
                // does any matching range on an empty file. "bytes=-" leaves 0..length-1 and is
                // sent as a 206.
                if (start > end || start >= length) {
                    Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                    response.addHeader("Content-Range", "bytes */" + length);
                    return response;
                }
                partial = true;
            }
        }
        InputStream in = new FileInputStream(file);
        long skipped = 0;
        // skip may move less than asked, so it is repeated until start is reached or it returns 0
        // or less.
        while (skipped < start) {
            long n = in.skip(start - skipped);
            if (n <= 0) {
                break;
            }
            skipped += n;
        }
        // The body length is end - start + 1, so the range 100..199 sends 100 bytes. With no range
        // on an empty file, end is -1 and the length is 0.
        Response response = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                mime, in, end - start + 1);
        response.addHeader("Accept-Ranges", "bytes");
        if (partial) {
            // For example, "bytes 100-199/1000".
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        return response;
    }
}

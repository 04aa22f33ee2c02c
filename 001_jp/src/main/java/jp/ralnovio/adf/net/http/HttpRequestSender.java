/*
 * Sends GET, form POST, multipart POST and HEAD requests over HttpURLConnection and reduces each
 * reply to an HttpResponse. Every request first goes through open, which sets the timeouts, turns
 * off caching and follows redirects. GET and both POSTs finish in readResponse, which reads the
 * status, the ETag and the body, then disconnects. head reads only the status and the ETag. copy
 * is also used by HttpWebPageDownloader.
 */
package jp.ralnovio.adf.net.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HttpURLConnection でリクエストを送り、応答を HttpResponse にします。
 * エラーのステータスでも例外にはせず、応答本文を読んで返します。通信そのものの失敗は IOException です。
 */
public class HttpRequestSender {

    /**
     * Default timeouts in milliseconds for get, post and HttpWebPageDownloader; head takes its own
     * value.
     */
    public static final int ConnectTimeoutMillis = 15000;
    public static final int ReadTimeoutMillis = 60000;

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Captures a charset value with or without quotes, stopping at a quote, semicolon or
     * whitespace. For example, "text/html; Charset=\"EUC-JP\"" yields EUC-JP.
     */
    private static final Pattern CharsetPattern = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    /**
     * パラメータをクエリにしてGETします。parameters が null ならそのままのURLです。
     */
    public static HttpResponse get(String url, HttpParameterObject parameters) throws IOException {
        // A malformed address throws MalformedURLException, which is an IOException.
        return get(new URL(appendQuery(url, parameters)));
    }

    public static HttpResponse get(URL url) throws IOException {
        HttpURLConnection conn = open(url, ConnectTimeoutMillis, ReadTimeoutMillis);
        conn.setRequestMethod("GET");
        return readResponse(conn);
    }

    /**
     * パラメータをフォーム（application/x-www-form-urlencoded）の本文にしてPOSTします。
     */
    public static HttpResponse post(String url, HttpParameterObject parameters) throws IOException {
        HttpURLConnection conn = open(new URL(url), ConnectTimeoutMillis, ReadTimeoutMillis);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // The body is URL-encoded as UTF-8 by toHttpParameterString; a null parameters object
        // sends an empty body.
        byte[] body = (parameters == null ? "" : parameters.toHttpParameterString()).getBytes(UTF8);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // Fixed-length mode needs the exact byte count before writing, which is why the whole body
        // is built first.
        conn.setFixedLengthStreamingMode(body.length);
        OutputStream out = conn.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
        return readResponse(conn);
    }

    /**
     * multipart/form-data でPOSTします。ファイルのパートはファイル名付きで送ります。
     */
    public static HttpResponse post(String url, HttpMultipart... multiparts) throws IOException {
        HttpURLConnection conn = open(new URL(url), ConnectTimeoutMillis, ReadTimeoutMillis);
        // A random boundary is made for each request so it is unlikely to occur inside the content
        // being sent.
        String boundary = "----adf" + UUID.randomUUID().toString().replace("-", "");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // A chunk length of 0 selects the default size, so files of any length stream without
        // knowing the total length in advance.
        conn.setChunkedStreamingMode(0);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = conn.getOutputStream();
        try {
            for (HttpMultipart part : multiparts) {
                // Null parts are skipped, so no empty section is written for them.
                if (part == null) {
                    continue;
                }
                StringBuilder head = new StringBuilder();
                head.append("--").append(boundary).append("\r\n");
                head.append("Content-Disposition: form-data; name=\"").append(part.getName()).append('"');
                File file = part.getFile();
                if (file != null) {
                    head.append("; filename=\"").append(file.getName()).append("\"\r\n");
                    // The type is guessed from the file name's extension, with
                    // application/octet-stream as the fallback.
                    head.append("Content-Type: ").append(contentTypeOf(file.getName())).append("\r\n\r\n");
                    out.write(head.toString().getBytes(UTF8));
                    InputStream in = new FileInputStream(file);
                    try {
                        copy(in, out);
                    } finally {
                        in.close();
                    }
                } else {
                    head.append("\r\n\r\n");
                    out.write(head.toString().getBytes(UTF8));
                    // A text part with a null value is sent as an empty value.
                    if (part.getValue() != null) {
                        out.write(part.getValue().getBytes(UTF8));
                    }
                }
                // Each part ends with CRLF before the next boundary line. The closing boundary
                // adds "--" to mark the end of the body.
                out.write("\r\n".getBytes(UTF8));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(UTF8));
        } finally {
            out.close();
        }
        return readResponse(conn);
    }

    /**
     * HEADリクエストを送ります。応答の ETag を eTag に入れます。本文は読みません。
     * @param properties 付けるヘッダ（null 可）
     * @param timeoutMillis 接続と読み込みのタイムアウト
     */
    public static HttpResponse head(String url, HttpHeaderProperties properties, int timeoutMillis) throws IOException {
        HttpURLConnection conn = open(new URL(url), timeoutMillis, timeoutMillis);
        conn.setRequestMethod("HEAD");
        if (properties != null) {
            for (Map.Entry<HttpHeaderProperties.PropertyKey, String> entry : properties.getProperties().entrySet()) {
                // A decimal millisecond value goes through setIfModifiedSince, which sends it as
                // an HTTP date. Any other value, such as an already formatted date, is sent as raw
                // header text.
                if (entry.getKey() == HttpHeaderProperties.PropertyKey.IfModifiedSince && isNumber(entry.getValue())) {
                    conn.setIfModifiedSince(Long.parseLong(entry.getValue()));
                } else {
                    conn.setRequestProperty(entry.getKey().headerName(), entry.getValue());
                }
            }
        }
        try {
            HttpResponse response = new HttpResponse();
            // HEAD replies carry no body, so only the status and the ETag are taken.
            response.httpResponseCode = conn.getResponseCode();
            response.eTag = conn.getHeaderField("ETag");
            return response;
        } finally {
            conn.disconnect();
        }
    }

    static String appendQuery(String url, HttpParameterObject parameters) {
        if (parameters == null) {
            return url;
        }
        String query = parameters.toHttpParameterString();
        if (query.length() == 0) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    static HttpURLConnection open(URL url, int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = url.openConnection();
        // URLs with other schemes, such as file:, give a connection that is not HTTP and are
        // rejected. openConnection does not connect yet, so nothing has been sent at this point.
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("not a http url: " + url);
        }
        HttpURLConnection conn = (HttpURLConnection) connection;
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(true);
        return conn;
    }

    private static HttpResponse readResponse(HttpURLConnection conn) throws IOException {
        try {
            HttpResponse response = new HttpResponse();
            // getResponseCode sends the request if it has not been sent yet.
            response.httpResponseCode = conn.getResponseCode();
            response.eTag = conn.getHeaderField("ETag");
            // For status 400 and above the body is in the error stream, because getInputStream
            // would throw. The error stream can be null, which leaves the body null.
            InputStream in = response.httpResponseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try {
                    copy(in, body);
                } finally {
                    in.close();
                }
                // An empty body leaves httpResponseBody null rather than "".
                if (body.size() > 0) {
                    response.httpResponseBody = new String(body.toByteArray(), charsetOf(conn.getContentType()));
                }
            }
            return response;
        } finally {
            // Disconnecting in finally releases the connection even when reading fails.
            conn.disconnect();
        }
    }

    /**
     * A missing Content-Type, a missing charset parameter, or a name that Charset.forName rejects
     * all fall back to UTF-8.
     */
    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            Matcher matcher = CharsetPattern.matcher(contentType);
            if (matcher.find()) {
                try {
                    return Charset.forName(matcher.group(1));
                } catch (IllegalArgumentException e) {
                    // 未知の文字コードはUTF-8として読む
                }
            }
        }
        return UTF8;
    }

    private static String contentTypeOf(String fileName) {
        String type = URLConnection.guessContentTypeFromName(fileName);
        return type != null ? type : "application/octet-stream";
    }

    private static boolean isNumber(String value) {
        // Only plain digits count, so "-1" or a formatted date is sent as header text instead.
        return value != null && value.matches("\\d+");
    }

    /**
     * Reads in 8 KB blocks until end of stream and closes neither stream; callers close them.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}

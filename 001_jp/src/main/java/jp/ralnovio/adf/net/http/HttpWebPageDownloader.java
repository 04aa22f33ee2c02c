/*
 * Downloads one HTML page into a folder, then fetches the files the page refers to by relative
 * path. getUrl requires status 200 and notes the Cache-Control max-age. It saves the page bytes
 * under the URL's file name, scans them with findResources, resolves each path against the page
 * URL and saves it at the same relative path. An IOException on a part is ignored; a failure
 * fetching or writing the page propagates.
 */
package jp.ralnovio.adf.net.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ralnovio.adf.util.FileUtil;

/**
 * Webページ（HTML）と、そのページが相対パスで読み込む画像・スクリプト・スタイルシートなどをフォルダに保存します。
 * HTMLはURLのファイル名（ない場合は index.html）で保存し、部品はページからの相対パスのまま保存します。
 */
public class HttpWebPageDownloader {

    /**
     * Matches a src or href attribute inside tags such as img, script and link. The value must end
     * at a quote without containing '#', so a reference with a fragment is not matched at all.
     */
    private static final Pattern ResourcePattern = Pattern.compile(
            "<(?:img|script|link|source|video|audio|embed|input)\\b[^>]*?\\b(?:src|href)\\s*=\\s*[\"']([^\"'#]+)[\"']",
            Pattern.CASE_INSENSITIVE);
    /**
     * For example, "public, max-age=3600" yields "3600", which is returned as a string.
     */
    private static final Pattern MaxAgePattern = Pattern.compile("max-age\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

    /**
     * ページを保存します。
     * @param url ページのURL
     * @param folder 保存先のフォルダ（なければ作成します）
     * @return 応答の Cache-Control の max-age（秒）。ない場合は null
     * @throws IOException ページが取得できない場合
     */
    public static String getUrl(String url, String folder) throws IOException {
        FileUtil.createNewDirectory(folder);
        HttpURLConnection conn = HttpRequestSender.open(new URL(url), HttpRequestSender.ConnectTimeoutMillis,
                HttpRequestSender.ReadTimeoutMillis);
        byte[] html;
        String maxAge = null;
        try {
            int code = conn.getResponseCode();
            // Any status other than 200, including 304 or 204, is an error; redirects have already
            // been followed by open.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " : " + url);
            }
            String cacheControl = conn.getHeaderField("Cache-Control");
            if (cacheControl != null) {
                Matcher matcher = MaxAgePattern.matcher(cacheControl);
                if (matcher.find()) {
                    maxAge = matcher.group(1);
                }
            }
            html = read(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
        String fileName = FileUtil.getFileName(url);
        // A null or empty name falls back to index.html.
        if (fileName == null || fileName.length() == 0) {
            fileName = "index.html";
        }
        write(new File(folder, fileName), html);

        // 相対パスで参照している部品を保存する（失敗した部品は飛ばす）
        URL base = new URL(url);
        // The page is always decoded as UTF-8 for scanning, whatever charset the server declared.
        // The saved file keeps the original bytes.
        for (String path : findResources(new String(html, Charset.forName("UTF-8")))) {
            try {
                URL resource = new URL(base, path);
                HttpURLConnection rc = HttpRequestSender.open(resource, HttpRequestSender.ConnectTimeoutMillis,
                        HttpRequestSender.ReadTimeoutMillis);
                try {
                    if (rc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // A part whose status is not 200 is skipped without error.
                        write(new File(folder, path), read(rc.getInputStream()));
                    }
                } finally {
                    rc.disconnect();
                }
            } catch (IOException e) {
                // 部品が取れなくてもページは表示できる
            }
        }
        return maxAge;
    }

    /**
     * フォルダの外に出ない相対パスの参照だけを返します。
     */
    static Set<String> findResources(String html) {
        // The LinkedHashSet drops repeated references while keeping first-seen order, so each part
        // is fetched once.
        Set<String> result = new LinkedHashSet<String>();
        Matcher matcher = ResourcePattern.matcher(html);
        while (matcher.find()) {
            String path = matcher.group(1).trim();
            // The query is cut, so "style.css?v=2" becomes "style.css" for both the fetch and the
            // saved file name.
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            // ':' drops absolute URLs and data: references, a leading '/' drops root-relative
            // paths, and ".." drops parent references.
            if (path.length() == 0 || path.contains(":") || path.startsWith("/") || path.contains("..")) {
                continue;
            }
            result.add(path);
        }
        return result;
    }

    /**
     * The stream is closed even when copying fails.
     */
    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            HttpRequestSender.copy(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        File parent = file.getParentFile();
        // Creates parent folders for nested paths such as "img/a.png". If mkdirs fails, opening
        // the FileOutputStream throws FileNotFoundException.
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}

/*
 * Keeps an on-disk copy of a linked web page for each URL and refreshes it on a background thread.
 * Each URL maps to a folder under the web cache directory, named by the Base64 of its bytes. Each
 * URL also has an expiry time in epoch seconds, kept in a private SharedPreferences file under the
 * URL. loadLocalHTML first clears an expired copy, then sends a conditional HEAD request on a
 * thread named after the URL. Only a 200 reply leads to a download into a ".temp" folder, a swap
 * through ".old", and writing the ETag that isDownloadableFile left in eTagHashMap.
 */
package jp.ralnovio.abook.abv.ui.viewer.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.Callback;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.cl.billing.Base64;
import jp.ralnovio.abook.abv.cl.util.ThreadUtil;
import jp.ralnovio.adf.net.http.HttpHeaderProperties;
import jp.ralnovio.adf.net.http.HttpRequestSender;
import jp.ralnovio.adf.net.http.HttpResponse;
import jp.ralnovio.adf.net.http.HttpWebPageDownloader;
import jp.ralnovio.adf.util.FileUtil;

public class SignageLinkContentView extends WebView {

    private static final String TAG = "SignageLinkContentView";

    public SignageLinkContentView(Context context) {
        super(context);
        initSetting();
    }

    public SignageLinkContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSetting();
    }

    public SignageLinkContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSetting();
    }

    /**
     * Called from every constructor, so views made in code or from layout XML get the same
     * settings: scripts and DOM storage on, and the page laid out at full width and zoomed out to
     * fit the view.
     */
    private void initSetting() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
    }

    /**
     * For example, cache directory D and URL u give "D/" followed by the Base64 of u's bytes; the
     * download, the ETag file and clearCache all use this path.
     */
    public String getLocalCachePath(String linkContentUrl) {
        String urlKey = getUrlKey(linkContentUrl);
        return String.format("%s/%s", ABVEnvironment.getInstance().getWebCacheDirectory(), urlKey);
    }

    public String getUrlKey(String linkContentUrl) {
        return Base64.encode(linkContentUrl.getBytes());
    }

    public void checkExpiredDateAndClear(String linkContentUrl) {
        Logger.d(TAG, "[checkExpiredDateAndClear]:linkContentUrl=" + linkContentUrl);
        long expired = getExpiredValue(linkContentUrl);
        // 有効期限が取れない場合はキャッシュを無効にできないが、そのまま動作を維持する
        if (expired == -1L) {
            Logger.d(TAG, "[checkExpiredDateAndClear]: no expires data!!");
            return;
        }
        // Expiry and now are both in epoch seconds. A stored 1060 with now at 1061 clears the
        // cache, while now at 1060 keeps it, because the test is strictly less-than.
        long thisTime = System.currentTimeMillis()/1000L;  // secondに変換
        if (expired < thisTime) {
            Logger.i(TAG, "[checkExpiredDate]:expired Date:" + linkContentUrl);
            clearCache(linkContentUrl);
        }

    }

    /**
     * Carries the ETag from the HEAD reply in isDownloadableFile to the end of a successful
     * download on the same thread, keyed by URL. It has its own lock because threads for different
     * URLs can run at once.
     */
    private HashMap<String, String> eTagHashMap = new HashMap<String, String>();
    /**
     * Synchronized so two callers cannot both pass the live-thread check for one URL before either
     * thread starts. The callback is called with null right after the thread starts, not when the
     * download ends; the catch path can call it a second time unless result reads "done".
     */
    public synchronized void loadLocalHTML(final String linkContentUrl, final StringBuffer result, final Callback callback) {
        // 同一URLのスレッドの多重実行を避ける
        final String threadName = "thread_" + getUrlKey(linkContentUrl);
        if (ThreadUtil.isLiveThread(threadName)) {
            // Threadが既に動いている場合はコールバックのみ返す
            Logger.d(TAG, "[showNextSlideProcess][loadLocalHTML]:isLiveThread:" + linkContentUrl);
            callback.callback(null);
            return;
        }
        // 有効期限を確認
        checkExpiredDateAndClear(linkContentUrl);

        // The expiry check above runs on the caller's thread. When a copy has expired, its folder
        // is already gone, so the HEAD request below goes out without conditional headers.
        Thread hThread = new Thread(threadName) {

            @Override
            public void run() {
                final String evacuationFolder = getLocalCachePath(linkContentUrl) + ".temp";
                final String originFolder = getLocalCachePath(linkContentUrl);
                // Temp Folderがあったとしたら無条件で消す
                if (FileUtil.exists(evacuationFolder)){
                    // A temp folder left by an earlier failed run is removed so the download
                    // starts empty; a failed delete is only logged.
                    if (!FileUtil.delete(evacuationFolder)){
                        Logger.w(TAG, "Delete Fail temp Folder:" + linkContentUrl);
                    }
                }
                // A non-200 reply, such as 304 Not Modified, or a request error leaves the current
                // folder untouched and ends the thread.
                if (!isDownloadableFile(linkContentUrl, originFolder)) return;

                // ダウンロード処理
                try {
                    Logger.d(TAG, "[showNextSlideProcess][loadLocalHTML]:" + linkContentUrl);
                    // まず、テンポラリフォルダにダウンロードする
                    String expiresValue = downloadUrlFiles(evacuationFolder, linkContentUrl);
                    // 受け取ったヘッダから有効期限を保存
                    if (expiresValue != null) {
                        // The returned text is parsed as a count of seconds. A non-numeric value
                        // throws NumberFormatException, which the catch below handles by deleting
                        // the temp folder before any swap.
                        saveExpiredDate(expiresValue, linkContentUrl);
                    }
                    // 既存フォルダを.oldに退避してから、テンポラリフォルダを差し替える
                    if (FileUtil.exists(originFolder)){
                        ThreadUtil.sleep(500);
                        // The live folder is renamed to ".old" before the temp folder takes its
                        // name, and ".old" is deleted last; each failed step is only logged and
                        // the next one still runs.
                        if(!FileUtil.move(originFolder, originFolder + ".old", true)){
                            Logger.i(TAG, "[Fail001]:File move to old from origin:" + originFolder);
                        }
                    }
                    if(!FileUtil.move(originFolder + ".temp", originFolder, true)){
                        Logger.i(TAG, "[Fail002]:File move to origin from temp:" + originFolder);
                    }
                    if(!FileUtil.delete(originFolder + ".old")){
                        Logger.i(TAG, "[Fail003]:Delete old folder:" + linkContentUrl);
                    }

                    // ETagがある場合は保存する
                    String eTagValue;
                    // Taken only after the swap, so the ETag file lands in the new folder, where
                    // isDownloadableFile reads it back as If-None-Match on the next load.
                    synchronized (eTagHashMap) {
                        eTagValue = eTagHashMap.remove(linkContentUrl);
                    }
                    if (eTagValue != null) {
                        FileUtil.createFile(originFolder + "/ETag", eTagValue);
                    }
                } catch (Exception e) {
                    Logger.w(TAG, "[showNextSlideProcess][loadLocalHTML]:" + linkContentUrl + " Exception:" + e.getLocalizedMessage());
                    // temporaryを消して戻す
                    FileUtil.delete(originFolder + ".temp");
                    // done以外は、すべてコール
                    if (!result.toString().equals("done")) {
                        callback.callback(null);
                    }
                }
            }
        };
        hThread.start();
        // スレッドの完了を待たずにコールを返す
        callback.callback(null);
    }

    /**
     * ダウンロード対象かを判定。
     * File存在orETag有、response200ならHTMLの更新が必要な場合。
     * @return HTMLの更新が必要な場合、trueがかえる。
     */
    private boolean isDownloadableFile(String linkContentUrl, String originFolder) {
        // もし、Query変数がある場合、http://www.host.example/index.html?key=value
        // のような場合、Folderを区切るのに問題が出るので、削除する
        if (originFolder.contains("?")){
            // Cuts from the last '?' onward, so "D/abc?x=1" becomes "D/abc" before the HTML and
            // ETag paths are built from it.
            originFolder = originFolder.substring(0, originFolder.lastIndexOf("?"));
        }
        File f = null;
        String eTag = null;
        HttpHeaderProperties property = null;
        String htmlPath = originFolder + "/" + FileUtil.getFileName(linkContentUrl);
        String eTagPath = originFolder + "/ETag";
        // Conditional headers are sent only when the cached HTML exists. Otherwise property stays
        // null, the HEAD request is unconditional, and any 200 reply leads to a download.
        if (FileUtil.exists(htmlPath)) {
            // FileProperty
            property = new HttpHeaderProperties();
            f = new File(htmlPath);
            long lastModified = f.lastModified();
            Logger.d(TAG, "[isDownloadableFile]:htmlPath=" + htmlPath
                    + ", IfModifiedSince:" + new Date(lastModified));
            property.addProperty(HttpHeaderProperties.PropertyKey.IfModifiedSince, "" + lastModified);

            // ETagProperty
            if (FileUtil.exists(eTagPath)) {
                try {
                    eTag = FileUtil.readTextFile(eTagPath);
                    if (eTag != null) {
                        property.addProperty(HttpHeaderProperties.PropertyKey.IfNoneMatch, eTag);
                        Logger.d(TAG, "[isDownloadableFile]:Request:url=%s, eTag=%s", linkContentUrl, eTag);
                    }
                } catch (IOException e) {
                    Logger.e(TAG, "[isDownloadableFile]:ETagFile read error. " + eTagPath, e);
                }
            }
        } else {
            Logger.w(TAG, "[isDownloadableFile]:not exist htmlPath:%s", htmlPath);
        }

        // HEAD送信
        try {
            // Only 200 returns true; 304, every other code and any IOException return false. A 200
            // reply that carries an ETag stores it in eTagHashMap for the download step.
            HttpResponse response = HttpRequestSender.head(linkContentUrl, property, 1000);
            Logger.v(TAG, "[isDownloadableFile]:url=%s, httpResponseCode=%s", linkContentUrl, response.httpResponseCode);
            if (response.httpResponseCode == HttpURLConnection.HTTP_OK) {
                if (response.eTag != null) {
                    synchronized (eTagHashMap) {
                        eTagHashMap.put(linkContentUrl, response.eTag);
                    }
                    Logger.d(TAG, "[isDownloadableFile]:Response:url=%s, eTag=%s", linkContentUrl, response.eTag);
                }
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            Logger.w(TAG, "[isDownloadableFile]:" + linkContentUrl + " : " + e.getLocalizedMessage());
            return false;
        }
    }

    private String downloadUrlFiles(String linkContentCacheFolder, final String linkContentUrl) throws Exception {
        Logger.i(TAG, "[showNextSlideProcess][loadLocalHTML]:[downloadUrlFiles]:" + linkContentUrl);
        // The caller treats the returned text as the number of seconds until expiry, and null as
        // no expiry.
        String maxAge = HttpWebPageDownloader.getUrl(linkContentUrl, linkContentCacheFolder);
        return maxAge;
    }

    /**
     * 指定URLに対して、Cacheを削除する
     */
    private void clearCache(String url) {
        // Deletes this URL's cache folder and expiry entry, then calls WebView.clearCache(true).
        // That empties the WebView's whole resource cache, including disk files, not only this
        // URL's.
        Logger.i(TAG,"[clearCache]:Delete WebCacheDirectory."
                + "Result="+FileUtil.delete(getLocalCachePath(url))
                + ",URL="+url);
        removeExpiredValue(url);
        clearCache(true);
    }

    private void saveExpiredDate(String expiredSecond, String linkContentUrl) {
        SharedPreferences sharedPref = getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        Logger.d(TAG, "[saveExpiredDate]:" + linkContentUrl + ":" + expiredSecond);
        // 有効秒数取得
        long duration = Long.parseLong(expiredSecond);
        // For example, "60" saved when the clock reads 1000 seconds stores 1060; commit writes
        // before returning.
        long expiration = (System.currentTimeMillis()/1000L) + duration;
        sharedPref.edit()
                .putLong(linkContentUrl, expiration)
                .commit();
    }

    /**
     * 有効期限をとる。
     * @return 有効期限がない場合は、-1を返す
     */
    private long getExpiredValue(String url) {
        SharedPreferences sharedPref = getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sharedPref.getLong(url, -1L);
    }

    private void removeExpiredValue(String url) {
        SharedPreferences sharedPref = getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        sharedPref.edit()
                .remove(url)
                .commit();
    }

    /**
     * Expired Valueを消去
     */
    public void clearExpiredValue() {
        // Removes the expiry entry for every URL but leaves the cache folders on disk.
        SharedPreferences sharedPref = getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        sharedPref.edit()
                .clear()
                .commit();
    }

    /**
     * Always reports false, so code that checks isInEditMode treats this view as running in the
     * app rather than in a layout editor.
     */
    @Override
    public boolean isInEditMode() {
        return false;
    }
}

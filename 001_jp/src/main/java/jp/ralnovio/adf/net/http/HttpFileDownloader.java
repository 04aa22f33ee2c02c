/*
 * Runs one HTTP GET into a file, either on a new thread through downloadAsync or on the caller's
 * thread through downloadSync. Both end in download, which notifies observers at the start and
 * again with the final state. transfer resumes from downloadedSize with a Range header, writes or
 * appends the body, and checks the pause and cancel flags after each buffer. pause and cancel set
 * volatile flags that the worker polls, and resume restarts from the saved byte count.
 */
package jp.ralnovio.adf.net.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

/**
 * URLの内容をファイルにダウンロードします。状態が変わるたびに（開始・一時停止・キャンセル・失敗・完了）
 * オブザーバへ HttpDownloadNotification を通知します。
 * 一時停止したダウンロードは resume で続きから（HTTP Range）再開します。
 * サーバーが Range に応じない場合は最初からやり直します。
 */
public class HttpFileDownloader extends Observable {

    /**
     * Bytes read per step, which is also the most that can be written after a pause or cancel
     * request.
     */
    private static final int BufferSize = 8192;

    private final String url;
    private final String outputFileName;
    private final Object customInformation;

    /**
     * Null until a download starts or cancel runs; download writes the final value under the lock
     * before notifying.
     */
    private volatile HttpDownloadState state = null;
    private volatile Exception error;
    private volatile long downloadedSize;
    /**
     * -1 means unknown; set from Content-Length when requireFileSizeFirst is true, or to the byte
     * count on finishing.
     */
    private volatile long fileSize = -1;
    private volatile boolean pauseRequested;
    private volatile boolean cancelRequested;
    private boolean requireFileSizeFirst = true;
    private Thread worker;

    /**
     * @param url ダウンロード元
     * @param outputFileName 保存先のファイル
     * @param startByte ここまでのバイトは保存済みとして続きから取得する（0 なら最初から）
     * @param observer 状態の通知先（null 可）
     * @param customInformation 通知に付ける任意の情報
     */
    public HttpFileDownloader(String url, String outputFileName, long startByte, Observer observer, Object customInformation) {
        this.url = url;
        this.outputFileName = outputFileName;
        // startByte seeds downloadedSize, so the first transfer asks for a Range from that offset
        // and appends if the server answers 206.
        this.downloadedSize = startByte;
        this.customInformation = customInformation;
        if (observer != null) {
            addObserver(observer);
        }
    }

    /**
     * @param parameters クエリとして付けるパラメータ（null 可）
     */
    public HttpFileDownloader(String url, HttpParameterObject parameters, String outputFileName) {
        this(HttpRequestSender.appendQuery(url, parameters), outputFileName, 0L, null, null);
    }

    /**
     * true（既定）の場合、本文を読む前に応答ヘッダから全体の大きさを取得して進捗率を出します。
     * false の場合は大きさを取得せず、進捗率は完了まで 0 です。
     */
    public void setRequireFileSizeFirst(boolean requireFileSizeFirst) {
        this.requireFileSizeFirst = requireFileSizeFirst;
    }

    /**
     * 別スレッドでダウンロードを始め、そのスレッドを返します。
     */
    public synchronized Thread downloadAsync() {
        pauseRequested = false;
        cancelRequested = false;
        error = null;
        // The state is set before the thread starts, so isDownloading is already true when this
        // returns.
        state = HttpDownloadState.downloading;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }, "HttpFileDownloader");
        worker.start();
        return worker;
    }

    /**
     * このスレッドでダウンロードし、終わるまで戻りません。結果は getState / getError で確認します。
     */
    public void downloadSync() {
        synchronized (this) {
            pauseRequested = false;
            cancelRequested = false;
            error = null;
            state = HttpDownloadState.downloading;
        }
        // Runs on the caller's thread; exceptions from the transfer do not escape but end as
        // failed, with getError set.
        download();
    }

    /**
     * ダウンロード中なら一時停止します。
     */
    public void pause() {
        if (isDownloading()) {
            // The worker sees the flag only after its next buffer, so the state stays downloading
            // until then.
            pauseRequested = true;
        }
    }

    /**
     * 一時停止したダウンロードを続きから再開します。
     */
    public synchronized void resume() {
        if (state == HttpDownloadState.paused) {
            // A new worker continues from downloadedSize because pause left it unchanged and
            // downloadAsync does not reset it.
            downloadAsync();
        }
    }

    /**
     * ダウンロードを中止します。ダウンロード中でなければすぐに canceled を通知します。
     */
    public void cancel() {
        boolean notifyNow;
        synchronized (this) {
            cancelRequested = true;
            // While downloading, the worker is left to notice the flag and report canceled itself;
            // otherwise the state changes here and observers are told at once, outside the lock.
            notifyNow = state != HttpDownloadState.downloading;
            if (notifyNow) {
                state = HttpDownloadState.canceled;
            }
        }
        if (notifyNow) {
            notifyState();
        }
    }

    public boolean isDownloading() {
        return state == HttpDownloadState.downloading;
    }

    public HttpDownloadState getState() {
        return state;
    }

    public Exception getError() {
        return error;
    }

    public String getOutputFileName() {
        return outputFileName;
    }

    /**
     * 全体のバイト数です。不明なら -1 です。
     */
    public long getFileSize() {
        return fileSize;
    }

    public float getDownloadRate() {
        return getNotification().getDownloadRate();
    }

    /**
     * 現在の状態の通知を返します。
     */
    public HttpDownloadNotification getNotification() {
        return new HttpDownloadNotification(state, customInformation, outputFileName, outputFileName,
                downloadedSize, fileSize, error);
    }

    private void download() {
        notifyState();
        HttpDownloadState result;
        try {
            result = transfer();
        } catch (Exception e) {
            error = e;
            // Any exception, including a bad HTTP code, becomes failed and is kept for getError.
            result = HttpDownloadState.failed;
        }
        synchronized (this) {
            state = result;
        }
        notifyState();
    }

    private HttpDownloadState transfer() throws IOException {
        HttpURLConnection conn = HttpRequestSender.open(new URL(url), HttpRequestSender.ConnectTimeoutMillis,
                HttpRequestSender.ReadTimeoutMillis);
        try {
            long startByte = downloadedSize;
            if (startByte > 0) {
                conn.setRequestProperty("Range", "bytes=" + startByte + "-");
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code + " : " + url);
            }
            // Resuming from 1000 with a 206 reply appends; a 200 reply truncates the file instead.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL && startByte > 0;
            if (!append) {
                // Range に応じなかった場合は最初から保存し直す
                downloadedSize = 0;
            }
            // When disabled, fileSize keeps its earlier value, -1 on a first run, until the
            // finished branch fills it in.
            if (requireFileSizeFirst) {
                long length = conn.getContentLengthLong();
                // Content-Length covers only this reply, so the kept offset is added: 4000 bytes
                // after a 1000-byte resume gives 5000.
                fileSize = length < 0 ? -1 : length + downloadedSize;
            }
            File file = new File(outputFileName);
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file, append);
            try {
                byte[] buffer = new byte[BufferSize];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    // downloadedSize counts only bytes already written, which is where the next
                    // Range request starts.
                    downloadedSize += len;
                    // Cancel is checked before pause, so a request for both ends as canceled.
                    if (cancelRequested) {
                        return HttpDownloadState.canceled;
                    }
                    if (pauseRequested) {
                        return HttpDownloadState.paused;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (fileSize < 0) {
                // Without a known size, the finished total becomes the size, so the rate reaches
                // 100.
                fileSize = downloadedSize;
            }
            return HttpDownloadState.finished;
        } finally {
            conn.disconnect();
        }
    }

    private void notifyState() {
        // setChanged is needed each time, because Observable sends nothing unless its changed flag
        // is set.
        setChanged();
        notifyObservers(getNotification());
    }
}

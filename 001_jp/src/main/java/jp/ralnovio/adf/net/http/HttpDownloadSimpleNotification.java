/*
 * Base notification holding a download state, an opaque caller object and an optional error, all
 * readable through getters.
 */
package jp.ralnovio.adf.net.http;

/**
 * ダウンロードの状態の通知です。呼び出し側が決めた任意の情報（コンテンツIDなど）を一緒に運びます。
 */
public class HttpDownloadSimpleNotification {

    /**
     * Not final, because setDownloadState can change it after construction.
     */
    private HttpDownloadState downloadState;
    private Object customInformation;
    private Exception error;

    public HttpDownloadSimpleNotification(HttpDownloadState downloadState, Object customInformation) {
        this.downloadState = downloadState;
        this.customInformation = customInformation;
    }

    public HttpDownloadState getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(HttpDownloadState downloadState) {
        this.downloadState = downloadState;
    }

    public Object getCustomInformation() {
        return customInformation;
    }

    /**
     * 失敗した場合の原因です。
     */
    public Exception getError() {
        return error;
    }

    /**
     * The constructor leaves error null; subclasses and holders set it afterwards.
     */
    public void setError(Exception error) {
        this.error = error;
    }

    @Override
    public String toString() {
        // Builds the text from the three fields, printing null for any that are missing.
        return "state=" + downloadState + ", customInformation=" + customInformation + ", error=" + error;
    }
}

/*
 * States a download reports; only downloading means a transfer is running.
 */
package jp.ralnovio.adf.net.http;

/**
 * ダウンロードの状態です。
 */
public enum HttpDownloadState {
    downloading,
    paused,
    canceled,
    failed,
    finished
}

/*
 * Carries the progress of one content zip download. The second constructor copies the error, rate,
 * downloaded size and file size from an HttpDownloadNotification and takes the content ID from its
 * custom information; the getters then return these values unchanged.
 */
package jp.ralnovio.abook.abv.bl.download;

import jp.ralnovio.abook.abv.bl.acms.type.DownloadStatusType;
import jp.ralnovio.adf.net.http.HttpDownloadNotification;

/**
 * コンテンツ（資材zip）のダウンロード状況の通知。
 */
public class ContentZipDownloadNotification {
	public long contentId;
	public DownloadStatusType downloadStatus;
	private Exception error;
	private float downloadRate;
	private long downloadedSize;
	private long fileSize;

	public ContentZipDownloadNotification() {
	}

	/**
	 * ダウンローダーの通知から作る。コンテンツIDは通知の追加情報。
	 */
	public ContentZipDownloadNotification(HttpDownloadNotification notification, DownloadStatusType downloadStatus) {
		Object customInformation = notification.getCustomInformation();
		if (customInformation != null) {
			// The custom information must be a Long, or this cast throws ClassCastException; when
			// it is null, contentId stays 0.
			this.contentId = (Long) customInformation;
		}
		this.downloadStatus = downloadStatus;
		this.error = notification.getError();
		this.downloadRate = notification.getDownloadRate();
		this.downloadedSize = notification.getDownloadedSize();
		this.fileSize = notification.getFileSize();
	}

	public long getContentId() {
		return contentId;
	}

	public DownloadStatusType getDownloadStatus() {
		return downloadStatus;
	}

	/**
	 * @return エラーが無い場合null
	 */
	public Exception getError() {
		return error;
	}

	/**
	 * @return ダウンロード率（%）
	 */
	public float getDownloadRate() {
		return downloadRate;
	}

	public long getDownloadedSize() {
		return downloadedSize;
	}

	public long getFileSize() {
		return fileSize;
	}
}

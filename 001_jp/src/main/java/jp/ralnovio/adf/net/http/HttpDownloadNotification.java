/*
 * Immutable snapshot of a file download for observers, adding file names, byte counts and a
 * percentage to the base class's state, custom object and error.
 */
package jp.ralnovio.adf.net.http;

/**
 * ファイルダウンロードの進捗の通知です。
 */
public class HttpDownloadNotification extends HttpDownloadSimpleNotification {

    private final String downloadFileName;
    private final String outputFileName;
    private final long downloadedSize;
    private final long fileSize;

    /**
     * @param downloadFileName 書き込み中のファイル
     * @param outputFileName ダウンロード完了後のファイル
     * @param downloadedSize ダウンロード済みのバイト数（再開前の分を含む）
     * @param fileSize 全体のバイト数（不明なら -1）
     */
    public HttpDownloadNotification(HttpDownloadState state, Object customInformation, String downloadFileName,
                                    String outputFileName, long downloadedSize, long fileSize, Exception error) {
        super(state, customInformation);
        this.downloadFileName = downloadFileName;
        this.outputFileName = outputFileName;
        this.downloadedSize = downloadedSize;
        this.fileSize = fileSize;
        // The error goes through the base setter, because the base constructor takes none.
        setError(error);
    }

    public String getDownloadFileName() {
        return downloadFileName;
    }

    public String getOutputFileName() {
        return outputFileName;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * ダウンロード済みの割合（%）です。全体の大きさが不明な間は 0 です。
     */
    public float getDownloadRate() {
        // 2500 of 10000 bytes gives 25.0; an unknown size (-1) or a size of zero gives 0 rather
        // than dividing.
        return fileSize > 0 ? downloadedSize * 100f / fileSize : 0f;
    }

    @Override
    public String toString() {
        // Extends the base text with both names and the downloaded/total bytes, with -1 shown for
        // an unknown total.
        return super.toString() + ", file=" + downloadFileName + ", output=" + outputFileName
                + ", downloaded=" + downloadedSize + "/" + fileSize;
    }
}

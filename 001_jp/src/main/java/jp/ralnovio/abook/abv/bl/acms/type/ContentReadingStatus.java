/*
 * Reading states mapped to integer codes by type(): 0, 1 and 2 for reading, suspend and readed,
 * with sendError at -1 outside that range.
 */
package jp.ralnovio.abook.abv.bl.acms.type;

public enum ContentReadingStatus {
    reading(0), suspend(1), readed(2), sendError(-1);

    private int readingStatusStatus;

    ContentReadingStatus(int status) {
        this.readingStatusStatus = status;
    }

    public int type() {
        return this.readingStatusStatus;
    }
}

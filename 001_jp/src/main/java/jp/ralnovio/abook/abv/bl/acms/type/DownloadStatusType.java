/*
 * Pairs each download state with a short code and a display text, and parse turns a stored code
 * back into a state. Paused and AutoPaused share the code "P1", so that code alone cannot tell
 * them apart.
 */
package jp.ralnovio.abook.abv.bl.acms.type;

public enum DownloadStatusType {

    Waiting("W1", "waiting"),
    Downloading("D1", "downloading"),
    Paused("P1", "paused"),
    AutoPaused("P1", "auto paused"),
    Initializing("I", "Initilalizing"),
    Failed("F", "failed"),
    Succeeded("S", "succeeded"),
    Canceled("C", "canceled"),
    None("N", "none");

    private String downloadStatus;
    private String displayStr;
    DownloadStatusType(String status, String str) {
        downloadStatus = status;
        displayStr = str;
    }

    public String type() {
        return downloadStatus;
    }

    public String display() {
        return displayStr;
    }

    public static DownloadStatusType parse(String status) {
        // Null is handled before any equals call and maps to None.
        if (status == null)
            return None;

        // Compares the code against a fixed chain of states. AutoPaused is not in the chain, so
        // "P1" always yields Paused, and any unmatched code, e.g. "X", gives None.
        return status.equals(Waiting.type()) ? Waiting :
                status.equals(Downloading.type()) ? Downloading :
                status.equals(Initializing.type()) ? Initializing :
                status.equals(Failed.type()) ? Failed :
                status.equals(Succeeded.type()) ? Succeeded :
                status.equals(Paused.type()) ? Paused :
                status.equals(Canceled.type()) ? Canceled : None;
    }

}

/*
 * Two update states; status() returns 0 for None and 1 for Updated.
 */
package jp.ralnovio.abook.abv.bl.acms.type;

public enum ContentUpdatedStatus {
    None(0), Updated(1);

    private final int updatedStatus;

    ContentUpdatedStatus(int status) {
        updatedStatus = status;
    }

    public int status() {
        return updatedStatus;
    }
}

/*
 * Pairs a room number with an integer status for a room check request; both are fixed at
 * construction and read back unchanged.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters.see;

import jp.ralnovio.abook.abv.bl.acms.client.parameters.AcmsParameters;

public class CheckSeeRoomParameters extends AcmsParameters {

    private long seeRoomNumber;
    private int status;

    public CheckSeeRoomParameters(String xRequestedWith, long seeRoomNumber, int status) {
        super(xRequestedWith);
        this.seeRoomNumber = seeRoomNumber;
        this.status = status;
    }

    public long getSeeRoomNumber() {
        return seeRoomNumber;
    }

    public int getStatus() {
        return status;
    }
}

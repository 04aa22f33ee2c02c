/*
 * Wraps a single room number for a close-room request alongside the X-Requested-With value.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters.see;

import jp.ralnovio.abook.abv.bl.acms.client.parameters.AcmsParameters;

public class CloseSeeRoomParameters extends AcmsParameters {

    private long seeRoomNumber;

    public CloseSeeRoomParameters(String xRequestedWith, long seeRoomNumber) {
        super(xRequestedWith);
        this.seeRoomNumber = seeRoomNumber;
    }

    public long getSeeRoomNumber() {
        return seeRoomNumber;
    }
}

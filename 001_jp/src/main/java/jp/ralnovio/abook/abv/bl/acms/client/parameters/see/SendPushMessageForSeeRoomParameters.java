/*
 * Wraps a single room number for a room push-message request; it is set in the constructor and
 * read back unchanged.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters.see;

import jp.ralnovio.abook.abv.bl.acms.client.parameters.AcmsParameters;

public class SendPushMessageForSeeRoomParameters extends AcmsParameters {

    private long seeRoomNumber;

    public SendPushMessageForSeeRoomParameters(String xRequestedWith, long seeRoomNumber) {
        super(xRequestedWith);
        this.seeRoomNumber = seeRoomNumber;
    }

    public long getSeeRoomNumber() {
        return seeRoomNumber;
    }
}

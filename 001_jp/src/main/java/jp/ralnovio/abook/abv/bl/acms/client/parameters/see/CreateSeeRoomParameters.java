/*
 * Holds the inputs for creating a room: one userIds string plus integer type, meeting id and
 * control-center flag, each passed unchanged from the constructor to its getter. meetingId is an
 * int here, while the other room requests use long room numbers.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters.see;

import jp.ralnovio.abook.abv.bl.acms.client.parameters.AcmsParameters;

public class CreateSeeRoomParameters extends AcmsParameters {
    private String userIds;
    private int type;
    private int meetingId;
    private int controlCenterFlg;
    public CreateSeeRoomParameters(String xRequestedWith, String userIds, int type, int meetingId, int controlCenterFlg) {
        super(xRequestedWith);
        this.userIds = userIds;
        this.type = type;
        this.meetingId = meetingId;
        this.controlCenterFlg = controlCenterFlg;
    }

    public String getUserIds() {
        return userIds;
    }

    public int getType() {
        return type;
    }

    public int getMeetingId() {
        return meetingId;
    }

    public int getControlCenterFlg() {
        return controlCenterFlg;
    }
}

/*
 * Carries a project id, a numeric send type and a message text for a push-message request, on top
 * of the X-Requested-With value handled by AcmsParameters; each field is set once in the
 * constructor and only read afterwards.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

public class SendPushMessageParameters extends AcmsParameters {
    private long projectId;
    private int sendType;
    private String message;
    public SendPushMessageParameters(String xRequestedWith, long projectId, int sendType, String message) {
        super(xRequestedWith);
        this.projectId = projectId;
        this.sendType = sendType;
        this.message = message;
    }

    public long getProjectId() {
        return projectId;
    }

    public int getSendType() {
        return sendType;
    }

    public String getMessage() {
        return message;
    }
}

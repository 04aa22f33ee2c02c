/*
 * Unlike the other request parameter classes here, this one does not extend AcmsParameters and
 * takes no X-Requested-With value. Its seven fields are public and non-final, so callers can read
 * or change them directly after the constructor fills them.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters.reader;

public class UserAccountParameters {
    public String loginId;
    public String command;
    public String deviceToken;
    public Integer deviceTypeId;
    public String appVersion;
    public String siteContractIds;
    public String language;

    public UserAccountParameters(String loginId, String command, String deviceToken, Integer deviceTypeId, String appVersion, String siteContractIds, String language) {
        this.loginId = loginId;
        this.command = command;
        this.deviceToken = deviceToken;
        this.deviceTypeId = deviceTypeId;
        this.appVersion = appVersion;
        this.siteContractIds = siteContractIds;
        this.language = language;
    }
}

/*
 * Request parameters with an optional updateDate string, built the same way as
 * CategoriesParameters: without a date it stays null, otherwise the text is stored as given.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters.see;

import jp.ralnovio.abook.abv.bl.acms.client.parameters.AcmsParameters;

public class UserGroupListParameters extends AcmsParameters{
    private String updateDate;

    public UserGroupListParameters(String xRequestedWith) {
        super(xRequestedWith);
    }

    public UserGroupListParameters(String xRequestedWith, String updateDate) {
        super(xRequestedWith);
        this.updateDate = updateDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }
}

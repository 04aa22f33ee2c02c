/*
 * Request parameters with an optional updateDate string: the one-argument constructor leaves it
 * null, the two-argument one stores it as given, and no format is imposed on the text.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters.see;

import jp.ralnovio.abook.abv.bl.acms.client.parameters.AcmsParameters;

public class CategoriesParameters extends AcmsParameters {
    private String updateDate;

    public CategoriesParameters(String xRequestedWith) {
        super(xRequestedWith);
    }

    public CategoriesParameters(String xRequestedWith, String updateDate) {
        super(xRequestedWith);
        this.updateDate = updateDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }
}

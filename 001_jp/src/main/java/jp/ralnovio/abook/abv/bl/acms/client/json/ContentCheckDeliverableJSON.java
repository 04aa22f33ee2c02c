/*
 * Reads two required outcome strings from a reply and turns each into a boolean that is true only
 * for the name of BooleanResult.success. The common status and present-time fields are read first
 * through super.parse.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import jp.ralnovio.abook.abv.bl.acms.type.BooleanResult;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;

import org.json.adf.JSONException;
import org.json.adf.JSONObject;

/**
 配信可能チェック応答JSONクラス
 */
public class ContentCheckDeliverableJSON extends AcmsCommonJSON {

    public static final String Result = "result";
    public static final String ConmparisonResult = "comparisonResult";

    public boolean result;
    public boolean comparisonResult;

    public ContentCheckDeliverableJSON(String jsonString) throws AcmsException {
        super(jsonString);
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONValidationException, JSONException {
        super.parse(jsonObject);

        this.result = (BooleanResult.success.name().equals(getString(jsonObject, Result)));
        // Both keys are required. For example, result "success" with any other comparisonResult
        // text gives true and false.
        this.comparisonResult = (BooleanResult.success.name().equals(getString(jsonObject, ConmparisonResult)));

    }
}

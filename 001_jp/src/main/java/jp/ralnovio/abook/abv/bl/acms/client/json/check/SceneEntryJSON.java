/*
 * Reads an optional resourceId from a response, after first running the base class's own parse.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.check;

import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsCommonJSON;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;

import org.json.adf.JSONObject;

public class SceneEntryJSON extends AcmsCommonJSON {

	private static final String ResourceId = "resourceId";

	public Integer resourceId;

    public SceneEntryJSON(String text) throws AcmsException {
        super(text);
    }

    @Override
    protected void parse(JSONObject root) throws JSONValidationException {
        super.parse(root);

        // Without the key, resourceId stays null rather than 0.
        if(root.has(ResourceId)){
            resourceId = getInt(root,ResourceId);
        }
    }
}

/*
 * Builds one ServiceOptionDto for each entry of serviceOptionList after the common fields are
 * parsed. The list is required: without it parse throws JSONValidationException. Within an entry
 * only serviceOptionId is read without a fallback. The name falls back to an empty string, and the
 * display name and val fall back to null.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;
import jp.ralnovio.abook.abv.bl.dto.ServiceOptionDto;

import org.json.adf.JSONArray;
import org.json.adf.JSONException;
import org.json.adf.JSONObject;

/**
 ACMSサービスオプションレスポンスjson。
 <code>
 {"httpStatus":200,"presentTime":"...","serviceOptionList":[{"serviceOptionId":28,"serviceOptionName":"backup","val":"Y"},...]}
 </code>
 */
public class ServiceOptionsJSON extends AcmsCommonJSON {

    public static final String ServiceOptionList = "serviceOptionList";
    public static final String ServiceOptionId = "serviceOptionId";
    public static final String ServiceOptionName = "serviceOptionName";
    public static final String ServiceOptionDispName = "serviceOptionDispName";
    public static final String Val = "val";

    /**
     サービスオプションリスト
     */
    public List<ServiceOptionDto> serviceOptionList;

    public ServiceOptionsJSON(String jsonString) throws AcmsException {
        super(jsonString);
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONValidationException, JSONException {
        super.parse(jsonObject);

        if (!jsonObject.has(ServiceOptionList)) {
            throw new JSONValidationException(jsonObject.toString(), String.format("%s property not found.", ServiceOptionList));
        }
        JSONArray array = jsonObject.getJSONArray(ServiceOptionList);
        // A new list is made on each parse, so an empty array gives an empty list rather than
        // null.
        serviceOptionList = new ArrayList<ServiceOptionDto>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject option = array.getJSONObject(i);
            ServiceOptionDto dto = new ServiceOptionDto();
            dto.serviceOptionId = getInt(option, ServiceOptionId);
            // The fallbacks differ: "" for the name, null for the display name and val. Callers
            // must therefore expect null only in the last two.
            dto.serviceOptionName = getString(option, ServiceOptionName, "");
            dto.serviceOptionDispName = getString(option, ServiceOptionDispName, null);
            dto.val = getString(option, Val, null);
            serviceOptionList.add(dto);
        }
    }
}

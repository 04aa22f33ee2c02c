/*
 * Parses the full subscription list into SubscriptionDto objects, one per product. Each object
 * carries a deletion flag and the purchase periods from the product's history. It does not call
 * super.parse, so the common status and present-time fields are not read for this reply.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import java.util.ArrayList;

import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;
import jp.ralnovio.abook.abv.bl.common.util.JsonUtil;
import jp.ralnovio.abook.abv.bl.dto.SubscriptionDto;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

/**
 コンテンツセットのレスポンスJSON
 */
public class ContentSetJSON extends AcmsCommonJSON {

    public ContentSetJSON(String jsonString)  throws AcmsException  {
        super(jsonString);
    }

    public ArrayList<SubscriptionDto> SubscriptionDtoList;

    @Override
    protected void parse(JSONObject jsonObject) throws JSONValidationException {
        // allSubscriptionList is required; if it is absent, the parse fails.
        if (!jsonObject.has("allSubscriptionList")) {
            throw new JSONValidationException(jsonObject.toString(), "allSubscriptionList property not found.");
        }
        JSONArray subscriptionListArray = jsonObject.getJSONArray("allSubscriptionList");

        SubscriptionDtoList = new ArrayList<SubscriptionDto>();

        for (int i = 0; i < subscriptionListArray.length(); i++) {
            JSONObject productInfoObject = subscriptionListArray.getJSONObject(i);
            SubscriptionDto subscriptionDto = new SubscriptionDto();
            // productId is optional and is left null when the key is absent.
            subscriptionDto.productId = getString(productInfoObject, "productId", null);
            subscriptionDto.delFlg = JsonUtil.getInt(productInfoObject, "delFlg");
            JSONArray historyArray = JsonUtil.getJSONArray(productInfoObject, "historyList");
            // A product without historyList is still added to the list, just with no periods.
            if (historyArray != null) {
                for (int j = 0; j < historyArray.length(); j++) {
                    JSONObject historyObject = historyArray.getJSONObject(j);
                    // Each history entry adds one period in array order, built from its start, end
                    // and purchaseToken values.
                    subscriptionDto.addPeriod(
                            JsonUtil.getLong(historyObject, "start"),
                            JsonUtil.getLong(historyObject, "end"),
                            JsonUtil.getString(historyObject, "purchaseToken"));
                }
            }
            SubscriptionDtoList.add(subscriptionDto);
        }
    }
}

/*
 * Part of the stand-in for the app store's billing service (see IabHelper): the store's details of
 * a product (its listing JSON). The stand-in's store lists no products, so none is handed out.
 */
package jp.ralnovio.abook.abv.cl.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String mPrice;
    String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mPrice = o.optString("price");
    }

    /** The price, formatted for display with its currency. */
    public String getPrice() { return mPrice; }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}

/*
 * Part of the stand-in for the app store's billing service (see IabHelper): what a query found,
 * the products' details and the purchases, by product id.
 */
package jp.ralnovio.abook.abv.cl.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() { }

    /** The details of a product, or null when the store does not list it. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /** The purchase of a product, or null when it was not bought. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}

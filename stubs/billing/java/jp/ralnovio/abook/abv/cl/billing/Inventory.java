/*
 * Part of the billing stand-in (see IabHelper): what a store query found. This store lists no
 * product and holds no purchase, so nothing is found for any product id.
 */
package jp.ralnovio.abook.abv.cl.billing;

public class Inventory {
    Inventory() { }

    /** The store's listing of the product, or null when it does not sell it. */
    public SkuDetails getSkuDetails(String sku) { return null; }

    /** This user's purchase of the product, or null when there is none. */
    public Purchase getPurchase(String sku) { return null; }
}

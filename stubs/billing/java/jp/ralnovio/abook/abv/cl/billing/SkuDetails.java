/*
 * Part of the billing stand-in (see IabHelper): the store's listing of a product, of which the
 * app reads the price. The stand-in's store lists none.
 */
package jp.ralnovio.abook.abv.cl.billing;

public interface SkuDetails {
    /** The price with its currency, as shown. */
    String getPrice();
}

/*
 * Part of the billing stand-in (see IabHelper): a purchase as the store reports it, what
 * BillingHelper and the content check read of it. The stand-in's store holds none.
 */
package jp.ralnovio.abook.abv.cl.billing;

public interface Purchase {
    /** "inapp" or "subs". */
    String getItemType();
    String getOrderId();
    String getPackageName();
    String getSku();
    long getPurchaseTime();
    /** 0 when bought. */
    int getPurchaseState();
    String getDeveloperPayload();
    String getToken();
    String getOriginalJson();
}

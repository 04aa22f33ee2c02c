/*
 * Wraps a single account string together with the X-Requested-With value for a
 * subscription-history request; nothing is transformed.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

public class SubscriptionHistoryParameters extends AcmsParameters {
    private String account;

    public SubscriptionHistoryParameters(String xRequestedWith, String account) {
        super(xRequestedWith);
        this.account = account;
    }

    public String getAccount() {
        return account;
    }
}

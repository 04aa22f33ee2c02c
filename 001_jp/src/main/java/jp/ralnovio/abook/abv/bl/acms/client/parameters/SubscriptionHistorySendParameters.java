/*
 * Copies one purchase record out of a SubscriptionHistoryDto into request fields alongside the
 * account, so the request does not read the DTO after construction. The DTO fields are read
 * directly, so a null dto throws NullPointerException in the constructor.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

import jp.ralnovio.abook.abv.bl.dto.SubscriptionHistoryDto;

public class SubscriptionHistorySendParameters extends AcmsParameters {
    private String account;
    private String productId;
    private Integer productType;
    private String purchaseToken;
    private String orderId;
    private Long purchaseTime;
    private Integer purchaseState;
    private String developerPayload;

    public SubscriptionHistorySendParameters(String xRequestedWith, String account, SubscriptionHistoryDto dto) {
        super(xRequestedWith);
        this.account = account;
        productId = dto.productId;
        // productType is fixed at 2 for every instance; no DTO value is consulted for it.
        productType = 2;
        purchaseToken = dto.purchaseToken;
        orderId = dto.orderId;
        purchaseTime = dto.purchaseTime;
        purchaseState = dto.purchaseState;
        developerPayload = dto.developerPayload;
    }

    public String getProductId() {
        return productId;
    }

    public Integer getProductType() {
        return productType;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public Long getPurchaseTime() {
        return purchaseTime;
    }

    public Integer getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getAccount() {
        return account;
    }
}

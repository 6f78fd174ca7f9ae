// Stand-in for Poolakey's PurchaseInfo (see Payment): one purchase that the store records.
package ir.cafebazaar.poolakey.entity;

public class PurchaseInfo {
    private final String purchaseToken, orderId, productId, payload;
    private final long purchaseTime;
    private final PurchaseState purchaseState;

    public PurchaseInfo(String purchaseToken, String orderId, String productId, String payload,
                        long purchaseTime, PurchaseState purchaseState) {
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.productId = productId;
        this.payload = payload;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
    }

    public String getPurchaseToken() { return purchaseToken; }
    public String getOrderId() { return orderId; }
    public String getProductId() { return productId; }
    public String getPayload() { return payload; }
    public long getPurchaseTime() { return purchaseTime; }
    public PurchaseState getPurchaseState() { return purchaseState; }
}

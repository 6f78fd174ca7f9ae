// Stand-in for Poolakey's PurchaseRequest (see Payment).
package ir.cafebazaar.poolakey.request;

public class PurchaseRequest {
    public final String productId;
    public final String payload;
    public final String dynamicPriceToken;

    public PurchaseRequest(String productId, String payload, String dynamicPriceToken) {
        this.productId = productId;
        this.payload = payload;
        this.dynamicPriceToken = dynamicPriceToken;
    }
}

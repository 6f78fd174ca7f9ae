// Stand-in for Poolakey's SkuDetails (see Payment): one product of the store's catalogue.
package ir.cafebazaar.poolakey.entity;

public class SkuDetails {
    private final String sku, title, price, description;

    public SkuDetails(String sku, String title, String price, String description) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.description = description;
    }

    public String getSku() { return sku; }
    public String getTitle() { return title; }
    public String getPrice() { return price; }
    public String getDescription() { return description; }
}

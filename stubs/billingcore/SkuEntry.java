// Stand-in for Google Play Billing 4.x internal SKU entry of a details query, which no registry serves.
package billingcore;

public class SkuEntry {
    public final String sku;

    public SkuEntry(String sku) {
        this.sku = sku;
    }
}

// Stand-in for the Play billing client: the Play store can't be had here.
package garvino.dailypic.billing;

public class PurchaseItem {
    private final String sku;

    PurchaseItem(String sku) { this.sku = sku; }

    public String getSku() { return sku; }
}

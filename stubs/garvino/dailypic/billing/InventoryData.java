// Stand-in for the Play billing client: the Play store can't be had here.
package garvino.dailypic.billing;

import java.util.Map;
import java.util.Set;

/**
 * Answers lookups from queryInventory's snapshot; an unpriced sku gets null details.
 */
public class InventoryData {
    private final Set<String> purchases;
    private final Map<String, String> prices;

    InventoryData(Set<String> purchases, Map<String, String> prices) {
        this.purchases = purchases;
        this.prices = prices;
    }

    public boolean hasPurchase(String sku) { return purchases.contains(sku); }

    public boolean hasDetails(String sku) { return prices.containsKey(sku); }

    public SkuDetails getDetails(String sku) { return prices.containsKey(sku) ? new SkuDetails(prices.get(sku)) : null; }

    public static class SkuDetails {
        private final String price;

        SkuDetails(String price) { this.price = price; }

        public String getPrice() { return price; }
    }
}

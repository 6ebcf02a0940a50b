// Stand-in for the Amazon in-app purchasing SDK's service: the SDK needs the Amazon store app, which can't be had here.
// It answers unpaid (no receipt, purchases fail); its catalogue holds what recordProduct offers (the start offers the
// pro product), and only a test's own recordReceipt call records a purchase.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class PurchasingService {
    private static PurchasingListener listener;
    private static final Map<String, String> prices = new HashMap<>();
    private static final List<Receipt> receipts = new ArrayList<>();

    private PurchasingService() { }

    /**
     * The context is ignored in this stub, while the Amazon SDK uses it to reach the store app.
     */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getProductData(Set<String> skus) {
        Map<String, Product> products = new HashMap<>();
        for (String sku : skus) {
            if (prices.containsKey(sku)) products.put(sku, new Product(prices.get(sku)));
        }
        ProductDataResponse response = new ProductDataResponse(products.isEmpty()
                ? ProductDataResponse.RequestStatus.FAILED : ProductDataResponse.RequestStatus.SUCCESSFUL, products);
        answer(l -> l.onProductDataResponse(response));
    }

    public static void getPurchaseUpdates(boolean reset) {
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<>(receipts));
        answer(l -> l.onPurchaseUpdatesResponse(response));
    }

    /**
     * No purchase screen opens here: an sku with no recorded receipt fails at once, where the
     * Amazon SDK shows its purchase dialog.
     */
    public static void purchase(String sku) {
        Receipt receipt = null;
        for (Receipt r : receipts) {
            if (r.getSku().equals(sku)) receipt = r;
        }
        PurchaseResponse response = new PurchaseResponse(receipt == null
                ? PurchaseResponse.RequestStatus.FAILED : PurchaseResponse.RequestStatus.SUCCESSFUL, receipt);
        answer(l -> l.onPurchaseResponse(response));
    }

    /** Nothing here waits for fulfillment. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) { }

    private static void answer(Consumer<PurchasingListener> call) {
        PurchasingListener l = listener;
        if (l != null) new Handler(Looper.getMainLooper()).post(() -> call.accept(l));
    }

    /** Offers a product at this price in the store's catalogue; the start and tests call it. */
    public static void recordProduct(String sku, String price) { prices.put(sku, price); }

    /** For tests only: records that this sku was bought; returns its receipt. */
    public static Receipt recordReceipt(String sku) {
        Receipt receipt = new Receipt(sku, "receipt-" + (receipts.size() + 1));
        receipts.add(receipt);
        return receipt;
    }

    /** For tests only: forgets listener, products and receipts. */
    public static void reset() {
        listener = null;
        prices.clear();
        receipts.clear();
    }
}

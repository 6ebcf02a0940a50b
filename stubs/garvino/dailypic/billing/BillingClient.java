// Stand-in for the Play billing client: the Play store can't be had here.
package garvino.dailypic.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Answers unpaid (no purchase, no details, purchases fail); only a test's own record* call changes that. */
public class BillingClient {
    private static final Set<String> purchases = new HashSet<>();
    private static final Map<String, String> prices = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setUp;
    private boolean disposed;

    public interface OnSetupFinishedListener {
        void onSetupFinished(PurchaseData result);
    }

    public interface PurchaseListener {
        void onInventoryLoaded(PurchaseData result, InventoryData inventory);
    }

    public interface PurchaseUpdateListener {
        void onPurchaseUpdated(PurchaseData result, PurchaseItem item);
    }

    public static class BillingException extends Exception {
        BillingException(String message) { super(message); }
    }

    /** The key is not checked. */
    public BillingClient(Context context, String key) { }

    public void startSetup(OnSetupFinishedListener listener) {
        post(() -> {
            setUp = true;
            listener.onSetupFinished(new PurchaseData(true));
        });
    }

    public void queryInventory(boolean queryDetails, List<String> skus, List<String> subsSkus, PurchaseListener listener)
            throws BillingException {
        checkSetUp();
        Map<String, String> details = new HashMap<>();
        if (queryDetails && skus != null) {
            for (String sku : skus) {
                if (prices.containsKey(sku)) details.put(sku, prices.get(sku));
            }
        }
        InventoryData inventory = new InventoryData(new HashSet<>(purchases), details);
        post(() -> listener.onInventoryLoaded(new PurchaseData(true), inventory));
    }

    public void queryPurchases(PurchaseListener listener) throws BillingException {
        queryInventory(false, null, null, listener);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseUpdateListener listener)
            throws BillingException {
        checkSetUp();
        boolean paid = purchases.contains(sku);
        post(() -> listener.onPurchaseUpdated(new PurchaseData(paid), paid ? new PurchaseItem(sku) : null));
    }

    /** No store screen is started here, so no activity result is ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }

    public void dispose() { disposed = true; }

    private void checkSetUp() throws BillingException {
        if (!setUp) throw new BillingException("Billing setup has not finished");
    }

    private void post(Runnable answer) {
        handler.post(() -> {
            if (!disposed) answer.run();
        });
    }

    /** For tests only: records that this sku was bought. */
    public static void recordPurchase(String sku) { purchases.add(sku); }

    /** For tests only: offers this sku at this price. */
    public static void recordDetails(String sku, String price) { prices.put(sku, price); }

    /** For tests only: forgets recorded purchases and details. */
    public static void reset() {
        purchases.clear();
        prices.clear();
    }
}

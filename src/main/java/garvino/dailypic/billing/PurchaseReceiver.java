/*
 * Turns every broadcast it receives into one call to restorePurchases on the listener given at
 * construction. The intent's action and extras are never read, so which broadcasts arrive depends
 * only on how the receiver is registered.
 */
package garvino.dailypic.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's PURCHASES_UPDATED broadcast and asks its listener to restore purchases.
 */
public class PurchaseReceiver extends BroadcastReceiver {

    public interface ReceiverListener {
        void restorePurchases();
    }

    private final ReceiverListener listener;

    public PurchaseReceiver(ReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.restorePurchases();
    }
}

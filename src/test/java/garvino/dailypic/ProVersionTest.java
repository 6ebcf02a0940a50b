/*
 * Checks when MainActivity drops its ads, both for the Play Store and for another store, chosen by
 * the installer name. Each test sets the installer and a region with an empty archive, starts the
 * activity and waits until that load ends. It then records purchases or products with
 * BillingClient or PurchasingService before clicking Remove ads or sending the restore broadcast;
 * idle() runs the main looper so the resulting callbacks reach the activity. assertPro checks the
 * static MainActivity.premium flag together with the visibility of the ad and the button.
 */
package garvino.dailypic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.github.clans.fab.FloatingActionButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import garvino.dailypic.billing.BillingClient;

public class ProVersionTest extends AppTestCase {
    /**
     * Broadcast action of Play purchase updates, which the app listens for to restore a purchase.
     */
    private static final String RESTORE = "com.android.vending.billing.PURCHASES_UPDATED";
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity start(String installer) {
        // The installer name decides which store's billing the app uses, as the tests show:
        // com.android.vending for Play, com.amazon.venezia for the other store.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
        // A region whose archive is empty: its one load ends (offering reload) before the test does.
        prefs().edit().putString("region", "xx-XX").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The reload button shows once the one load has ended without pictures, so this also waits
        // out that load.
        waitFor(() -> activity.findViewById(R.id.reload_button).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asserts the pro state and that the loaded ad and the Remove-ads button show exactly when not pro. */
    private static void assertPro(MainActivity activity, boolean pro) {
        assertEquals(pro, MainActivity.premium);
        if (!pro)
            assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
        int shown = pro ? View.GONE : View.VISIBLE;
        assertEquals(shown, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(shown, activity.findViewById(R.id.removeAds_button).getVisibility());
    }

    private static void removeAds(MainActivity activity) {
        activity.findViewById(R.id.removeAds_button).performClick();
        idle();
    }

    @Test
    public void playStoreBuyerLosesAdsOnlyOncePaid() {
        MainActivity activity = start("com.android.vending");
        assertPro(activity, false);
        removeAds(activity);
        // A click before anything is bought leaves the ads, so the click alone doesn't unlock pro.
        assertPro(activity, false);
        BillingClient.recordPurchase("dailypic_pro");
        removeAds(activity);
        assertPro(activity, true);
    }

    @Test
    public void playStoreRestoreBroadcastUnlocksPro() {
        MainActivity activity = start("com.android.vending");
        assertPro(activity, false);
        BillingClient.recordPurchase("dailypic_pro");
        // The restore broadcast alone unlocks pro, and it also stores isPremium.
        app.sendBroadcast(new Intent(RESTORE));
        idle();
        assertPro(activity, true);
        assertTrue(prefs().getBoolean("isPremium", false));
    }

    @Test
    public void otherStoreBuyerSeesPriceAndLosesAdsOnlyOncePaid() {
        // Recorded before start, since the button label asserted below already carries the price.
        PurchasingService.recordProduct("dailypic_pro", "$1.99");
        MainActivity activity = start("com.amazon.venezia");
        assertEquals("Remove ads ($1.99)", ((FloatingActionButton) activity.findViewById(R.id.removeAds_button)).getLabelText());
        assertPro(activity, false);
        removeAds(activity);
        assertPro(activity, false);
        PurchasingService.recordReceipt("dailypic_pro");
        removeAds(activity);
        assertPro(activity, true);
    }

    @Test
    public void storedProSkipsBilling() {
        prefs().edit().putBoolean("isPremium", true).apply();
        MainActivity activity = start("com.android.vending");
        assertPro(activity, true);
        // With pro already stored, no receiver for the restore broadcast is registered.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(RESTORE)));
    }
}

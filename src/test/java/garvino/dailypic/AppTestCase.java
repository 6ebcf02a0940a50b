package garvino.dailypic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.amazon.device.iap.PurchasingService;
import com.bumptech.glide.Glide;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import archive.ArchiveServer;
import garvino.dailypic.billing.BillingClient;

/**
 * Base of the app's tests: the image archive stand-in runs, and the app's static state starts empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void startArchiveAndReset() throws Exception {
        ArchiveServer.start();
        Glide.tearDown();
        PicUtils.pictures.clear();
        PicUtils.pictureDetails.clear();
        MainActivity.premium = false;
        MainActivity.infoViews.clear();
        PurchasingService.reset();
        BillingClient.reset();
    }

    /** Runs the main looper until the condition holds; background tasks and Glide post back to it. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}

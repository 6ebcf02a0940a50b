/*
 * Gives every app test a running image archive and a clean static state: before each test it
 * starts the archive, drops Glide's singleton, empties the shared picture lists, clears premium
 * and info views, and resets both billing services. A lifecycle callback tracks activities created
 * and not yet destroyed, so that after each test their windows can be detached once background
 * work is quiet. waitFor and animate step the main looper, since background tasks and Glide
 * deliver their results there; these static members are the only ones used from tests outside this
 * hierarchy.
 */
package garvino.dailypic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.amazon.device.iap.PurchasingService;
import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import archive.ArchiveServer;
import garvino.dailypic.billing.BillingClient;

/**
 * Base of the app's tests: the image archive stand-in runs, and the app's static state starts empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Filled and emptied by the lifecycle callback registered in setup, so it holds only
     * activities still alive when the test ends.
     */
    private final List<Activity> started = new ArrayList<>();

    @Before
    public void startArchiveAndReset() throws Exception {
        ArchiveServer.start();
        // Static state survives between tests in the same JVM, so every cache and flag the app
        // keeps statically is cleared here before the test runs.
        Glide.tearDown();
        PicUtils.pictures.clear();
        PicUtils.pictureDetails.clear();
        MainActivity.premium = false;
        MainActivity.infoViews.clear();
        PurchasingService.reset();
        BillingClient.reset();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) { started.add(activity); }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { started.remove(activity); }
        });
    }

    /**
     * Lets the archive tasks a test started run out and takes the windows of the activities it left
     * open away, so that nothing of one test reaches the next.
     */
    @After
    public void letTasksRunOut() {
        // Relies on AsyncTask's shared executor being a ThreadPoolExecutor so its active count and
        // queue can be read.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        // The counter climbs on each idle poll and drops back to 0 whenever a task runs or waits,
        // so it takes six quiet polls in a row (at least about 120 ms of 20 ms sleeps) to pass; a
        // task that queues a follow-up resets the count.
        waitFor(() -> (tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? ++quiet[0] : (quiet[0] = 0)) > 5);
        for (Activity activity : started) {
            // Only windows still attached are removed; views left on a detached activity no longer
            // take layout or callbacks in later tests.
            if (activity.getWindow().getDecorView().isAttachedToWindow())
                activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
        }
    }

    /** Runs the main looper until the condition holds; background tasks and Glide post back to it. */
    static void waitFor(BooleanSupplier condition) {
        // A 15 second deadline; because the condition is checked before the deadline assertion, it
        // gets one last check after the time runs out before the test fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The sleep gives background threads time to post results before the looper is
                // idled again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper through the screens' animations. */
    static void animate() {
        // Advances the main looper's clock 500 ms, running the delayed animation frames posted in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}

/*
 * Runs MainActivity and then GalleryActivity under Robolectric with native graphics on a 480x800
 * screen, printing what each shows and drawing it to a PNG. ArchiveServer.start() comes first, so
 * the app's requests to the archive hosts reach the local server. Each screen is waited on with
 * waitFor, which keeps running the main looper so the results of background loads are delivered.
 * Each screen then gets two more seconds for its pictures before it is printed and saved. A failed
 * wait fails the assertion with a message naming the screen.
 */
package garvino.dailypic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import com.amazon.device.iap.PurchasingService;

import archive.ArchiveServer;

/**
 * The start: runs the app's launcher activities in Robolectric against the image archive stand-in, prints what
 * each screen shows and saves it as target/main.png and target/gallery.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class LauncherHost {

    @Test
    public void start() throws Exception {
        ArchiveServer.start();
        PurchasingService.recordProduct("dailypic_pro", "$1.99"); // the store's catalogue; nothing is bought

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView heading = main.findViewById(R.id.picHeading);
        // A non-empty heading shows the first picture's data has been applied; the wait lasts up
        // to 20 seconds.
        assertTrue("no picture loaded", waitFor(() -> heading.length() > 0));
        // A condition that never holds turns waitFor into a fixed two-second pump of the main
        // looper.
        waitFor(() -> false, 2000); // lets the pictures arrive
        System.out.println("Heading: " + heading.getText());
        System.out.println("Credits: " + ((TextView) main.findViewById(R.id.picCredits)).getText());
        System.out.println("Date:    " + ((TextView) main.findViewById(R.id.picDate)).getText());
        save(main, "target/main.png");

        Activity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView list = gallery.findViewById(R.id.gallery_list);
        // The adapter may still be null before the data arrives, so it is checked before its
        // count.
        assertTrue("no gallery loaded", waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        waitFor(() -> false, 2000);
        System.out.println("Gallery items: " + list.getAdapter().getItemCount());
        save(gallery, "target/gallery.png");
    }

    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        return waitFor(done, 20000);
    }

    /** Runs the main looper while background loads finish, until done or the time is up. */
    private static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        // Each round idles the main looper before the check, so results posted by background work
        // count, then sleeps 50 ms; the method returns false on timeout, and the condition is
        // never checked when millis <= 0.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return true;
        }
        return false;
    }

    private static void save(Activity activity, String file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // Measured and laid out by hand at exactly 480x800 pixels, so the drawing fills a bitmap
        // of that size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws; the stream is closed
        // even if compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}

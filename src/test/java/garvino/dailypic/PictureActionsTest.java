/*
 * Checks what MainActivity's picture buttons do (download, set wallpaper and share) and the URL
 * rules in PicUtils. Each action test starts the activity through start(), which waits for the
 * first five pictures and the empty follow-up load. It then clicks a button and waits for the
 * result the app reports: files on external storage with their media-scan broadcasts, the bitmaps
 * held by Robolectric's WallpaperManager shadow, the started chooser intent or the snackbar text.
 * Settings are written to prefs() before the click that reads them, and the share test rearranges
 * Robolectric's storage folders and FileProvider's cache first.
 */
package garvino.dailypic;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PictureActionsTest extends AppTestCase {
    /**
     * Base name of the first picture; saved files are this name plus _<size>.jpg.
     */
    private static final String NAME = "FjordMorning_EN-US4839201746";
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> PicUtils.pictures.size() == 5);
        // The follow-up batch (empty) runs on AsyncTask's serial executor: once a task queued after it ran, its
        // answer is on the main looper, so no load of this test reaches the next one.
        AtomicBoolean queued = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> queued.set(true));
        waitFor(queued::get);
        // A condition that holds at once, given only for the pass over the main looper that
        // waitFor makes, which handles the answer posted there.
        waitFor(() -> true);
        return activity;
    }

    /** Clicks the button and waits until the app enables it again. */
    private static void clickAndWait(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        waitFor(() -> activity.findViewById(id).isEnabled());
    }

    private static String snackbar(MainActivity activity) {
        // The snackbar's text view exists only once the app has shown a snackbar, so wait for it
        // before reading.
        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void downloadAsksForStorageThenSavesBothSizes() {
        // Two sizes joined by " & " make the download save one file per size.
        prefs().edit().putString("downloadResolution", "1920x1080 & 1080x1920").apply();
        MainActivity activity = start();
        clickAndWait(activity, R.id.download_button);
        // Without the storage permission the click only asks for it, with request code 255, and
        // nothing is written yet.
        assertEquals(255, shadowOf(activity).getLastRequestedPermission().requestCode);
        File dir = Environment.getExternalStoragePublicDirectory("DCIM/DailyPic");
        File wide = new File(dir, NAME + "_1920x1080.jpg"), tall = new File(dir, NAME + "_1080x1920.jpg");
        assertFalse(wide.exists());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Robolectric doesn't answer permission requests itself, so the test grants the permission
        // and delivers the result the activity waits for, with the same code 255.
        activity.onRequestPermissionsResult(255, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Each saved file gets its own media-scan broadcast, so two scans mean both sizes were
        // written.
        waitFor(() -> scanned().size() == 2);
        assertTrue(wide.length() > 0 && tall.length() > 0);
        assertTrue(scanned().contains(Uri.fromFile(wide)) && scanned().contains(Uri.fromFile(tall)));
        assertEquals("Picture saved", snackbar(activity));
    }

    /**
     * Data URIs of every media-scanner broadcast the application has sent so far, in the order
     * sent.
     */
    private List<Uri> scanned() {
        List<Uri> uris = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()))
                uris.add(i.getData());
        return uris;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, to see the darkening
    public void wallpaperFollowsOrientationEffectsAndLockScreenSetting() {
        // "h" gives a landscape 1920x1080 wallpaper; "v" later gives a portrait 1080x1920 one.
        prefs().edit().putString("wallpaperOrientation", "h").apply();
        MainActivity activity = start();
        ShadowWallpaperManager wallpapers = shadowOf(WallpaperManager.getInstance(app));
        clickAndWait(activity, R.id.wallpaper_button);
        assertEquals("Wallpaper set", snackbar(activity));
        Bitmap plain = wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertArrayEquals(new int[]{1920, 1080}, new int[]{plain.getWidth(), plain.getHeight()});
        // With the lock-screen setting off, only the home-screen wallpaper is set.
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_LOCK));
        // Sampled at the same point in both wallpapers to compare brightness.
        int plainPixel = plain.getPixel(500, 500);

        // All effects and the lock-screen setting are now on, so the second click must change
        // size, brightness and the lock screen.
        prefs().edit().putString("wallpaperOrientation", "v").putBoolean("blurWallpaper", true).putBoolean("darkenWallpaper", true)
                .putBoolean("lockscreenAutoUpdate", true).putBoolean("wallpaperAutoUpdate", true).apply();
        clickAndWait(activity, R.id.wallpaper_button);
        Bitmap effects = wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertArrayEquals(new int[]{1080, 1920}, new int[]{effects.getWidth(), effects.getHeight()});
        int darkPixel = effects.getPixel(500, 500);
        // Darkening must lower the sum of the three channels at the sample point by more than 30
        // out of 765.
        assertTrue(Color.red(darkPixel) + Color.green(darkPixel) + Color.blue(darkPixel)
                < Color.red(plainPixel) + Color.green(plainPixel) + Color.blue(plainPixel) - 30);
        // The lock screen now gets the portrait picture too.
        assertEquals(1080, wallpapers.getBitmap(WallpaperManager.FLAG_LOCK).getWidth());
    }

    @Test
    public void shareOffersTheSavedPictureThroughTheFileProvider() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start();
        // Must run before the click, so the provider resolves the shared file against the
        // rearranged folders.
        hostStorage();
        activity.findViewById(R.id.share_button).performClick();
        // The share is prepared in the background, so wait until the chooser has been started.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, which carries the caption as text and the
        // picture as a stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Morning over a fjord, Norway", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content URI from the FileProvider rather than a file URI, so the receiving app reads
        // the file through the provider.
        assertEquals("content", stream.getScheme());
        assertEquals("garvino.dailypic.my.package.name.provider", stream.getAuthority());
        // The shared copy is written to the public Downloads folder as dailyPicShare.jpg.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "dailyPicShare.jpg").length() > 0);
    }

    /**
     * As on a device, the storage root holds the public folders (Robolectric keeps them apart), and the file
     * provider reads its roots anew (its static cache would keep an earlier test's folder).
     */
    private static void hostStorage() throws Exception {
        // Points the storage root at the folder getExternalStoragePublicDirectory builds on, so
        // the public folders lie under it, as the provider's external paths expect.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        // FileProvider keeps the parsed path roots per authority in the static map sCache;
        // clearing it makes the next lookup read them again.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void imageUrlsAndDownloadUrisFollowTheRules() {
        // The base is appended to .../files/ as given, so a leading slash yields a double slash,
        // and the size is added as _<size>.jpg.
        assertTrue(PicUtils.buildImageUrl("/az/x/Owl", "640x360").endsWith("/files//az/x/Owl_640x360.jpg"));
        // The host is hash(name_size.jpg) modulo 3 (the hash is String's), so a name and size always get the same one.
        String[] hosts = {"az608707", "az619519", "az619822"};
        for (String name : new String[]{"a", "b", "c", "d", "e", "f"})
            assertEquals(hosts[Math.abs((name + "_1x1.jpg").hashCode()) % 3] + ".vo.msecnd.net",
                    Uri.parse(PicUtils.buildImageUrl(name, "1x1")).getHost());

        // With no downloadResolution stored, there is one URI, at 1920x1080.
        Uri[] one = PicUtils.buildDownloadUris(app, "/p/Owl");
        assertEquals(1, one.length);
        assertEquals("Owl_1920x1080.jpg", one[0].getLastPathSegment());
        prefs().edit().putString("downloadResolution", "1366x768 & 768x1280").apply();
        // Each size of the pair gives its own URI, in the order written.
        Uri[] two = PicUtils.buildDownloadUris(app, "/p/Owl");
        assertEquals("Owl_1366x768.jpg", two[0].getLastPathSegment());
        assertEquals("Owl_768x1280.jpg", two[1].getLastPathSegment());
    }
}

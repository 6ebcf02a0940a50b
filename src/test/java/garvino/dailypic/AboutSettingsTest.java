/*
 * Drives the About and Settings screens through their preference click listeners and checks the
 * intents they start. Outgoing links depend on the installer package: none set gives the non-Play
 * store links, while the Play Store package switches sharing to the Play link and lets rating fall
 * back to the web listing when no app takes market links. The settings tests check that pro
 * options stay disabled until the main screen restores a recorded purchase, that a preference
 * change broadcasts a widget update, and that a denied storage request turns autoSave back off.
 */
package garvino.dailypic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.amazon.device.iap.PurchasingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowResolveInfo;

public class AboutSettingsTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the lookup from the first PreferenceFragment found, even when that fragment lacks
     * the key; null comes back only when no PreferenceFragment is attached at all.
     */
    private static Preference pref(Activity activity, String key) {
        for (android.app.Fragment f : activity.getFragmentManager().getFragments())
            if (f instanceof PreferenceFragment)
                return ((PreferenceFragment) f).findPreference(key);
        return null;
    }

    /** Clicks an About entry; returns the intent it started, unwrapped from a chooser. */
    private static Intent click(Activity about, String key) {
        Preference p = pref(about, key);
        // Calls the listener directly rather than clicking a view; a missing key makes p null and
        // fails the test here.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        // getNextStartedActivity removes the intent it returns, so each click reads only the
        // activity that click started.
        Intent started = shadowOf(about).getNextStartedActivity();
        // Sharing goes through a chooser, so the real intent is its EXTRA_INTENT; other intents
        // come back as they are.
        return Intent.ACTION_CHOOSER.equals(started.getAction()) ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
    }

    @Test
    public void aboutShowsVersionAndOffersMailRateShareAndMoreApps() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0", pref(about, "about_title").getSummary().toString());
        Intent mail = click(about, "about_sendmail");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:feedback@mail.example"), mail.getData());
        assertEquals(Uri.parse("market://details?id=garvino.dailypic"), click(about, "about_rate").getData());
        Intent share = click(about, "about_share");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // No installer is set in this test, so the shared text ends with the non-Play store link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.amazon.com/gp/mas/dl/android?p=garvino.dailypic"));
        assertEquals("market", click(about, "about_moreapps").getData().getScheme());
    }

    @Test
    public void playInstallsShareThePlayLinkAndRateFallsBackToTheWebListing() {
        // Naming the Play Store package as installer changes both the shared link and the rating
        // behaviour checked below.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        String play = "http://play.google.com/store/apps/details?id=garvino.dailypic";
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(click(about, "about_share").getStringExtra(Intent.EXTRA_TEXT).endsWith(play));
        // No app takes market: links; a browser takes the web one.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(play)),
                ShadowResolveInfo.newResolveInfo("Browser", "browser"));
        assertEquals(Uri.parse(play), click(about, "about_rate").getData());
    }

    @Test
    public void settingsMarkProOptionsAndKeepLockScreenOption() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Without premium the pro option is disabled and its title ends with the pro-only suffix.
        assertFalse(pref(settings, "blurWallpaper").isEnabled());
        assertTrue(pref(settings, "wallpaperOptions").getTitle().toString().endsWith(settings.getString(R.string.pro_version_only)));
        assertNotNull(pref(settings, "lockscreenAutoUpdate"));
        // A recorded purchase, restored by the main screen, enables them.
        PurchasingService.recordReceipt("dailypic_pro");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting for both premium and five loaded pictures ensures the main screen's restore and
        // its download have finished before it is torn down.
        waitFor(() -> MainActivity.premium && PicUtils.pictures.size() == 5);
        main.pause().stop().destroy();
        // A freshly built settings screen reads the premium flag at creation, so the old instance
        // would still show the option disabled.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(pref(settings, "blurWallpaper").isEnabled());
    }

    @Test
    public void settingChangesUpdateWidgetsAndAskForStorage() {
        // A known widget id lets the test check that the update broadcast targets exactly that
        // widget.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_layout);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // commit writes synchronously, so the screen's preference listener has already sent its
        // broadcast when the first broadcast intent is read.
        prefs().edit().putBoolean("picInfoOnWidget", false).commit();
        Intent update = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertArrayEquals(new int[]{id}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Denying storage makes enabling autoSave ask for the permission instead of keeping the
        // setting.
        shadowOf(app).denyPermissions(storage);
        prefs().edit().putBoolean("autoSave", true).commit();
        assertArrayEquals(storage, shadowOf(settings).getLastRequestedPermission().requestedPermissions);
        // Answering request code 200 with a denial makes the screen write autoSave back to false.
        settings.onRequestPermissionsResult(200, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(prefs().getBoolean("autoSave", true));
    }
}

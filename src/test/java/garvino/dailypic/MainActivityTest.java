/*
 * Tests the main screen, whose pager shows the pictures of the market in the "region" preference:
 * five for the default en-US and three for de-DE. start waits for both the shared picture list and
 * the pager adapter before any assertion. page() finds the current PhotoFragment by its position
 * argument and also gathers the urlBase of every page the pager holds. The tests cover heading and
 * info rows, the region grid, the notification link start, the startup prompt schedule and the
 * back button order: region grid, then open info row, then leaving the screen.
 */
package garvino.dailypic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import garvino.dailypic.billing.BillingClient;

public class MainActivityTest extends AppTestCase {
    private MainActivity a;
    /**
     * Rewritten on each page() call, so it reflects only the fragments held at that moment.
     */
    private String pages;

    private void start() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> PicUtils.pictures.size() == 5 && pager().getAdapter().getCount() == 5);
    }

    private View v(int id) { return a.findViewById(id); }

    private static String text(View parent, int id) { return ((TextView) parent.findViewById(id)).getText().toString(); }

    private String text(int id) { return ((TextView) v(id)).getText().toString(); }

    /**
     * The snackbar and the region grid are added to this parent, so tests look for them among its
     * children.
     */
    private ViewGroup root() { return (ViewGroup) v(R.id.snackBarPosition).getParent(); }

    private ViewPager pager() { return a.findViewById(R.id.pager); }

    /**
     * Consumes the next started intent, so each call checks exactly one link.
     */
    private String opened() {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** The current page; pages gets the urlBase of every page held. */
    private PhotoFragment page() {
        PhotoFragment page = null;
        pages = "";
        for (Fragment f : a.getFragmentManager().getFragments())
            if (f instanceof PhotoFragment) {
                // The pager keeps neighbouring pages alive, so several urlBases can be collected
                // while only one matches the current item.
                pages += f.getArguments().getString("urlBase");
                if (f.getArguments().getInt("position") == pager().getCurrentItem()) page = (PhotoFragment) f;
            }
        return page;
    }

    @Test
    public void picturesOfTheDayFollowSwipesAndReload() {
        start();
        // The first start stores en-US as the default market.
        assertEquals("en-US", prefs().getString("region", null));
        assertEquals("Morning over a fjord, Norway", text(R.id.picHeading));
        assertEquals("\u00A9 Ina Berg/Northlight", text(R.id.picCredits));
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date()), text(R.id.picDate));
        waitFor(() -> page() != null && page().getImageView().getDrawable() != null);
        pager().setCurrentItem(1);
        assertEquals("Wildflowers after rain, Arizona", text(R.id.picHeading));
        // a market the archive has nothing for: reload button and snackbar
        prefs().edit().putString("region", "xx-XX").apply();
        v(R.id.reload_button).performClick();
        ViewGroup root = root();
        // A failed download shows a snackbar, added as the root's last child.
        waitFor(() -> root.getChildAt(root.getChildCount() - 1) instanceof Snackbar.SnackbarLayout);
        assertEquals("Download failed", text(root.getChildAt(root.getChildCount() - 1), R.id.snackbar_text));
        assertEquals(View.VISIBLE, v(R.id.reload_button).getVisibility());
        prefs().edit().putString("region", "de-DE").apply();
        v(R.id.reload_button).performClick();
        // de-DE has three pictures; waiting for a page as well ensures the pager has rebuilt for
        // the new market.
        waitFor(() -> PicUtils.pictures.size() == 3 && page() != null);
        assertEquals(View.INVISIBLE, v(R.id.reload_button).getVisibility());
        assertEquals("/az/hprichbg/rb/Burgberg_DE-DE2718281828", page().getArguments().getString("urlBase"));
    }

    @Test
    public void infoRowsOpenLinkAndClose() {
        start();
        LinearLayout list = (LinearLayout) v(R.id.infoList);
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Still water, steep walls.", text(row, R.id.headingLine));
        assertEquals("How were fjords carved?", text(row, R.id.descLine));
        // Tapping a row slides it in to translation 0 and makes info_rect clickable as a dismiss
        // area.
        row.performClick();
        animate();
        assertEquals(0f, row.getTranslationX(), 0);
        assertTrue(v(R.id.info_rect).isClickable());
        row.findViewById(R.id.infoLink).performClick();
        assertEquals("https://www.bing.com/search?q=fjords", opened());
        v(R.id.info_rect).performClick();
        animate();
        // A negative translation means the row slid back off to the left.
        assertTrue(row.getTranslationX() < 0);
        assertFalse(v(R.id.info_rect).isClickable());
        row.performClick();
        animate();
        // Back closes the open row first, so the activity must not finish.
        a.onBackPressed();
        animate();
        assertTrue(row.getTranslationX() < 0);
        assertFalse(v(R.id.info_rect).isClickable() || a.isFinishing());
        pager().setCurrentItem(2);
        // The third picture has one info row, so the list is rebuilt on each page change.
        assertEquals(1, list.getChildCount());
        assertEquals("Built for the cold.", text(list.getChildAt(0), R.id.headingLine));
    }

    @Test
    public void regionPickerReloadsChosenMarket() {
        start();
        v(R.id.region_button).performClick();
        animate();
        assertTrue(v(R.id.regions_rect).isClickable());
        GridView grid = null;
        for (int i = 0; i < root().getChildCount(); i++)
            if (root().getChildAt(i) instanceof GridView) grid = (GridView) root().getChildAt(i);
        RegionAdapter adapter = (RegionAdapter) grid.getAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++)
            names.append(text(adapter.getView(i, null, grid), R.id.region_text)).append(',');
        // Ten markets, listed by display name in alphabetical order.
        assertEquals("Australia,Brazil,Canada,China,France,Germany,India,Japan,United Kingdom,United States,", names.toString());
        List<ImageView> shown = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            shown.add(grid.getChildAt(i).findViewById(R.id.region_image));
        int germany = adapter.regions.indexOf("de-DE");
        // Germany's cell must be laid out, since it is clicked as a child view.
        assertTrue(shown.size() > germany);
        // Waiting for every flag image keeps Glide loads from landing in the next test.
        waitFor(() -> shown.stream().allMatch(image -> image.getDrawable() != null));
        grid.performItemClick(grid.getChildAt(germany), germany, 0);
        assertEquals("de-DE", prefs().getString("region", null));
        // The chosen cell is highlighted with this background color.
        assertEquals(0xFF1582D1, ((ColorDrawable) grid.getChildAt(germany).getBackground()).getColor());
        waitFor(() -> PicUtils.pictures.size() == 3 && page() != null);
        assertEquals("Burg über dem Rheintal, Rheinland-Pfalz", text(R.id.picHeading));
        // Only de-DE pages remain, so no en-US fragment outlived the reload.
        assertTrue(pages.contains("Burgberg_DE-DE") && !pages.contains("EN-US"));
        animate();
        assertFalse(v(R.id.regions_rect).isClickable());
    }

    @Test
    public void notificationLinkOpensAndFinishes() {
        // Only create runs; a start with a NotificationLink extra opens the link and finishes.
        a = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("NotificationLink", "https://example.org/news")).create().get();
        assertEquals("https://example.org/news", opened());
        assertTrue(a.isFinishing());
    }

    /** The prompt (message and title) shown on this start, or null. */
    private String promptAt(int startupCount) {
        // Stores one less than the target count because the start counts itself: promptAt(3)
        // stores 2, and the start reaches 3.
        prefs().edit().putInt("startupCount", startupCount - 1).apply();
        // Clearing the last dialog makes a start that shows no prompt return null.
        ShadowAlertDialog.reset();
        a = Robolectric.buildActivity(MainActivity.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf keeps a null message from throwing; the title is appended after it.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage()) + shadowOf(d).getTitle();
    }

    private void assertPrompt(int startupCount, int message) {
        assertTrue(promptAt(startupCount).startsWith(a.getString(message)));
    }

    @Test
    public void startupPrompts() {
        assertNull(promptAt(1));
        assertPrompt(3, R.string.ratePrompt);
        assertPrompt(6, R.string.windowsNag);
        assertPrompt(9, R.string.buyNag);
        assertNull(promptAt(12));
        a.getPackageManager().setInstallerPackageName(a.getPackageName(), "com.android.vending");
        // The other-apps prompt at 12 appears only for a Play Store install.
        assertPrompt(12, R.string.otherAppsNag);
        prefs().edit().putInt("lastStartupPromptId", 1).apply();
        // With lastStartupPromptId set to 1, start 14 shows the what's-new prompt.
        assertTrue(promptAt(14).contains("What's new"));
        assertNull(promptAt(15));
        // a paid Play inventory stores isPremium: no buy prompt
        BillingClient.recordPurchase("dailypic_pro");
        // One start lets the main screen read the Play purchase and store isPremium.
        promptAt(1);
        assertTrue(prefs().getBoolean("isPremium", false));
        assertNull(promptAt(9));
    }

    @Test
    public void mainScreenControls() {
        start();
        v(R.id.headingPane).performClick();
        assertEquals("https://www.bing.com/search?q=fjord", opened());
        pager().setCurrentItem(1);
        v(R.id.headingPane).performClick();
        // The second picture's heading has no link, so the tap starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        waitFor(() -> page() != null);
        page().getImageView().performClick();
        animate();
        // A tap on the picture slides the info pane off by the screen width; the next tap brings
        // it back to 0.
        assertEquals(-a.getResources().getDisplayMetrics().widthPixels, v(R.id.infoPane).getTranslationX(), 0);
        page().getImageView().performClick();
        animate();
        assertEquals(0f, v(R.id.infoPane).getTranslationX(), 0);
        FloatingActionMenu menu = (FloatingActionMenu) v(R.id.fab_menu);
        View menuButton = menu.getChildAt(3), download = v(R.id.download_button); // menu's own button, after its 3
        menuButton.performClick();
        animate();
        assertTrue(menu.isOpened() && download.getVisibility() == View.VISIBLE);
        menuButton.performClick();
        animate();
        assertFalse(menu.isOpened() || download.getVisibility() == View.VISIBLE);
        PicUtils.showSnackbar(a, "x");
        animate();
        // A snackbar pushes the floating menu up, giving it a negative Y translation.
        assertTrue(menu.getTranslationY() < 0);
        // back: region grid, then the open info row, then leave
        v(R.id.region_button).performClick();
        pager().setCurrentItem(0);
        ((LinearLayout) v(R.id.infoList)).getChildAt(0).performClick();
        animate();
        // Back closes the region grid while the info row opened under it stays open.
        a.onBackPressed();
        animate();
        assertFalse(v(R.id.regions_rect).isClickable());
        assertTrue(v(R.id.info_rect).isClickable());
        a.onBackPressed();
        animate();
        assertFalse(v(R.id.info_rect).isClickable() || a.isFinishing());
        a.onBackPressed();
        // With nothing left open, back finishes the activity.
        assertTrue(a.isFinishing());
    }
}

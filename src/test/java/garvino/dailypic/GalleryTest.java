/*
 * Tests the gallery, its filter screen and the details screen against the archive's browse data of
 * six pictures, the first dated today. Every activity is started through start, which records the
 * controller so teardown can destroy it and stop pending Glide loads. The filter test changes a
 * preference on the filter screen, then brings the gallery back through restart and resume so it
 * filters on return; clicks on a filtered item still give its position in the full list. The last
 * test forces failed loads and checks that reload restores the data and that an unknown id shows
 * reload on details.
 */
package garvino.dailypic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import garvino.dailypic.model.ImageDetails;

public class GalleryTest extends AppTestCase {
    /**
     * Every controller this test started, in start order, so the first entry is the gallery when
     * loadedGallery ran first.
     */
    private final ArrayList<ActivityController<?>> started = new ArrayList<>();
    /**
     * The short date format matches how the gallery and details screens show picture dates.
     */
    private final String today = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date());

    /** Stops Glide loads that would otherwise land in the next test. */
    @After
    public void destroyActivities() {
        for (ActivityController<?> c : started)
            c.pause().stop().destroy();
    }

    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c;
    }

    private RecyclerView loadedGallery() {
        RecyclerView list = start(GalleryActivity.class, null).get().findViewById(R.id.gallery_list);
        // Browse data loads in the background, so the list has no adapter or children until that
        // load posts back.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void browseDataFillsTheGalleryWithDatePickerAndFilterMenu() {
        RecyclerView list = loadedGallery();
        GalleryActivity gallery = (GalleryActivity) list.getContext();
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(today, ((TextView) list.getChildAt(0).findViewById(R.id.gallery_date)).getText().toString());

        assertTrue(shadowOf(gallery).clickMenuItem(R.id.action_date));
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        // The day of item 3 scrolls to item 3, which then stands whole at the top.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -3);
        // The date view is unused by the listener, so null is passed; Calendar's zero-based month
        // matches what a DatePicker reports.
        gallery.dateSetListener.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Only the first span's position is checked: three days back is item 3, and the gallery
        // scrolls it fully to the top.
        waitFor(() -> ((StaggeredGridLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPositions(null)[0] == 3);

        assertTrue(shadowOf(gallery).clickMenuItem(R.id.action_filter));
        assertEquals(FilterActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void filtersBuiltFromBrowseDataApplyOnReturnAndReset() {
        RecyclerView list = loadedGallery();
        // FilterActivity may hold other fragments, so the FilterFragment is picked by type.
        PreferenceFragment filters = (PreferenceFragment) start(FilterActivity.class, null).get().getFragmentManager()
                .getFragments().stream().filter(f -> f instanceof FilterFragment).findFirst().get();
        ListPreference category = (ListPreference) filters.findPreference("categoryFilter");
        // The first entry is the "-" choice, whose value is empty and means no filter; real
        // categories follow it.
        assertEquals("-", category.getEntries()[0]);
        assertEquals("Popular", category.getEntries()[1]);
        assertEquals("", category.getEntryValues()[0]);
        ((ListPreference) filters.findPreference("colorFilter")).setValue("Blue");
        // Restored by the system without the gallery's lists, the screen still opens.
        ArrayList<String> categories = GalleryActivity.categories;
        // An empty category list mimics a screen recreated by the system without the gallery
        // having filled it; finally puts the real list back even if start throws.
        GalleryActivity.categories = new ArrayList<>();
        try {
            start(FilterActivity.class, null);
        } finally {
            GalleryActivity.categories = categories;
        }

        // Restarting the gallery is what makes it read the saved filter and rebuild its list.
        started.get(0).pause().stop().restart().start().resume();
        // Substring match: "Blue" and "Green,Blue", items 0 and 3.
        assertEquals(2, list.getAdapter().getItemCount());
        waitFor(() -> list.getChildCount() == 2);
        // Child 1 of the filtered list is item 3 of the full data; the index extra keeps the
        // full-list position, so details open the right picture.
        list.getChildAt(1).performClick();
        Intent details = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(3, details.getIntExtra("index", -1));

        Preference reset = filters.findPreference("resetFilter");
        reset.getOnPreferenceClickListener().onPreferenceClick(reset);
        // Reset writes an empty string rather than removing the key, so the null default is not
        // returned.
        assertEquals("", prefs().getString("colorFilter", null));
    }

    @Test
    public void detailsShowThePictureItsTextsLinkFabMenuAndSlidingInfo() {
        RecyclerView list = loadedGallery();
        list.getChildAt(0).performClick();
        Activity details = start(DetailsActivity.class, shadowOf((Activity) list.getContext()).getNextStartedActivity()).get();
        // The progress bar turns invisible once the picture's details have loaded.
        waitFor(() -> details.findViewById(R.id.progress_bar).getVisibility() == View.INVISIBLE);
        assertEquals("Morning over a fjord, Norway", text(details, R.id.picHeading));
        assertEquals("\u00A9 Ina Berg/Northlight", text(details, R.id.picCredits));
        assertEquals(today, text(details, R.id.picDate));
        // The long info joins the picture's paragraphs with a blank line between them.
        assertEquals("Steep walls, still water.\n\nCarved by ice.", text(details, R.id.long_info));
        ImageView image = details.findViewById(R.id.details_image);
        waitFor(() -> image.getDrawable() != null);

        View infoPane = details.findViewById(R.id.infoPane);
        infoPane.performClick();
        assertEquals("https://www.bing.com/search?q=fjord", shadowOf(details).getNextStartedActivity().getDataString());

        FloatingActionMenu menu = details.findViewById(R.id.fab_menu);
        for (int i = 0; i < menu.getChildCount(); i++) // the menu's own button has no id
            if (menu.getChildAt(i) instanceof FloatingActionButton && menu.getChildAt(i).getId() == View.NO_ID)
                menu.getChildAt(i).performClick();
        animate();
        assertTrue(menu.isOpened());
        // Sliding the info away closes the open menu; a second tap brings it back.
        image.performClick();
        animate();
        assertFalse(menu.isOpened());
        // Sliding the info away moves it left by the full display width; 0.5 allows for float
        // rounding.
        assertEquals(-details.getWindowManager().getDefaultDisplay().getWidth(), infoPane.getTranslationX(), 0.5f);
        image.performClick();
        animate();
        assertEquals(0f, infoPane.getTranslationX(), 0f);
        // A title without a copyright sign is all heading, with no credits.
        ImageDetails plain = new ImageDetails();
        plain.title = "Fjord";
        plain.paragraphs = new String[0];
        ((DetailsActivity) details).onLoaded(plain);
        assertEquals("Fjord", text(details, R.id.picHeading));
        assertEquals("", text(details, R.id.picCredits));
    }

    @Test
    public void failedLoadsShowReload() {
        RecyclerView list = loadedGallery();
        GalleryActivity gallery = (GalleryActivity) list.getContext();
        // Clearing the list and passing null mimics a failed load, which shows the reload button.
        PicUtils.pictureDetails.clear();
        gallery.onLoaded(null);
        View reload = gallery.findViewById(R.id.reload_button);
        assertEquals(View.VISIBLE, reload.getVisibility());
        reload.performClick();
        // Reload fetches the browse data again, bringing back all six items.
        waitFor(() -> gallery.findViewById(R.id.progress_bar).getVisibility() == View.INVISIBLE);
        assertEquals(6, list.getAdapter().getItemCount());

        // An id the server doesn't know: 404.
        PicUtils.pictureDetails.get(2).id = "unknown";
        // Index 2 picks the entry whose id was just changed, so its details request fails.
        Activity details = start(DetailsActivity.class, new Intent().putExtra("index", 2)).get();
        waitFor(() -> details.findViewById(R.id.reload_button).getVisibility() == View.VISIBLE);
    }
}

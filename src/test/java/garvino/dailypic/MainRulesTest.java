/*
 * Drives MainActivity's picture loading by hand and checks the region chosen at start-up. The
 * first test swaps AsyncTask's executor for a list, so every follow-up request the activity queues
 * is counted rather than run. It then feeds onLoaded batches built by batch() and reads the static
 * PicUtils.pictures list, the heading and the reload button after each step. Only answers carrying
 * the activity's own requestId count, and each step builds on the pictures and queued tasks the
 * earlier ones left, so their order matters. The second test sets the default locale before each
 * initRegion call and restores it at the end.
 */
package garvino.dailypic;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import garvino.dailypic.model.ImageArchive;
import garvino.dailypic.model.ImageEntry;

public class MainRulesTest extends AppTestCase {

    private static ImageArchive batch(String... days) {
        ImageArchive archive = new ImageArchive();
        archive.images = new ImageEntry[days.length];
        for (int i = 0; i < days.length; i++) {
            ImageEntry e = archive.images[i] = new ImageEntry();
            e.fullStartDate = days[i] + "0800";
            e.startDate = new java.util.Date();
            e.urlBase = "/Day" + days[i];
            e.copyright = "Day " + days[i] + " (\u00A9 Someone)";
        }
        return archive;
    }

    @Test
    public void onLoadedChainsNewBatchesOnly() {
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The id the activity gave its current request, read by reflection; onLoaded acts only on
        // answers passed with it.
        UUID id = ReflectionHelpers.getField(a, "requestId");
        // Drops whatever setup queued, so the counts below start at zero and tasks.get(1) is the
        // second follow-up this test causes.
        tasks.clear();
        TextView heading = a.findViewById(R.id.picHeading);
        // answers to an older request are ignored
        a.onLoaded(batch("20010101"), UUID.randomUUID());
        a.onLoaded(null, UUID.randomUUID());
        // The sum is zero only if both parts are: neither stale answer added a picture or asked
        // for more.
        assertEquals(0, PicUtils.pictures.size() + tasks.size());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.reload_button).getVisibility());
        // the first batch shows its first picture and asks for the next one
        a.onLoaded(batch("20010102", "20010101"), id);
        assertEquals("Day 20010102", heading.getText().toString());
        assertEquals(1, tasks.size());
        // overlap: only the new day is added; the shown picture stays
        a.onLoaded(batch("20010101", "20001231"), id);
        assertEquals(3, PicUtils.pictures.size());
        assertEquals("Day 20010102", heading.getText().toString());
        assertEquals(2, tasks.size());
        // a batch of known days adds nothing and ends the chain
        a.onLoaded(batch("20001231"), id);
        assertEquals(3, PicUtils.pictures.size());
        assertEquals(2, tasks.size());
        // with pictures loaded, a failed batch offers no reload
        a.onLoaded(null, id);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.reload_button).getVisibility());
        // the next request starts after the 3 loaded: en-US entries 3 and 4
        tasks.get(1).run();
        waitFor(() -> PicUtils.pictures.size() == 5);
        // The pager's adapter counts the same list, so it grows with it.
        assertEquals(5, ((android.support.v4.view.ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
        // a copyright text without a sign is all heading, with no credits
        PicUtils.pictures.get(0).copyright = "Day 20010102";
        a.showPicture(0, false);
        assertEquals("Day 20010102", heading.getText().toString());
        assertEquals("", ((TextView) a.findViewById(R.id.picCredits)).getText().toString());
    }

    @Test
    public void initRegionPrefersExactThenLanguageThenFirst() {
        Locale locale = Locale.getDefault();
        // locale tag, region chosen; the last case keeps the stored region
        String[] cases = {"de-DE", "de-DE", "fr-CA", "fr-FR", "en-NZ", "en-US", "ko-KR", "en-US", "fr-FR", "en-US"};
        try {
            for (int i = 0; i < cases.length; i += 2) {
                Locale.setDefault(Locale.forLanguageTag(cases[i]));
                // The first four cases start from empty preferences; at i == 8 the "en-US" stored
                // by the ko-KR case is kept, so fr-FR must not replace it.
                if (i < 8) prefs().edit().clear().commit();
                PicUtils.initRegion(RuntimeEnvironment.getApplication(), prefs());
                // The locale tag is the failure message, naming the case that broke.
                assertEquals(cases[i], cases[i + 1], prefs().getString("region", null));
            }
        } finally {
            // The default locale is JVM-wide, so it is put back even when an assertion fails.
            Locale.setDefault(locale);
        }
    }
}

package garvino.dailypic;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import garvino.dailypic.model.BrowseData;
import garvino.dailypic.model.BrowseDataCallback;
import garvino.dailypic.model.GalleryItem;
import garvino.dailypic.network.BrowseDataTask;

/**
 * The activity that shows the gallery of all loaded photos.
 */
public class GalleryActivity extends AppCompatActivity implements BrowseDataCallback {
    /**
     * Shared with FilterFragment, which turns each into list entries.
     */
    public static ArrayList<String> tags = new ArrayList<>();
    public static ArrayList<String> countries = new ArrayList<>();
    public static ArrayList<String> holidays = new ArrayList<>();
    public static ArrayList<String> categories = new ArrayList<>();
    public static ArrayList<String> regions = new ArrayList<>();
    public static ArrayList<String> colors = new ArrayList<>();
    private StaggeredGridLayoutManager layoutManager;
    private RecyclerView recyclerView;

    /**
     * The callback that gets triggered from the date picker dialog when a date has been selected.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        /**
         * Scrolls to the selected date if possible.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            // Time is cleared, so date is midnight starting the chosen day; month is 0-based in
            // both DatePicker and Calendar.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Date date = cal.getTime();

            ArrayList<GalleryItem> items = ((GalleryAdapter) recyclerView.getAdapter()).getItems();
            // Scrolls to the first item dated on or before that midnight; if none is that old,
            // nothing scrolls. indexOf returns the first equal item.
            for (GalleryItem item : items) {
                if (!item.date.after(date)) {
                    layoutManager.scrollToPosition(items.indexOf(item));
                    break;
                }
            }
        }
    };

    /**
     * Starts loading the photos; also used by the "Reload" button.
     */
    private void loadPhotos() {
        // Clear all GUI elements and let's start anew.
        findViewById(R.id.reload_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        // Cleared before the task starts, so a failed load leaves it empty and onLoaded shows the
        // reload button.
        PicUtils.pictureDetails.clear();

        // Load the data and let the BrowseDataCallback handle the rest.
        new BrowseDataTask().execute(this);
    }

    /**
     * Launches the details view for the given item when the user clicks on it.
     */
    public void OnItemClicked(View view) {
        Intent intent = new Intent(this, DetailsActivity.class);
        ArrayList<GalleryItem> list = ((GalleryAdapter) recyclerView.getAdapter()).getItems();
        // Maps the adapter position to a position in PicUtils.pictureDetails, which is the list
        // DetailsActivity reads.
        int index = PicUtils.pictureDetails.indexOf(list.get(recyclerView.getChildAdapterPosition(view)));
        intent.putExtra("index", index);
        startActivity(intent);
    }

    /**
     * Processes the downloaded photos after they were loaded by the BrowseDataTask. All UI elements are
     * updated to show the resulting photos.
     */
    @Override
    public void onLoaded(BrowseData data) {
        // onCreate passes null when data is already in memory; then only the UI is rebuilt.
        if (data != null) {
            PicUtils.loadGalleryData(data);
        }

        if (PicUtils.pictureDetails.size() > 0) {
            invalidateOptionsMenu(); // so that the onPrepareOptionsMenu gets called.
            recyclerView = (RecyclerView) findViewById(R.id.gallery_list);
            // Layout manager and adapter are recreated on every load that leaves data in memory.
            configureLayoutManager();
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(new GalleryAdapter(this));
        } else {
            findViewById(R.id.reload_button).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
    }

    /**
     * Configures the StaggeredGridLayoutManager in a way that, depending on the size of the screen,
     * all photos will have about the same width.
     */
    public void configureLayoutManager() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float dpWidth = metrics.widthPixels / metrics.density;
        // Example: 1080 px at density 3.0 is 360 dp, giving 1 column; 1600 px at density 2.0 is
        // 800 dp, giving 2.
        int spanCount = (int) (dpWidth / 290); // One column per 290dp of screen width
        layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // Use this listener for the "Reload" button so that the photos can be reloaded manually.
        findViewById(R.id.reload_button).setOnClickListener((View v) -> loadPhotos());

        // savedInstanceState is null only on a fresh start, so filters survive recreation such as
        // rotation.
        if (savedInstanceState == null) {
            // Reset all filters on a fresh start.
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor spe = sp.edit();
            spe.putString("tagFilter", "");
            spe.putString("categoryFilter", "");
            spe.putString("colorFilter", "");
            spe.putString("holidayFilter", "");
            spe.putString("countryFilter", "");
            spe.putString("regionFilter", "");
            spe.apply();
        }

        if (PicUtils.pictureDetails.size() == 0) {
            // Load the photos when we have no data in memory yet.
            loadPhotos();
        } else {
            // Use the photos that are already in memory.
            onLoaded(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add the action buttons
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_gallery, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_date:
                // Open the DatePickerDialog
                final Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                        dateSetListener,
                        year, month, day);
                // Assumes pictureDetails runs from newest to oldest: index 0 bounds the max date,
                // the last item the min. The menu item is enabled only when the list is not empty.
                datePickerDialog.getDatePicker().setMaxDate(PicUtils.pictureDetails.get(0).date.getTime());
                datePickerDialog.getDatePicker().setMinDate(PicUtils.pictureDetails.get(PicUtils.pictureDetails.size() - 1).date.getTime());
                datePickerDialog.show();
                return true;
            case R.id.action_filter:
                // Open the filter settings.
                startActivity(new Intent(this, FilterActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Disables the two toolbar items if no images are loaded.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        boolean enabled = PicUtils.pictureDetails.size() != 0;

        MenuItem action_date = menu.findItem(R.id.action_date);
        MenuItem action_filter = menu.findItem(R.id.action_filter);

        action_date.setEnabled(enabled);
        action_filter.setEnabled(enabled);

        // 0.51 * 255 is 130.05, cast to alpha 130 for disabled items.
        action_date.getIcon().setAlpha(enabled ? 255 : (int) (0.51 * 255)); // visually indicate if disabled or not
        action_filter.getIcon().setAlpha(enabled ? 255 : (int) (0.51 * 255));

        return true;
    }

    @Override
    protected void onStart() {
        // recyclerView stays null until the first load with data; returning from FilterActivity
        // reapplies the filters here.
        super.onStart();
        // Apply the current filters to the gallery.
        if (recyclerView != null) {
            ((GalleryAdapter) recyclerView.getAdapter()).applyFilters();
        }
    }
}

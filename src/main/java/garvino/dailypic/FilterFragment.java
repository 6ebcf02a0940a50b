package garvino.dailypic;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

/**
 * This fragment shows a preferences UI that lets the user filter the photos in the gallery.
 */
public class FilterFragment extends PreferenceFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Find and store the preference objects in the user interface.
        addPreferencesFromResource(R.xml.filter);
        final ListPreference categoryList = (ListPreference) findPreference("categoryFilter");
        final ListPreference tagsList = (ListPreference) findPreference("tagFilter");
        final ListPreference colorsList = (ListPreference) findPreference("colorFilter");
        final ListPreference holidayList = (ListPreference) findPreference("holidayFilter");
        final ListPreference regionList = (ListPreference) findPreference("regionFilter");
        final ListPreference countriesList = (ListPreference) findPreference("countryFilter");
        Preference resetFilter = findPreference("resetFilter");

        // Listener for the reset preference.
        resetFilter.setOnPreferenceClickListener((Preference preference) -> {
            // "" is the same value GalleryActivity writes on a fresh start, so reset restores the
            // startup state.
            categoryList.setValue("");
            tagsList.setValue("");
            colorsList.setValue("");
            holidayList.setValue("");
            regionList.setValue("");
            countriesList.setValue("");
            return true;
        });

        // Initialize the category listbox with the list of possible categories.
        categoryList.setEntries(GalleryActivity.categories.toArray(new String[GalleryActivity.categories.size()]));
        // Labels and stored values come from the same list, so both arrays match in length and
        // order.
        String[] category_entries = new String[GalleryActivity.categories.size()];
        category_entries = GalleryActivity.categories.toArray(category_entries);
        // The first entry is stored as "", matching the reset value. The lists are empty when the
        // system restores this screen without the gallery having loaded them.
        if (category_entries.length > 0)
            category_entries[0] = "";
        categoryList.setEntryValues(category_entries);

        // Initialize the tags listbox with the list of possible tags.
        tagsList.setEntries(GalleryActivity.tags.toArray(new String[GalleryActivity.tags.size()]));
        String[] tag_entries = new String[GalleryActivity.tags.size()];
        tag_entries = GalleryActivity.tags.toArray(tag_entries);
        // Same rule as for categories: the first value becomes "".
        if (tag_entries.length > 0)
            tag_entries[0] = "";
        tagsList.setEntryValues(tag_entries);

        // Initialize the colors listbox with the list of possible colors.
        colorsList.setEntries(GalleryActivity.colors.toArray(new String[GalleryActivity.colors.size()]));
        String[] colors_entries = new String[GalleryActivity.colors.size()];
        colors_entries = GalleryActivity.colors.toArray(colors_entries);
        if (colors_entries.length > 0)
            colors_entries[0] = "";
        colorsList.setEntryValues(colors_entries);

        // Initialize the holidays listbox with the list of possible holidays.
        holidayList.setEntries(GalleryActivity.holidays.toArray(new String[GalleryActivity.holidays.size()]));
        String[] holiday_entries = new String[GalleryActivity.holidays.size()];
        holiday_entries = GalleryActivity.holidays.toArray(holiday_entries);
        if (holiday_entries.length > 0)
            holiday_entries[0] = "";
        holidayList.setEntryValues(holiday_entries);

        // Initialize the regions listbox with the list of possible regions.
        regionList.setEntries(GalleryActivity.regions.toArray(new String[GalleryActivity.regions.size()]));
        String[] region_entries = new String[GalleryActivity.regions.size()];
        region_entries = GalleryActivity.regions.toArray(region_entries);
        if (region_entries.length > 0)
            region_entries[0] = "";
        regionList.setEntryValues(region_entries);

        // Initialize the countries listbox with the list of possible countries.
        countriesList.setEntries(GalleryActivity.countries.toArray(new String[GalleryActivity.countries.size()]));
        String[] countries_entries = new String[GalleryActivity.countries.size()];
        countries_entries = GalleryActivity.countries.toArray(countries_entries);
        if (countries_entries.length > 0)
            countries_entries[0] = "";
        countriesList.setEntryValues(countries_entries);
    }
}

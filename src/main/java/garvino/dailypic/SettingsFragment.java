/*
 * Loads the preference screen from XML. Below Android N it removes the lock screen auto-update
 * option, and unless premium it disables the wallpaper options with a pro-only note.
 */
package garvino.dailypic;

import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            ((PreferenceCategory)findPreference("dailyUpdatesCategory")).removePreference(findPreference("lockscreenAutoUpdate"));
        }
        // Reads the static flag, so it shows what MainActivity last set in this process and is
        // false if nothing set it.
        if(!MainActivity.premium){
            findPreference("wallpaperOptions").setEnabled(false);
            findPreference("wallpaperOptions").setTitle(getString(R.string.wallpaperOptions) + " "+getString(R.string.pro_version_only));
        }
    }
}

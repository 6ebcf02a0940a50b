/*
 * Builds the About screen from a preference XML and turns its entries into actions: showing the
 * version, sending feedback mail, opening the store listing, sharing a store link and opening the
 * developer's store page. Each entry is looked up by key after addPreferencesFromResource, so
 * every key used here must exist in that XML, or findPreference returns null. The version entry
 * also counts taps. The fiftieth tap sets the isPremium flag in the default shared preferences and
 * starts MainActivity.
 */
package garvino.dailypic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public class AboutFragment extends PreferenceFragment {
    /**
     * Taps on the version entry, kept for the fragment's life; the unlock fires only when the
     * count reaches exactly 50, and later taps do nothing more.
     */
    int clickCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the about (Preferences) from XML
        addPreferencesFromResource(R.xml.about);
        // The summary and the tap listener both sit inside the try, so if the package info lookup
        // fails, the title gets neither the version text nor the tap counter.
        try
        {
            // Set version text
            Preference p = findPreference("about_title");
            p.setSummary(getString(R.string.Version)+" "+getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
            p.setOnPreferenceClickListener(pref -> {
                if (++clickCount == 50) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sharedPref.edit().putBoolean("isPremium", true).apply();
                    // MainActivity is opened after the flag is written with apply(), which updates
                    // the in-memory preferences at once and writes to disk in the background.
                    getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                }
                return true;
            });
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Set feedback e-mail action
        findPreference("about_sendmail").setOnPreferenceClickListener(preference -> {
            try {
                String[] TO = new String[]{"feedback@mail.example"};
                String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;

                // The address goes into the mailto URI and again as EXTRA_EMAIL; ACTION_SENDTO
                // with a mailto URI offers only apps that handle mail, and the subject carries the
                // installed versionName.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+TO[0]));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback DailyPic (v" + version + ")");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);

                getActivity().startActivity(Intent.createChooser(emailIntent, getString(R.string.WriteMail)));
                return true;
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // Returning false reports the click as unhandled when the version can't be read,
                // and no mail screen is opened.
                return false;
            }
        });

        // Set rate action
        findPreference("about_rate").setOnPreferenceClickListener(preference -> {
            PicUtils.openStoreListing(getActivity());
            return true;
        });

        // Set share action
        findPreference("about_share").setOnPreferenceClickListener(preference -> {
            String text, link;

            // The shared link points at the store the app was installed from, as judged by
            // PicUtils.isInstalledFromOtherStore, and ends in the package name.
            if (PicUtils.isInstalledFromOtherStore(getActivity()))
                link = "http://www.amazon.com/gp/mas/dl/android?p=" + getActivity().getPackageName();
            else
                link = "http://play.google.com/store/apps/details?id=" + getActivity().getPackageName();

            text = "\n" + getString(R.string.Android_ShareText) + "\n\n" + link;

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "DailyPic — Bing Wallpaper");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.ShareApp)));
            return true;
        });

        // Set more apps action
        findPreference("about_moreapps").setOnPreferenceClickListener(preference -> {
            Uri uri = Uri.parse("market://dev?id=YOUR_DEVELOPER_ID");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the store screen out of the back stack once it is left, and
            // NEW_TASK with NEW_DOCUMENT opens it as its own task.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(goToMarket);
            } catch (Exception e1) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID")));
            }
            return true;
        });
    }
}

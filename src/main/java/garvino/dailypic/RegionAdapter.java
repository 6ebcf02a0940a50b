/*
 * Lists the selectable regions for a list view. Each row shows the region's display name, a
 * highlight when it is the saved region, and a preview image fetched with ImageArchiveTask. The
 * constructor reads region aliases from a string array, looks up each display name and sorts the
 * aliases by that name. getView then renders rows in that order.
 */
package garvino.dailypic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

import garvino.dailypic.network.ImageArchiveTask;

public class RegionAdapter extends BaseAdapter {
    private SharedPreferences prefs;
    private LayoutInflater inflater;
    /**
     * Aliases sorted by display name, where each index is a row position.
     */
    ArrayList<String> regions;
    private HashMap<String, String> regionNames = new HashMap<>();

    RegionAdapter(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        regions = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.regionAlias)));

        Resources androidResources = context.getResources();
        // Load region names
        for (String region : regions) {
            // The string resource name is the alias with its hyphens removed, so the alias en-US
            // looks up the string named enUS; every alias therefore needs a matching string
            // resource.
            int rid = androidResources.getIdentifier(region.replace("-", ""), "string", context.getPackageName());
            regionNames.put(region, androidResources.getString(rid));
        }

        // Sorting by the localized name makes the row order depend on the device language.
        Collections.sort(regions, (a, b) -> regionNames.get(a).compareTo(regionNames.get(b)));
    }

    @Override
    public int getCount() {
        return regions.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        String aliasName = regions.get(i);
        // A reused row already tagged with this alias is returned untouched, which skips both the
        // highlight update and the image refetch; a fresh row is inflated and filled in below.
        if (view == null)
            view = inflater.inflate(R.layout.fragment_region, viewGroup, false);
        else if(view.getTag().equals(aliasName))
            return view;

        // Only the row whose alias equals the saved region is highlighted; every other row is
        // reset to transparent, because rows are reused.
        if (aliasName.equals(prefs.getString("region", null)))
            view.setBackgroundColor(Color.parseColor("#1582D1"));
        else
            view.setBackgroundColor(Color.TRANSPARENT);

        TextView region = view.findViewById(R.id.region_text);
        region.setText(regionNames.get(aliasName));
        ImageView image = view.findViewById(R.id.region_image);
        // Clearing the image first keeps another region's picture from showing while the new one
        // loads.
        image.setImageResource(0);
        // A reused row drops the task it started for another region, so that picture can't land here.
        if (view.getTag(R.id.region_image) != null)
            ((ImageArchiveTask) view.getTag(R.id.region_image)).cancel(false);
        // Requests one archive entry, starting at index 0, under a fresh request id; the task is
        // kept as a keyed tag so a later reuse of this row can cancel it.
        final ImageArchiveTask task = new ImageArchiveTask(aliasName, 0, 1, UUID.randomUUID());
        view.setTag(R.id.region_image, task);
        task.execute(new WallpaperImageCallback(image));
        // The alias tag is set last, and it is what the reuse check above compares against.
        view.setTag(regions.get(i));
        return view;
    }
}

/*
 * Feeds a RecyclerView of gallery rows, each showing a picture's short date and a 640x360
 * thumbnail loaded with Glide. The adapter keeps its own list copied from PicUtils.pictureDetails.
 * applyFilters rebuilds that list from the shared one, using six filter values stored in the
 * default shared preferences. Row clicks are not handled here; the row view is passed to the
 * owning GalleryActivity's OnItemClicked.
 */
package garvino.dailypic;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.DateFormat;
import java.util.ArrayList;

import garvino.dailypic.model.GalleryItem;

class GalleryAdapter extends RecyclerView.Adapter {
    /**
     * The rows shown, held in a list separate from PicUtils.pictureDetails, so filtering never
     * changes the shared list.
     */
    private ArrayList<GalleryItem> items = new ArrayList<>();
    /**
     * One listener is shared by every row; it reads activity only when clicked, and the
     * constructor sets activity before any row exists.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            activity.OnItemClicked(v);
        }
    };
    private GalleryActivity activity;

    class GalleryHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView dateView;

        GalleryHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.gallery_image);
            dateView = itemView.findViewById(R.id.gallery_date);
        }
    }

    GalleryAdapter(GalleryActivity activity) {
        items.addAll(PicUtils.pictureDetails);
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((GalleryHolder)holder, position);
    }

    public void bindHolder(GalleryHolder holder, int position) {
        GalleryItem item = items.get(position);
        // The short date style follows the device locale, so the same date may print day-first or
        // month-first.
        holder.dateView.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(item.date));
        Glide.with(holder.imageView)
                .load(PicUtils.buildImageUrl(item.urlBase, "640x360"))
                .into(holder.imageView);
    }

    public GalleryHolder inflateHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView attach the row itself; the
        // listener is set once per inflated row rather than on every bind, because holders are
        // reused.
        View row = LayoutInflater.from(activity).inflate(R.layout.row_gallery, parent, false);
        row.setOnClickListener(clickListener);
        return new GalleryHolder(row);
    }

    void applyFilters() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String tagFilter = prefs.getString("tagFilter", "");
        String categoryFilter = prefs.getString("categoryFilter", "");
        String colorFilter = prefs.getString("colorFilter", "");
        String holidayFilter = prefs.getString("holidayFilter", "");
        String countryFilter = prefs.getString("countryFilter", "");
        String regionFilter = prefs.getString("regionFilter", "");
        // A new list is built instead of clearing the old one, so a list returned earlier by
        // getItems keeps its old contents.
        items = new ArrayList<>();
        for (GalleryItem item : PicUtils.pictureDetails)
        {
            // An item stays only if each of its six collections contains the matching stored
            // value; a single miss drops it.
            if (item.tags.contains(tagFilter) &&
                    item.categories.contains(categoryFilter) &&
                    item.colors.contains(colorFilter) &&
                    item.holidays.contains(holidayFilter) &&
                    item.countries.contains(countryFilter) &&
                    item.regions.contains(regionFilter)) {
                items.add(item);
            }
        }

        // A full refresh is used because any number of rows may have been added or removed.
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy; its indexes match adapter positions until the next
     * applyFilters.
     */
    ArrayList<GalleryItem> getItems() {
        return items;
    }
}

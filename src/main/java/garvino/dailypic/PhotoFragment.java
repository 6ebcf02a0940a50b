/*
 * Shows one full-screen picture for a ViewPager page, built from the urlBase and position that
 * newInstance saves in its arguments. onCreateView makes a center-cropped ImageView and calls
 * loadImage, which picks a size from orientation and network type and hands the URL to Glide, with
 * this fragment as the listener. The listener records whether the last load failed, and onResume
 * retries a failed load. Tapping the image casts the host to MainActivity to toggle its info pane,
 * so the fragment must be hosted there.
 */
package garvino.dailypic;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Priority;

import garvino.dailypic.model.ImageEntry;

public class PhotoFragment extends Fragment implements RequestListener<Drawable> {
    protected ImageView imageView;
    /**
     * Set by the Glide callbacks and read in onResume to decide whether to retry.
     */
    protected boolean loadFailed = false;

    public static PhotoFragment newInstance(int position) {
        // Reads PicUtils.pictures at creation, so position must be a valid index into it; only
        // urlBase and position are stored, so the fragment can be rebuilt from its arguments.
        ImageEntry image = PicUtils.pictures.get(position);

        PhotoFragment photoFragment = new PhotoFragment();
        Bundle dataBundle = new Bundle();
        dataBundle.putString("urlBase", image.urlBase);
        dataBundle.putInt("position", position);
        photoFragment.setArguments(dataBundle);
        return photoFragment;
    }

    public ImageView getImageView() {
        return imageView;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        loadFailed = true;
        // Returning false lets Glide carry on with its normal failure handling on the target.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        loadFailed = false;
        return false;
    }

    void loadImage() {
        String urlBase = getArguments().getString("urlBase");
        int position = getArguments().getInt("position");
        // Orientation picks the aspect ratio: 720x1280 when upright, 1280x720 when sideways.
        boolean isPortrait = (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        String size = isPortrait ? "720x1280" : "1280x720";

        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                int networkType = activeNetworkInfo.getType();
                // With an active network, the first page always gets the 1080p size, and other
                // pages get it only on Wi-Fi or Ethernet; with no active network every page stays
                // at 720p. For example, page 3 in portrait on mobile data loads 720x1280.
                if (position == 0 || networkType == ConnectivityManager.TYPE_WIFI || networkType == ConnectivityManager.TYPE_ETHERNET)
                    size = isPortrait ? "1080x1920" : "1920x1080";
            }
        }

        String imageUrl = "http://www.bing.com" + urlBase + "_" + size + ".jpg";
        Glide.with(this)
                .load(imageUrl)
                .apply(new RequestOptions().priority((position == 0) ? Priority.HIGH : Priority.LOW))
                .listener(this)
                .into(imageView);
    }

    @Override
    public View getView() {
        return getImageView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = new ImageView(container.getContext());
        imageView.setOnClickListener(view -> {
            ((MainActivity)getActivity()).toggleInfoPane();
        });
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        loadImage();
        return imageView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // imageView is null until onCreateView runs, so only a fragment that already has a view
        // retries.
        if (imageView != null && loadFailed)
            loadImage();
    }
}

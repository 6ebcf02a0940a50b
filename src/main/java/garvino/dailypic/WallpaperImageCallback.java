/*
 * Loads the first picture of a fetched archive into one ImageView at 640x480. It does nothing when
 * the archive is null or when the view's activity is finishing or destroyed.
 */
package garvino.dailypic;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.UUID;

import garvino.dailypic.model.ArchiveCallback;
import garvino.dailypic.model.ImageArchive;

class WallpaperImageCallback implements ArchiveCallback {
    private ImageView imageView;

    WallpaperImageCallback(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onLoaded(ImageArchive archive, UUID requestId) {
        if (archive != null)
        {
            Context context = imageView.getContext();
            // Skip loading into a view whose activity is going away
            if (context instanceof Activity)
            {
                Activity a = (Activity)context;
                if (a.isFinishing() || a.isDestroyed())
                    return;
            }
            // Only the first entry is used, so the archive must hold at least one image.
            Glide.with(imageView)
                    .load("http://www.bing.com" + archive.images[0].urlBase + "_640x480.jpg")
                    .into(imageView);
        }
    }
}

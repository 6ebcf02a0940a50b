/*
 * Subclasses the library's Glide color filter transformation: the constructor hands the filter
 * color to the parent, and the transform override returns the parent's bitmap without any work of
 * its own.
 */
package garvino.dailypic;

import android.content.Context;
import android.graphics.Bitmap;

import jp.wasabeef.glide.transformations.ColorFilterTransformation;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

class ColorFilterTransform extends ColorFilterTransformation {
    ColorFilterTransform(int color) {
        super(color);
    }

    @Override
    protected Bitmap transform(Context context, BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return super.transform(context, pool, toTransform, outWidth, outHeight);
    }
}

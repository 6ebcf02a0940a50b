package garvino.dailypic;

import android.content.Context;
import android.graphics.Bitmap;

import b.a.a.a.b_2;

import com.b.a.c.b.a.e;

class RoundedCornersTransform extends b_2 {
    RoundedCornersTransform(int radiusPx) {
        super(radiusPx);
    }

    @Override
    protected Bitmap a(Context context, e pool, Bitmap toTransform, int outWidth, int outHeight) {
        return super.a(context, pool, toTransform, outWidth, outHeight);
    }
}

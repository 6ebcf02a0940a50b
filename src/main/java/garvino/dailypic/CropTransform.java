package garvino.dailypic;

import android.content.Context;
import android.graphics.Bitmap;

import b.a.a.a.c;

import com.b.a.c.b.a.e;

class CropTransform extends c {
    CropTransform(int size) {
        super(size);
    }

    @Override
    protected Bitmap a(Context context, e pool, Bitmap toTransform, int outWidth, int outHeight) {
        return super.a(context, pool, toTransform, outWidth, outHeight);
    }
}

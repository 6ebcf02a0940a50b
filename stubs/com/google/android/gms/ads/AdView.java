// Stand-in for the Google Mobile Ads banner: the ads SDK needs Google Play services, which can't be had here.
// It shows a plain grey bar reading "Ad" in black once an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context) { this(context, null); }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    /**
     * Shows the text at once, with no network request as the ads SDK makes.
     */
    public void loadAd(AdRequest request) { setText("Ad"); }

    /** No refresh timer runs here, so there is nothing to resume or pause. */
    public void resume() { }

    public void pause() { }

    public void destroy() { setText(""); }
}

// Stand-in for the Google Mobile Ads request: the ads SDK needs Google Play services, which can't be had here.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() { }

    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}

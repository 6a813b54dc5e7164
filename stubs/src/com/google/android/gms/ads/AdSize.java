// Stand-in for the Google Mobile Ads SDK (pre-20 API): a banner size in dp.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    final int width, height;

    public AdSize(int width, int height) { this.width = width; this.height = height; }
}

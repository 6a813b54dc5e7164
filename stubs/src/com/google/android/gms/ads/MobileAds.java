// Stand-in for the Google Mobile Ads SDK (pre-20 API): initialisation does nothing here.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() { }

    public static void initialize(Context context, String appId) { }
}

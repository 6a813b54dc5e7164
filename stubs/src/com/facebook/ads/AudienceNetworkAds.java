// Stand-in for the Audience Network SDK (5.x API): initialisation does nothing here.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() { }

    public static void initialize(Context context) { }
}

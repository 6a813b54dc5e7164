// Stand-in for the Audience Network SDK (5.x API): the ad-choices badge, a plain dot.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdOptionsView extends View {
    public AdOptionsView(Context context, NativeAd ad, NativeAdLayout layout) { super(context); }

    public void setIconColor(int color) { setBackgroundColor(color); }
}

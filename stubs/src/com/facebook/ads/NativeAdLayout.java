// Stand-in for the Audience Network SDK (5.x API): the frame that holds the ad-choices badge.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdLayout extends FrameLayout {
    public NativeAdLayout(Context context) { super(context); }
}

// Stand-in for the Audience Network SDK (5.x API): the ad's picture, a plain grey area.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class MediaView extends View {
    public MediaView(Context context) { super(context); setBackgroundColor(Color.GRAY); }

    public void destroy() { }
}

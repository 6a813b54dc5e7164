// Stand-in for the Audience Network SDK (5.x API): a native ad that loads at once with a
// plain headline, body and call to action.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import java.util.List;

/**
 * Unlike the real SDK, the placement ID is ignored and loadAd always posts onAdLoaded without a
 * request; onError and onLoggingImpression never fire.
 */
public class NativeAd implements Ad {
    private NativeAdListener listener;
    private List<View> clickables;

    public NativeAd(Context context, String placementId) { }

    public void setAdListener(NativeAdListener adListener) { listener = adListener; }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdLoaded(this);
        });
    }

    public String getAdHeadline() { return "Ad"; }

    public String getAdBodyText() { return "A stand-in advertisement."; }

    public boolean hasCallToAction() { return true; }

    public String getAdCallToAction() { return "Open"; }

    public void registerViewForInteraction(View container, MediaView media, MediaView icon, List<View> clickableViews) {
        clickables = clickableViews;
        for (View v : clickables) v.setOnClickListener(c -> { if (listener != null) listener.onAdClicked(this); });
    }

    public void unregisterView() {
        if (clickables != null) for (View v : clickables) v.setOnClickListener(null);
        clickables = null;
    }

    public void destroy() { unregisterView(); listener = null; }
}

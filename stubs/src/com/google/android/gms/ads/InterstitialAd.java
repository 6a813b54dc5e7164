// Stand-in for the Google Mobile Ads SDK (pre-20 API): an interstitial that loads at once
// and, when shown, covers the activity with a plain box that a tap closes.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Unlike the real SDK, loadAd always succeeds and never calls onAdFailedToLoad.
 */
public final class InterstitialAd {
    private final Context context;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) { this.context = context; }

    public void setAdUnitId(String unitId) { }

    public void setAdListener(AdListener adListener) { listener = adListener; }

    public boolean isLoaded() { return loaded; }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            if (listener != null) listener.onAdLoaded();
        });
    }

    public void show() {
        if (!loaded || !(context instanceof Activity)) return;
        // The real SDK shows its own activity; this stub overlays the caller's decor view instead.
        final ViewGroup root = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        final TextView box = new TextView(context);
        box.setText("Ad");
        box.setGravity(Gravity.CENTER);
        box.setTextColor(Color.BLACK);
        box.setBackgroundColor(Color.LTGRAY);
        box.setOnClickListener(v -> {
            root.removeView(box);
            if (listener != null) listener.onAdClosed();
        });
        root.addView(box, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loaded = false;
        if (listener != null) listener.onAdOpened();
    }
}

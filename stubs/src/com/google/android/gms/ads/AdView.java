// Stand-in for the Google Mobile Ads SDK (pre-20 API): a banner that loads at once and
// shows a plain labelled box of its size.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Unlike the real SDK, the unit ID is ignored and loadAd always adds a grey box and calls
 * onAdLoaded, never onAdFailedToLoad.
 */
public class AdView extends FrameLayout {
    private AdListener listener;
    private AdSize size = AdSize.MEDIUM_RECTANGLE;

    public AdView(Context context) { super(context); }

    public void setAdSize(AdSize adSize) { size = adSize; }

    public void setAdUnitId(String unitId) { }

    public void setAdListener(AdListener adListener) { listener = adListener; }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            float density = getResources().getDisplayMetrics().density;
            TextView box = new TextView(getContext());
            box.setText("Ad");
            box.setGravity(Gravity.CENTER);
            box.setTextColor(Color.BLACK);
            box.setBackgroundColor(Color.LTGRAY);
            addView(box, new LayoutParams((int) (size.width * density), (int) (size.height * density)));
            if (listener != null) listener.onAdLoaded();
        });
    }

    public void destroy() { removeAllViews(); listener = null; }
}

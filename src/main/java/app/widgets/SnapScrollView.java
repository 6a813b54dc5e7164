/*
 * Reports the resting x position once a horizontal scroll has stopped. Each scroll change records
 * x and a timestamp. The first change after an idle period posts SettleRunnable, which keeps
 * re-posting itself until 100 ms pass with no change. It then hands the last x to the target's
 * onPageScrolled. A lastScrollTime of -1 marks the idle state, which keeps a single check pending
 * at a time.
 */
package app.widgets;

import android.view.View;
import android.widget.HorizontalScrollView;

import ads.overlay.DurakUtils;

public class SnapScrollView extends HorizontalScrollView {
    public SnapScrollView(View view) {
        super(DurakUtils.gameContext.getContext());

        try {
            // The target must implement DurakUtils.IntListener. Otherwise the cast in
            // onScrollSettled throws, and the error is logged there.
            target = view;
        } catch (Throwable e) {
            DurakUtils.logDebug("tSh_", e);
        }
    }


    private void onScrollSettled() {
        try {
            if (target != null) {
                ((DurakUtils.IntListener) target).onPageScrolled(scrollX);
            }
        } catch (Throwable e) {
            DurakUtils.logDebug("tSh_E", e);
        }
    }


    // Reports the scroll position once no scroll event has arrived for 100 ms.
    private class SettleRunnable implements Runnable {
        @Override
        public void run() {
            try {
                if (System.currentTimeMillis() - lastScrollTime > 100) {
                    // Idle is marked before the callback, so the listener's snap scroll starts a
                    // fresh cycle. That cycle settles on the exact page, where snapping again
                    // moves nothing.
                    lastScrollTime = -1;
                    onScrollSettled();
                } else {
                    postDelayed(this, 100);
                }
            } catch (Throwable e) {
                DurakUtils.logDebug("tSh_H", e);
            }
        }
    }


    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        try {
            super.onScrollChanged(x, y, oldX, oldY);

            scrollX = x;

            if (lastScrollTime == -1) {
                // The first check waits 200 ms. Later checks come every 100 ms.
                postDelayed(new SettleRunnable(), 200);
            }

            // This is set after the idle test, so the test still sees -1 on the first change.
            lastScrollTime = System.currentTimeMillis();
        } catch (Throwable e) {
            DurakUtils.logDebug("tSh_C", e);
        }
    }


    private View    target;
    private int     scrollX = 0;
    private long    lastScrollTime = -1;
}

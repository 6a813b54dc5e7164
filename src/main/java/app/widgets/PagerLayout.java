/*
 * Offers a horizontal picker of full-size image pages that snap into place. The constructor builds
 * an inset SnapScrollView with a row inside it. After a delay on the main looper it adds the pages
 * and scrolls to the stored choice. When scrolling settles, onPageScrolled snaps to the nearest
 * page and, in mode 1, writes the choice back to DurakUtils.backgroundIndex. currentPage is
 * public, so other code can read the selection.
 */
package app.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ads.overlay.R;
import ads.overlay.DurakUtils;

public final class PagerLayout extends RelativeLayout implements DurakUtils.IntListener {
    public PagerLayout(float width, float height, int kind) {
        // gameContext must already be set, because this call is outside the try.
        super(DurakUtils.gameContext.getContext());

        try {
            setBackgroundColor(0x00000000);
            mode = kind;
            // Pages are inset by a quarter of cellSize on each side, which matches the
            // scroller's offset in the next step.
            pageWidth = (int) (width - DurakUtils.cellSize / 2);
            pageHeight = (int) (height - DurakUtils.cellSize / 2);

            scroller = DurakUtils.addHorizontalScroll(this, this, DurakUtils.cellSize / 4.0f, DurakUtils.cellSize / 4.0f, pageWidth, pageHeight);
            // Pages are appended to this row side by side, so page n starts at n × pageWidth.
            content = DurakUtils.addScaledLinearLayout(scroller, pageHeight, false);
            switch (mode) {
                case 1: {
                    // Mode 1 has four pages, 0 to 3. Any other stored value falls back to 1.
                    currentPage = DurakUtils.backgroundIndex;
                    if (currentPage < 0 || currentPage > 3) {
                        currentPage = 1;
                    }

                    // The pages are added 500 ms after construction, so the picker is empty until
                    // then.
                    new Handler(getContext().getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                drawBackgrounds();

                                // The scroll is posted separately so it runs after the new pages
                                // are laid out. Until then the scroll view's content width would
                                // clamp it.
                                content.requestLayout();
                                content.computeScroll();

                                // Page 0 needs no scroll, since the view already starts at x 0.
                                if (currentPage > 0) {
                                    new Handler(getContext().getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // For page 2 with pageWidth 375, this scrolls to x
                                                // 750.
                                                scroller.scrollTo(currentPage * (int) pageWidth, 0);
                                            } catch (Throwable e) {
                                                DurakUtils.logDebug("tS_8", e);
                                            }
                                        }
                                    });
                                }
                            } catch (Throwable e) {
                                DurakUtils.logDebug("tS_7", e);
                            }
                        }
                    }, 500);
                }
                break;

                case 2: {
                    // Mode 2 has three pages, 0 to 2, and an out-of-range value falls back to 0.
                    // The pages are added after 1000 ms.
                    currentPage = DurakUtils.cardBackIndex;
                    if (currentPage < 0 || currentPage >= 3) {
                        currentPage = 0;
                    }

                    new Handler(getContext().getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                drawForegrounds();

                                content.requestLayout();
                                content.computeScroll();

                                if (currentPage > 0) {
                                    new Handler(getContext().getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                scroller.scrollTo(currentPage * (int) pageWidth, 0);
                                            } catch (Throwable e) {
                                                DurakUtils.logDebug("tS_6", e);
                                            }
                                        }
                                    });
                                }
                            } catch (Throwable e) {
                                DurakUtils.logDebug("tS_5", e);
                            }
                        }
                    }, 1000);
                }
                break;

                default:
                    break;
            }
        } catch (Throwable e) {
            DurakUtils.logDebug("tS_", e);
        }
    }


    /**
     * The order of the calls is the page order, so page 0 is a generated bitmap and pages 1 to 3
     * are the drawables.
     */
    private void drawBackgrounds() {
        try {
            // The fill colour is opaque, so RGB_565, which has no alpha channel, is enough.
            Bitmap erase = Bitmap.createBitmap((int) pageWidth, (int) pageHeight, Bitmap.Config.RGB_565);
            erase.eraseColor(0xff006000);

            DurakUtils.addBitmapView(content, 0,0,pageWidth,pageHeight, 0, erase,false);

            DurakUtils.addBitmapView(content, 0,0,pageWidth,pageHeight, R.drawable.bg1, null,false);
            DurakUtils.addBitmapView(content, 0,0,pageWidth,pageHeight, R.drawable.bg2, null,false);
            DurakUtils.addBitmapView(content, 0,0,pageWidth,pageHeight, R.drawable.bg3, null,false);
        } catch (Throwable e) {
            DurakUtils.logDebug("tS_B",e);
        }
    }


    /**
     * Three pages, with indices 0 to 2 in call order.
     */
    private void drawForegrounds() {
        try {
            DurakUtils.addBitmapView(content, 0,0,pageWidth,pageHeight, R.drawable.set_a, null,false);
            DurakUtils.addBitmapView(content, 0,0,pageWidth,pageHeight, R.drawable.set_b, null,false);
            DurakUtils.addBitmapView(content, 0,0,pageWidth,pageHeight, R.drawable.set_c, null,false);
        } catch (Throwable e) {
            DurakUtils.logDebug("tS_D",e);
        }
    }


    // Snaps to the page nearest to the settled scroll position.
    @Override
    public void onPageScrolled(int index) {
        try {
            // Only modes 1 and 2 snap.
            if (mode > 2) {
                return;
            }

            // Thresholds sit halfway between pages, and the comparisons are strict, so an exact
            // midpoint goes to the lower page. With pageWidth 375, x 600 exceeds 562.5 and snaps
            // to page 2 at 750.
            if (index > pageWidth * 3.5) {
                currentPage = 4;
                scroller.smoothScrollTo((int) pageWidth * 4, 0);
            } else if (index > pageWidth * 2.5) {
                currentPage = 3;
                scroller.smoothScrollTo((int) pageWidth * 3, 0);
            } else if (index > pageWidth * 1.5) {
                currentPage = 2;
                scroller.smoothScrollTo((int) pageWidth * 2, 0);
            } else if (index > pageWidth * 0.5) {
                currentPage = 1;
                scroller.smoothScrollTo((int) pageWidth * 1, 0);
            } else {
                currentPage = 0;
                scroller.smoothScrollTo(0, 0);
            }

            // Only mode 1 stores the choice, and a page of 4 is stored as 1.
            if (1 == mode) {
                DurakUtils.backgroundIndex = currentPage;
                if (DurakUtils.backgroundIndex < 0 || DurakUtils.backgroundIndex > 3) {
                    DurakUtils.backgroundIndex = 1;
                }
            }
        } catch (Throwable e) {
            DurakUtils.logDebug("tS_SC", e);
        }
    }


    @Override
    public void onDraw(final Canvas canvas) {
        try {
            // The full view size and the reusable clipRect are passed on each draw.
            DurakUtils.drawCorners(0, 0, getWidth(), getHeight(), canvas, clipRect);
        } catch (Throwable e) {
            DurakUtils.logDebug("tS_D",e);
        }
    }


    private SnapScrollView scroller;
    private LinearLayout content;
    /**
     * This holds the page index from the constructor until the next settled scroll.
     */
    public  int currentPage;
    private int mode;
    /**
     * These are kept as floats and cast to int where pixel offsets are needed.
     */
    private float pageWidth = 0;
    private float pageHeight = 0;

    private final Rect clipRect = new Rect();
}

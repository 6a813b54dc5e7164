/*
 * Plays an eight-frame busy animation. setAnimating(true) starts a background thread that, every
 * 200 ms, posts an invalidate to the main looper and advances frameIndex through 1 to 8. onDraw
 * draws the bitmap for the current index scaled into bounds. setAnimating(false), or a failed
 * invalidate, sets frameIndex to 0, which ends the thread's loop and makes onDraw draw nothing.
 */
package app.widgets;

import static ads.overlay.DurakUtils.gameContext;
import static ads.overlay.DurakUtils.logDebug;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;

import ads.overlay.R;

public final class SpinnerView extends PositionedView {

    public SpinnerView(float x, float y, float w, float h) {
        super(gameContext.getContext(), null, x, y, w, h);
        try {
            // bounds comes from PositionedView; setting it to the view's own size makes each frame
            // fill the view.
            bounds.set(0, 0, (int) w, (int) h);
        }
        catch (Throwable t) {
            logDebug("tPr_", t);
        }
    }

    private Bitmap frame1 = null, frame2 = null, frame3 = null, frame4 = null,
            frame5 = null, frame6 = null, frame7 = null, frame8 = null;
    /**
     * 0 means stopped and draws nothing, while 1 to 8 select a frame. The worker loop checks only
     * this value to keep running.
     */
    private int frameIndex = 0;
    /**
     * Only reported by isAnimating; the worker thread does not read it.
     */
    private boolean animating = false;

    public void setAnimating(boolean animFlag) {
        try {
            animating = animFlag;
            if (animating) {
                frameIndex = 1;
                Thread h = new Thread() {
                    public void run() {
                        try {
                            while ((frameIndex >= 1) && (frameIndex <= 8)) {
                                Handler mainHandler = new Handler(getContext().getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            invalidate();
                                        }
                                        catch (Throwable t) {
                                            frameIndex = 0;
                                            logDebug("tPr_O3", t);
                                        }
                                    }
                                });
                                try {
                                    // After each pause the index advances only if nothing set it
                                    // to 0 meanwhile, wrapping 8 back to 1, so a full cycle takes
                                    // 1.6 s.
                                    Thread.sleep(200);
                                }
                                catch(Throwable t) {
                                    /* ignore */
                                }
                                if (frameIndex > 0) {
                                    if (++frameIndex > 8) frameIndex = 1;
                                }
                            }
                        }
                        catch(Throwable t) {
                            logDebug("tPr_O2", t);
                        }
                    }
                };
                h.start();
            }
            else {
                // Setting 0 ends the worker at its next check, and the invalidate clears the drawn
                // frame.
                frameIndex = 0;
                invalidate();
            }
        }
        catch (Throwable t) {
            logDebug("tPr_O", t);
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            // All eight frames are decoded together on the first draw, and only frame1 is tested
            // to detect that.
            if (null == frame1) {
                frame1 = BitmapFactory.decodeResource(getResources(), R.drawable.cur1);
                frame2 = BitmapFactory.decodeResource(getResources(), R.drawable.cur2);
                frame3 = BitmapFactory.decodeResource(getResources(), R.drawable.cur3);
                frame4 = BitmapFactory.decodeResource(getResources(), R.drawable.cur4);
                frame5 = BitmapFactory.decodeResource(getResources(), R.drawable.cur5);
                frame6 = BitmapFactory.decodeResource(getResources(), R.drawable.cur6);
                frame7 = BitmapFactory.decodeResource(getResources(), R.drawable.cur7);
                frame8 = BitmapFactory.decodeResource(getResources(), R.drawable.cur8);
            }
            Bitmap frame = null;
            switch (frameIndex) {
                case 1: frame = frame1; break;
                case 2: frame = frame2; break;
                case 3: frame = frame3; break;
                case 4: frame = frame4; break;
                case 5: frame = frame5; break;
                case 6: frame = frame6; break;
                case 7: frame = frame7; break;
                case 8: frame = frame8; break;
                // Index 0 returns before drawing, so a stopped spinner is blank.
                default: return;
            }
            if (null != frame)
                canvas.drawBitmap(frame, null, bounds, null);
        }
        catch (Throwable t) {
            logDebug("tPr_D", t);
        }
    }

}

/*
 * Builds the profile editor: a square ThumbnailStrip at the top left, a name field and a tappable
 * avatar to its right, and two caption strings drawn from x 3d. Tapping the avatar flips the
 * shared userMale flag, plays a two-half flip that swaps the image at the midpoint, and later
 * redraws the strip. setPhotoState switches between this compact view and the strip's expanded
 * picker: it hides or shows the field and avatar and hands the chosen bitmap to the strip.
 * sanitizeInput reads the name back filtered and shortened, and writes that form into the field.
 */
package app.widgets;

import static ads.overlay.DurakUtils.addEditText;
import static ads.overlay.DurakUtils.speed;
import static ads.overlay.DurakUtils.density;
import static ads.overlay.DurakUtils.femaleAvatar;
import static ads.overlay.DurakUtils.gameContext;
import static ads.overlay.DurakUtils.logDebug;
import static ads.overlay.DurakUtils.maleAvatar;
import static ads.overlay.DurakUtils.textSize;
import static ads.overlay.DurakUtils.userMale;
import static ads.overlay.DurakUtils.cellSize;
import static ads.overlay.DurakUtils.userName;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public final class PhotoPanel extends RelativeLayout {

    @SuppressWarnings("deprecation")
    public PhotoPanel(float w, float h) {
        super(gameContext.getContext());
        try {
            // Both layout params and an immediate layout are set, so getWidth already works in
            // onDraw and in ThumbnailStrip.loadThumbnails, which reads this panel's width.
            setLayoutParams(new LinearLayout.LayoutParams((int) w, (int) h));
            layout(0, 0, (int) w, (int) h);
            setBackgroundColor(Color.TRANSPARENT);
            // layout works in sevenths of the width; e.g. w 700 and cellSize 100 give d 100, a
            // 280 px strip, the field at x 300 and 400 px wide, and a 140 px wide avatar at 560,
            // 150.
            float d = w / 7;
            // The strip gets this panel as owner so its taps can call setPhotoState back here.
            thumbStrip = new ThumbnailStrip(this, (3 * d) - ((float) cellSize / 5));
            addView(thumbStrip);
            inputField = addEditText(this, 3 * d, (3 * d - ((float) cellSize / 5)) / 2 -
                    (float) cellSize, 4 * d, (float) cellSize, true);
            // The field starts with the shared userName; sanitizeInput later writes the filtered
            // form back.
            inputField.setValue(userName);
            photoView = new ImageView(getContext());
            photoView.setX((int) (w -(3 * d - ((float) cellSize / 5)) / 2));
            photoView.setY((int) (cellSize / 10 +(3 * d - ((float) cellSize / 5)) / 2));
            // The height is cellSize/10 less than the width, matching the extra cellSize/10 added
            // to y, so the bottom edge lands level with the strip: for example, 150 + 130 = 280.
            photoView.setLayoutParams(new LayoutParams((int) ((3 * d - ((float) cellSize / 5)) / 2),
                (int) ((3 * d - ((float) cellSize / 5)) / 2 - cellSize / 10)));
            // userMale picks the avatar here and also in ThumbnailStrip when no photo is saved, so
            // both show the same one.
            photoView.setImageBitmap(userMale ? maleAvatar : femaleAvatar);
            photoView.setClickable(true);
            addView(photoView);
            photoView.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        // ACTION_DOWN is consumed so the matching ACTION_UP is delivered to this
                        // listener.
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                return true;
                            case MotionEvent.ACTION_UP:
                                // The flag flips at touch time, before any animation, and the
                                // midpoint image swap reads it then.
                                userMale = !userMale;
                                // the flip turns the view edge-on in 250/speed ms, swaps the
                                // image in the end callback and turns back from -90 degrees; if an
                                // animator cannot be built the rotation is just set.
                                AnimatorSet animSetXY = new AnimatorSet();
                                // Each half lasts 250 / speed ms; for example, speed 2 gives 125
                                // ms per half.
                                animSetXY.setDuration(250 / speed);
                                try {
                                    animSetXY.play(ObjectAnimator.ofFloat(photoView,
                                        "rotationY", 0.0f, 90f));
                                }
                                catch (Throwable t) {
                                    photoView.setRotationY(90.0f);
                                }
                                animSetXY.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        AnimatorSet ams = new AnimatorSet();
                                        ams.setDuration(250 / speed);
                                        try {
                                            // The image is set before the animator is built, so it
                                            // still changes when building fails and the view snaps
                                            // back to 0 degrees.
                                            photoView.setImageBitmap(userMale ? maleAvatar : femaleAvatar);
                                            ams.play(ObjectAnimator.ofFloat(photoView,
                                                "rotationY", -90.0f, 0f));
                                        }
                                        catch (Throwable t) {
                                            photoView.setRotationY(0.0f);
                                        }
                                        ams.start();
                                    }
                                });
                                animSetXY.start();
                                // the strip is redrawn after 500 ms, when both halves are done at
                                // speed 1, so an avatar shown there matches the new flag.
                                Handler mainHandler = new Handler(getContext().getMainLooper());
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            thumbStrip.invalidate();
                                        }
                                        catch (Throwable t) {
                                            logDebug("tPN_", t);
                                        }
                                    }
                                }, 500);
                                return true;
                            // Other actions fall through to the panel's performClick and return
                            // false, leaving the event unconsumed.
                            default:
                                break;
                        }
                    }
                    catch(Throwable t) {
                        logDebug("tPN_Ot", t);
                    }
                    performClick();
                    return false;
                }
            });
        }
        catch (Throwable t) {
            logDebug("tPN_", t);
        }
    }

    private ImageView photoView = null;
    private ThumbnailStrip thumbStrip;
    private InputField inputField;
    private Paint textPaint = null;

    /**
     * Returns the trimmed name with only letters, digits and spaces kept. For example, "  Ann_Lee!
     * " becomes "AnnLee". Trimming runs before filtering, so "Ann !" keeps a trailing space.
     */
    public String sanitizeInput() {
        try {
            StringBuilder s = new StringBuilder();
            String v = inputField.getValue().trim();
            for (int i = 0; i < v.length(); i++) {
                char ch = v.charAt(i);
                if ((Character.isDigit(ch)) || (Character.isLetter(ch)) ||
                     ch == ' ') {
                    s.append(ch);
                    // The cut is checked only after a kept character at source index 16 or later,
                    // so at most 17 characters survive; 20 letters give the first 17.
                    if (i > 15) break;
                }
            }
            // Written back so the field shows exactly what is returned.
            inputField.setValue(s.toString());
            return s.toString();
        }
        catch(Throwable t) {
            logDebug("tPN_N", t);
        }
        // Reached only after an exception; the caller then gets an empty name.
        return "";
    }

    /**
     * Decides the strip's next mode and forwards the bitmap. ThumbnailStrip calls this with a
     * thumbnail's bitmap on a pick and with maleAvatar when the strip itself is tapped.
     */
    public void setPhotoState(Bitmap bitmap, boolean expand) {
        try {
            // With a bitmap the requested flag is ignored and the strip just toggles: a collapsed
            // strip expands and an expanded one collapses.
            if (null != bitmap) {
                if (!thumbStrip.expanded)
                    expand = true;
                else
                    expand = false;
            }
            else {
                // Without a bitmap the request goes through only when it changes the mode; asking
                // for the current mode returns with no effect.
                if ((expand) && (!thumbStrip.expanded))
                    expand = true;
                else if ((!expand) && (thumbStrip.expanded))
                    expand = false;
                else
                    return;
            }
            // The field and avatar are hidden while the picker spans the panel, and shown again on
            // collapse.
            if (expand) {
                inputField.setVisibility(INVISIBLE);
                photoView.setVisibility(INVISIBLE);
            }
            else {
                inputField.setVisibility(VISIBLE);
                photoView.setVisibility(VISIBLE);
            }
            // The strip animates its width and then loads thumbnails when expanding, or saves the
            // bitmap when collapsing.
            thumbStrip.setExpanded(bitmap, expand);
        }
        catch(Throwable t) {
            logDebug("tPN_P", t);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            // the paint is built once, on the first draw; its text size in pixels equals
            // textSize.
            if (textPaint == null) {
                textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setTypeface(Typeface.DEFAULT);
                textPaint.setColor(0xFFFFE0B0);
                textPaint.setTextSize(textSize);
            }
            // The captions are skipped while the strip is expanded.
            if (thumbStrip.expanded) return;
            // getWidth() / 7 is integer division before widening to float; for example, 703 px
            // gives d 100.
            float d = getWidth() / 7;
            // Both strings start at x 3d, the left edge of the name field, each prefixed with
            // three spaces. The first baseline is density above textSize; the second is at 1.5d
            // plus textSize, for example 190 px with d 100 and textSize 40.
            canvas.drawText("   " + Strings.get(28),
                    3 * d, textSize - density, textPaint);
            canvas.drawText("   " + Strings.get(59),
                    3 * d, (int)(1.5 * d + textSize), textPaint);
        }
        catch(Throwable t) {
            logDebug("tPN_D", t);
        }
    }

}

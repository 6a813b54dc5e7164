/*
 * Shows a transparent row holding a text label and, in mode 1 only, an image inside an inset
 * square. The constructor loads the image, creates the label and fills it through updateLabel,
 * which can be called again later to reload the text. In other modes the label stays empty and
 * onDraw paints nothing.
 */
package app.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ads.overlay.R;
import ads.overlay.DurakUtils;

public final class MarkerView extends RelativeLayout {
    public MarkerView(float width, float height, int kind) {
        // The super call is outside the try, so a missing gameContext throws to the caller.
        super(DurakUtils.gameContext.getContext());
        try {
            // The LinearLayout parameters fix the size in whole pixels, truncated from width and
            // height.
            setLayoutParams(new LinearLayout.LayoutParams((int) width, (int) height));
            setBackgroundColor(0x00000000);

            mode = kind;
            if (mode == 1) {
                // Only mode 1 sets a drawing area. It is a square inset by a fifth of cellSize
                // on every side, and it is sized from height, not width. With cellSize 50 and
                // height 100 it is (10, 10, 90, 90).
                bounds.set(DurakUtils.cellSize / 5, DurakUtils.cellSize / 5, (int) (height - DurakUtils.cellSize / 5), (int) (height - DurakUtils.cellSize / 5));
                epauletteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pogon);
            }
            // The label is created for every mode, so updateLabel returns early only if
            // construction failed before this point.
            label = DurakUtils.addTextView(this, height, DurakUtils.cellSize / 4.0f, width / 7.0f * 4.0f, height, "", 0, true);
            updateLabel();
        } catch (Throwable e) {
            DurakUtils.logDebug("tPm_", e);
        }
    }


    /**
     * Only mode 1 sets text. Every mode still gets a redraw.
     */
    public void updateLabel() {
        try {
            if (label == null) {
                return;
            }
            if (mode == 1) {
                label.setText(Strings.get(65));
            }

            invalidate();
        } catch (Throwable e) {
            DurakUtils.logDebug("tPm_I", e);
        }
    }


    /**
     * Only the image is painted here, and it exists only in mode 1. The label is a child view and
     * is drawn separately.
     */
    @Override
    public void onDraw(final Canvas canvas) {
        try {
            if (epauletteBitmap != null) {
                canvas.drawBitmap(epauletteBitmap, null, bounds, null);
            }
        } catch (Throwable e) {
            DurakUtils.logDebug("tPm_D", e);
        }
    }


    private int mode;
    private TextView label;

    private Bitmap epauletteBitmap = null;
    /**
     * Stays empty outside mode 1. Drawing never reaches it then, because the image is null.
     */
    private final Rect bounds = new Rect();
}

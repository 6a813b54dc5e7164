/*
 * Runs a one-row settings control with an arrow button at each end and the current value drawn
 * between them. A press reaches onButtonClick, which changes a shared static setting in DurakUtils
 * or Strings and calls invalidate. onDraw then repaints from that same shared state, so the panel
 * keeps no copy of the value. It holds only its mode, an optional listener and its drawing
 * resources.
 */
package app.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;

import ads.overlay.R;
import ads.overlay.DurakUtils;

/**
 * The ids 2 and 3 passed to addButton in the constructor are the values onButtonClick compares
 * which against: 2 steps down and 3 steps up.
 */
public final class ControlPanel extends RelativeLayout implements DurakUtils.ViewIntListener {
    /**
     * mode picks the control: 1 steps Strings.languageIndex, 2 toggles sound, 3 toggles speed, 4 sets
     * aiLevel from 1 to 3, and 5 sets playerCount from 2 to 4. Stored values outside a mode's
     * range are reset here, before the first draw.
     */
    public ControlPanel(View view, float width, int kind) {
        // The super call sits outside the try, so DurakUtils.gameContext must be set before
        // construction or the constructor throws to its caller.
        super(DurakUtils.gameContext.getContext());
        // Any later failure is logged and swallowed, which can leave a panel without its buttons.
        try {
            setBackgroundColor(0x00000000);

            listener = view;
            mode = kind;
            switch (mode) {
                case 1:
                    // Only mode 1 loads the marker image, and onDraw skips the marker while it is
                    // null.
                    dotBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.dot);
                    break;

                case 4:
                    if (DurakUtils.aiLevel < 1 || DurakUtils.aiLevel > 3) {
                        DurakUtils.aiLevel = 1;
                    }
                    break;

                case 5:
                    if (DurakUtils.playerCount < 2 || DurakUtils.playerCount > 4) {
                        DurakUtils.playerCount = 2;
                    }
                    break;

                default:
                    break;
            }

            // Both buttons are cellSize squares, one at x 0 and one at width minus cellSize. With
            // width 600 and cellSize 50, the right one starts at 550, so width should be at least
            // two cells to keep them apart.
            DurakUtils.addButton(this, this, 0, 0, DurakUtils.cellSize, DurakUtils.cellSize, 2, R.drawable.but_l);
            DurakUtils.addButton(this, this, width - DurakUtils.cellSize, 0, DurakUtils.cellSize, DurakUtils.cellSize, 3, R.drawable.but_r);
        } catch (Throwable e) {
            DurakUtils.logDebug("tSp_", e);
        }
    }

    /**
     * Modes 2 and 3 toggle whichever arrow was pressed. In modes 1, 4 and 5, a which other than 2
     * or 3 changes nothing but still redraws.
     */
    @Override
    public void onButtonClick(View view, int which) {
        try {
            // Mode 1 notifies settingsDialog and returns early. Mode 5 notifies its own listener
            // instead. Modes 2 to 4 share the invalidate at the end.
            switch (mode) {
                case 1: {
                    // Strings.languageIndex is kept within 0 to 27, and onDraw indexes Strings.languages with
                    // it directly.
                    if (2 == which) {
                        // At either end a press changes nothing, yet the panel still redraws and
                        // settingsDialog is still notified.
                        if (Strings.languageIndex > 0) {
                            Strings.languageIndex--;
                        }
                    } else if (3 == which) {
                        if (Strings.languageIndex < 27) {
                            Strings.languageIndex++;
                        }
                    }
                    invalidate();

                    // Both links are checked because the dialog may not exist when this panel is
                    // used elsewhere.
                    if ((DurakUtils.gameContext != null) && (DurakUtils.gameContext.settingsDialog != null)) {
                        DurakUtils.gameContext.settingsDialog.onShown();
                    }
                }
                return;

                case 2:
                    // Both arrows flip the same flag, so two presses restore it.
                    DurakUtils.soundOn = !DurakUtils.soundOn;
                    break;

                case 3:
                    // After any press speed holds only 1 or 3. A stored 2, for example, becomes 1.
                    if (DurakUtils.speed == 1) {
                        DurakUtils.speed = 3;
                    } else {
                        DurakUtils.speed = 1;
                    }
                    break;

                case 4:
                    if (2 == which) {
                        // This keeps aiLevel within the 1 to 3 range that the constructor
                        // enforced.
                        if (DurakUtils.aiLevel > 1) {
                            DurakUtils.aiLevel--;
                        }
                    } else if (3 == which) {
                        if (DurakUtils.aiLevel < 3) {
                            DurakUtils.aiLevel++;
                        }
                    }
                    break;

                case 5:
                    // The same clamp as aiLevel, here over 2 to 4.
                    if (2 == which) {
                        if (DurakUtils.playerCount > 2) {
                            DurakUtils.playerCount--;
                        }
                    } else if (3 == which) {
                        if (DurakUtils.playerCount < 4) {
                            DurakUtils.playerCount++;
                        }
                    }

                    // The redraw comes before the callback because this case returns and never
                    // reaches the shared invalidate below.
                    invalidate();
                    // listener must implement DurakUtils.Callback; any other view throws here and
                    // the error is logged.
                    if (listener != null) {
                        ((DurakUtils.Callback) listener).removeTopView();
                    }
                    return;

                default:
                    // An unknown mode neither changes state nor redraws.
                    return;
            }
            // Only modes 2, 3 and 4 reach this shared redraw.
            invalidate();
        } catch (Throwable e) {
            DurakUtils.logDebug("tSp_B", e);
        }
    }


    /**
     * The Paint is created once and then reset on every draw, because modes 4 and 5 change its
     * style and text size.
     */
    @Override
    public void onDraw(final Canvas canvas) {
        try {
            final Paint paint;
            if (null == this.paint) {
                this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
            paint = this.paint;
            String text;

            // Width comes from layout while height is fixed to cellSize, so all drawing assumes
            // the row is one cell tall.
            float w = (float) this.getWidth();
            float h = DurakUtils.cellSize;
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setColor(0xffffe0b0);
            paint.setTextSize(DurakUtils.textSize);
            paint.setStrokeWidth(DurakUtils.density);

            switch (mode) {
                case 1: {
                    // Position marker along the track, then the clipped title between the buttons.
                    float dotHeight = 0.3f * h;
                    // With h 50, dotHeight is 15 and dotWidth is 1.5 × 15 = 22.5, truncated to 22.
                    float dotWidth = (int) (dotHeight * 1.5);
                    float left = DurakUtils.cellSize + DurakUtils.cellSize / 5.0f;
                    // Integer maths turns index into a whole percent before scaling it across the
                    // track, which is w minus both margins minus the dot. With w 600 and
                    // cellSize 50, left is 60, the dot is 22 wide and the track is 458. Index 13
                    // then gives 1300/27 = 48%, about 219.8 px.
                    float offset = Strings.languageIndex * 100 / 27 * (w - left - dotWidth - left) / 100.0f;
                    if (dotBitmap != null) {
                        // textBounds is reused as the destination rectangle, and the marker sits
                        // on the bottom edge of the row.
                        textBounds.set((int) (left + offset), (int) (h - dotHeight), (int) (left + offset + dotWidth), (int) h);
                        canvas.drawBitmap(dotBitmap, null, textBounds, null);
                    }
                    canvas.save();

                    // The clip stops a long name from running under the right button. With w 600
                    // and cellSize 50 it ends at x 540.
                    canvas.clipRect((float) DurakUtils.cellSize, 0.0f, (float) ((int) (w - DurakUtils.cellSize * 1.2)), h);

                    // The second column of the languages row is shown. The baseline sits a fifth
                    // of a cell below textSize.
                    canvas.drawText(Strings.languages[Strings.languageIndex][1], (float) ((int) (DurakUtils.cellSize * 1.2)), DurakUtils.textSize + DurakUtils.cellSize / 5.0f, paint);
                    canvas.restore();
                    return;
                }

                case 2:
                    if (DurakUtils.soundOn) {
                        // The label follows soundOn and is drawn in the same centred way as mode
                        // 3.
                        text = Strings.get(22);
                    } else {
                        text = Strings.get(23);
                    }
                    // The measured width centres the text: with w 600 and a 200 px wide label, x
                    // is 200.
                    paint.getTextBounds(text, 0, text.length(), textBounds);
                    canvas.drawText(text, (w - textBounds.width()) / 2, DurakUtils.textSize + DurakUtils.cellSize / 5.0f, paint);
                    return;

                case 3:
                    // Only speed 1 picks the first label; any other value shows the second.
                    if (DurakUtils.speed == 1) {
                        text = Strings.get(63);
                    } else {
                        text = Strings.get(64);
                    }
                    paint.getTextBounds(text, 0, text.length(), textBounds);
                    canvas.drawText(text, (w - textBounds.width()) / 2, DurakUtils.textSize + DurakUtils.cellSize / 5.0f, paint);
                    return;

                case 4: {
                    // The digit is drawn at 0.8h with its baseline at 0.75h, so with h 50 that is
                    // size 40 at y 37.5. Values 1 and 3 are drawn outlined and 2 is filled.
                    text = "" + DurakUtils.aiLevel;
                    if (DurakUtils.aiLevel == 1 || DurakUtils.aiLevel == 3) {
                        paint.setStyle(Paint.Style.STROKE);
                    }
                    paint.setTextSize((float) h * 0.8f);
                    paint.getTextBounds(text, 0, text.length(), textBounds);
                    canvas.drawText(text, (w - textBounds.width()) / 2, (float) h * 0.75f, paint);
                    return;
                }

                case 5:
                    text = "" + DurakUtils.playerCount;
                    // Counts 2 and 4 are drawn outlined, and 3 is filled at the same size and
                    // position.
                    if (DurakUtils.playerCount == 2 || DurakUtils.playerCount == 4) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setTextSize((float) h * 0.8f);
                        paint.getTextBounds(text, 0, text.length(), textBounds);
                        canvas.drawText(text, (w - textBounds.width()) / 2, (float) h * 0.75f, paint);
                    } else {
                        paint.setTextSize((float) h * 0.8f);
                        paint.getTextBounds(text, 0, text.length(), textBounds);
                        canvas.drawText(text, (w - textBounds.width()) / 2, (float) h * 0.75f, paint);
                    }
                    return;

                default:
                    // An unknown mode draws nothing.
                    break;
            }
        } catch (Throwable e) {
            DurakUtils.logDebug("tSp_D", e);
        }
    }

    /**
     * One scratch rectangle serves both for measuring text and for placing the marker image.
     */
    private final Rect textBounds = new Rect();
    /**
     * This is used only in mode 5, where it is cast to DurakUtils.Callback.
     */
    private View    listener = null;
    private int     mode = 0;

    /**
     * Stays null outside mode 1.
     */
    private Bitmap dotBitmap = null;
    /**
     * Created on the first draw.
     */
    private Paint paint = null;
}

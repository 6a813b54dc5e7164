/*
 * Shows a confirmation panel with an avatar, a name line and two buttons. A click on either button
 * disables both and starts animateSlide(false). Tag 50 first records the confirmation in
 * confirmed. When the panel is hidden, prepareHide passes that flag to the game's mode dialog, so
 * the dialog ends up active only if the confirm path was taken.
 */
package app.ads.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import ads.overlay.DurakUtils;
import ads.overlay.R;
import app.widgets.NetworkBadge;
import app.widgets.Strings;

public final class ConfirmView extends OverlayPanel
{
    /**
     * Set once in the constructor and drawn in the top-left square by onDraw.
     */
    private Bitmap icon = null;
    /**
     * Starts false and is only ever set to true, so prepareHide reports false unless tag 50
     * arrived first.
     */
    private boolean confirmed = false;
    private NetworkBadge confirmButton;
    private NetworkBadge cancelButton;

    public ConfirmView(char who, String name)
    {
        super(5);
        try
        {
            // Only the character '1' selects the male avatar; any other value selects the female
            // one.
            icon = who == '1' ? DurakUtils.maleAvatar : DurakUtils.femaleAvatar;
            float width = getWidth();
            float height = getHeight();
            // The layout is measured in ninths of the width. For example, a width of 900 gives a
            // margin of 100, and the text block is 600 by 300 at (250, 50).
            float margin = width / 9f;
            DurakUtils.addTextView(this, 2.5f * margin, margin / 2f, 6f * margin, 3f * margin, name + "  " + Strings.get(56), 4, true);
            // Both buttons are 3 margins minus cellSize/12 wide and sit half a margin above the
            // bottom edge.
            cancelButton = DurakUtils.addButton(this, this, 2.5f * margin, height - margin / 2f - DurakUtils.cellSize, 3f * margin - DurakUtils.cellSize / 12f, DurakUtils.cellSize, 57, R.drawable.but_1);
            // Confirm starts at 5.5 margins plus cellSize/12, while cancel ends at 5.5 margins
            // minus cellSize/12, leaving a gap of about cellSize/6 between them.
            confirmButton = DurakUtils.addButton(this, this, (float)(margin * 5.5 + DurakUtils.cellSize / 12), height - margin / 2f - DurakUtils.cellSize, 3f * margin - DurakUtils.cellSize / 12f, DurakUtils.cellSize, 50, R.drawable.but_2);
        }
        catch (Throwable ex)
        {
            DurakUtils.logDebug("dI_", ex);
        }
    }

    @Override
    public void onButtonClick(View subview, int tag)
    {
        // Tags other than 50 and 57 are ignored.
        switch (tag)
        {
            case 50:
                confirmed = true;
                // falls through
            case 57:
                try
                {
                    // Both buttons get setButtonId(1) before the slide, whichever one was pressed.
                    confirmButton.setButtonId(1);
                    cancelButton.setButtonId(1);
                    animateSlide(false);
                }
                catch (Throwable ex)
                {
                    DurakUtils.logDebug("dC_B", ex);
                }
                break;
        }
    }

    @Override
    public void prepareHide()
    {
        try
        {
            // With no mode dialog present, hiding has no effect beyond logging any failure.
            if (DurakUtils.gameContext.modeDialog != null)
            {
                DurakUtils.gameContext.modeDialog.setActive(confirmed);
            }
        }
        catch (Throwable ex)
        {
            DurakUtils.logDebug("dI_C", ex);
        }
    }

    public void onDraw(Canvas canvas)
    {
        try
        {
            super.onDraw(canvas);
            float margin = getWidth() / 9f;
            // The avatar fills a square from margin/2 to 2 margins on both axes. With a margin of
            // 100, that is a 150-pixel square at (50, 50). The inherited bounds rectangle is
            // reused here.
            bounds.set((int)margin / 2, (int)margin / 2, (int)(margin * 2), (int)(margin * 2));
            canvas.drawBitmap(icon, null, bounds, null);
        }
        catch (Throwable ex)
        {
            DurakUtils.logDebug("dI_D", ex);
        }
    }
}

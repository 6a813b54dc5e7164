/*
 * Builds a settings menu as one vertical scrolling column and reads it back when the save button,
 * tag 3, is pressed. The constructor adds five menu cards, a photo panel, a row of two pagers, a
 * spacer and a marker view. It keeps the members that onShown refreshes and onButtonClick reads.
 * On tag 3, a non-empty sanitized name is stored, the background is reloaded, and card graphics
 * are reloaded if a different card back was chosen. Finally, the mode dialog opens with the fifth
 * card's count.
 */
package app.ads.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ads.overlay.DurakUtils;
import app.widgets.MarkerView;
import app.widgets.MenuPanel;
import app.widgets.PagerLayout;
import app.widgets.PhotoPanel;

/**
 * Settings menu: a scrolling column of cards, a text panel, a card-back pager and a marker view.
 */
public final class MenuScreen extends OverlayPanel
{
    /**
     * The first menu card is not kept in a field, so onShown never refreshes it.
     */
    private MenuPanel optionTwo;
    private MenuPanel optionThree;
    private MenuPanel optionFour;
    private MenuPanel optionFive;
    private PhotoPanel photoPanel;
    private PagerLayout cardBackPager;
    private MarkerView markerView;

    public MenuScreen()
    {
        super(1);
        try
        {
            float width = getWidth();
            float height = getHeight();
            float margin = width / 9f;
            float innerWidth = width - 2 * margin;
            // Leaves 1.5 margins of height: one above the scroll area and half a margin below it.
            float innerHeight = (float)(height - margin * 1.5);
            final LinearLayout stripe = DurakUtils.addScaledLinearLayout(DurakUtils.addScrollView(this, margin, margin, innerWidth, innerHeight), innerWidth, true);
            DurakUtils.addMenuPanel(stripe, innerWidth, DurakUtils.cellSize * 1.2f, 1);
            optionTwo = DurakUtils.addMenuPanel(stripe, innerWidth, DurakUtils.cellSize * 1.2f, 2);
            optionThree = DurakUtils.addMenuPanel(stripe, innerWidth, DurakUtils.cellSize * 1.2f, 3);
            optionFour = DurakUtils.addMenuPanel(stripe, innerWidth, DurakUtils.cellSize * 1.2f, 4);
            // The fifth card is 2 cellSizes tall, while the others are 1.2.
            optionFive = DurakUtils.addMenuPanel(stripe, innerWidth, DurakUtils.cellSize * 2f, 5);
            photoPanel = new PhotoPanel(7f * margin, 3f * margin);
            stripe.addView(photoPanel);
            // The row's height, 3 margins minus cellSize/5, is the same value both pagers receive
            // as their fourth argument.
            RelativeLayout layout = DurakUtils.addRelativeLayout(stripe, 7f * margin, 3f * margin - DurakUtils.cellSize / 5f, false);
            // This first pager is not kept; only the second one is read when saving.
            DurakUtils.addPagerLayout(layout, 0, 3f * margin - DurakUtils.cellSize / 5f, 3f * margin - DurakUtils.cellSize / 5f, 1);
            cardBackPager = DurakUtils.addPagerLayout(layout, 3f * margin, 4f * margin, 3f * margin - DurakUtils.cellSize / 5f, 2);
            // Adds a spacer one cellSize tall before the marker view.
            DurakUtils.addLinearLayout(stripe, DurakUtils.cellSize);
            markerView = new MarkerView(7f * margin, 3f * margin, 1);
            stripe.addView(markerView);
        }
        catch (Throwable ex)
        {
            DurakUtils.logDebug("dO_", ex);
        }
    }

    @Override
    public void onButtonClick(View subview, int tag)
    {
        // Tags other than 3 are ignored.
        switch (tag)
        {
            case 3:
                try
                {
                    String name = photoPanel.sanitizeInput();
                    // An empty name shows toast 49 and leaves by break, so the name, background,
                    // card back and mode dialog all stay unchanged.
                    if (name.length() == 0)
                    {
                        DurakUtils.showToast(49, 1);
                        break;
                    }
                    DurakUtils.userName = name;
                    // The background is reloaded on every accepted save, even when nothing else
                    // changed.
                    DurakUtils.loadBackground(getContext().getResources());
                    // The new page is applied only if it differs and lies in 0..2. For example,
                    // moving from page 1 to page 2 reloads the graphics, while a page of -1 or 3
                    // changes nothing.
                    if (DurakUtils.cardBackIndex != cardBackPager.currentPage && cardBackPager.currentPage >= 0 && cardBackPager.currentPage < 3)
                    {
                        DurakUtils.cardBackIndex = cardBackPager.currentPage;
                        DurakUtils.loadSuitBitmaps(getContext().getResources());
                        // All 36 entries of cards are reloaded, so each one takes the new card
                        // back.
                        for (int i = 0; i < 36; i++)
                        {
                            DurakUtils.cards[i].loadBitmap(null);
                        }
                    }
                    // The showModeDialog mode comes from the fifth card's count and is applied only after a
                    // non-empty name.
                    DurakUtils.gameContext.showModeDialog(optionFive.getCount());
                }
                catch (Throwable ex)
                {
                    DurakUtils.logDebug("dO_B", ex);
                }
                break;
        }
    }

    @Override
    public void onShown()
    {
        try
        {
            // The constructor catches failures part-way through, which can leave later fields
            // null; each refresh is therefore guarded on its own.
            if (optionTwo != null)
            {
                optionTwo.refresh();
            }
            if (optionThree != null)
            {
                optionThree.refresh();
            }
            if (optionFour != null)
            {
                optionFour.refresh();
            }
            if (optionFive != null)
            {
                optionFive.refresh();
            }
            if (photoPanel != null)
            {
                photoPanel.invalidate();
            }
            if (markerView != null)
            {
                markerView.updateLabel();
            }
        }
        catch (Throwable ex)
        {
            DurakUtils.logDebug("dO_I", ex);
        }
    }
}

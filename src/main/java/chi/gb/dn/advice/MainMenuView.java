package chi.gb.dn.advice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import ads.overlay.DurakUtils;
import ads.overlay.MainActivity;
import ads.overlay.R;
import chi.gb.dn.discovery.GameLink;
import app.ads.view.OverlayPanel;
import app.widgets.NetworkBadge;
import app.widgets.Strings;

/**
 * Main menu panel. It is also the click callback for the buttons it adds, and it dispatches on the
 * id given to each button.
 */
public final class MainMenuView extends OverlayPanel implements DurakUtils.Callback {
    private NetworkBadge modeButton ;

    private Bitmap icon = null;

    public MainMenuView() {
        super(2);
        try {
            GameLink.closeAllSockets();
            // The layout unit is a ninth of the panel width. For example, a width of 900 gives
            // 100, so the column starts at x 400 and each button is 300 wide.
            float buttonWidth = (float) getWidth() / 9;
            float cx = 4f * buttonWidth;
            float buttonHeight = 3f * buttonWidth, cy = 2.3f * buttonWidth;
           float buttonY  =cy;
            NetworkBadge cv ;
            // Each row moves down by a multiple of cellSize, so the spacing follows cellSize
            // and not the panel width.
            DurakUtils. addControlPanel(this, null, cx, buttonY, buttonHeight, 1.1f * DurakUtils.cellSize, 4);
            buttonY += 1.2f * DurakUtils.cellSize;

            DurakUtils.addControlPanel(this, this, cx, buttonY, buttonHeight, 1.1f * DurakUtils.cellSize, 5);
            buttonY += 1.2f * DurakUtils.cellSize;

            cv = DurakUtils.addButton(this, this, cx, buttonY, buttonHeight, DurakUtils.cellSize, 1, R.drawable.but_1);
            // Kept so removeTopView and onButtonClick can change this button's type later.
            modeButton = cv;
            buttonY += 1.1f * DurakUtils.cellSize;

            // The button gets the id of the action it performs next: 16 while the transfer variant is on and
            // 15 while it is off.
            DurakUtils.addButton(this, this, cx, buttonY, buttonHeight, DurakUtils.cellSize,  DurakUtils.transferVariant? 16 : 15, R.drawable.but_2);
            DurakUtils.addButton(this, this, 7f * buttonWidth + DurakUtils.cellSize / 5f, buttonY , DurakUtils.cellSize, DurakUtils.cellSize, 3, R.drawable.but_r);
            buttonY += 1.1f * DurakUtils.cellSize;

            DurakUtils.addButton(this, this, cx, buttonY, buttonHeight, DurakUtils.cellSize,  40, R.drawable.but_1);

            // Called here so the player count and the mode button start in a consistent state.
            removeTopView();
        } catch (Throwable t) {
            DurakUtils.logDebug("dJa_", t);
        }
    }

    @Override
    public void removeTopView() {
        try {
            // A player count outside 2..4 falls back to 2 before the mode button is chosen.
            if (DurakUtils.playerCount < 2 || DurakUtils.playerCount > 4)
                DurakUtils.playerCount = 2;
            DurakUtils.teamGame = false;
            // Four players set the mode button to 17. Any smaller count sets it to 1.
            if (DurakUtils.playerCount < 4)
                modeButton.setButtonId(1);
            else
                modeButton.setButtonId(17);
            }
        catch (Throwable t) {
            DurakUtils.logDebug("dJa_S", t);
        }
    }

    @Override
    public void onButtonClick(View view, int id) {
        try {
            switch (id) {

                case 17:
                case 18:
                    // Id 17 sets teamGame and id 18 clears it. The button then takes the other
                    // id, so the next press reverses the change.
                    boolean b = id != 18;
                    DurakUtils.teamGame = b;

                    modeButton.setButtonId(id == 18 ? 17 : 18);

                    break;

                case 15:

                case 16:
                    // Id 15 turns the transfer variant on and id 16 turns it off. The pressed button swaps
                    // to the other id.
                    b = id != 16;
                    DurakUtils.transferVariant = b;
                    ((NetworkBadge) view).setButtonId(id == 16 ? 15 : 16);
                    break;

                case 3:
                    ((NetworkBadge) view).setButtonId(1);
                    ((MainActivity) getContext()).showScreen(new AutoPlayer(getContext()), DurakUtils.buildDeckCode());

                    break;

                case 40:
                    DurakUtils.gameContext.showStatsDialog(false);
                    break;

            }
        } catch (Throwable t) {
            DurakUtils.logDebug("dJa_B", t);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);

            // The icon is decoded on the first draw and reused after that.
            if (icon == null)
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.ico_andr);
            float buttonWidth = (float) getWidth() / 9;
            float cx = buttonWidth;
            double h = 2.5 * buttonWidth;
            // For example, a buttonWidth of 100 gives bounds (100, 80, 250, 250).
            bounds.set((int) cx, (int) (0.8 * buttonWidth), (int) h, (int) h);
            canvas.drawBitmap(icon, null, bounds, null);

            // text lines below the icon
            float textY = (float) (h + 0.5 * DurakUtils.cellSize);
            canvas.drawText(Strings.get(20), cx, textY, paint);
            textY = (float) (textY + 1.1 * DurakUtils.cellSize);
            canvas.drawText(Strings.get(19), cx, textY, paint);
            textY = (float) (textY + 1.1 * DurakUtils.cellSize);
            canvas.drawText(Strings.get(48), cx, textY, paint);
            textY = (float) (textY + 1.1 * DurakUtils.cellSize);
            canvas.drawText(Strings.get(10), cx, textY, paint);

        } catch (Throwable t) {
            DurakUtils.logDebug("dJa_D", t);
        }
    }

}

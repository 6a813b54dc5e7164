/*
 * Reaches the game setup menu through the settings and checks that its steppers and toggles set
 * the level, player count, teams and transfers. It also checks that starting a game from it
 * replaces the table with an AutoPlayer and the level's analyzer. The statistics table is read
 * back from preferences written before start, through the texts the panel draws and the paint
 * styles it draws them with.
 */
package ads.overlay;

import static ads.overlay.TableDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import app.ads.view.MenuScreen;
import app.ads.view.ScoreView;
import app.widgets.ControlPanel;
import app.widgets.IconButton;
import app.widgets.MenuPanel;
import chi.gb.dn.advice.AdvancedHandAnalyzer;
import chi.gb.dn.advice.AutoPlayer;
import chi.gb.dn.advice.MainMenuView;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game setup menu, reached through the settings, and the statistics table. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @After
    public void leaveTheApp() throws Exception {
        leave();
    }

    /**
     * The type checks fail with a plain assertion rather than a ClassCastException when another
     * dialog opens.
     */
    static MainMenuView openSetupMenu() throws InterruptedException {
        click(find(DurakUtils.gameContext, IconButton.class).get(0));
        assertTrue(DurakUtils.gameContext.settingsDialog instanceof MenuScreen);
        click(button(DurakUtils.gameContext.settingsDialog, 3, MenuPanel.class));
        assertTrue(DurakUtils.gameContext.modeDialog instanceof MainMenuView);
        return (MainMenuView) DurakUtils.gameContext.modeDialog;
    }

    @Test
    public void setupMenuStartsAGameWithTheChosenLevelTeamsAndTransfers() throws Exception {
        preferences().edit().putString("G.name", "Tester").commit();
        start(4, 1, false, false);
        CardTableView before = DurakUtils.gameContext;
        MainMenuView menu = openSetupMenu();
        // The first ControlPanel steps the level; from level 1, three taps of its button tagged 3
        // reach 2, then 3, then stay at 3.
        List<ControlPanel> steppers = find(menu, ControlPanel.class);
        click(button(steppers.get(0), 3, ControlPanel.class));
        click(button(steppers.get(0), 3, ControlPanel.class));
        click(button(steppers.get(0), 3, ControlPanel.class));
        assertEquals("level stops at 3", 3, DurakUtils.aiLevel);
        // The buttons tagged 17 and 15 together turn on teams and transfers.
        click(button(menu, 17, MainMenuView.class));
        click(button(menu, 15, MainMenuView.class));
        assertTrue(DurakUtils.teamGame);
        assertTrue(DurakUtils.transferVariant);
        // The button tagged 3 starts a new game, which replaces the table object and, at level 3,
        // the analyzer.
        click(button(menu, 3, MainMenuView.class));
        waitForDeal();
        assertTrue(DurakUtils.gameContext instanceof AutoPlayer);
        assertNotSame(before, DurakUtils.gameContext);
        assertTrue(DurakUtils.analyzer instanceof AdvancedHandAnalyzer);
        assertTrue(DurakUtils.hand2.inPlay && DurakUtils.hand4.inPlay);
        assertEquals(6, DurakUtils.hand2.size());
    }

    @Test
    public void teamsNeedFourPlayers() throws Exception {
        preferences().edit().putString("G.name", "Tester").commit();
        start(4, 1, false, false);
        MainMenuView menu = openSetupMenu();
        // The second ControlPanel's button tagged 2 lowers the player count from 4 to 3.
        click(button(find(menu, ControlPanel.class).get(1), 2, ControlPanel.class));
        assertEquals(3, DurakUtils.playerCount);
        // With fewer than four players, the button tagged 1 must carry id 1 and teams stay off.
        assertEquals("no team toggle below four players", 1, button(menu, 1, MainMenuView.class).getButtonId());
        assertFalse(DurakUtils.teamGame);
    }

    @Test
    public void statisticsShowGamesAndWinsPerLevelAndVariant() throws Exception {
        // Stored counters give 30 games and 12 wins at cla2, which is 12 / 30 = 40 %, and 5 / 4
        // for per1. The best list holds names and scores joined by ^.
        preferences().edit().putString("G.name", "Tester").putInt("G.cla2g", 30).putInt("G.cla2w", 12)
                .putInt("G.per1g", 5).putInt("G.per1w", 4).putString("best", "Anna^61^Oleg^58^Ivan^55").putInt("G.stol", 0).commit();
        start(2, 1, false, false);
        // The setup menu's button tagged 40 opens the statistics.
        click(button(openSetupMenu(), 40, MainMenuView.class));
        ScoreView score = (ScoreView) DurakUtils.gameContext.statsDialog;
        List<String> texts = drawnTexts(score);
        assertTrue(texts.toString(), texts.contains("30 / 12"));
        assertTrue(texts.toString(), texts.contains("40 %"));
        assertTrue(texts.toString(), texts.contains("Anna"));
        // The button tagged 15 switches the table to the per set, which shows its own counts and
        // no best list.
        click(button(score, 15, ScoreView.class));
        texts = drawnTexts(score);
        assertTrue(texts.toString(), texts.contains("5 / 4"));
        assertFalse("the other set has no best list", texts.contains("Anna"));

        // On the plain table the panel has no background picture; its text is still filled.
        List<android.graphics.Paint.Style> styles = new java.util.ArrayList<>();
        // A Canvas that draws nothing but records the paint style of every drawText call.
        score.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(score.getWidth(), score.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                styles.add(paint.getStyle());
            }
        });
        assertFalse(styles.isEmpty());
        assertFalse(styles.toString(), styles.contains(android.graphics.Paint.Style.STROKE));
    }
}

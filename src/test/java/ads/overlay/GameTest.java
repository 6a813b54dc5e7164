/*
 * Plays whole games against the computer through the TableDriver helpers and checks the per-level
 * game counters MainActivity keeps. The start arguments give the player count, level, transfers
 * and teams, as each test's name pairs them with its start call, and playUntilOver plays until the
 * counter given to it changes.
 */
package ads.overlay;

import static ads.overlay.TableDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Whole games against the computer, played by drag and swipe. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    @After
    public void leaveTheApp() throws Exception {
        leave();
    }

    @Test
    public void twoPlayersPlayAGameToItsEndAndATapDealsTheNext() throws Exception {
        ActivityController<MainActivity> app = start(2, 1, false, false);
        // The counter before play, so the check after the game shows exactly one more game.
        int games = MainActivity.cla1Games;
        assertTrue("the game ends", playUntilOver(() -> MainActivity.cla1Games, 500));
        assertEquals(games + 1, MainActivity.cla1Games);
        tap();
        waitForDeal();
        assertEquals(6, DurakUtils.hand1.size());
        assertEquals(6, DurakUtils.hand3.size());
        // showedToast("") is true only if some toast with empty text was shown.
        assertFalse("no blank toast at the end", ShadowToast.showedToast(""));
        app.pause().stop();
        // Stopping the activity is what writes the counter to the preferences under G.cla1g.
        assertEquals(games + 1, preferences().getInt("G.cla1g", -1));
    }

    @Test
    public void leavingTheAppStopsTheComputerFromAnsweringTheCardJustPlayed() throws Exception {
        start(3, 1, false, false);
        assertTrue("the player opens", DurakUtils.getAttacker() == 1 && waitFor(() -> DurakUtils.gameContext.myTurn, 10) && playAnyCard());
        // Leaving right after the app's card is played; the table must still hold only that card
        // and no seat may be taking.
        leave();
        assertEquals("the computer answers no card once the app is left", 1, DurakUtils.tableCards.size());
        assertEquals("nor takes it", 0, DurakUtils.getTaker());
    }

    @Test
    public void threePlayersAtLevelTwoWithTransfersPlayToTheEnd() throws Exception {
        start(3, 2, true, false);
        // With three players seat 4 joins the table.
        assertTrue(DurakUtils.hand4.inPlay);
        assertTrue("the game ends", playUntilOver(() -> MainActivity.per2Games, 500));
    }

    @Test
    public void fourPlayersInTeamsAtLevelThreePlayToTheEnd() throws Exception {
        start(4, 3, false, true);
        assertTrue(DurakUtils.hand2.inPlay && DurakUtils.hand4.inPlay);
        assertTrue("the game ends", playUntilOver(() -> MainActivity.cla3Games, 500));
    }
}

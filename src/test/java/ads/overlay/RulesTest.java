/*
 * Checks the rules a dragged card must pass, and the computer's choices, on a fresh table set up
 * card by card. Each test seats the players with seats, deals with give, puts table cards straight
 * into tableCards, and asks dropped whether the table kept a card dragged from seat 1. The last
 * test calls the three analyzer levels directly.
 */
package ads.overlay;

import static ads.overlay.TableDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import chi.gb.dn.advice.AdvancedHandAnalyzer;
import chi.gb.dn.advice.HandAnalyzer;
import chi.gb.dn.advice.SmartHandAnalyzer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The card rules a drag must pass, and the computer's choices, on a table set up card by card. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @After
    public void leaveTheApp() throws Exception {
        leave();
    }

    /**
     * Suit 0 is trump in every test.
     */
    static final int TRUMP = 0;

    /** The card of this value (0 = six .. 8 = ace) and suit (0..3). */
    static TileView card(int value, int suit) {
        // Cards are stored four per value: card(5, 2) is cards[22], and index % 4 gives the suit
        // back.
        return DurakUtils.cards[value * 4 + suit];
    }

    @Before
    public void quietTable() throws Exception {
        // A normal start first, so the static game state exists; its table is then set to ignore
        // input and left to settle before being replaced.
        MainActivity activity = start(2, 1, false, false).get();
        DurakUtils.gameContext.inputDisabled = true;
        pump(2500);
        // The fresh table gets seats 1 and 3 only, trump suit 0, no throw-ins left, no transfers,
        // and the turn.
        CardTableView table = new CardTableView(activity, 0, 1);
        activity.setContentView(table);
        DurakUtils.gameContext = table;
        DurakUtils.hand3.inPlay = true;
        DurakUtils.hand2.inPlay = false;
        DurakUtils.hand4.inPlay = false;
        DurakUtils.setTrump(TRUMP);
        DurakUtils.throwsLeft = 0;
        DurakUtils.transferVariant = false;
        table.myTurn = true;
        table.inputDisabled = false;
        pump(200);
    }

    static void seats(int attacker, int defender) {
        DurakUtils.setAttacker(attacker);
        DurakUtils.setDefender(defender);
        // The attacker also becomes the seat that leads first.
        DurakUtils.setFirst(attacker);
    }

    static void give(HandLayout hand, TileView... cards) {
        for (TileView c : cards) hand.addCard(c);
    }

    /** Drags a card of seat 1 up; true when the table takes it instead of sending it back. */
    static boolean dropped(TileView card) {
        // Presses 5 px inside the card's origin, drags it up four cells and releases. A changed Y
        // after release means the table kept the card.
        float x = card.origin.x + 5, y = card.origin.y + 5, up = y - 4 * DurakUtils.cellSize;
        card.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        card.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x, up));
        card.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, up));
        boolean taken = card.getY() != card.origin.y;
        // The card goes back to its origin, so a later drag of it starts from the same place.
        card.setY(card.origin.y);
        return taken;
    }

    @Test
    public void anAttackOpensWithAnyCardAndAddsOnlyValuesOnTheTable() {
        seats(1, 3);
        give(DurakUtils.hand1, card(3, 1), card(5, 2));
        give(DurakUtils.hand3, card(0, 1), card(1, 1));
        // With the table empty, any card opens the attack.
        assertTrue(dropped(card(5, 2)));
        // Table values 3 and 4 are put in by hand, so a value 3 can be added and a value 5 cannot.
        DurakUtils.tableCards.put(card(3, 2), 0);
        DurakUtils.tableCards.put(card(4, 2), 1);
        assertTrue("same value as a table card", dropped(card(3, 1)));
        assertFalse("a value not on the table", dropped(card(5, 2)));
    }

    @Test
    public void aCardIsBeatenByAHigherOneOfItsSuitOrByATrump() {
        // Seat 1 defends here against a value 2 of suit 1.
        seats(3, 1);
        give(DurakUtils.hand1, card(4, 1), card(1, 1), card(6, 2), card(0, TRUMP));
        give(DurakUtils.hand3, card(7, 3));
        DurakUtils.tableCards.put(card(2, 1), 0);
        assertTrue("higher of the same suit", dropped(card(4, 1)));
        assertFalse("lower of the same suit", dropped(card(1, 1)));
        assertFalse("higher of another suit", dropped(card(6, 2)));
        assertTrue("the lowest trump", dropped(card(0, TRUMP)));
        // The table turns into the trump 3, the trump 5 and the trump ace, and the six of trumps
        // beats none of them.
        DurakUtils.tableCards.put(card(3, TRUMP), 2);
        DurakUtils.tableCards.put(card(5, TRUMP), 3);
        DurakUtils.tableCards.remove(card(2, 1));
        DurakUtils.tableCards.put(card(8, TRUMP), 0);
        assertFalse("nothing beats the trump ace", dropped(card(0, TRUMP)));
    }

    @Test
    public void aTransferNeedsTheVariantAndTheSameValue() {
        seats(3, 1);
        give(DurakUtils.hand1, card(2, 3), card(5, 3));
        give(DurakUtils.hand3, card(7, 3), card(8, 2), card(1, 2));
        DurakUtils.tableCards.put(card(2, 1), 0);
        // The same-value card is refused until transferVariant is set, then accepted; another
        // value stays refused.
        assertFalse("no transfer in the classic game", dropped(card(2, 3)));
        DurakUtils.transferVariant = true;
        assertTrue("same value passes the attack on", dropped(card(2, 3)));
        assertFalse("another value does not", dropped(card(5, 3)));
    }

    @Test
    public void throwInsMatchTheTableWhileTheDefenderTakes() {
        seats(1, 3);
        // Seat 3 is taking with two throw-ins left, so only values already on the table may be
        // added.
        DurakUtils.setTaker(3);
        DurakUtils.throwsLeft = 2;
        give(DurakUtils.hand1, card(4, 2), card(7, 2));
        DurakUtils.tableCards.put(card(4, 1), 0);
        assertTrue(dropped(card(4, 2)));
        assertFalse(dropped(card(7, 2)));
    }

    @Test
    public void twoCardsOfTheDefendersEpauletteValueOpenTheEpaulettesFinish() throws Exception {
        seats(1, 3);
        // Seat 3's level starts at 0; two sixes in seat 1's hand and one dropped lets the table
        // discard and sets five throw-ins.
        DurakUtils.hand3.level = 0;
        give(DurakUtils.hand1, card(0, 1), card(0, 2));
        give(DurakUtils.hand3, card(5, 1));
        assertTrue(dropped(card(0, 1)));
        assertTrue(DurakUtils.gameContext.canDiscard);
        assertEquals(5, DurakUtils.throwsLeft);
        // applyPenalty raises seat 3's level to 1, and no empty toast may appear.
        DurakUtils.gameContext.applyPenalty();
        pump(200);
        assertEquals(1, DurakUtils.hand3.level);
        assertFalse("no blank toast", ShadowToast.showedToast(""));
    }

    @Test
    public void everyLevelLeadsWithANonTrumpAndBeatsOnlyWithACardThatBeats() {
        // The same three checks run for each analyzer level, with seat 3's hand rebuilt each time.
        for (HandAnalyzer level : new HandAnalyzer[] { new HandAnalyzer(), new SmartHandAnalyzer(), new AdvancedHandAnalyzer() }) {
            DurakUtils.hand3.clear();
            give(DurakUtils.hand3, card(8, TRUMP), card(1, 2), card(6, 3));
            // Given the trump ace, a 7 and a queen, the lead must not be of suit 0.
            int lead = DurakUtils.hand3.getCard(level.findMoveIndex(3)).getIndex();
            assertTrue(level.getClass().getSimpleName(), lead % 4 != TRUMP);
            DurakUtils.hand3.clear();
            give(DurakUtils.hand3, card(1, 2), card(6, 3));
            DurakUtils.tableCards.clear();
            DurakUtils.tableCards.put(card(2, TRUMP), 0);
            // Without trumps, nothing in the hand beats a trump, so -1 comes back.
            assertEquals("no card beats a trump", -1, level.findBestDiscard(3, -1, true));
            DurakUtils.tableCards.clear();
            DurakUtils.tableCards.put(card(3, 3), 0);
            // Against a value 3 of suit 3, only the queen of suit 3 beats it.
            int beat = DurakUtils.hand3.getCard(level.findBestDiscard(3, -1, true)).getIndex();
            assertEquals(card(6, 3).getIndex(), beat);
        }
    }
}

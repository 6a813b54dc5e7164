/*
 * Drives the computer-controlled seats of a card table. Each overridden can* method starts a
 * worker thread and asks the superclass whether the step may go ahead. It then lets the analyzer
 * stored in DurakUtils pick a card for the side whose turn it is, moves that card from its
 * HandLayout onto the table, and calls the next step itself. canPlayCard leads to canPickUp, or to
 * canDrawCard when canDiscard is set; canPickUp and canAddToPile lead back to canPlayCard unless
 * an end-of-turn rule calls finishTurn, and canDrawCard repeats until throwsLeft runs out. The
 * steps share inherited flags such as animating, myTurn, busy, roundOver and moved, and static
 * DurakUtils state such as tableCards, lastMessage and throwsLeft.
 */
package chi.gb.dn.advice;

import android.content.Context;
import android.os.Handler;

import ads.overlay.CardTableView;
import ads.overlay.TileView;
import ads.overlay.DurakUtils;
import ads.overlay.HandLayout;
import ads.overlay.MainActivity;

/**
 * The can* overrides below return false to their caller at once; the move itself happens later on
 * a new Thread, so the return value never reports what was played.
 */
public final class AutoPlayer extends CardTableView {

    /**
     * Picks the analyzer once from DurakUtils.aiLevel and stores it in DurakUtils.analyzer,
     * which every later findX call in this class goes through.
     */
    public AutoPlayer(Context context) {
        super(context, 0, 1);
        // A single catch covers the whole setup. A throw from any step, such as one seatPlayer
        // call, is logged under "ga" and skips every later step, so the analyzer may already be
        // stored while some seats or panels are not set up.
        try {
            HandAnalyzer analyzer;
            // aiLevel 1 and every value other than 2 or 3 give the plain HandAnalyzer; for
            // example, aiLevel 0 or 5 falls to the shared default label.
            switch (DurakUtils.aiLevel) {
                case 1:
                default:
                    analyzer = new HandAnalyzer();
                    break;
                case 2:
                    analyzer = new SmartHandAnalyzer();
                    break;
                case 3:
                    analyzer = new AdvancedHandAnalyzer();
                    break;
            }
            DurakUtils.analyzer = analyzer;
            // Seat 3 is always given a name. Seat 2 gets one only with four players and seat 4
            // only with more than two, so playerCount 2 seats 1 and 3, playerCount 3 seats 1, 3
            // and 4, and playerCount 4 fills all four; the others receive an empty string.
            DurakUtils.seatPlayer(this, 1, "1" + DurakUtils.userName);
            DurakUtils.seatPlayer(this, 2, 4 == DurakUtils.playerCount ? "1Paul" : "");
            DurakUtils.seatPlayer(this, 3, "0Mary");
            DurakUtils.seatPlayer(this, 4, 2 < DurakUtils.playerCount ? "1Peter" : "");
            // A panel is touched only when its hand is locked and the panel exists;
            // otherwise it is left as the superclass built it.
            if (DurakUtils.hand1.inPlay && slotView1 != null) {
                slotView1.setAvatar(null, 0f);
            }
            if (DurakUtils.hand2.inPlay && slotView2 != null) {
                // The pivot sits at the panel's top-left corner before the 90 degree turn.
                // setAngle gets 270, so the two values add up to 360, and seat 4 below uses the
                // same pair the other way round.
                this.slotView2.setPivotX(0);
                this.slotView2.setPivotY(0);
                this.slotView2.setRotation(90);
                this.slotView2.setAngle(270);
            }
            if (DurakUtils.hand3.inPlay && slotView3 != null) {
                this.slotView3.alignTop();
                this.slotView3.setAvatar(DurakUtils.femaleAvatar, 0f);
            }
            if (DurakUtils.hand4.inPlay && slotView4 != null) {
                this.slotView4.setPivotX(0f);
                this.slotView4.setPivotY(0f);
                this.slotView4.setRotation(270);
                this.slotView4.setAngle(90);
            }
        } catch (Throwable th) {
            DurakUtils.logException("ga", th);
        }
    }

    /**
     * Plays a card for the side given by getAttacker. A non-null card is played as given; a null
     * card means the analyzer picks one.
     */
    @Override
    protected boolean canPlayCard(TileView remote) {

        // The sleeps below run on this new thread, not on the caller's; the outer method has
        // already returned false by the time a card is chosen.
        new Thread() {
            @Override
            public void run() {
                try {
                    // A failed tryLock is only logged, and the move continues either way.
                    if (!AutoPlayer.super.tryLock()) {
                        DurakUtils.logInfo("gam", "bmsg");
                    }
                    // A null card means a computer move, which waits 300 ms before the superclass
                    // check; a card passed in is checked at once.
                    if (remote == null) {
                        try {
                            sleep(300);
                        } catch (Throwable th) {
                        }
                    }
                    // If the superclass refuses, the thread ends without changing any flag.
                    if (!AutoPlayer.super.canPlayCard(remote))
                        return;
                    final int side = DurakUtils.getAttacker();
                    final HandLayout hand = DurakUtils.getHand(side);
                    if (hand == null) {
                        DurakUtils.reportError("gam", "hnd" + side + "_null");
                        return;
                    }
                    // A side with no cards cannot play, so control passes straight to triggerMove.
                    if (hand.size() == 0) {
                        AutoPlayer.super.triggerMove();
                        return;
                    }
                    TileView card = remote;
                    if (remote == null) {
                        // Seat 1 is the seat given the user name in the constructor and is never
                        // chosen for here. Clearing animating and returning leaves its move to a
                        // card passed in by a later call.
                        if (side == 1) {
                            animating = false;
                            return;
                        }
                        int ind = -1;
                        final int tableSize = DurakUtils.tableCards.size();
                        // On an empty table findMoveIndex picks an opening card. Otherwise
                        // findWaitingTile looks for one, and findFallbackTile gets a second try
                        // only if that finds nothing. Each returns an index into hand, with a
                        // negative value meaning no card.
                        if (tableSize == 0) {
                            ind = DurakUtils.analyzer.findMoveIndex(side);
                        } else {
                            ind = DurakUtils.analyzer.findWaitingTile(side);
                        }
                        if (ind < 0 && tableSize > 0) {
                            ind = DurakUtils.analyzer.findFallbackTile(side);
                        }
                        // No card found. playNo sounds only if busy was set, and busy is cleared
                        // so it sounds at most once. busy is set again only when this side equals
                        // getFirst.
                        if (ind < 0) {
                            if (busy) {
                                busy = false;
                                ((MainActivity) getContext()).playNo(hand.male);
                                try {
                                    sleep(500);
                                } catch (Throwable th) {
                                }
                            }
                            if (side == DurakUtils.getFirst()) {
                                busy = true;
                            }
                            AutoPlayer.super.triggerMove();
                            return;
                        }
                        card = hand.getCard(ind);
                        if (card == null) {
                            DurakUtils.reportError("gam", "c" + ind + "_null");
                        }
                        // Recorded before the delay so that a failed removeCard below can log which
                        // card was chosen.
                        DurakUtils.lastMessage = "mov__cHa_" + side + "_cVa_" + card.getIndex() + "__";
                        try {
                            // Random pause of 0 to 1499 ms: Math.random stays below 1.0 and the
                            // int cast truncates. Only computer-chosen moves wait here.
                            sleep((int) (Math.random() * 1500));
                        } catch (Throwable th) {
                        }
                    }
                    if (card == null) {
                        animating = false;
                        return;
                    }
                    myTurn = false;
                    // A false result from removeCard is only logged, and placement still goes ahead.
                    if (!hand.removeCard(card))
                        DurakUtils.logInfo("gam", DurakUtils.lastMessage + "gHa_" + side + "_gVa_" + card.getIndex());
                    // Slot -1 leaves the table position to placeCardOnSlot. A failed placement is
                    // logged and the turn still proceeds.
                    if (!placeCardOnSlot(side, card, -1)) {
                        DurakUtils.logInfo("gam", "tt");
                    }
                    // With canDiscard set, the next step is canDrawCard, which again acts for
                    // getAttacker, instead of the handoff to canPickUp below.
                    if (canDiscard) {
                        animating = false;
                        canDrawCard(null);
                        return;
                    }
                    // roundOver is used once: 400 ms pause, then the sound with the card's rank,
                    // then a further 600 ms.
                    if (side != 1 && roundOver) {
                        try {
                            sleep(400);
                        } catch (Throwable th) {
                        }
                        roundOver = false;
                        ((MainActivity) getContext()).playCardVoice(hand.male, HandAnalyzer.rankOf(card.getIndex()));
                        try {
                            sleep(600);
                        } catch (Throwable th) {
                        }
                    }
                    animating = false;
                    // Hands over to canPickUp, which answers for getDefender. animating is cleared
                    // first, as it is before every recursive handoff in this class.
                    canPickUp(null);
                } catch (Throwable th) {
                    DurakUtils.logException("gam", th);
                }
            }

        }.start();
        return false;
    }

    /**
     * Adds a card to the table for the side given by getDefender. targetSlot below 0 lets
     * pickSlotIndex choose the slot.
     */
    @Override
    protected boolean canAddToPile(TileView remote, int targetSlot) {

        // As in canPlayCard, the work moves to a new thread and the method returns false at once.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (!AutoPlayer.super.tryLock()) {
                        DurakUtils.logInfo("gaap", "bmsg");
                    }
                    // The pause here is 500 ms, against 300 ms in the other can* methods.
                    if (remote == null) {
                        try {
                            sleep(500);
                        } catch (Throwable th) {
                        }
                    }
                    // The superclass check gets null and -1, not remote and targetSlot, so it
                    // judges the table state without seeing the given card.
                    if (!AutoPlayer.super.canAddToPile(null, -1))
                        return;
                    final int side = DurakUtils.getDefender();
                    final HandLayout hand = DurakUtils.getHand(side);
                    if (hand == null) {
                        DurakUtils.reportError("gaap", "ha_" + side);
                        return;
                    }

                    TileView card = remote;
                    if (remote == null) {

                        if (side == 1) {
                            animating = false;
                            return;
                        }

                        int index2 = -1;
                        // the first attack card on the table that is not covered yet
                        for (int i = 0; i < 8; i = i + 2) {
                            final TileView attack = DurakUtils.tableCards.get(i);
                            if (attack != null) {
                                if (DurakUtils.tableCards.get(i + 1) == null) {
                                    // tableCards alternates attack and cover: even slot i holds an
                                    // attack card and slot i+1 the card over it, across four pairs
                                    // in slots 0 to 7. The attack card's index lets
                                    // findBestDiscard look for a card against that card. An empty
                                    // attack slot is skipped rather than ending the scan.
                                    index2 = DurakUtils.analyzer.findBestDiscard(DurakUtils.getDefender(), attack.getIndex(), true);
                                    break;
                                }
                            }
                        }
                        // Both no uncovered pair and no usable card for the first uncovered pair
                        // end in pickUpDiscard.
                        if (index2 < 0) {
                            pickUpDiscard();
                            return;
                        }
                        card = hand.getCard(index2);
                        if (card == null) {
                            DurakUtils.reportError("gaap", "crd_0");
                        }
                        DurakUtils.lastNotice = "ape__cHa_" + side + "_cVa_" + card.getIndex() + "__";
                    }

                    if (card == null) {
                        animating = false;
                        return;
                    }

                    // An explicit targetSlot is used as given. A negative one, which every
                    // internal call passes, makes pickSlotIndex choose from the card.
                    final int index = targetSlot < 0 ? DurakUtils.pickSlotIndex(card) : targetSlot;

                    // With no slot the thread ends and animating is not cleared. An error is
                    // reported only for seats other than 1, with the first, attacker, acting side
                    // and own-hand values.
                    if ((index < 0)) {
                        if (side != 1) {
                            DurakUtils.reportError("gaap", "f_" + DurakUtils.getFirst() + "_m_" + DurakUtils.getAttacker() + "_a_" + side + "_p_" + DurakUtils.getMyHand());
                        }
                        return;
                    }
                    if (!hand.removeCard(card))
                        DurakUtils.logInfo("gaap", DurakUtils.lastNotice + "gHa_" + side + "_gVa_" + card.getIndex());
                    // Unlike canPlayCard, a failed placement here ends the thread after the
                    // report.
                    if (!placeCardOnSlot(DurakUtils.getDefender(), card, index)) {
                        DurakUtils.reportError("gaap", "tt");
                        return;
                    }

                    int ii;
                    // The scan stops at the first empty attack slot, so pairs are read from the
                    // front. The first attack card still uncovered sends the defender round again
                    // through canAddToPile. For example, with slots 0 to 2 filled and slot 3
                    // empty, the scan stops at ii = 2 and recurses.
                    for (ii = 0; ii < 8; ii = ii + 2) {
                        final TileView pairStart;
                        if ((pairStart = DurakUtils.tableCards.get(ii)) != null) {
                            if (DurakUtils.tableCards.get(ii + 1) == null) {
                                animating = false;
                                canAddToPile(null, -1);
                                return;
                            }
                        } else
                            break;
                    }

                    // mover is read here so that finishTurn gets whichever side getAttacker names
                    // at this moment.
                    final int mover = DurakUtils.getAttacker();
                    // The turn ends when the defender's hand is empty or the table count reaches
                    // 12.
                    if ((hand.size() == 0) || DurakUtils.tableCards.size() >= 12) {
                        finishTurn(mover);
                        return;
                    }

                    // With eight table cards, every slot from 0 to 7 must be non-null before the
                    // rank test runs; any empty slot skips it, and play continues through
                    // canPlayCard.
                    if (8 == DurakUtils.tableCards.size()) {
                        final TileView card0;
                        if ((card0 = DurakUtils.tableCards.get(0)) != null) {
                            final TileView card1;
                            if ((card1 = DurakUtils.tableCards.get(1)) != null) {
                                final TileView card2;
                                if ((card2 = DurakUtils.tableCards.get(2)) != null) {
                                    final TileView card3;
                                    if ((card3 = DurakUtils.tableCards.get(3)) != null) {
                                        final TileView card4;
                                        if ((card4 = DurakUtils.tableCards.get(4)) != null) {
                                            final TileView card5;
                                            if ((card5 = DurakUtils.tableCards.get(5)) != null) {
                                                final TileView card6;
                                                if ((card6 = DurakUtils.tableCards.get(6)) != null) {
                                                    final TileView card7;
                                                    if ((card7 = DurakUtils.tableCards.get(7)) != null) {

                                                        // all attack cards share one rank and all cover cards another
                                                        int rank;
                                                        // rank is reused: the first test fixes it from slot
                                                        // 0, and the second overwrites it from slot 1 before
                                                        // comparing the cover cards.
                                                        if ((rank = HandAnalyzer.rankOf(card0.getIndex())) == HandAnalyzer.rankOf(card2.getIndex()) && rank == HandAnalyzer.rankOf(card4.getIndex()) && rank == HandAnalyzer.rankOf(card6.getIndex())) {
                                                            if ((rank = HandAnalyzer.rankOf(card1.getIndex())) == HandAnalyzer.rankOf(card3.getIndex()) && rank == HandAnalyzer.rankOf(card5.getIndex()) && rank == HandAnalyzer.rankOf(card7.getIndex())) {
                                                                finishTurn(mover);
                                                                return;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    animating = false;
                    // Otherwise getAttacker's side acts next through canPlayCard.
                    canPlayCard(null);
                } catch (Throwable th) {
                    DurakUtils.logException("gaap", th);
                }
            }
        }.start();

        return false;
    }

    /**
     * Answers for the side given by getDefender. The transferVariant branch can lead to findFreeSlot,
     * canAddToPile or pickUpDiscard before the usual findBestDiscard choice.
     */
    @Override
    protected boolean canPickUp(TileView remote) {

        new Thread() {
            @Override
            public void run() {
                try {
                    if (!AutoPlayer.super.tryLock()) {
                        DurakUtils.logInfo("gaa", "bmsg");
                    }
                    if (remote == null) {
                        try {
                            sleep(300);
                        } catch (Throwable th) {
                        }
                    }
                    // As in canAddToPile, the superclass check gets null instead of the given
                    // card.
                    if (!AutoPlayer.super.canPickUp(null))
                        return;
                    final int side = DurakUtils.getDefender();
                    HandLayout hand = DurakUtils.getHand(side);
                    if (hand == null) {
                        DurakUtils.reportError("gaa", "hnd" + side + "_null");
                        return;
                    }

                    TileView card = remote;
                    if (remote == null) {

                        if (side == 1) {
                            animating = false;
                            return;
                        }

                        int index = -1;

                        // In transferVariant the side first tries to pass the cards on. When
                        // nextDefenderHasRoom holds and findPairIndex finds a card, findFreeSlot
                        // places it on this same worker thread, and the thread ends here.
                        if (DurakUtils.transferVariant) {
                            int index2 = -1;
                            if (nextDefenderHasRoom()) {
                                index2 = DurakUtils.analyzer.findPairIndex(side);
                                if (index2 >= 0) {
                                    TileView pairCard = hand.getCard(index2);
                                    if (pairCard == null) {
                                        DurakUtils.reportError("gaa", "loPe_cnt_" + hand.size() + "_ind_" + index2);
                                        return;
                                    }
                                    animating = false;
                                    findFreeSlot(pairCard);
                                    return;
                                }
                            }

                            // When canStartRound holds, this branch always ends the thread:
                            // simulateMelds true leads to canAddToPile, false to pickUpDiscard.
                            // findBestDiscard below is reached only outside transferVariant or
                            // when canStartRound is false.
                            if (DurakUtils.canStartRound()) {
                                if (DurakUtils.analyzer.simulateMelds(side)) {
                                    animating = false;
                                    canAddToPile(null, -1);
                                } else {
                                    pickUpDiscard();
                                }
                                return;
                            }
                        }

                        // -1 is passed where canAddToPile passes a specific attack card's index.
                        index = DurakUtils.analyzer.findBestDiscard(side, -1, true);

                        if (index < 0) {
                            // No card found falls back to pickUpDiscard, as in canAddToPile.
                            pickUpDiscard();
                            return;
                        }

                        card = hand.getCard(index);
                        if (card == null) {
                            DurakUtils.reportError("gaa", "loAn_cnt_" + hand.size() + "_ind_" + index);
                        }
                        DurakUtils.lastMessage = "ans__cHa_" + side + "_cVa_" + card.getIndex() + "__";
                        try {
                            // Same 0 to 1499 ms random pause as in canPlayCard, for
                            // computer-chosen cards only.
                            sleep((int) (Math.random() * 1500));
                        } catch (Throwable th) {
                        }
                    }
                    if (card == null) {
                        animating = false;
                        return;
                    }
                    myTurn = false;
                    final HandLayout pile = hand;
                    if (!pile.removeCard(card))
                        DurakUtils.logInfo("gaa", DurakUtils.lastMessage + "gHa_" + side + "_gVa_" + card.getIndex());
                    // A failed placement is only logged here, while canAddToPile stops on it.
                    if (!placeCardOnSlot(side, card, -1))
                        DurakUtils.logInfo("gaa", "tt");

                    // When this card empties the hand and its suit differs from getTrump,
                    // playKiss sounds with a 300 ms pause before and 1000 ms after.
                    if (side != 1 && pile.size() == 0) {
                        final int asObjectIndex;
                        // Only a card whose suit differs from getTrump triggers playKiss; a trump
                        // card that empties the hand goes straight on to the end-of-turn checks.
                        if ((asObjectIndex = HandAnalyzer.suitOf(card.getIndex())) != DurakUtils.getTrump()) {
                            try {
                                sleep(300);
                            } catch (Throwable th) {
                            }
                            ((MainActivity) getContext()).playKiss(pile.male);
                            try {
                                sleep(1000);
                            } catch (Throwable th) {
                            }
                        }
                    }

                    // Same end-of-turn rules as in canAddToPile: an empty hand, 12 or more table
                    // cards, or eight cards with matching ranks.
                    final int mover = DurakUtils.getAttacker();
                    if (pile.size() == 0 || DurakUtils.tableCards.size() >= 12) {
                        finishTurn(mover);
                        return;
                    }

                    if (8 == DurakUtils.tableCards.size()) {
                        final TileView card0;
                        if ((card0 = DurakUtils.tableCards.get(0)) != null) {
                            final TileView card1;
                            if ((card1 = DurakUtils.tableCards.get(1)) != null) {
                                final TileView card2;
                                if ((card2 = DurakUtils.tableCards.get(2)) != null) {
                                    final TileView card3;
                                    if ((card3 = DurakUtils.tableCards.get(3)) != null) {
                                        final TileView card4;
                                        if ((card4 = DurakUtils.tableCards.get(4)) != null) {
                                            final TileView card5;
                                            if ((card5 = DurakUtils.tableCards.get(5)) != null) {
                                                final TileView card6;
                                                if ((card6 = DurakUtils.tableCards.get(6)) != null) {
                                                    final TileView card7;
                                                    if ((card7 = DurakUtils.tableCards.get(7)) != null) {

                                                        // all attack cards share one rank and all cover cards another
                                                        int rank;
                                                        // As in canAddToPile, rank is fixed from slot 0 and
                                                        // then reset from slot 1.
                                                        if ((rank = HandAnalyzer.rankOf(card0.getIndex())) == HandAnalyzer.rankOf(card2.getIndex()) && rank == HandAnalyzer.rankOf(card4.getIndex()) && rank == HandAnalyzer.rankOf(card6.getIndex())) {
                                                            if ((rank = HandAnalyzer.rankOf(card1.getIndex())) == HandAnalyzer.rankOf(card3.getIndex()) && rank == HandAnalyzer.rankOf(card5.getIndex()) && rank == HandAnalyzer.rankOf(card7.getIndex())) {
                                                                finishTurn(mover);
                                                                return;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    animating = false;
                    // An answer that leaves the turn open sends play back to getAttacker's side
                    // through canPlayCard.
                    canPlayCard(null);
                } catch (Throwable th) {
                    DurakUtils.logException("gaa", th);
                }
            }
        }.start();

        return false;
    }

    /**
     * Adds cards for the side given by getAttacker and calls itself once per card until throwsLeft
     * runs out.
     */
    @Override
    protected boolean canDrawCard(TileView remote) {

        new Thread() {
            @Override
            public void run() {
                try {
                    if (!AutoPlayer.super.tryLock()) {
                        DurakUtils.logInfo("gaad", "bmsg");
                    }
                    if (remote == null) {
                        try {
                            sleep(300);
                        } catch (Throwable th) {
                        }
                    }
                    // The superclass is again asked with null rather than the given card.
                    if (!AutoPlayer.super.canDrawCard(null))
                        return;
                    final int side = DurakUtils.getAttacker();
                    final HandLayout hand = DurakUtils.getHand(side);
                    if (hand == null) {
                        DurakUtils.reportError("gaad", "ha_" + side);
                        return;
                    }

                    // The empty-hand check comes before any card is chosen, so even a card passed
                    // in is not placed. applyPenalty runs when canDiscard is set, advanceTurn
                    // otherwise.
                    if (hand.size() == 0) {
                        if (canDiscard)
                            AutoPlayer.super.applyPenalty();
                        else
                            AutoPlayer.super.advanceTurn();
                        return;
                    }

                    TileView card = remote;
                    if (remote == null) {

                        if (side == 1) {
                            animating = false;
                            return;
                        }

                        // A negative index from findAddTile ends adding with advanceTurn. Before
                        // that, playNo sounds only if busy was set, after a 200 ms pause, and busy
                        // is cleared so the sound plays once.
                        final int index = DurakUtils.analyzer.findAddTile(side);
                        if (index < 0) {
                            if (busy) {
                                try {
                                    sleep(200);
                                } catch (Throwable th) {
                                }
                                busy = false;
                                ((MainActivity) getContext()).playNo(hand.male);
                                try {
                                    sleep(500);
                                } catch (Throwable th) {
                                }
                            }
                            AutoPlayer.super.advanceTurn();
                            return;
                        }
                        card = hand.getCard(index);
                        if (card == null) {
                            DurakUtils.reportError("gaad", "cr_0");
                        }
                        DurakUtils.lastMessage = "add__cHa_" + side + "_cVa_" + card.getIndex() + "__";
                    }
                    if (card == null) {
                        animating = false;
                        return;
                    }

                    // moved makes playAdd sound once for a computer seat and then clears both
                    // moved and busy. A later playNo in this method is skipped until busy is set
                    // again, which canPlayCard does when its side equals getFirst.
                    if (side != 1 && moved) {
                        moved = false;
                        busy = false;
                        ((MainActivity) getContext()).playAdd(hand.male);
                        try {
                            sleep(1000);
                        } catch (Throwable th) {
                        }
                    }

                    myTurn = false;
                    if (!hand.removeCard(card))
                        DurakUtils.logInfo("gaad", DurakUtils.lastMessage + "gHa_" + side + "_gVa_" + card.getIndex());
                    // A failed placement stops here before throwsLeft is decremented.
                    if (!placeCardOnSlot(side, card, -1)) {
                        DurakUtils.reportError("gaad", "tt");
                        return;
                    }

                    // Each placed card uses up one unit of throwsLeft. Starting from 3, the third
                    // card ends the round, and a value already at 0 or below ends it after one
                    // card.
                    if (--DurakUtils.throwsLeft <= 0)
                    {
                        AutoPlayer.this.endRound();
                        return;
                    }
                    animating = false;
                    // With throwsLeft still above zero, the same side adds again through
                    // canDrawCard.
                    canDrawCard(null);
                } catch (Throwable th) {
                    DurakUtils.logException("ga_ad", th);
                }
            }

        }.start();

        return false;
    }

    /**
     * Places a given card for getDefender on the slot the superclass reports, then calls
     * resolveTurn. Unlike the can* methods it runs on the caller's thread, and seats above 1 block
     * that thread for 600 ms first. A null card or missing hand is reported and ends the call
     * before anything moves. Every path returns -1, including a successful placement.
     */
    @Override
    protected int findFreeSlot(TileView remote) {
        try {

            final int side = DurakUtils.getDefender();
            if (1 < side) {
                try {
                    Thread.sleep(600);
                } catch (Throwable th) {
                }
            }

            if (remote == null) {
                DurakUtils.reportError("gap", "c_0");
                return -1;
            }
            HandLayout ha = DurakUtils.getHand(side);
            if (ha == null) {
                DurakUtils.reportError("gap", "ha_" + side);
                return -1;
            }

            // The superclass is asked with null, so it picks the slot without seeing the card. A
            // negative index is only logged.
            int ind = AutoPlayer.super.findFreeSlot(null);
            if (ind < 0) {
                DurakUtils.logInfo("gap", "ind");
                return -1;
            }
            DurakUtils.lastMessage = "per__cHa_" + side + "_cVa_" + remote.getIndex() + "__";
            myTurn = false;
            if (!ha.removeCard(remote))
                DurakUtils.logInfo("gap", DurakUtils.lastMessage + "gHa_" + side + "_gVa_" + remote.getIndex());
            if (!placeCardOnSlot(side, remote, ind)) {
                DurakUtils.reportError("gap", "tt");
                return -1;
            }
            // Seat 1 gets no playTransfer sound. For other seats the sound carries the card's rank
            // after a 200 ms pause.
            if (side != 1 && ha != null) {
                try {
                    Thread.sleep(200);
                } catch (Throwable th) {
                }
                ((MainActivity) getContext()).playTransfer(ha.male, HandAnalyzer.rankOf(remote.getIndex()));
            }
            // resolveTurn runs only after the card is placed; every failure above returns before
            // reaching it.
            resolveTurn();

        } catch (Throwable th) {
            DurakUtils.logException("gap", th);
        }
        return -1;
    }

    /**
     * Acts only when getMyHand is 1. Returns false while dealing, and also while hand1
     * still holds cards and input is not disabled.
     */
    @Override
    protected boolean isInputBlocked() {

        if (1 != DurakUtils.getMyHand()) {
            return false;
        }

        if (dealing)
            return false;

        if (0 < DurakUtils.hand1.size() && !inputDisabled)
            return false;

        // Past the three early returns, seat 1's hand is empty or input is disabled. An available
        // upgrade shows its dialog and blocks input without scheduling a new deal.
        if (DurakUtils.upgradeAvailable) {
            showUpgradeDialog();
            return true;
        }

        AutoPlayer.super.animateCollect();
        // dealing is set at once, so every call within the next 1500 ms returns false at the
        // dealing check and only one reload is scheduled.
        dealing = true;
        inputDisabled = true;
        myTurn = false;
        // The reload is posted to the main looper after 1500 ms, so loadGame runs on the UI
        // thread. A throw from buildDeckCode or loadGame is logged under "gatn".
        new Handler(getContext().getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    AutoPlayer.this.loadGame(DurakUtils.buildDeckCode());
                } catch (Throwable th) {
                    DurakUtils.logDebug("gatn", th);
                }
            }
        }, 1500);
        return true;
    }

}

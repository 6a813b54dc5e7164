/*
 * Builds the four-seat table as seen from seat 4, places dealt cards, and lays out the seat views
 * around the table. All of its state is in DurakUtils static fields, which the other seat classes
 * share. The constructor seats the underscore-separated entries and turns the two side views.
 * moveTopCardToHand takes the first card of the deck, works out where the target hand grows, and
 * animates the card there. layoutCards arranges each hand in play and pins its view: seat 4 at the
 * bottom, 1 on the left, 2 at the top and 3 on the right.
 */
package chi.gb.dn.discovery;

import android.content.Context;

import ads.overlay.DurakUtils;
import ads.overlay.HandLayout;
import ads.overlay.TileView;

public class SlotFour extends GameLink {
    public SlotFour(Context context, int path, String data) {
        super(context, path, 4);
        try {


            // Entry i goes to seat i+1. String.split drops trailing empty parts, so "a_b_c" and
            // "a_b_c_" both give three parts, and seat 4 is then seated with an empty string.
            String seats[] = data.split("_");
            // reportError does not end the constructor. With fewer than three parts, the seats[]
            // reads below throw, and the catch at the end logs that.
            if (seats.length < 3)
                DurakUtils.reportError("GaO4_", "arr_" + seats.length);

            // Seating starts at this class's own seat (4) and goes on 1, 2, 3. The other seat
            // classes do the same from their own number.
            DurakUtils.seatPlayer(this, 4, seats.length >= 4 ? seats[3] : "");
            DurakUtils.seatPlayer(this, 1, seats[0]);
            DurakUtils.seatPlayer(this, 2, seats[1]);
            DurakUtils.seatPlayer(this, 3, seats[2]);

            // The bottom seat's view gets no avatar image. The length check also skips this step
            // when data had no fourth entry.
            if (DurakUtils.hand4.inPlay && seats.length >= 4 && slotView4 !=null)
                slotView4.setAvatar(null, 0);

            // The view turns 90 degrees around its top-left corner, and its avatar gets 270, so
            // the two turns add up to a full circle.
            if (DurakUtils.hand1.inPlay && slotView1 !=null) {
                slotView1.setPivotX(0);
                slotView1.setPivotY(0);
                slotView1.setRotation(90);

                slotView1.setAvatar(DurakUtils.hand1.male ? DurakUtils.maleAvatar: DurakUtils.femaleAvatar
                        , 270);
            }


            if (DurakUtils.hand2.inPlay && slotView2 !=null) {
                slotView2.alignTop();
                slotView2.setAvatar(DurakUtils.hand2.male ? DurakUtils.maleAvatar: DurakUtils.femaleAvatar, 0);
            }




            // Seat 3 mirrors seat 1: the view turns 270 degrees and its avatar gets 90.
            if (DurakUtils.hand3.inPlay && slotView3 !=null) {
                slotView3.setPivotX(0);
                slotView3.setPivotY(0);
                slotView3.setRotation(270);
                slotView3.setAvatar(DurakUtils.hand3.male ? DurakUtils.maleAvatar: DurakUtils.femaleAvatar
                        , 90);
            }


        } catch (Throwable e) {
            DurakUtils.logException("GaO4_",e);
        }
    }

    /**
     * Deals the deck's first card to seat playerIndex and animates it to that hand's next spot. It
     * does nothing when the index is outside 1 to 4, the deck is empty, the seat is not in play,
     * or the hand already holds six cards, so drawing only tops a hand up to six.
     */
    @Override
    protected void moveTopCardToHand(int playerIndex) {
        try {
            if (playerIndex < 1 || playerIndex > 4) {
                DurakUtils.reportError( "g4_Gc", "who_" + playerIndex);
                return;
            }
            if (DurakUtils.deck.size() == 0)
                return;
            // The local cardWidth is the step between cards, a fortieth of the board's shorter
            // side. It is not DurakUtils.cardWidth, which is used for centring. A board of 800 by
            // 480 gives 480 / 40 = 12. Horizontal seats keep a rotation of -180 with no second
            // turn.
            float xc, yc, cardWidth = Math.min(DurakUtils.boardWidth, DurakUtils.boardHeight) / 40f, rotation = -180, rotation2 = 0;


            switch (playerIndex) {
                case 4:
                    if (!DurakUtils.hand4.inPlay) return;
                    // The six-card check runs before the deck is touched. size() is read before
                    // addCard, so an empty hand gives -1 steps, and the first card lands one step
                    // before the centre.
                    if (DurakUtils.hand4.size() >= 6) return;
                    // Seats 4 and 2 are horizontal and centred, with x advancing one step per
                    // card. For example, boardWidth 800, cardWidth 60 and two cards give 382.
                    xc = (int) ((DurakUtils.boardWidth - DurakUtils.cardWidth) / 2 + (DurakUtils.hand4.size() - 1) * cardWidth);
                    yc = DurakUtils.hand4.originY;
                    break;
                // On the side seats, x sits just past the avatar. y starts half a card above the
                // middle, less avatarSize, and steps down per card. For example, height 480,
                // cardWidth 60, avatarSize 40 and two cards give 210 - 40 + 12 = 182.
                case 1:
                    if (!DurakUtils.hand1.inPlay) return;

                    if (DurakUtils.hand1.size() >= 6) return;
                    xc = DurakUtils.hand1.originX + DurakUtils.avatarSize;
                    yc = (int) ((DurakUtils.boardHeight - DurakUtils.cardWidth) / 2 - DurakUtils.avatarSize + (DurakUtils.hand1.size() - 1) * cardWidth);
                    rotation = 180;
                    rotation2 = -90;
                    break;

                case 2:
                    if (!DurakUtils.hand2.inPlay) return;

                    if (DurakUtils.hand2.size() >= 6) return;
                    xc = (int) ((DurakUtils.boardWidth - DurakUtils.cardWidth) / 2 + (DurakUtils.hand2.size() - 1) * cardWidth);
                    yc = DurakUtils.hand2.originY;
                    break;

                case 3:
                    if (!DurakUtils.hand3.inPlay) return;
                    if (DurakUtils.hand3.size() >= 6) return;
                    xc = DurakUtils.hand3.originX + DurakUtils.avatarSize;
                    yc = (int) ((DurakUtils.boardHeight - DurakUtils.cardWidth) / 2 - DurakUtils.avatarSize + (DurakUtils.hand3.size() - 1) * cardWidth);
                    rotation = 180;
                    rotation2 = -90;
                    break;
                // The range check above means this branch is never reached. It only gives xc and
                // yc a value so that Java's definite-assignment rule accepts their use below.
                default:
                    xc = yc = 0;
                    rotation = 0;
                    break;
            }

            TileView cv = DurakUtils.deck.get(0);
            if (cv == null) {
                DurakUtils.logInfo( "g4_gc", "dG");
                return;
            }

            // The card is removed by object. A failed removal is only logged, and the deal goes
            // on.
            boolean removed = DurakUtils.deck.remove(cv);
            if (!removed)
                DurakUtils.logInfo("g4_gc", "dR");
            // The card that empties the deck is turned face down before it moves.
            if (DurakUtils.deck.size() == 0)
                cv.setFaceUp(false);

            // Each failure point logs its own short code (dG, dR, hn, hI), so the log shows which
            // step went wrong.
            HandLayout hc = DurakUtils.getHand(playerIndex);


            if (hc == null) {
                DurakUtils.logInfo("g4_gc", "hn");
                return;
            }

            removed = hc.addCard(cv);
            if (!removed)
                DurakUtils.logInfo("g4_gc", "hI");


            // The sound flag is true only when the seat equals getMyHand().
            animateCard(cv, xc , yc , rotation, rotation2, DurakUtils.getMyHand() == playerIndex,
                    DurakUtils.tilt, 0);

        } catch (Throwable t) {
            DurakUtils.logException( "g4_Gc", t);
        }

    }
    /**
     * Each hand in play is arranged with its own expanded flag. Its view is then placed relative
     * to the table edges and board size held in DurakUtils.
     */
    @Override
    protected void layoutCards() {
        try {
            // The base layout runs first. Then each locked hand is arranged and its avatar placed,
            // and bringDialogsToFront runs only after every position is set.
            super.layoutCards();

            if (DurakUtils.hand4.inPlay) {
                DurakUtils.hand4.arrange(DurakUtils.hand4.expanded);
                // The bottom view sits two text sizes left of the board centre. Its y leaves half
                // a text size plus a photo height above tableBottom.
                if (slotView4 !=null) {
                    slotView4.setX(DurakUtils.boardWidth / 2f - DurakUtils.textSize*2);
                    slotView4.setY(DurakUtils.tableBottom -DurakUtils.textSize/2f - DurakUtils.photoSize );
                }
            }

            if (DurakUtils.hand1.inPlay) {
                DurakUtils.hand1.arrange(DurakUtils.hand1.expanded);
                // This view was turned 90 degrees clockwise around its top-left corner, so it
                // extends to the left of its X. Adding photoSize keeps it inside tableLeft.
                if (slotView1 !=null) {
                    slotView1.setX(DurakUtils.tableLeft + DurakUtils.textSize / 2f + DurakUtils.photoSize  );
                    slotView1.setY( DurakUtils.boardHeight/2f - DurakUtils.photoSize );
                }
            }

            if (DurakUtils.hand2.inPlay) {
                DurakUtils.hand2.arrange(DurakUtils.hand2.expanded);
                // The top view is unrotated, so it is centred by moving one photo size left and
                // sits half a text size below tableTop.
                if (slotView2 !=null) {
                    slotView2.setX(DurakUtils.boardWidth / 2f - DurakUtils.photoSize  );
                    slotView2.setY( DurakUtils.tableTop+DurakUtils.textSize/2f  );
                }
            }


            if (DurakUtils.hand3.inPlay) {
                DurakUtils.hand3.arrange(DurakUtils.hand3.expanded);
                // Turned 270 degrees around its top-left corner, this view extends up and to the
                // right of its origin. That is why x backs off by photoSize from tableRight and y
                // starts photoSize below the middle.
                if (slotView3 !=null) {
                    slotView3.setX(DurakUtils.tableRight - DurakUtils.textSize/2f - DurakUtils.photoSize  );
                    slotView3.setY( DurakUtils.boardHeight/2f + DurakUtils.photoSize  );
                }
            }

            bringDialogsToFront();
        } catch (Throwable t) {
            DurakUtils.logException("GaO4_OR", t);
        }
    }

}

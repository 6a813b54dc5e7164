/*
 * Runs the table of a multi-seat card game on Android: a RelativeLayout holds all 36 card views,
 * two icon buttons and up to five overlay dialogs, and places them from geometry and game state
 * kept as statics in DurakUtils. Touches on the table start worker threads (advanceTurn,
 * triggerMove, pickUpDiscard), and loadGame starts a dealing thread; these steps block with
 * Thread.sleep and post each view change to the main looper through a Handler. A move updates the
 * first, attacker, defender and taker seats, then either refreshes the turn flags through
 * canPlayCard, canDrawCard or canPickUp, or closes the bout through finishTurn or endRound, both
 * of which go on to dealHands. dealHands refills hands to six and calls endTurn, which rotates the
 * seats for the next bout, while resolveRound decides when the game is over. endTurn, finishTurn
 * and each move method return at once while inputDisabled is set, so setting it stops the running
 * sequence.
 */
package ads.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.Toast;

import chi.gb.dn.advice.HandAnalyzer;
import chi.gb.dn.advice.MainMenuView;
import chi.gb.dn.discovery.BluetoothPeer;
import chi.gb.dn.discovery.GameLink;
import chi.gb.dn.discovery.LanGameHost;
import chi.gb.dn.discovery.SocketPeer;
import app.ads.view.AdItemView;
import app.ads.view.ChatPanel;
import app.ads.view.ConfirmView;
import app.ads.view.MainMenuPanel;
import app.ads.view.MenuScreen;
import app.ads.view.OverlayPanel;
import app.ads.view.ScoreView;
import app.widgets.IconButton;
import app.widgets.ItemRow;
import app.widgets.Strings;

/**
 * Card table view: lays out and animates the deck, the table cards,
 * the hands and the dialogs shown over the table.
 */
public class CardTableView extends RelativeLayout
{
	/**
	 * Gate for play: the constructor starts with it set, loadGame clears it, resolveRound clears
	 * it once the deck is empty and sets it at game end, and showModeDialog, applyPenalty and
	 * onReset set it. onTouchEvent, the can* checks and each turn step return at once while it is
	 * true.
	 */
	public boolean inputDisabled;
	/**
	 * True when the local seat may act; canPlayCard and canDrawCard set it for the attacker seat,
	 * canPickUp for the defender seat, and onTouchEvent ignores touches while it is false.
	 */
	public boolean myTurn;
	/**
	 * Set by loadGame for a fresh deal and cleared at the end of endTurn; while set, endTurn plays
	 * no go sound.
	 */
	public boolean dealing;
	/**
	 * Set by canPlayCard when the attacker's last two cards open five throws; while set, a short
	 * swipe with throws open starts no advanceTurn.
	 */
	public boolean canDiscard;
	
	/**
	 * Busy marker shared by the UI thread and the worker threads: turn steps set it while cards
	 * move and clear it just before the next turn refresh, and tryLock waits for it to drop.
	 */
	protected boolean animating;
	/**
	 * Set when a defender takes the table cards in pickUpDiscard.
	 */
	protected boolean moved;
	/**
	 * Set when a bout is closing (a short swipe by the first attacker, or pickUpDiscard) and
	 * cleared by endTurn once the next bout is ready; read through isBusy.
	 */
	protected boolean busy;

	public boolean isBusy() {
		return busy;
	}
	/**
	 * Set by endTurn after seats are rotated.
	 */
	protected boolean roundOver;
	
	/**
	 * Chooses which deck point deckX and deckY return: false for the corner beside the table, true
	 * for the centre used while dealing; only animateDeal changes it.
	 */
	private boolean mirrored;
	
	/**
	 * Top-left corners of the 12 table slots in pairs: each even index takes a played card and the
	 * following odd index sits a third of a cell lower and to the right, so the covering card
	 * overlaps it. layoutSlots rebuilds them and pickUpDiscard overwrites the unused tail.
	 */
	private final PointF[] slotPositions;
	
	/**
	 * Reused by onDraw as the background destination, so no Rect is allocated per frame.
	 */
	private final Rect drawBounds;
		
	/**
	 * Options and chat buttons, placed by onLayout at the right edge.
	 */
	private IconButton optsButton;
	private IconButton chatButton;
	
	/**
	 * Seat labels for hands 1 to 4; updateIndicators puts the trump icon on the first player's
	 * label and layoutCards positions them. Nothing in this class assigns them, and every use
	 * checks for null.
	 */
	public ItemRow slotView1;
	public ItemRow slotView2;
	public ItemRow slotView3;
	public ItemRow slotView4;
		
	/**
	 * Overlay dialogs, each non-null while shown. The show methods return early when their field
	 * is set; openChat and showSettingsDialog share settingsDialog, showModeDialog and
	 * showAboutDialog share modeDialog, so each field holds at most one dialog.
	 */
	public OverlayPanel settingsDialog;
	public OverlayPanel modeDialog;
	public OverlayPanel statsDialog;
	public OverlayPanel adDialog;
	public OverlayPanel knockDialog;
		
	/**
	 * mode becomes DurakUtils.deviceKind (resolveRound logs 1 as Bluetooth, 2 as Online, other
	 * network values as WiFi) and mycol is the local seat 1 to 4. The shared piles are emptied and
	 * every card view is moved onto this table; a seat outside 1..4 leaves only the background and
	 * slot points set up.
	 */
	public CardTableView(Context context, int mode, int mycol)
	{
		super(context);
		
		this.inputDisabled = true;
		this.myTurn = false;
		this.dealing = false;
		this.canDiscard = false;
		
		this.animating = false;
		this.moved = false;
		this.busy = false;
		this.roundOver = false;
				
		this.mirrored = false;
		this.slotPositions = new PointF[12];
		
		this.drawBounds = new Rect();
				
		this.optsButton = null;
		this.chatButton = null;
		
		this.slotView1 = null;
		this.slotView2 = null;
		this.slotView3 = null;
		this.slotView4 = null;
		
		this.settingsDialog = null;
		this.modeDialog = null;
		this.statsDialog = null;
		this.adDialog = null;
		this.knockDialog = null;

		try {
			setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// Opaque green shown where onDraw has no background bitmap to draw.
			setBackgroundColor(0xFF006000);
			
			int i = 0;
			// Slot points must exist before any layout, since layoutSlots only writes into them.
			for (i = 0; i < 12; i++) {
				slotPositions[i] = new PointF();
			}

			// With no valid seat the view gets no buttons and no cards.
			if (mycol <= 0 || mycol >= 5) return;
			
			// Values outside 0..3 fall back to 0, the kind that resolveRound scores per aiLevel.
			DurakUtils.deviceKind = mode;
			if (DurakUtils.deviceKind < 0 || DurakUtils.deviceKind > 3) {
				DurakUtils.deviceKind = 0;
			}
			
			// These piles are static in DurakUtils and keep cards from any earlier table, so they
			// are emptied before the cards are reattached.
			DurakUtils.deck.clear();
			DurakUtils.tableCards.clear();
			DurakUtils.hand1.clear();
			DurakUtils.hand2.clear();
			DurakUtils.hand3.clear();
			DurakUtils.hand4.clear();
			
			if (!DurakUtils.setMyHand(mycol)) {
				DurakUtils.logInfo("g", "pl_" + mycol);
			}
			
			// Both buttons are added before the cards, so the cards come later in child order and
			// draw above them.
			optsButton = new IconButton(context, R.drawable.but_opts);
			addView(optsButton);
			
			chatButton = new IconButton(context, R.drawable.but_chat);
			addView(chatButton);
			
			// attach every card view to the table
			for (i = 0; i < 36; i++) {
				try {
					if (DurakUtils.cards[i] == null) {
						DurakUtils.reportError("g", "c_" + i + "_null");
						return;
					}
					
					// A card view may still belong to an earlier table; a view can have only one
					// parent, so it is detached before addView.
					ViewParent parent = DurakUtils.cards[i].getParent();
					if (parent != null) {
						((ViewGroup)parent).removeView(DurakUtils.cards[i]);
					}
					
					// A card without a bitmap stops the loop, so this card and all later ones stay
					// off the table.
					if (DurakUtils.cards[i].bitmap == null) {
						DurakUtils.reportError("g", "c_" + i + "_bmp_null");
						return;
					}

					addView(DurakUtils.cards[i]);
				} catch (Throwable e) {
					DurakUtils.logException("g2", e);
					return;
				}
			}
		}
		catch (Throwable e) {
			DurakUtils.logException("g", e);
		}
	}


	/**
	 * Finishes a bout after dealing: rotates seats with computeNextSeats, shows the local hand
	 * face up, rearranges each hand in play, moves the deck back to its corner, marks the first
	 * player and hands control to the new attacker. Runs on a worker thread because it sleeps.
	 */
	private void endTurn()
	{
		try {
			if (inputDisabled) return;
			
			computeNextSeats();
		
			// Only seats in play are touched; arrange lays the hand out before the expansion flag
			// below is forced.
			if (DurakUtils.hand1.inPlay) {
				if (1 == DurakUtils.getMyHand()) {
					for (int i = 0; i < DurakUtils.hand1.size(); i++) {
						DurakUtils.hand1.getCard(i).setFaceUp(true);
					}
				}
				DurakUtils.hand1.arrange();
				if (1 != DurakUtils.getAttacker() && 1 != DurakUtils.getDefender()) {
					// Setting the field without arrange makes syncHandFlags below see a
					// mismatch for a hand that is neither attacker nor defender. It then calls
					// arrange(false), so the collapse is applied even if the hand was already
					// marked collapsed.
					DurakUtils.hand1.expanded = true;
				}
			}
			
			if (DurakUtils.hand2.inPlay) {
				if (2 == DurakUtils.getMyHand()) {
					for (int i = 0; i < DurakUtils.hand2.size(); i++) {
						DurakUtils.hand2.getCard(i).setFaceUp(true);
					}
				}
				DurakUtils.hand2.arrange();
				if (2 != DurakUtils.getAttacker() && 2 != DurakUtils.getDefender()) {
					DurakUtils.hand2.expanded = true;
				}
			}
			
			if (DurakUtils.hand3.inPlay) {
				if (3 == DurakUtils.getMyHand()) {
					for (int i = 0; i < DurakUtils.hand3.size(); i++) {
						DurakUtils.hand3.getCard(i).setFaceUp(true);
					}
				}
				DurakUtils.hand3.arrange();
				if (3 != DurakUtils.getAttacker() && 3 != DurakUtils.getDefender()) {
					DurakUtils.hand3.expanded = true;
				}
			}
			
			if (DurakUtils.hand4.inPlay) {
				if (4 == DurakUtils.getMyHand()) {
					for (int i = 0; i < DurakUtils.hand4.size(); i++) {
						DurakUtils.hand4.getCard(i).setFaceUp(true);
					}
				}
				DurakUtils.hand4.arrange();
				if (4 != DurakUtils.getAttacker() && 4 != DurakUtils.getDefender()) {
					DurakUtils.hand4.expanded = true;
				}
			}
			
			// false sends the deck back to the corner point from deckX and deckY.
			animateDeal(false);
			
			updateIndicators();
					
			busy = false;
			roundOver = true;
			syncHandFlags();
			
			bringDialogsToFront();
			
			// turn
			int turn = DurakUtils.getAttacker();
			if (turn == DurakUtils.getMyHand()) {
				// The go sound plays only when the new attacker is the local seat and still holds
				// cards.
				HandLayout pile = DurakUtils.getHand(turn);
				if (pile != null && pile.size() > 0) {
					try {
						Thread.sleep(300);
					} catch (Throwable e) {}
					
					// with hand 4 in play the sound always plays, otherwise half of the time
					if (!DurakUtils.hand4.inPlay) {
						if ((int) (Math.random() * 2) != 0) { // 1/2
							if (!dealing) {
								((MainActivity)getContext()).playGo();
							}
						}
					}
					else {
						if (!dealing) {
							((MainActivity)getContext()).playGo();
						}
					}
				}
			}
						
			try {
				// This pause runs whether or not a sound played, before dealing and animating are
				// cleared.
				Thread.sleep(600);
			} catch (Throwable e) {}
			
			dealing = false;
			animating = false;
			
			// With a null card, canPlayCard only validates the table and refreshes myTurn for the
			// new attacker.
			canPlayCard(null);
		}
		catch (Throwable e) {
			DurakUtils.logException("gdof", e);
		}
	}
	
	
	/**
	 * Decides, once the deck is empty, whether the game has ended and returns true when it has,
	 * which makes dealHands stop. While the deck still has cards it returns false without touching
	 * any flag. At game end it records statistics, plays the result sound and leaves inputDisabled
	 * set.
	 */
	private boolean resolveRound()
	{
		try {
			if (DurakUtils.deck.size() > 0) {
				return false;
			}
								
			// Cleared first, so only the end checks below can set it again.
			inputDisabled = false;
									
			// Seats 1 and 3 play against seats 2 and 4. Example: hand1 empty, hand3 holding 2
			// cards, hands 2 and 4 empty gives loserHand 3; all four empty ends the game with
			// loserHand unchanged; cards on both sides keep play going.
			if (DurakUtils.teamGame) {
				// check for a partnership result first
				if ((DurakUtils.hand1.size() > 0 || DurakUtils.hand3.size() > 0) &&
						DurakUtils.hand2.size() == 0 && DurakUtils.hand4.size() == 0) {
					if (DurakUtils.hand1.size() > 0) {
						DurakUtils.loserHand = 1;
					}
					else {
						DurakUtils.loserHand = 3;
					}
					
					inputDisabled = true;
				}
				else if ((DurakUtils.hand2.size() > 0 || DurakUtils.hand4.size() > 0) &&
							DurakUtils.hand1.size() == 0 && DurakUtils.hand3.size() == 0) {
					if (DurakUtils.hand2.size() > 0) {
						DurakUtils.loserHand = 2;
					}
					else {
						DurakUtils.loserHand = 4;
					}
					
					inputDisabled = true;
				}
				else if (DurakUtils.hand1.size() == 0 && DurakUtils.hand2.size() == 0 &&
						DurakUtils.hand3.size() == 0 && DurakUtils.hand4.size() == 0) {
					inputDisabled = true;
				}
			}
			else {
				// count the hands that still hold cards
				
				int af = 0;
				
				// loserHand ends as the highest-numbered seat still holding cards, even when play
				// continues. Example: hands 2 and 4 hold cards, so af is 2, play goes on and
				// loserHand is 4.
				if (DurakUtils.hand1.inPlay) {
					if (DurakUtils.hand1.size() > 0) {
						DurakUtils.loserHand = 1;
						af++;
					}
				}
				
				if (DurakUtils.hand2.inPlay) {
					if (DurakUtils.hand2.size() > 0) {
						DurakUtils.loserHand = 2;
						af++;
					}
				}
				
				if (DurakUtils.hand3.inPlay) {
					if (DurakUtils.hand3.size() > 0) {
						DurakUtils.loserHand = 3;
						af++;
					}
				}
				
				if (DurakUtils.hand4.inPlay) {
					if (DurakUtils.hand4.size() > 0) {
						DurakUtils.loserHand = 4;
						af++;
					}
				}
				
				inputDisabled = af < 2; // keep playing, if 2 or more hands remain
			}
			
			if (inputDisabled) {
				// determine winner
				myTurn = true;
				// animating is cleared so a waiting tryLock call does not hang on the finished
				// game.
				animating = false;
				
				int me = DurakUtils.getMyHand();
				HandLayout pile = DurakUtils.getHand(me);
				// A missing local hand ends the game without scoring.
				if (pile == null) {
					DurakUtils.logInfo("ggo", "h_" + me);
					return true;
				}
								
				boolean won = false;
				
				// A team win needs both the local hand and its partner (1 with 3, 2 with 4) empty;
				// a single game needs only the local hand empty.
				if (DurakUtils.teamGame) {
					HandLayout pile2 = null;
					
					switch (me) {
					case 1:
						pile2 = DurakUtils.getHand(3);
						break;
					case 2:
						pile2 = DurakUtils.getHand(4);
						break;
					case 3:
						pile2 = DurakUtils.getHand(1);
						break;
					case 4:
						pile2 = DurakUtils.getHand(2);
						break;
					}
					
					if (pile2 != null && pile.size() == 0 && pile2.size() == 0) {
						won = true;
					}
				}
				else {
					if (pile.size() == 0) won = true;
				}
				
				// deviceKind 0 counts into per1..per3 for the transfer variant or cla1..cla3
				// otherwise, chosen by aiLevel; an aiLevel outside 1..3 counts nothing. Network
				// kinds count into perM or claM.
				if (DurakUtils.deviceKind == 0) {
					if (DurakUtils.transferVariant) {
						switch (DurakUtils.aiLevel) {
						case 1:
							MainActivity.per1Games++;
							if (won) {
								MainActivity.per1Wins++;
							}
							break;
						case 2:
							MainActivity.per2Games++;
							if (won) {
								MainActivity.per2Wins++;
							}
							break;
						case 3:
							MainActivity.per3Games++;
							if (won) {
								MainActivity.per3Wins++;
							}
							break;
						}
					}
					else {
						switch (DurakUtils.aiLevel) {
						case 1:
							MainActivity.cla1Games++;
							if (won) {
								MainActivity.cla1Wins++;
							}
							break;
						case 2:
							MainActivity.cla2Games++;
							if (won) {
								MainActivity.cla2Wins++;
							}
							break;
						case 3:
							MainActivity.cla3Games++;
							if (won) {
								MainActivity.cla3Wins++;
							}
							break;
						}
					}
				}
				else {
					// network game
					if (1 == me) {
						// Only seat 1 logs the end. The player count follows the seats in play:
						// hand2 in play gives 4pl, else hand4 in play gives 3pl, else 2pl.
						String hid = "4pl";
						if (DurakUtils.hand2.inPlay) {
							hid = "4pl";
						}
						else if (DurakUtils.hand4.inPlay) {
							hid = "3pl";
						}
						else {
							hid = "2pl";
						}
						
						if (1 == DurakUtils.deviceKind) {
							DurakUtils.sendLog("over__", "Android", "Bluetooth_" + hid);
						}
						else if (2 == DurakUtils.deviceKind) {
							DurakUtils.sendLog("over__", "Android", "Online_" + hid);
						}
						else {
							DurakUtils.sendLog("over__", "Android", "WiFi_" + hid);
						}
						
						// Online games also broadcast the result with the first character of hid,
						// the player-count digit.
						if (2 == DurakUtils.deviceKind && 1 == DurakUtils.getMyHand()) {
							GameLink.broadcastText(false, "over_" + hid.charAt(0));
						}
					}
					
					if (DurakUtils.transferVariant) {
						MainActivity.perMGames++;
						if (won) {
							MainActivity.perMWins++;
						}
					}
					else {
						MainActivity.claMGames++;
						if (won) {
							MainActivity.claMWins++;
						}
					}
				}
										
				((MainActivity)getContext()).playWinLose(won);
				DurakUtils.incrementCounter(29, 1); // counter
				// A promo fetch follows a win only.
				if (won) {
					AdLoader.fetchPromo();
				}
			}
			
			// true means the game is over; an exception also returns true, so dealHands stops.
			return inputDisabled;
		}
		catch (Throwable e) {
			DurakUtils.logException("ggo", e);
			return true;
		}
	}
	
	
	// reset every card onto the deck
	private void resetSlots()
	{
		// Places all 36 cards at the current deck point, face down, at normal scale and full alpha
		// with no rotation and zone 0, undoing the scale-up, tilt and fade left by play. A null
		// card is logged and skipped.
		int i = 0;
		
		try {
			for (i = 0; i < 36; i++) {
				if (DurakUtils.cards[i] == null) {
					DurakUtils.logInfo("grc", "cN");
					continue;
				}
					
				DurakUtils.cards[i].setX(deckX());
				DurakUtils.cards[i].setY(deckY());
				DurakUtils.cards[i].setScaleX(1.0f);
				DurakUtils.cards[i].setScaleY(1.0f);

				DurakUtils.cards[i].setRotationX(0.0f);
				DurakUtils.cards[i].setRotationY(0.0f);
				DurakUtils.cards[i].setRotation(0.0f);
				DurakUtils.cards[i].setFaceUp(false);
				DurakUtils.cards[i].setAlpha(1.0f);
				DurakUtils.cards[i].setZone(0);
			}
		}
		catch (Throwable e) {
			DurakUtils.logException("grc", e);
		}
	}
	
	
	// take cards from the top of the deck and add to hands, alternating
	private void dealHands(final boolean animate)
	{
		// Refills hands after a bout: stops if resolveRound ends the game, otherwise empties the
		// table list, collapses all hands and deals one card at a time from the deck top, starting
		// at the first player, until every seat in play has six or the deck is empty, then calls
		// endTurn. animate only controls the deck sound.
		try {
			if (resolveRound()) return;
			
			try {
				Thread.sleep(500);
			} catch (Throwable e) {}
						
			// Throws left from an earlier pickup are cancelled before the new bout.
			DurakUtils.throwsLeft = 0;
			
			// The table list is emptied before dealing, so the refresh in endTurn sees an empty
			// table.
			DurakUtils.tableCards.clear();
			
			unlockHand(0);
			
			// determine who still needs cards
			int hands = 0;
			
			if (DurakUtils.hand1.inPlay) {
				if (DurakUtils.hand1.size() < 6) {
					hands++;
				}
			}
			
			if (DurakUtils.hand2.inPlay) {
				if (DurakUtils.hand2.size() < 6) {
					hands++;
				}
			}
			
			if (DurakUtils.hand3.inPlay) {
				if (DurakUtils.hand3.size() < 6) {
					hands++;
				}
			}
			
			if (DurakUtils.hand4.inPlay) {
				if (DurakUtils.hand4.size() < 6) {
					hands++;
				}
			}
			
			// Even with nothing to deal, endTurn still has to rotate the seats.
			if (DurakUtils.deck.size() == 0 || hands == 0) {
				endTurn(); // we're done
				return;
			}
														
			if (animate) {
				((MainActivity)getContext()).playRaw(R.raw.deck);
			}
					
			// Moves the deck to the centre point while cards are dealt.
			animateDeal(true);
			
			try {
				Thread.sleep(600);
			} catch (Throwable e) {}
			
			int i = 0;
			
			boolean over = false;
			
			int handsAdded = 0;
			
			// Each pass deals one card to every seat in play below six, in seat order from the
			// first player. Example with seat 1 out of play, first 2 and hands 2, 3, 4 at 4, 6, 5:
			// pass one gives seats 2 and 4 a card, pass two gives seat 2 its sixth, pass three
			// adds none and ends the loop.
			while (!over && DurakUtils.deck.size() > 0) {
				handsAdded = 0;				
				
				int who = DurakUtils.getFirst();
				// An unset first player starts the deal at seat 1.
				if (who < 1 || who > 4) who = 1;
				
				// alternate hands, dealing 1 card each
				for (i = 0; i < 4; i++, who++) {
					if (who > 4) who = 1;
					if (DurakUtils.deck.size() == 0) {
						break;
					}
					
					HandLayout pile = DurakUtils.getHand(who);
					if (pile == null) {
						DurakUtils.reportError("gd", "h_" + who);
						break;
					}
					
					if (pile.inPlay) {
						if (pile.size() < 6) {
							moveTopCardToHand(who);
							handsAdded++;
							
							try {
								Thread.sleep(300);
							} catch (Throwable e) {}
						}
					}
				}
				
				// A pass that dealt no card means every seat in play is full.
				if (handsAdded == 0) over = true;
			}
				
			// If input was disabled during dealing, for example by onReset or showModeDialog, the
			// bout is left unfinished.
			if (inputDisabled) {
				return;
			}
			
			try {
				Thread.sleep(300);
			} catch (Throwable e) {}
					
			endTurn();
		}
		catch (Throwable e) {
			DurakUtils.logException("gd", e);
		}
	}

	
	// collapse the given hand, or every hand for index 0
	private void unlockHand(int index)
	{
		try {
			// Collapses through arrange(false) only hands that are in play and expanded; an
			// out-of-range index is reported and then matches no branch, so nothing changes.
			if (index < 0 || index > 4) {
				DurakUtils.reportError("gsr", "wh_" + index);
			}
			
			if (0 == index || 1 == index) {
				if (DurakUtils.hand1.inPlay) {
					if (DurakUtils.hand1.expanded) {
						DurakUtils.hand1.arrange(false);
					}
				}
			}
			if (0 == index || 2 == index) {
				if (DurakUtils.hand2.inPlay) {
					if (DurakUtils.hand2.expanded) {
						DurakUtils.hand2.arrange(false);
					}
				}
			}
			if (0 == index || 3 == index) {
				if (DurakUtils.hand3.inPlay) {
					if (DurakUtils.hand3.expanded) {
						DurakUtils.hand3.arrange(false);
					}
				}
			}
			if (0 == index || 4 == index) {
				if (DurakUtils.hand4.inPlay) {
					if (DurakUtils.hand4.expanded) {
						DurakUtils.hand4.arrange(false);
					}
				}
			}
		}
		catch (Throwable e) {
			DurakUtils.logException("gsr", e);
		}
	}

	
	// move the deck cards into their stacked position
	private void animateDeal(final boolean rotate)
	{
		// Runs on the main looper because it starts animators; the calling thread does not wait
		// for it.
		Handler handler = new Handler(getContext().getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				TileView card = null;
				
				try {
					if (inputDisabled) return;
					
					// rotate only chooses the deck point: true for the centre, false for the
					// corner.
					mirrored = rotate; // selects the deck position
					
					int n_cards = DurakUtils.deck.size();
					if (n_cards <= 0) return;
					
					float startX = deckX();
					float startY = deckY();
					
					AnimatorSet anims = new AnimatorSet();
					// The duration is 250 / speed in whole milliseconds, so speed 2 gives 125.
					// speed 0 throws and is only logged.
					anims.setDuration(250 / DurakUtils.speed);
					
					int i = 0;
					for (i = 0; i < n_cards; i++) {
						// Cards step diagonally every three, one deckStep right and two down per
						// group, from a base 0.7 cell left and 0.4 cell above the deck point.
						// Example: cards 0 to 2 sit at the base, cards 3 to 5 one deckStep right
						// and two deckSteps down.
						float x2 = (float)(startX - DurakUtils.cellSize * 0.7 + DurakUtils.deckStep * 1.0f * (i / 3));
						
						float y2 = (float)(startY - DurakUtils.cellSize * 0.4 + DurakUtils.deckStep * 2.0f * (i / 3));
						
						// The last card in the list, the face-up trump from loadGame until it is
						// drawn, lands exactly on the deck point.
						if (i == n_cards - 1) {
							x2 = startX;
							y2 = startY;
						}
						
						card = DurakUtils.deck.get(i);
						if (card != null) {
							try {
								// Each playTogether adds this card's pair to the same set, so all
								// cards move at once; a failure places the card directly.
								anims.playTogether(
									ObjectAnimator.ofFloat(card, "X", card.getX(), x2),
									ObjectAnimator.ofFloat(card, "Y", card.getY(), y2));
							}
							catch (Throwable e) {
								card.setX(x2);
								card.setY(y2);
							}
						}
					}
					
					anims.start();
				}
				catch (Throwable e) {
					DurakUtils.logException("gdon", e);
				}
			}
		});
	}
	
	
	/**
	 * Rotates seats for a new bout in a single game: the next first is the next seat after the old
	 * one, wrapping 4 to 1, that is in play, holds cards and is not the taker; the attacker
	 * becomes that seat, the taker is cleared, and the defender is the next seat after it in play
	 * with cards. A search that finds no candidate keeps the old value. Team games go to
	 * computeNextSeatsAlt.
	 */
	private void computeNextSeats()
	{
		try {
			if (DurakUtils.teamGame) {
				computeNextSeatsAlt();
				return;
			}
			
			int oldNE = DurakUtils.getTaker();
			int oldNW = DurakUtils.getFirst();
			
			// next first player, skipping the taker
			switch (oldNW) {
			// Example: first 3, taker 4 and hand1 holding cards give first 1; with taker 0 and
			// cards in hand4, seat 4 would lead.
			case 1:
				if (DurakUtils.hand2.inPlay && DurakUtils.hand2.size() > 0 && 2 != oldNE) {
					oldNW = 2;
				}
				else if (DurakUtils.hand3.inPlay && DurakUtils.hand3.size() > 0 && 3 != oldNE) {
					oldNW = 3;
				}
				else if (DurakUtils.hand4.inPlay && DurakUtils.hand4.size() > 0 && 4 != oldNE) {
					oldNW = 4;
				}
				break;
			case 2:
				if (DurakUtils.hand3.inPlay && DurakUtils.hand3.size() > 0 && 3 != oldNE) {
					oldNW = 3;
				}
				else if (DurakUtils.hand4.inPlay && DurakUtils.hand4.size() > 0 && 4 != oldNE) {
					oldNW = 4;
				}
				else if (DurakUtils.hand1.inPlay && DurakUtils.hand1.size() > 0 && 1 != oldNE) {
					oldNW = 1;
				}
				break;
			case 3:
				if (DurakUtils.hand4.inPlay && DurakUtils.hand4.size() > 0 && 4 != oldNE) {
					oldNW = 4;
				}
				else if (DurakUtils.hand1.inPlay && DurakUtils.hand1.size() > 0 && 1 != oldNE) {
					oldNW = 1;
				}
				else if (DurakUtils.hand2.inPlay && DurakUtils.hand2.size() > 0 && 2 != oldNE) {
					oldNW = 2;
				}
				break;
			case 4:
				if (DurakUtils.hand1.inPlay && DurakUtils.hand1.size() > 0 && 1 != oldNE) {
					oldNW = 1;
				}
				else if (DurakUtils.hand2.inPlay && DurakUtils.hand2.size() > 0 && 2 != oldNE) {
					oldNW = 2;
				}
				else if (DurakUtils.hand3.inPlay && DurakUtils.hand3.size() > 0 && 3 != oldNE) {
					oldNW = 3;
				}
				break;
			}
			
			if (!DurakUtils.setFirst(oldNW)) {
				DurakUtils.logInfo("gsm", "fi_" + oldNW);
			}
			if (!DurakUtils.setAttacker(oldNW)) {
				DurakUtils.logInfo("gnm", "ho_" + oldNW);
			}
			// The taker is reset to none (0) after it has shaped the new first player.
			if (!DurakUtils.setTaker(0)) {
				DurakUtils.logInfo("gnm", "tks_0");
			}
			
			int oldSE = DurakUtils.getDefender();
			
			// next defender
			switch (DurakUtils.getAttacker()) {
			// The defender search does not skip any taker, which is already cleared. Example:
			// attacker 1, hand2 empty and hand3 holding cards give defender 3.
			case 1:
				if (DurakUtils.hand2.inPlay && DurakUtils.hand2.size() > 0) {
					oldSE = 2;
				}
				else if (DurakUtils.hand3.inPlay && DurakUtils.hand3.size() > 0) {
					oldSE = 3;
				}
				else if (DurakUtils.hand4.inPlay && DurakUtils.hand4.size() > 0) {
					oldSE = 4;
				}
				break;
			case 2:
				if (DurakUtils.hand3.inPlay && DurakUtils.hand3.size() > 0) {
					oldSE = 3;
				}
				else if (DurakUtils.hand4.inPlay && DurakUtils.hand4.size() > 0) {
					oldSE = 4;
				}
				else if (DurakUtils.hand1.inPlay && DurakUtils.hand1.size() > 0) {
					oldSE = 1;
				}
				break;
			case 3:
				if (DurakUtils.hand4.inPlay && DurakUtils.hand4.size() > 0) {
					oldSE = 4;
				}
				else if (DurakUtils.hand1.inPlay && DurakUtils.hand1.size() > 0) {
					oldSE = 1;
				}
				else if (DurakUtils.hand2.inPlay && DurakUtils.hand2.size() > 0) {
					oldSE = 2;
				}
				break;
			case 4:
				if (DurakUtils.hand1.inPlay && DurakUtils.hand1.size() > 0) {
					oldSE = 1;
				}
				else if (DurakUtils.hand2.inPlay && DurakUtils.hand2.size() > 0) {
					oldSE = 2;
				}
				else if (DurakUtils.hand3.inPlay && DurakUtils.hand3.size() > 0) {
					oldSE = 3;
				}
				break;
			}
			
			if (!DurakUtils.setDefender(oldSE)) {
				DurakUtils.logInfo("gsm", "an_" + oldSE);
			}
		}
		catch (Throwable e) {
			DurakUtils.logException("gsm", e);
		}
	}
	
	
	/**
	 * Team version of the seat rotation, with seats 1 and 3 against seats 2 and 4.
	 */
	private void computeNextSeatsAlt()
	{
		try {
			// for 4-player team game
						
			int oldNE = DurakUtils.getTaker();
			int oldNW = DurakUtils.getFirst();
			
			// next first player
			switch (oldNW) {
			// When the taker sits on the other team from the old first, the lead passes to the old
			// first's partner, otherwise to the next seat. Example: first 1 and taker 2 give first
			// 3; first 1 and taker 0 or 3 give first 2.
			case 1:
				if (2 == oldNE || 4 == oldNE) {
					oldNW = 3;
				}
				else {
					oldNW = 2;
				}
				break;
			case 2:
				if (1 == oldNE || 3 == oldNE) {
					oldNW = 4;
				}
				else {
					oldNW = 3;
				}
				break;
			case 3:
				if (2 == oldNE || 4 == oldNE) {
					oldNW = 1;
				}
				else {
					oldNW = 4;
				}
				break;
			case 4:
				if (1 == oldNE || 3 == oldNE) {
					oldNW = 2;
				}
				else {
					oldNW = 1;
				}
				break;
			}
			
			if (!DurakUtils.setFirst(oldNW)) {
				DurakUtils.logInfo("gsm22", "fi_" + oldNW);
			}
			
			int oldSE = DurakUtils.getDefender();
			
			oldNE = DurakUtils.getAttacker();
						
			// The attacker is the new first if its hand holds cards, else its partner; the
			// defender is the next seat if it holds cards, else that seat's partner. A seat not in
			// play leaves the previous value. Example: first 2 with hand2 empty and hand3 holding
			// cards gives attacker 4 and defender 3.
			switch (DurakUtils.getFirst()) {
			case 1:
				if (DurakUtils.hand1.inPlay) {
					if (DurakUtils.hand1.size() > 0) {
						oldNE = 1;
					}
					else {
						oldNE = 3;
					}
				}
				if (DurakUtils.hand2.inPlay) {
					if (DurakUtils.hand2.size() > 0) {
						oldSE = 2;
					}
					else {
						oldSE = 4;
					}
				}
				break;
			case 2:
				if (DurakUtils.hand2.inPlay) {
					if (DurakUtils.hand2.size() > 0) {
						oldNE = 2;
					}
					else {
						oldNE = 4;
					}
				}
				if (DurakUtils.hand3.inPlay) {
					if (DurakUtils.hand3.size() > 0) {
						oldSE = 3;
					}
					else {
						oldSE = 1;
					}
				}
				break;
			case 3:
				if (DurakUtils.hand3.inPlay) {
					if (DurakUtils.hand3.size() > 0) {
						oldNE = 3;
					}
					else {
						oldNE = 1;
					}
				}
				if (DurakUtils.hand4.inPlay) {
					if (DurakUtils.hand4.size() > 0) {
						oldSE = 4;
					}
					else {
						oldSE = 2;
					}
				}
				break;
			case 4:
				if (DurakUtils.hand4.inPlay) {
					if (DurakUtils.hand4.size() > 0) {
						oldNE = 4;
					}
					else {
						oldNE = 2;
					}
				}
				if (DurakUtils.hand1.inPlay) {
					if (DurakUtils.hand1.size() > 0) {
						oldSE = 1;
					}
					else {
						oldSE = 3;
					}
				}
				break;
			}
						
			if (!DurakUtils.setAttacker(oldNE)) {
				DurakUtils.logInfo("gsm22", "ho_" + oldNE);
			}
			if (!DurakUtils.setDefender(oldSE)) {
				DurakUtils.logInfo("gsm22", "an_" + oldSE);
			}
			if (!DurakUtils.setTaker(0)) {
				DurakUtils.logInfo("gsm22", "tks_0");
			}
		}
		catch (Throwable e) {
			DurakUtils.logException("gsm22", e);
		}
	}

	
	// expand only the hands of the attacker and the defender
	private void syncHandFlags()
	{
		try {
			// Example: attacker 2 and defender 3 expand hands 2 and 3 and collapse hands 1 and 4
			// if they were expanded.
			if (DurakUtils.hand1.inPlay) {
				boolean tf = false;
				if (1 == DurakUtils.getAttacker() || 1 == DurakUtils.getDefender()) {					
					tf = true;
				}
				// arrange runs only on a change, so an unchanged hand is not laid out again.
				if (DurakUtils.hand1.expanded != tf) {
					DurakUtils.hand1.arrange(tf);
				}
			}

			if (DurakUtils.hand2.inPlay) {
				boolean tf = false;
				if (2 == DurakUtils.getAttacker() || 2 == DurakUtils.getDefender()) {					
					tf = true;
				}
				if (DurakUtils.hand2.expanded != tf) {
					DurakUtils.hand2.arrange(tf);
				}
			}

			if (DurakUtils.hand3.inPlay) {
				boolean tf = false;
				if (3 == DurakUtils.getAttacker() || 3 == DurakUtils.getDefender()) {					
					tf = true;
				}
				if (DurakUtils.hand3.expanded != tf) {
					DurakUtils.hand3.arrange(tf);
				}
			}

			if (DurakUtils.hand4.inPlay) {
				boolean tf = false;
				if (4 == DurakUtils.getAttacker() || 4 == DurakUtils.getDefender()) {					
					tf = true;
				}
				if (DurakUtils.hand4.expanded != tf) {
					DurakUtils.hand4.arrange(tf);
				}
			}
		}
		catch (Throwable e) {
			DurakUtils.logException("gex", e);
		}
	}
	
		
	/**
	 * Turns every table card face down with a two-stage flip on the main looper: each card turns
	 * edge-on (rotationY 0 to 90), and when that set ends the face is switched and the card turns
	 * back from -90 to 0, so the face changes while it is edge-on. Both callers sleep afterwards
	 * to let it play.
	 */
	private void flipHands()
	{
		Handler handler = new Handler(DurakUtils.gameContext.getContext().getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try {
					AnimatorSet anims = new AnimatorSet();
					anims.setDuration(250 / DurakUtils.speed);
					
					int i = 0;
					// Slots are read by index; empty slots return null and are skipped.
					for (i = 0; i < 12; i++) {
						TileView card = DurakUtils.tableCards.get(i);
						if (card != null) {
							try {
								anims.play(ObjectAnimator.ofFloat(card, "rotationY", 0.0f, 90.0f));
							}
							catch (Throwable e) {
								card.setRotationY(90.0f);
							}
						}
					}
					
					anims.addListener(new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
							try {
								// flip face-down
								AnimatorSet anims = new AnimatorSet();
								anims.setDuration(250 / DurakUtils.speed);
								
								int i = 0;
								for (i = 0; i < 12; i++) {
									TileView card = DurakUtils.tableCards.get(i);
									if (card != null) {
										try {
											card.setFaceUp(false);
											anims.play(ObjectAnimator.ofFloat(card, "rotationY", -90.0f, 0.0f));
										}
										catch (Throwable e) {
											card.setFaceUp(false);
											card.setRotationY(0.0f);
										}
									}
								}
								
								anims.start();
							}
							catch (Throwable e) {}
						}
					});
					
					anims.start();
				}
				catch (Throwable e) {}
			}
		});
	}
	
	
	// show the trump icon on the label of the first player
	private void updateIndicators()
	{
		// The trump icon from suitBitmaps, indexed by the trump suit, marks only the first
		// player's label; every other label of a seat in play is cleared to null, and labels of
		// seats out of play are left as they are.
		Bitmap bmp = null;
		
		if (DurakUtils.hand1.inPlay) {
			if (slotView1 != null) {
				bmp = null;
				if (1 == DurakUtils.getFirst()) {
					bmp = DurakUtils.suitBitmaps[DurakUtils.getTrump()];
				}
				slotView1.setIconBitmap(bmp);
			}
		}
		
		if (DurakUtils.hand2.inPlay) {
			if (slotView2 != null) {
				bmp = null;
				if (2 == DurakUtils.getFirst()) {
					bmp = DurakUtils.suitBitmaps[DurakUtils.getTrump()];
				}
				slotView2.setIconBitmap(bmp);
			}
		}
		
		if (DurakUtils.hand3.inPlay) {
			if (slotView3 != null) {
				bmp = null;
				if (3 == DurakUtils.getFirst()) {
					bmp = DurakUtils.suitBitmaps[DurakUtils.getTrump()];
				}
				slotView3.setIconBitmap(bmp);
			}
		}
		
		if (DurakUtils.hand4.inPlay) {
			if (slotView4 != null) {
				bmp = null;
				if (4 == DurakUtils.getFirst()) {
					bmp = DurakUtils.suitBitmaps[DurakUtils.getTrump()];
				}
				slotView4.setIconBitmap(bmp);
			}
		}
	}
		
	
	private void layoutSlots()
	{
		// Computes the 12 slot points from the board and table bounds. Portrait uses three rows of
		// two pairs, landscape one row of six pairs; in both, the spare room between pairs
		// (gapAny) is capped at half a cell, and each odd slot is its even partner shifted offSlot
		// right and down.
		try {
			float xCenter = DurakUtils.boardWidth / 2.0f;
			// The vertical centre sits half a cell above the board middle.
			float yCenter = (DurakUtils.boardHeight / 2.0f) - (DurakUtils.cellSize / 2.0f);
					
			float gapAny = 0.0f;
			
			// One pair needs a card plus half a cell in each direction.
			float yOff = DurakUtils.cardHeight + (DurakUtils.cellSize / 2.0f);
			float xOff = DurakUtils.cardWidth + (DurakUtils.cellSize / 2.0f);
			
			float offSlot = DurakUtils.cellSize / 3.0f;
			
			if (DurakUtils.boardWidth < DurakUtils.boardHeight) {
				// portrait: three rows of two slot pairs
				
				float vpH = DurakUtils.tableTop + DurakUtils.cellSize / 2.0f + yOff * 3;
				float vpW = DurakUtils.tableLeft + DurakUtils.cellSize / 2.0f + xOff * 2;
				
				// Portrait spare room: horizontal space left after two pair columns split over
				// three gaps, vertical space after three rows split over four; the smaller wins.
				float gapX = (DurakUtils.tableRight - vpW) / 3.0f;
				float gapY = (DurakUtils.tableBottom - vpH) / 4.0f;
			
				gapAny = Math.min(gapX, gapY);
				
				if (gapAny > (DurakUtils.cellSize / 2)) {
					gapAny = DurakUtils.cellSize / 2.0f;
				}
				
				// Rows: slots 0 to 3 centre on yCenter, slots 4 to 7 sit a pair height plus a gap
				// above, slots 8 to 11 the same distance below.
				float yUpper = (float)(yCenter - (yOff * 1.5 + gapAny));
				float yLower = yCenter + (yOff / 2.0f + gapAny);
				
				slotPositions[0].set(xCenter - (xOff + gapAny / 2.0f), yCenter - yOff / 2.0f);
				slotPositions[1].set(slotPositions[0].x + offSlot, slotPositions[0].y + offSlot);
				
				slotPositions[2].set(xCenter + gapAny / 2.0f, yCenter - yOff / 2.0f);
				slotPositions[3].set(slotPositions[2].x + offSlot, slotPositions[2].y + offSlot);
				
				slotPositions[4].set(xCenter - (xOff + gapAny / 2.0f), yUpper);
				slotPositions[5].set(slotPositions[4].x + offSlot, slotPositions[4].y + offSlot);
				
				slotPositions[6].set(xCenter + gapAny / 2.0f, yUpper);
				slotPositions[7].set(slotPositions[6].x + offSlot, slotPositions[6].y + offSlot);
				
				slotPositions[8].set(xCenter - (xOff + gapAny / 2.0f), yLower);
				slotPositions[9].set(slotPositions[8].x + offSlot, slotPositions[8].y + offSlot);
				
				slotPositions[10].set(xCenter + gapAny / 2.0f, yLower);
				slotPositions[11].set(slotPositions[10].x + offSlot, slotPositions[10].y + offSlot);
			}
			else {
				// landscape: one row of six slot pairs
				
				float vpW = DurakUtils.tableLeft + DurakUtils.cellSize / 2.0f + xOff * 6;
				// Landscape spare room after six columns, split over seven gaps. Example with
				// cellSize 60, cardWidth 90, tableLeft 40 and tableRight 1240: xOff is 120, vpW is
				// 40 + 30 + 720 = 790, gapAny is 450 / 7, about 64.3, capped to 30.
				gapAny = (DurakUtils.tableRight - vpW) / 7;
			
				if (gapAny > (DurakUtils.cellSize / 2)) {
					gapAny = DurakUtils.cellSize / 2.0f;
				}
				
				// Pairs spread outward from the centre: 0 and 2 flank it, 4 and 6 come next, 8 and
				// 10 are outermost, all in one row 0.8 pair heights above yCenter.
				slotPositions[0].set(xCenter - (xOff + gapAny / 2.0f), yCenter - yOff * 0.8f);
				slotPositions[1].set(slotPositions[0].x + offSlot, slotPositions[0].y + offSlot);
				
				slotPositions[2].set(gapAny / 2.0f + xCenter, yCenter - yOff * 0.8f);
				slotPositions[3].set(slotPositions[2].x + offSlot, slotPositions[2].y + offSlot);
				
				slotPositions[4].set((float)(xCenter - (2.0f * xOff + 1.5 * gapAny)), yCenter - yOff * 0.8f);
				slotPositions[5].set(slotPositions[4].x + offSlot, slotPositions[4].y + offSlot);
				
				slotPositions[6].set((float)(xCenter + (xOff + 1.5 * gapAny)), yCenter - yOff * 0.8f);
				slotPositions[7].set(slotPositions[6].x + offSlot, slotPositions[6].y + offSlot);
				
				slotPositions[8].set((float)(xCenter - (xOff * 3.0f + gapAny * 2.5)), yCenter - yOff * 0.8f);
				slotPositions[9].set(slotPositions[8].x + offSlot, slotPositions[8].y + offSlot);
				
				slotPositions[10].set((float)(xCenter + (2.0f * xOff + gapAny * 2.5)), yCenter - yOff * 0.8f);
				slotPositions[11].set(slotPositions[10].x + offSlot, slotPositions[10].y + offSlot);
			}
		}
		catch (Throwable e) {
			DurakUtils.logDebug("gsps", e);
		}
	}
	
	
	private float deckX()
	{
		// Deck x: one card width left of the table edge when not mirrored, or centred for a card
		// plus half a cell when mirrored. Example: boardWidth 720, cardWidth 90 and cellSize 60
		// give (720 - 90) / 2 + 30 = 345 when mirrored.
		float x = DurakUtils.tableLeft - DurakUtils.cardWidth;

		if (mirrored) {
			x = (DurakUtils.boardWidth - DurakUtils.cardWidth) / 2.0f + DurakUtils.cellSize / 2.0f;
		}
		
		return x;
	}
	
	
	private float deckY()
	{
		// Deck y: one card height above the table top, or the table's vertical middle for a card
		// plus half a cell when mirrored. Example: tableTop 40, tableBottom 1160, cardHeight 120
		// and cellSize 60 give 40 + 500 + 30 = 570 when mirrored.
		float y = DurakUtils.tableTop - DurakUtils.cardHeight;
		
		if (mirrored) {
			y = DurakUtils.tableTop + (DurakUtils.tableBottom - DurakUtils.tableTop - DurakUtils.cardHeight) / 2 + DurakUtils.cellSize / 2;
		}
		
		return y;
	}
	
	
	// The table is left: every move hook refuses from here on, so the computer's threads end.
	public void onReset()
	{
		inputDisabled = true;
	}
	
	
	public void showKnockDialog(final char knockerId, final String displayName)
	{
		// Posts to the main looper: creates the knock confirmation for knockerId and displayName,
		// slides it in and plays the knock sound. A knock while one is shown is ignored.
		Handler handler = new Handler(getContext().getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{				
				try {
					if (knockDialog != null) return;
					
					knockDialog = new ConfirmView(knockerId, displayName);
					knockDialog.animateSlide(true);
					((MainActivity)getContext()).playRaw(R.raw.knock);
				}
				catch (Throwable e) {
					DurakUtils.logDebug("goi", e);
				}
			}
		});
	}
	
	
	protected void finishTurn(int vHand)
	{
		// Closes a bout that came back to the first player with no pickup: collapses the
		// attacker's hand, may play the beaten sound, flips the table cards face down, fades them
		// out and removes them from the table list, then refills hands through dealHands(false).
		// vHand is the seat that passed last. Runs on a worker thread.
		try {
			if (inputDisabled) return;
			
			myTurn = false;
			
			try {
				Thread.sleep(800);
			} catch (Throwable e) {}
			
			// Marks the table busy for the whole close; endTurn clears it once the next bout is
			// set up.
			animating = true;
						
			unlockHand(DurakUtils.getAttacker());
			
			// The beaten sound needs a non-local vHand, and both that hand and the defender still
			// holding cards. isMale picks the voice by seat.
			if (vHand != DurakUtils.getMyHand()) {
				HandLayout pile1 = DurakUtils.getHand(vHand);
				if (pile1 != null) {
					if (pile1.size() > 0) {
						HandLayout pile2 = DurakUtils.getHand(DurakUtils.getDefender());
						if (pile2 != null && pile2.size() > 0) {
							try {
								Thread.sleep(300);
							} catch (Throwable e) {}
							
							((MainActivity)this.getContext()).playBeaten(DurakUtils.isMale(vHand));
							
							try {
								Thread.sleep(500);
							} catch (Throwable e) {}
						}
					}
				}
			}
			
			try {
				Thread.sleep(300);
			} catch (Throwable e) {}
						
			// The following 600 ms sleep spans both 250 ms flip stages at speed 1.
			flipHands();
			
			try {
				Thread.sleep(600);
			} catch (Throwable e) {}
		
			// remove the table cards and fade them out
			Handler handler = new Handler(getContext().getMainLooper());
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try {
						// fade all cards
						int i = 0;
						
						AnimatorSet anims = new AnimatorSet();
						anims.setDuration(250 / DurakUtils.speed);
						// Walks slots from 11 down, taking each card out of the table list and
						// fading it to alpha 0; animateCollect later skips these cards because
						// their alpha is below 1.
						for (i = 11; i >= 0; i--) {
							TileView card = DurakUtils.tableCards.get(i);
							if (card != null) {
								if (!DurakUtils.tableCards.remove(card)) {
									DurakUtils.logInfo("go", "tR");
								}
								
								try {
									anims.play(ObjectAnimator.ofFloat(card, "alpha", 1.0f, 0.0f));
								}
								catch (Throwable e) {
									card.setVisibility(INVISIBLE);
								}
							}
						}
						
						anims.start();
					}
					catch (Throwable e) {}
				}
			});
			
			try {
				Thread.sleep(300);
			} catch (Throwable e) {}
						
			// Deals without the deck sound.
			dealHands(false);
		}
		catch (Throwable e) {
			DurakUtils.logException("go", e);
		}
	}

	
	protected void animateCard(final TileView card, final float x, final float y,
			final float rot1, final float rot2, final boolean winner, final float x1, final float x2)
	{	
		// Posts one card's move to the main looper: it is raised above its siblings, scaled to 1.7
		// when winner is true or back to 1.0 otherwise, and moved to (x, y) while rotation runs
		// rot1 to rot2 and rotationX runs x1 to x2, over 250 / speed ms. If animating fails, the
		// end state is applied directly.
		Handler handler = new Handler(getContext().getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{						
				try {
					if (card == null) {
						DurakUtils.reportError("g_ac", "c_");
						return;
					}
					
					// keep the moving card above the others
					bringChildToFront(card);
					requestLayout();
					
					AnimatorSet anims = new AnimatorSet();
					anims.setDuration(250 / DurakUtils.speed);
					
					// Scaling runs only when needed: growing when either axis is still 1.0,
					// shrinking when either is not.
					if (winner) {
						// animate only if needed
						if (card.getScaleX() == 1.0f || card.getScaleY() == 1.0f) {
							anims.playTogether(
										ObjectAnimator.ofFloat(card, "scaleX", 1.0f, 1.7f),
										ObjectAnimator.ofFloat(card, "scaleY", 1.0f, 1.7f));    
						}
					}
					else {
						// animate only if needed
						if (card.getScaleX() != 1.0f || card.getScaleY() != 1.0f) {
							anims.playTogether(
										ObjectAnimator.ofFloat(card, "scaleX", 1.7f, 1.0f),
										ObjectAnimator.ofFloat(card, "scaleY", 1.7f, 1.0f));    
						}
					}
					
					// This playTogether joins the scale pair added above, so all six animators
					// start together.
					anims.playTogether(
							ObjectAnimator.ofFloat(card, "X", card.getX(), x),
							ObjectAnimator.ofFloat(card, "Y", card.getY(), y),
	                        ObjectAnimator.ofFloat(card, "rotation", rot1, rot2),
	                        ObjectAnimator.ofFloat(card, "rotationX", x1, x2));
				    
					anims.start();
				}
				catch (Throwable e) {
					if (card != null) {
						card.setX(x);
						card.setY(y);
						card.setRotation(rot2);
						card.setRotationX(x2);
						
						try {
							if (winner) {
								card.setScaleX(1.7f);
								card.setScaleY(1.7f);
							}
							else {
								card.setScaleX(1.0f);
								card.setScaleY(1.0f);
							}
						}
						catch (Throwable e2) {}
					}
				}
			}
		});
	}
	
	
	// start a dealt game: variant flag--team flag--first player--36 two-digit card indices
	public void loadGame(String arrStr)
	{
		// Example: "1_0_2_0712..." starts a single transfer-variant game with seat 2 first,
		// deck[0] = cards[7] and deck[1] = cards[12]; deck[0] is dealt first and deck[35] fixes
		// the trump. A token that is not a number, or a pair above 35, throws and is only logged
		// by the outer catch, leaving the deck partly filled.
		try {
			int i = 0;
			
			String[] tok = arrStr.split("_");
			int n = tok.length;
			if (n < 4) {
				DurakUtils.reportError("gng", "da_" + arrStr);
				return;
			}
			
			DurakUtils.transferVariant = (1 == Integer.parseInt(tok[0]));
			DurakUtils.teamGame = (1 == Integer.parseInt(tok[1]));
			// A seat that setFirst rejects falls back to seat 4.
			if (!DurakUtils.setFirst(Integer.parseInt(tok[2]))) {
				DurakUtils.setFirst(4);				
				DurakUtils.logInfo("g_ng", "fi_" + Integer.parseInt(tok[2]));
			}
						
			// A short card string stops here, before any pile is touched; a longer one uses only
			// its first 72 digits.
			if (tok[3].length() < 72) {
				DurakUtils.reportError("gng", "de_" + tok[3]);
				return;
			}
			
			if (!DurakUtils.setTaker(0)) {
				DurakUtils.logInfo("gng", "tks_0");
			}
			
			// Flags for a fresh game: input open, dealing on, the local seat waiting.
			dealing = true;
			inputDisabled = false;
			myTurn = false;
			canDiscard = false;
			
			DurakUtils.tableCards.clear();
			DurakUtils.deck.clear();
			
			DurakUtils.hand1.clear();
			DurakUtils.hand2.clear();
			DurakUtils.hand3.clear();
			DurakUtils.hand4.clear();
			
			// load cards
			resetSlots();
			
			for (i = 0; i < 72; i += 2) {
				// Each two-digit pair is an index into DurakUtils.cards; list order is deck order.
				if (!DurakUtils.deck.add(DurakUtils.cards[Integer.parseInt(tok[3].substring(i, i+2))])) {
					DurakUtils.logInfo("gng", "dAdd");
				}
			}
			if (i != 72) {
				DurakUtils.reportError("gng", "i_" + i + "_arr_" + arrStr);
				return;
			}
			
			// the last card of the deck sets the trump and lies face-up
			TileView card = DurakUtils.deck.get(35);
			// The trump is the suit HandAnalyzer.suitOf reads from deck[35]; that card alone is
			// face up.
			if (card != null) {
				if (!DurakUtils.setTrump(HandAnalyzer.suitOf(card.getIndex()))) {
					DurakUtils.logInfo("gng", "tru_" + HandAnalyzer.suitOf(card.getIndex()));
				}
				card.setFaceUp(true);
			}
			
			// move view objects
			Handler handler = new Handler(getContext().getMainLooper());
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try {
						int i = 0;
						// Raising 35 first and 0 last leaves deck[0], the next card dealt, on top
						// of the stack.
						for (i = 35; i >= 0; i--) {
							bringChildToFront(DurakUtils.deck.get(i));
						}
						
						layoutCards();
					}
					catch (Throwable e) {
						DurakUtils.logException("gng2", e);
					}
				}
			});
			
			// The deal runs on its own thread because dealHands sleeps; it starts one second after
			// the layout was posted.
			new Thread()
			{
				@Override
				public void run()
				{
					try {
						Thread.sleep(1000);
					} catch (Throwable e2) {}
					
					dealHands(true);
										
					// show the game type on the main thread
					Handler h2 = new Handler(getContext().getMainLooper());
					h2.post(new Runnable()
					{
						@Override
						public void run()
						{
							try {
								// A short toast names the game type, chosen by the team flag and
								// the variant flag.
								Toast.makeText(getContext(), Strings.get(DurakUtils.teamGame ? 18 : 17) + "\r\n" + Strings.get(DurakUtils.transferVariant ? 16 : 15), Toast.LENGTH_SHORT).show();
							}				
							catch (Throwable e2) {
								DurakUtils.logException("gng3", e2);
							}
						}
					});
				}
			}.start();
		}
		catch (Throwable e) {
			DurakUtils.logException("gng", e);
		}
	}

	
	public void showStatsDialog(boolean backBtn)
	{
		// Shows the statistics panel unless one is open; unlike the posted dialogs, this runs on
		// the caller's thread.
		try {
			if (statsDialog != null) return;
			
			statsDialog = new ScoreView(backBtn);
			((MainActivity)getContext()).playRaw(R.raw.rotation);
			statsDialog.animateSlide(true);
		}
		catch (Throwable e) {
			DurakUtils.logDebug("gos", e);
		}
	}
	
	
	/*
	@return true, if the card was sent to a table slot
	*/
	protected boolean placeCardOnSlot(int who, TileView card, int ind)
	{
		// ok stays false for every rejected input and becomes true only after the animation is
		// posted.
		boolean ok = false;
		
		try {
			if (who < 1 || who > 4) {
				DurakUtils.reportError("g_tt", "who_" + who);
				return ok;
			}
			
			if (card == null) {
				DurakUtils.reportError("g_tt", "c_null");
				return ok;
			}
					
			// ind -1 asks for the first free slot; 0 to 11 names one.
			if (ind < -1 || ind > 11) {
				DurakUtils.reportError("g_tt", "ind_" + ind);
				return ok;
			}

			// cT is the table count before this card, used for the tilt side and to check that the
			// put grew the list.
			int cT = DurakUtils.tableCards.size();
			
			if (cT >= 12) {
				DurakUtils.reportError("g_tt", "cT_" + cT);
				return ok;
			}
			
			HandLayout h = DurakUtils.getHand(who);
			if (h == null) {
				DurakUtils.reportError("g_tt", "h_null");
				return ok;
			}
			
			// Start angle is the card's current rotation plus half a turn for seats 1 and 3, or a
			// quarter turn for seats 2 and 4.
			float rot_1 = card.getRotation();
			
			switch (who) {
			case 1:
				rot_1 += 180.0f;
				break;
			case 2:
				rot_1 += 90.0f;
				break;			
			case 3:
				rot_1 += 180.0f;
				break;
			case 4:
				rot_1 += 90.0f;
				break;
			}
						
			float rot_2 = 0.0f;

			// End tilt is random within 12 degrees: leftward when cT is even, rightward when odd.
			// Example: with 2 cards down the new card ends between -12 and 0 degrees.
			if (cT % 2 == 0)
			rot_2 = (float)(-1.0 * (double)(Math.random() * 12.0));
			else
			rot_2 = (float)  ((double)(Math.random() * 12.0));
									
			// assign a free slot for animation
			if (ind < 0) {
				// The first empty slot wins; with all twelve filled, ind stays -1 and is reported
				// below.
				int i = 0;
				for (i = 0; i < 12; i++) {
					if (DurakUtils.tableCards.get(i) == null) {
						ind = i;
						break;
					}
				}
			}

			if (ind < 0) {
				DurakUtils.reportError("G_TT5", "ind2_" + ind);
				return ok;
			}
			
			((MainActivity)getContext()).playRaw(R.raw.flip);
			
			card.setFaceUp(true);
			
			// An occupied slot is only logged before put is called.
			if (DurakUtils.tableCards.get(ind) != null) {
				DurakUtils.logInfo("gtt", "tG");
			}
			
			if (!DurakUtils.tableCards.put(card, ind)) {
				DurakUtils.logInfo("gtt", "nTS");
			}
			
			if (cT >= DurakUtils.tableCards.size()) {
				DurakUtils.logInfo("gtt", "cT_" + cT + "_cnt_" + DurakUtils.tableCards.size() + "_who_" + who + "_Va_" + card.getIndex());
			}
				
			// rotationX runs from 0 to the table tilt, and winner false brings the card back to
			// normal scale.
			animateCard(card, slotPositions[ind].x, slotPositions[ind].y,
					rot_1, rot_2, false, 0.0f, DurakUtils.tilt);
			
			bringDialogsToFront();
			
			ok = true;
		}
		catch (Throwable e) {
			DurakUtils.logException("gtt", e);
		}
		
		return ok;
	}
	
	
	protected boolean canPlayCard(TileView card)
	{
		// Checks and prepares a move for the attacker. Returns false only while input is disabled,
		// when the table count is odd or 12 and up, when no attacker is set, or on an exception;
		// every other path returns true. It also sets myTurn for the local attacker and, in one
		// endgame case, opens five throws.
		boolean ab = false;
		
		try {
			if (inputDisabled) return ab;
			
			myTurn = DurakUtils.getAttacker() == DurakUtils.getMyHand();
			
			int cT = DurakUtils.tableCards.size();
			if (cT >= 12 || cT % 2 != 0) {
				DurakUtils.reportError("g_m1", "f_" + DurakUtils.getFirst() + "_m_" + DurakUtils.getAttacker() + "_a_" + DurakUtils.getDefender() + "_t_" + cT);
				return ab;
			}
			
			int who = DurakUtils.getAttacker();
			if (who < 1 || who > 4) {
				DurakUtils.reportError("g_m2", "f_" + DurakUtils.getFirst() + "_m_" + who + "_a_" + DurakUtils.getDefender());
				return ab;
			}
			
			// A null card is the status refresh used after each turn step; it stops after the
			// checks above.
			if (card == null) {
				ab = true;
				return ab;
			}
			
			// While the deck or the table holds cards nothing more is checked; the endgame tests
			// below run only when both are empty.
			if (DurakUtils.deck.size() > 0) {
				ab = true;
				return ab;
			}
			
			if (DurakUtils.tableCards.size() > 0) {
				ab = true;
				return ab;
			}
			
			int first = DurakUtils.getFirst();
			int colleague = DurakUtils.getDefender();
			
			// Team game, attacker not the first player: true while the first still holds cards.
			// Example: first 1, attacker 3 and hand1 holding 2 cards return here.
			if (DurakUtils.teamGame && who != first) {
				switch (first) {
				case 1:
					if (DurakUtils.hand1.size() > 0) {
						ab = true;
					}
					break;
				case 2:
					if (DurakUtils.hand2.size() > 0) {
						ab = true;
					}
					break;
				case 3:
					if (DurakUtils.hand3.size() > 0) {
						ab = true;
					}
					break;
				case 4:
					if (DurakUtils.hand4.size() > 0) {
						ab = true;
					}
					break;
				}
				if (ab) return ab;
			}
			
			// Team game: true while the attacker's partner (1 with 3, 2 with 4) holds cards.
			if (DurakUtils.teamGame) {
				switch (who) {
				case 1:
					if (DurakUtils.hand3.size() > 0) {
						ab = true;
					}
					break;
				case 2:
					if (DurakUtils.hand4.size() > 0) {
						ab = true;
					}
					break;
				case 3:
					if (DurakUtils.hand1.size() > 0) {
						ab = true;
					}
					break;
				case 4:
					if (DurakUtils.hand2.size() > 0) {
						ab = true;
					}
					break;
				}
				if (ab) return ab;
			}
			else {
				// Single game: true while any third seat, neither attacker nor defender, holds
				// cards.
				if (DurakUtils.hand1.size() > 0 && 1 != who && 1 != colleague) {
					ab = true;
					return ab;
				}
				if (DurakUtils.hand2.size() > 0 && 2 != who && 2 != colleague) {
					ab = true;
					return ab;
				}
				if (DurakUtils.hand3.size() > 0 && 3 != who && 3 != colleague) {
					ab = true;
					return ab;
				}
				if (DurakUtils.hand4.size() > 0 && 4 != who && 4 != colleague) {
					ab = true;
					return ab;
				}
			}
			
			HandLayout pile = DurakUtils.getHand(colleague);
			if (pile == null) {
				DurakUtils.reportError("g_m", "a_null");
				ab = true;
				return ab;
			}						
			// level comes from the defender's hand; applyPenalty raises it.
			int level = pile.level;
			
			pile = DurakUtils.getHand(who);
			if (pile == null) {
				DurakUtils.reportError("g_m", "f_null");
				ab = true;
				return ab;
			}
			
			// Only an attacker left with exactly two cards reaches this check. When both cards'
			// rankOf equals the defender's level and neither suitOf is the trump, five throws are
			// allowed and canDiscard is set. Every path past the table checks returns true.
			int cards = pile.size();
			if (2 != cards) {
				ab = true;
				return ab;
			}
			
			// check both remaining cards
			int i = 0;
			for (i = 0; i < cards; i++) {
				TileView c = pile.getCard(i);
				if (c == null) {
					DurakUtils.reportError("g_m", "c_null");
					ab = true;
					return ab;
				}
				
				if (level != HandAnalyzer.rankOf(c.getIndex())) {
					ab = true;
					return ab;
				}
				
				if (DurakUtils.getTrump() == HandAnalyzer.suitOf(c.getIndex())) {
					ab = true;
					return ab;
				}
			}
			
			// throwsLeft 5 makes onTouchEvent accept table touches, and canDiscard makes a short
			// swipe start nothing.
			DurakUtils.throwsLeft = 5;
			canDiscard = true;
			
			ab = true;
		}
		catch (Throwable e) {
			ab = false;
			DurakUtils.logException("gm", e);
		}
		
		return ab;
	}

	
	/**
	 * @return true, if 1 to 7 cards are on the table and a defender is set
	 */
	protected boolean canAddToPile(TileView card, int target)
	{
		boolean ab = false;
		
		try {
			if (inputDisabled) return ab;
			
			// Example: 1 to 7 table cards with a defender set give true; 8 cards or no defender is
			// reported and gives false.
			int cT = DurakUtils.tableCards.size();
			if (cT < 1 || cT >= 8) {
				DurakUtils.reportError("gap2", "f_" + DurakUtils.getFirst() + "_m_" + DurakUtils.getAttacker() + "_a_" + DurakUtils.getDefender() + "_t_" + cT);
				return ab;
			}
			
			int defender = DurakUtils.getDefender();
			if (defender < 1 || defender > 4) { // 0 = none
				DurakUtils.reportError("gap3", "f_" + DurakUtils.getFirst() + "_m_" + DurakUtils.getAttacker() + "_a_" + DurakUtils.getDefender());
				return ab;
			}
						
			ab = true;
		}
		catch (Throwable e) {
			DurakUtils.logException("gap", e);
		}
		
		return ab;
	}

	
	protected void moveTopCardToHand(int hand)
	{
		// Deals the deck's top card (index 0) to seat hand and animates it to that seat's fan. A
		// seat out of range, not in play or already holding six returns without drawing; the
		// target point uses the hand size before the card is added.
		try {
			if (hand < 1 || hand > 4) {
				DurakUtils.reportError("ggc", "who_" + hand);
				return;
			}
			
			if (DurakUtils.deck.size() == 0) return; // exit, if empty
			
			float xOff = DurakUtils.cardWidth / 6.0f;
			
			float x = 0.0f;
			float y = 0.0f;
			
			// Seats 1 and 3 turn the card from -180 to 0; seats 2 and 4 from 180 to -90, lying
			// sideways.
			float rot1 = -180.0f;
			float rot2 = 0.0f;
			
			switch (hand) {
			case 1:
				if (!DurakUtils.hand1.inPlay) return;
				if (DurakUtils.hand1.size() >= 6) return; // exit, if full
				
				// The offset uses the size before the add. With boardWidth 720, cardWidth 90 and 2
				// cards held, the new card lands at 315 + 15 = 330.
				x = (int) ((DurakUtils.boardWidth - DurakUtils.cardWidth) / 2 + ((DurakUtils.hand1.size() - 1) * xOff));
				y = DurakUtils.hand1.originY;
				break;
			case 2:
				if (!DurakUtils.hand2.inPlay) return;
				if (DurakUtils.hand2.size() >= 6) return; // exit, if full
				
				// Side seats stack downward instead, starting avatarSize above the centre.
				x = DurakUtils.hand2.originX + DurakUtils.avatarSize;
				y = (int) ((DurakUtils.boardHeight - DurakUtils.cardWidth) / 2 - DurakUtils.avatarSize +
							(DurakUtils.hand2.size() - 1) * xOff);
				
				rot1 = 180.0f;
				rot2 = -90.0f;
				break;
			case 3:
				if (!DurakUtils.hand3.inPlay) return;
				if (DurakUtils.hand3.size() >= 6) return; // exit, if full
				
				x = (int) ((DurakUtils.boardWidth - DurakUtils.cardWidth) / 2 + ((DurakUtils.hand3.size() - 1) * xOff));
				y = DurakUtils.hand3.originY;
				break;
			case 4:
				if (!DurakUtils.hand4.inPlay) return;
				if (DurakUtils.hand4.size() >= 6) return; // exit, if full
				
				x = DurakUtils.hand4.originX + DurakUtils.avatarSize;
				y = (int) ((DurakUtils.boardHeight - DurakUtils.cardWidth) / 2 - DurakUtils.avatarSize +
							(DurakUtils.hand4.size() - 1) * xOff);
				
				rot1 = 180.0f;
				rot2 = -90.0f;
				break;
			}
			
			// grab 1st card
			TileView card = DurakUtils.deck.get(0);
			if (card == null) {
				DurakUtils.logInfo("ggc", "dG");
				return;
			}
			
			// Removed from the deck before joining the hand, so the next deck.get(0) is the
			// following card.
			if (!DurakUtils.deck.remove(card)) {
				DurakUtils.logInfo("ggc", "dR");
			}
						
			// the last deck card goes face-down
			if (DurakUtils.deck.size() == 0) {
				card.setFaceUp(false);
			}
			
			HandLayout h = DurakUtils.getHand(hand);
			if (h == null) {
				DurakUtils.logInfo("ggc", "hn");
				return;
			}
			
			if (!h.addCard(card)) {
				DurakUtils.logInfo("ggc", "hI");
			}
			
			// The local seat's cards grow to 1.7 scale; rotationX runs from the table tilt to 0.
			animateCard(card, x, y, rot1, rot2, (DurakUtils.getMyHand() == hand), DurakUtils.tilt, 0.0f);
		}
		catch (Throwable e) {
			DurakUtils.logException("ggc", e);
		}
	}
	
	
	public void openChat(final boolean backBtn)
	{
		// Posts to the main looper and opens the chat panel in settingsDialog, so it is skipped
		// while chat or settings is open.
		Handler handler = new Handler(getContext().getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{				
				try {
					if (settingsDialog != null) return;
					
					settingsDialog = new ChatPanel(backBtn);
					settingsDialog.animateSlide(true);
				}
				catch (Throwable e) {
					DurakUtils.logDebug("goc", e);
				}
			}
		});
	}


	public boolean handleBack()
	{
		// Back closes the topmost dialog; false means nothing was open and the caller handles
		// Back.
		return dismissDialogs();
	}

	
	protected boolean canPickUp(TileView card)
	{
		// Refreshes myTurn for the local defender and returns true while input is open and a
		// defender is set.
		boolean ab = false;
		
		try {
			if (inputDisabled) return ab;
			
			myTurn = DurakUtils.getDefender() == DurakUtils.getMyHand();
			
			int a = DurakUtils.getDefender();
			if (a < 1 || a > 4) { // 0 = none
				DurakUtils.reportError("gan", "f_" + DurakUtils.getFirst() + "_m_" + DurakUtils.getAttacker() + "_a_" + a);
				return ab;
			}
			
			ab = true;
		} catch (Throwable e) {
			DurakUtils.logException("gan", e);
		}
		
		return ab;
	}
		
	
	// lay out the deck, the table slots and, for hand 1, the hands and labels
	protected void layoutCards()
	{
		// Places cards without animation: the deck with the same diagonal steps as animateDeal
		// plus the table tilt, and every table card on its slot. Called from onLayout on a size
		// change and from loadGame.
		try {
			int i = 0;
			float x = deckX();
			float y = deckY();
			
			int n_cards = DurakUtils.deck.size();
			
			for (i = 0; i < n_cards; i++) {
				TileView c = DurakUtils.deck.get(i);
				if (c == null) {
					DurakUtils.logInfo("gr", "c_");
					continue;
				}
				
				// the deck cards step diagonally, every third card
				float cx = (float)(x - DurakUtils.cellSize * 0.7 + DurakUtils.deckStep * 1.0f * (i / 3));
				
				float cy = (float)(y - DurakUtils.cellSize * 0.4 + DurakUtils.deckStep * 2.0f * (i / 3));
				
				if (i == n_cards - 1) {
					cx = x;
					cy = y;
				}
				
				c.setX(cx);
				c.setY(cy);
				c.setRotationX(DurakUtils.tilt);
			}
			
			// Slot points are rebuilt before table cards go onto them, which also drops any
			// chaining set by pickUpDiscard.
			layoutSlots();
			
			int n_slots = 12;
			
			for (i = 0; i < n_slots; i++) {
				TileView card = DurakUtils.tableCards.get(i);
				if (card == null) continue;
				
				card.setX(slotPositions[i].x);
				card.setY(slotPositions[i].y);
			}
									
			// For any other local seat, hands and labels keep their earlier layout.
			if (DurakUtils.getMyHand() != 1) {
				return;
			}
			
			if (DurakUtils.hand1.inPlay) {
				// arrange with the current flag re-lays the hand for the new board without
				// changing its expansion.
				DurakUtils.hand1.arrange(DurakUtils.hand1.expanded);
				
				if (slotView1 != null) {
					// Labels: seat 1 near the bottom centre, seat 2 at the left edge, seat 3 at
					// the top centre, seat 4 at the right edge.
					slotView1.setX(DurakUtils.boardWidth / 2.0f - DurakUtils.textSize * 2);
					slotView1.setY(DurakUtils.tableBottom - DurakUtils.textSize / 2.0f - DurakUtils.photoSize);
				}
			}
			
			if (DurakUtils.hand2.inPlay) {
				DurakUtils.hand2.arrange(DurakUtils.hand2.expanded);
				
				if (slotView2 != null) {
					slotView2.setX(DurakUtils.tableLeft + DurakUtils.textSize / 2.0f + DurakUtils.photoSize);
					slotView2.setY(DurakUtils.boardHeight / 2.0f - DurakUtils.photoSize);
				}
			}
			
			if (DurakUtils.hand3.inPlay) {
				DurakUtils.hand3.arrange(DurakUtils.hand3.expanded);
				
				if (slotView3 != null) {
					slotView3.setX(DurakUtils.boardWidth / 2.0f - DurakUtils.photoSize);
					slotView3.setY(DurakUtils.tableTop + DurakUtils.textSize / 2.0f);
				}
			}
			
			if (DurakUtils.hand4.inPlay) {
				DurakUtils.hand4.arrange(DurakUtils.hand4.expanded);
				
				if (slotView4 != null) {
					slotView4.setX(DurakUtils.tableRight - DurakUtils.textSize / 2.0f - DurakUtils.photoSize);
					slotView4.setY(DurakUtils.boardHeight / 2.0f + DurakUtils.photoSize);
				}
			}
						
			bringDialogsToFront();
		}
		catch (Throwable e) {
			DurakUtils.logException("gr", e);
		}
	}
		
	
	public void showModeDialog(final int state)
	{
		// Posts to the main looper; state 11 to 14 picks MainMenuView, BluetoothPeer, SocketPeer
		// or LanGameHost. Input is disabled even when state matches none and no dialog appears.
		Handler handler = new Handler(getContext().getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{				
				try {
					if (modeDialog != null) return;
					
					inputDisabled = true;
					
					switch (state) {
					case 11:
						modeDialog = new MainMenuView();
						break;
					case 12:
						modeDialog = new BluetoothPeer();
						break;
					case 13:
						modeDialog = new SocketPeer();
						break;
					case 14:
						modeDialog = new LanGameHost();
						break;
					}
					
					if (modeDialog != null) {
						modeDialog.animateSlide(true);
					}
				}
				catch (Throwable e) {
					DurakUtils.logDebug("goj", e);
				}
			}
		});
	}
	
	
	protected boolean canDrawCard(TileView card)
	{
		// Refreshes myTurn for the local attacker and returns true while input is open, fewer than
		// 12 cards are down and an attacker is set.
		boolean ak = false;
		
		try {
			if (inputDisabled) return ak;
			
			myTurn = DurakUtils.getAttacker() == DurakUtils.getMyHand();
			
			if (DurakUtils.tableCards.size() >= 12) {
				DurakUtils.reportError("gad1", "f_" + DurakUtils.getFirst() + "_m_" + DurakUtils.getAttacker() + "_a_" + DurakUtils.getDefender() + "_t_" + DurakUtils.tableCards.size());
				return ak;
			}
			int o = DurakUtils.getAttacker();
			if (o < 1 || o > 4) {
				DurakUtils.reportError("gad2", "f_" + DurakUtils.getFirst() + "_m_" + DurakUtils.getAttacker() + "_a_" + DurakUtils.getDefender());
				return ak;
			}
			
			ak = true;
		}
		catch (Throwable e) {
			DurakUtils.logException("gad", e);
		}
		
		return ak;
	}

	
	// first free even slot among 2, 4 and 6
	protected int findFreeSlot(TileView card)
	{
		// Returns -1 while input is disabled, when the table count is not 1 to 3, when no defender
		// is set, or when slots 2, 4 and 6 are all taken. Example: slots 0 to 2 filled gives 4.
		int i = -1;
		
		try {
			if (inputDisabled) return i;
			
			int cT = DurakUtils.tableCards.size();
			if (cT < 1 || cT >= 4) {
				DurakUtils.reportError("gp2", "f_" + DurakUtils.getFirst() + "_m_" + DurakUtils.getAttacker() + "_a_" + DurakUtils.getDefender() + "_t_" + cT);
				return i;
			}
			
			if (DurakUtils.getDefender() < 1 || DurakUtils.getDefender() > 4) {
				DurakUtils.reportError("gp3", "f_" + DurakUtils.getFirst() + "_m_" + DurakUtils.getAttacker() + "_a_" + DurakUtils.getDefender());
				return i;
			}
			
			int j = 0;
			for (j = 2; j < 8; j+=2) {
				TileView c = DurakUtils.tableCards.get(j);
				if (c == null) {
					i = j;
					break;
				}
			}
		}
		catch (Throwable e) {
			DurakUtils.logException("gp", e);
		}
			
		return i;
	}
	
	
	protected void triggerMove()
	{
		// Passes the attack on: collapses the old attacker's hand and picks the next attacker,
		// then either closes the bout through finishTurn when the lead is back at the first
		// player, or expands the new pair and refreshes with canPlayCard. Runs on a worker thread.
		try {
			if (inputDisabled) return;
			
			myTurn = false;
			
			int prevWho = DurakUtils.getAttacker();
			if (prevWho < 1 || prevWho > 4) { // 0 = none
				DurakUtils.reportError("gnm", " f_" + DurakUtils.getFirst() + "_m_" + DurakUtils.getAttacker() + "_a_" + DurakUtils.getDefender());
				return;
			}
			
			unlockHand(prevWho);
			
			int anchor = DurakUtils.getDefender();
					
			int nextWho = prevWho;
			
			// Team game: the attack moves to the partner. Single game: the next seat in play after
			// the attacker, skipping the defender; no candidate leaves the attacker unchanged.
			// Example: attacker 2, defender 3 and seat 4 in play give 4.
			if (DurakUtils.teamGame) {
				switch (prevWho) {
				case 1:
					nextWho = 3;
					break;
				case 2:
					nextWho = 4;
					break;
				case 3:
					nextWho = 1;
					break;
				case 4:
					nextWho = 2;
					break;
				}
			}
			else {
				// next active hand after the attacker, skipping the defender
				switch (prevWho) {
				case 1:
					if (DurakUtils.hand2.inPlay && 2 != anchor) {
						nextWho = 2;
					}
					else if (DurakUtils.hand3.inPlay && 3 != anchor) {
						nextWho = 3;
					}
					else if (DurakUtils.hand4.inPlay && 4 != anchor) {
						nextWho = 4;
					}
					break;
				case 2:
					if (DurakUtils.hand3.inPlay && 3 != anchor) {
						nextWho = 3;
					}
					else if (DurakUtils.hand4.inPlay && 4 != anchor) {
						nextWho = 4;
					}
					else if (DurakUtils.hand1.inPlay && 1 != anchor) {
						nextWho = 1;
					}
					break;
				case 3:
					if (DurakUtils.hand4.inPlay && 4 != anchor) {
						nextWho = 4;
					}
					else if (DurakUtils.hand1.inPlay && 1 != anchor) {
						nextWho = 1;
					}
					else if (DurakUtils.hand2.inPlay && 2 != anchor) {
						nextWho = 2;
					}
					break;
				case 4:
					if (DurakUtils.hand1.inPlay && 1 != anchor) {
						nextWho = 1;
					}
					else if (DurakUtils.hand2.inPlay && 2 != anchor) {
						nextWho = 2;
					}
					else if (DurakUtils.hand3.inPlay && 3 != anchor) {
						nextWho = 3;
					}
					break;
				}
			}
			
			if (!DurakUtils.setAttacker(nextWho)) {
				DurakUtils.logInfo("gnm", "ho_" + nextWho);
			}
				
			// Example: first 1 and attacker 3 passing in a team game give next 1, which closes the
			// bout with finishTurn(3).
			if (nextWho == DurakUtils.getFirst()) {
				// the turn came back to the first player
				finishTurn(prevWho);
			}
			else {
				syncHandFlags();
								
				try {
					Thread.sleep(600);
				} catch (Throwable e) {}

				animating = false;
				canPlayCard(null);
			}
		}
		catch (Throwable e) {
			DurakUtils.logException("gnm", e);
		}
	}

	
	protected void advanceTurn()
	{
		// Moves the throw-in turn after a pickup: collapses the current attacker's hand and picks
		// the next; when that is the first player the round closes through endRound, otherwise the
		// pair is re-expanded and canDrawCard refreshes myTurn. Started by a short swipe while
		// throws are open.
		try {
			if (inputDisabled) return;
			
			myTurn = false;
						
			int nextWho = DurakUtils.getAttacker();
			if (nextWho < 1 || nextWho > 4) { // 0 = none
				DurakUtils.reportError("gnad", "m_" + nextWho);
				return;
			}
			
			unlockHand(nextWho);
						
			// Single game: step forward up to four times, hopping once more over the taker or
			// defender, and stop at the first seat in play. Example: attacker 1, taker and
			// defender 2, seat 3 out of play, seat 4 in play: step to 2, hop to 3, not in play,
			// step to 4, stop.
			if (!DurakUtils.teamGame) {
				int i = 0;
				for (i = 0; i < 4; i++) {				
					nextWho++;
					if (nextWho > 4) {
						nextWho = 1;
					}
					
					// skip the taker and the defender
					if (nextWho == DurakUtils.getTaker() || nextWho == DurakUtils.getDefender()) {
						nextWho++;
						if (nextWho > 4) {
							nextWho = 1;
						}						
					}
					
					HandLayout pile2 = DurakUtils.getHand(nextWho);
					if (pile2 != null && pile2.inPlay) break;
				}
			}
			else {
				// Team game: the throw passes to the attacker's partner.
				switch (DurakUtils.getAttacker()) {
				case 1:
					nextWho = 3;
					break;
				case 2:
					nextWho = 4;
					break;
				case 3:
					nextWho = 1;
					break;
				case 4:
					nextWho = 2;
					break;
				}
			}
			
			if (!DurakUtils.setAttacker(nextWho)) {
				DurakUtils.logInfo("gnad", "ho_" + nextWho);
			}
				
			if (DurakUtils.getAttacker() == DurakUtils.getFirst()) {
				endRound();
			}
			else {
				syncHandFlags();
				
				try {
					Thread.sleep(600);
				} catch (Throwable e) {}
				
				animating = false;
				canDrawCard(null);
			}
		}
		catch (Throwable e) {
			DurakUtils.logException("gnad", e);
		}
	}
	
	
	protected void resolveTurn()
	{
		// Makes the current defender the first player and attacker and picks a new defender after
		// it, then updates the trump label, expands the new pair and refreshes myTurn through
		// canPickUp. Runs on a worker thread and returns early if either seat is unset.
		try {
			if (inputDisabled) return;
			
			int me = DurakUtils.getAttacker();
			
			int n_who = 1;
				
			if (me < 1 || me > 4) {
				DurakUtils.reportError("gna", "ho_" + me);
				return;
			}
			
			int anchor = DurakUtils.getDefender();
			if (anchor < 1 || anchor > 4) {
				DurakUtils.reportError("gna", "an_" + anchor);
				return;
			}
			
			if (!DurakUtils.setFirst(anchor)) {
				DurakUtils.logInfo("gna", "fi_" + DurakUtils.getDefender());
			}
			
			int cleanGuy = DurakUtils.getFirst();
			
			// Team game: the new defender comes from the other team, trying first the seat that
			// was not the old attacker; each break inside an if leaves the whole switch. Example:
			// old attacker 4 and defender 1 give first 1 and new defender 2 if hand2 holds cards,
			// else 4, else 1.
			if (DurakUtils.teamGame) {
				switch (cleanGuy) {
				case 1:
					if (4 == me) {
						if (DurakUtils.hand2.inPlay && DurakUtils.hand2.size() > 0) {
							n_who = 2;
							break;
						}
						if (DurakUtils.hand4.inPlay && DurakUtils.hand4.size() > 0) {
							n_who = 4;
							break;
						}
						n_who = anchor;
					}
					else {
						if (DurakUtils.hand4.inPlay && DurakUtils.hand4.size() > 0) {
							n_who = 4;
							break;
						}
						if (DurakUtils.hand2.inPlay && DurakUtils.hand2.size() > 0) {
							n_who = 2;
							break;
						}
						n_who = anchor;
					}
					break;
					
				case 2:
					if (1 == me) {
						if (DurakUtils.hand3.inPlay && DurakUtils.hand3.size() > 0) {
							n_who = 3;
							break;
						}
						if (DurakUtils.hand1.inPlay && DurakUtils.hand1.size() > 0) {
							n_who = 1;
							break;
						}
						n_who = anchor;
					}
					else {
						if (DurakUtils.hand1.inPlay && DurakUtils.hand1.size() > 0) {
							n_who = 1;
							break;
						}
						if (DurakUtils.hand3.inPlay && DurakUtils.hand3.size() > 0) {
							n_who = 3;
							break;
						}
						n_who = anchor;
					}
					break;
					
				case 3:
					if (2 == me) {
						if (DurakUtils.hand4.inPlay && DurakUtils.hand4.size() > 0) {
							n_who = 4;
							break;
						}
						if (DurakUtils.hand2.inPlay && DurakUtils.hand2.size() > 0) {
							n_who = 2;
							break;
						}
						n_who = anchor;
					}
					else {
						if (DurakUtils.hand2.inPlay && DurakUtils.hand2.size() > 0) {
							n_who = 2;
							break;
						}
						if (DurakUtils.hand4.inPlay && DurakUtils.hand4.size() > 0) {
							n_who = 4;
							break;
						}
						n_who = anchor;
					}
					break;
					
				case 4:
					if (3 == me) {
						if (DurakUtils.hand1.inPlay && DurakUtils.hand1.size() > 0) {
							n_who = 1;
							break;
						}
						if (DurakUtils.hand3.inPlay && DurakUtils.hand3.size() > 0) {
							n_who = 3;
							break;
						}
						n_who = anchor;
					}
					else {
						if (DurakUtils.hand3.inPlay && DurakUtils.hand3.size() > 0) {
							n_who = 3;
							break;
						}
						if (DurakUtils.hand1.inPlay && DurakUtils.hand1.size() > 0) {
							n_who = 1;
							break;
						}
						n_who = anchor;
					}
					break;
					
				default:
					n_who = anchor;
					break;
				}
			}
			else {
				// Single game: the next seat after the new first that is in play and holds cards;
				// with none, the old defender stays.
				switch (cleanGuy) {
				case 1:
					if (DurakUtils.hand2.inPlay && DurakUtils.hand2.size() > 0) {
						n_who = 2;
					}
					else if (DurakUtils.hand3.inPlay && DurakUtils.hand3.size() > 0) {
						n_who = 3;
					}
					else if (DurakUtils.hand4.inPlay && DurakUtils.hand4.size() > 0) {
						n_who = 4;
					}
					else {
						n_who = anchor;						
					}
					break;
					
				case 2:
					if (DurakUtils.hand3.inPlay && DurakUtils.hand3.size() > 0) {
						n_who = 3;
					}
					else if (DurakUtils.hand4.inPlay && DurakUtils.hand4.size() > 0) {
						n_who = 4;
					}
					else if (DurakUtils.hand1.inPlay && DurakUtils.hand1.size() > 0) {
						n_who = 1;
					}
					else {
						n_who = anchor;						
					}
					break;
					
				case 3:
					if (DurakUtils.hand4.inPlay && DurakUtils.hand4.size() > 0) {
						n_who = 4;
					}
					else if (DurakUtils.hand1.inPlay && DurakUtils.hand1.size() > 0) {
						n_who = 1;
					}
					else if (DurakUtils.hand2.inPlay && DurakUtils.hand2.size() > 0) {
						n_who = 2;
					}
					else {
						n_who = anchor;						
					}
					break;
					
				case 4:
					if (DurakUtils.hand1.inPlay && DurakUtils.hand1.size() > 0) {
						n_who = 1;
					}
					else if (DurakUtils.hand2.inPlay && DurakUtils.hand2.size() > 0) {
						n_who = 2;
					}
					else if (DurakUtils.hand3.inPlay && DurakUtils.hand3.size() > 0) {
						n_who = 3;
					}
					else {
						n_who = anchor;						
					}
					break;
					
				default:
					n_who = anchor;
					break;
				}
			}
			
			if (!DurakUtils.setDefender(n_who)) {
				DurakUtils.logInfo("gna", "an_" + n_who);
			}
			
			if (!DurakUtils.setAttacker(cleanGuy)) {
				DurakUtils.logInfo("gna", "ho_" + cleanGuy);
			}
				
			updateIndicators();
			syncHandFlags();
			
			try {
				Thread.sleep(300);
			} catch (Throwable e) {}

			animating = false;
			canPickUp(null);
		}
		catch (Throwable e) {
			DurakUtils.logException("gna", e);
		}
	}
	
	
	protected void pickUpDiscard()
	{
		// Runs when the defender gives up: marks it as taker, plays the matching sounds, works out
		// how many cards may still be thrown in, and either ends the round at once through
		// endRound or opens throws for the first player with the free slots chained off the last
		// card. Runs on a worker thread.
		try {
			if (inputDisabled) return;
			
			myTurn = false;
			
			try {
				Thread.sleep(400);
			} catch (Throwable e) {}
						
			// unit is the number of table cards and must be 1 to 11.
			int unit = DurakUtils.tableCards.size();
			if (unit < 1 || unit >= 12) {
				DurakUtils.reportError("g_la1", "f_" + DurakUtils.getFirst() + "_m_" + DurakUtils.getAttacker() + "_a_" + DurakUtils.getDefender() + "_t_" + unit);
				return;
			}
			
			int u = DurakUtils.getDefender();
			if (u < 1 || u > 4) { // 0 = none
				DurakUtils.reportError("g_la2", "f_" + DurakUtils.getFirst() + "_m_" + DurakUtils.getAttacker() + "_a_" + DurakUtils.getDefender() + "_t_" + unit);
				return;
			}
			
			// to is the local seat; the sounds below depend on whether it is the taker or the
			// attacker.
			int to = DurakUtils.getMyHand();
			
			animating = true;
			
			if (!DurakUtils.setTaker(u)) {
				DurakUtils.logInfo("gla2", "tks_" + u);
			}
						
			try {
				Thread.sleep(300);
			} catch (Throwable e) {}
						
			unlockHand(u);
			
			// Network games wait an extra 600 ms here.
			if (DurakUtils.deviceKind > 0) {
				try {
					Thread.sleep(600);
				} catch (Throwable e) {}
			}
			
			HandLayout pile = DurakUtils.getHand(u);
			if (pile == null) {
				DurakUtils.reportError("gla3", "h_" + u);
				return;
			}
			
			// Local taker: only the attacker's laugh. Remote taker: its take sound, then the
			// attacker's laugh unless the local seat is the attacker.
			if (u == to) { // local
				((MainActivity)getContext()).playLaugh(DurakUtils.isMale(DurakUtils.getAttacker()));
				
				try {
					Thread.sleep(2000);
				} catch (Throwable e) {}
			}
			else {
				((MainActivity)getContext()).playTake(pile.male);
				
				try {
					Thread.sleep(1500);
				} catch (Throwable e) {}
				
				if (to != DurakUtils.getAttacker()) {
					((MainActivity)getContext()).playLaugh(DurakUtils.isMale(DurakUtils.getAttacker()));
				
					try {
						Thread.sleep(2000);
					} catch (Throwable e) {}
				}
			}
			
			moved = true;
			busy = true;
			
			// number of cards that may still be added
			if (DurakUtils.limitByHand()) {
				// Hand-limited count: at most six minus table cards, bounded by the taker's hand.
				// Example: 3 cards down and a taker holding 4 give 1.
				DurakUtils.throwsLeft = Math.min(6, pile.size()) - unit;
			}
			else {
				// Otherwise six minus the attacks so far (unit / 2 + 1), capped at one less than
				// the taker's hand. Example: unit 3 gives 6 - 2 = 4; a taker holding 3 caps it at
				// 2.
				DurakUtils.throwsLeft = 6 - (unit / 2 + 1);
				if (pile.size() - 1 < DurakUtils.throwsLeft) {
					DurakUtils.throwsLeft = pile.size() - 1;
				}
			}
			
			// With no throws possible the taker collects at once.
			if (DurakUtils.throwsLeft <= 0) {
				endRound();
				return;
			}
			
			// Under the variant rule, four table cards whose slots 0, 2, 4 and 6 share one rank
			// also end the round at once.
			if (DurakUtils.transferVariant && DurakUtils.tableCards.size() == 4) {
				TileView c1 = DurakUtils.tableCards.get(0);
				TileView c2 = DurakUtils.tableCards.get(2);
				TileView c3 = DurakUtils.tableCards.get(4);
				TileView c4 = DurakUtils.tableCards.get(6);
				if (c1 != null && c2 != null && c3 != null && c4 != null) {
					int rank = HandAnalyzer.rankOf(c1.getIndex());
					if (rank == HandAnalyzer.rankOf(c2.getIndex()) && rank == HandAnalyzer.rankOf(c3.getIndex()) &&
							rank == HandAnalyzer.rankOf(c4.getIndex())) {
						endRound();
						return;
					}
				}
			}
			
			// chain the remaining slots after the last card
			int i = 0;
			int offCount = 1;
			// Later slots step diagonally from the last card by half a cell each. Example: unit 3
			// and cellSize 60 put slot 3 at slot 2 plus (30, 30) and slot 4 at slot 2 plus (60,
			// 60); layoutSlots in endRound restores the grid.
			for (i = unit; i < 12; i++) {
				slotPositions[i].x = slotPositions[unit - 1].x + (float)((float)DurakUtils.cellSize / 2.0f) * (float)offCount;
				slotPositions[i].y = slotPositions[unit - 1].y + (float)offCount *  ((float)DurakUtils.cellSize / 2.0f);
				offCount++;
			}
			
			// The throw-in starts with the first player as attacker.
			if (!DurakUtils.setAttacker(DurakUtils.getFirst())) {
				DurakUtils.logInfo("gla", "ho_" + DurakUtils.getFirst());
			}
			
			try {
				Thread.sleep(300);
			} catch (Throwable e) {}
			syncHandFlags();
			
			try {
				Thread.sleep(300);
			} catch (Throwable e) {}

			animating = false;
			canDrawCard(null);
		}
		catch (Throwable e) {
			DurakUtils.logException("gla", e);
		}
	}
		
	
	protected void endRound()
	{
		// The defender collects the table: the attacker's hand collapses, the table cards flip
		// face down unless the defender is local, then move one by one to the defender's hand
		// origin with a rotation set by the seat axes, and dealHands(false) refills the hands.
		// Runs on a worker thread.
		try {
			if (inputDisabled) return;
							
			try {
				Thread.sleep(300);
			} catch (Throwable e) {}
			
			unlockHand(DurakUtils.getAttacker());
			
			try {
				Thread.sleep(300);
			} catch (Throwable e) {}
									
			int anchor = DurakUtils.getDefender();
			if (anchor < 1 || anchor > 4) {
				DurakUtils.reportError("gtk", "a_" + anchor);
				return;
			}
			
			// A local defender keeps seeing the card faces.
			if (anchor != DurakUtils.getMyHand()) {
				flipHands();
			
				try {
					Thread.sleep(500);
				} catch (Throwable e) {}
			}
			
			HandLayout pile1 = DurakUtils.getHand(anchor);
			if (pile1 == null) {
				DurakUtils.reportError("gtk", "ha_" + anchor);
				return;
			}
			
			float x_1 = (float)pile1.originX;
			float y_1 = (float)pile1.originY;
			
			float rot2 = 0.0f;
									
			// target rotation depends on the seats of the local player and the defender
			switch (DurakUtils.getMyHand()) {
			// A defender on the local seat's axis (1 and 3, or 2 and 4) ends at 180 degrees; the
			// other axis ends at 90.
			case 1:
			case 3:
				switch (anchor) {
				case 1:
				case 3:
					rot2 = 180.0f;
					break;
				case 2:
				case 4:
					// A seat on the other axis takes the cards with a quarter turn, shifted right
					// and up by avatarSize.
					x_1 = (float)(x_1 + (float)DurakUtils.avatarSize);
					y_1 = (float)(y_1 - (float)DurakUtils.avatarSize);
					
					rot2 = 90.0f;
					break;
				}
				break;
			case 2:
			case 4:
				switch (anchor) {
				case 1:
				case 3:
					x_1 = (float)(x_1 + (float)DurakUtils.avatarSize);
					y_1 = (float)(y_1 - (float)DurakUtils.avatarSize);
					
					rot2 = 90.0f;
					break;	
				case 2:
				case 4:
					rot2 = 180.0f;
					break;
				}
				break;
			}
			// move table cards to the defender's hand
			int i = 0;
			// From slot 11 down, each card leaves the table list, joins the hand and starts its
			// move, 100 ms apart; when the defender is local the cards grow to 1.7.
			for (i = 11; i >= 0; i--) {
				TileView card = DurakUtils.tableCards.get(i);
				if (card == null) continue;	
				
				if (!DurakUtils.tableCards.remove(card)) {
					DurakUtils.logInfo("gtk", "tR");
				}
				
				if (!pile1.addCard(card)) {
					DurakUtils.logInfo("gtk", "hI");
				}
				
				animateCard(card, x_1, y_1, card.getRotation(), rot2, (DurakUtils.getMyHand() == DurakUtils.getDefender()), DurakUtils.tilt, 0.0f);
				
				try {
					Thread.sleep(100);
				} catch (Throwable e) {}
			}
			
			try {
				Thread.sleep(300);
			} catch (Throwable e) {}
			
			// Set directly, without arrange. layoutSlots undoes the chained slots from
			// pickUpDiscard.
			pile1.expanded = false;
			layoutSlots();
			
			dealHands(false);
		}
		catch (Throwable e) {
			DurakUtils.logException("gtk", e);
		}
	}
	
	
	protected boolean nextDefenderHasRoom()
	{
		// True when the seat that would defend after the current defender, picked as in
		// resolveTurn but with no fallback, holds more cards than lie on the table. False when no
		// seat qualifies or either current seat is unset. Example: 2 table cards and a next
		// defender holding 3 give true, holding 2 give false.
		boolean ak = false;
		
		try {
			int me = DurakUtils.getAttacker();
			if (me < 1 || me > 4) { // 0 = none
				DurakUtils.reportError("gpc", "m_" + me);
				return ak;
			}
			
			int anchor = DurakUtils.getDefender();
			if (anchor < 1 || anchor > 4) { // 0 = none
				DurakUtils.reportError("gpc", "m_" + me + "_a_" + anchor);
				return ak;
			}
			
			int who = 4;
					
			if (DurakUtils.teamGame) {
				switch (anchor) {
				case 1:
					if (4 == me) {
						if (DurakUtils.hand2.inPlay && DurakUtils.hand2.size() > 0) {
							who = 2;
							break;
						}
						if (DurakUtils.hand4.inPlay && DurakUtils.hand4.size() > 0) {
							who = 4;
							break;
						}
						who = 0; // not valid
					}
					else {
						if (DurakUtils.hand4.inPlay && DurakUtils.hand4.size() > 0) {
							who = 4;
							break;
						}
						if (DurakUtils.hand2.inPlay && DurakUtils.hand2.size() > 0) {
							who = 2;
							break;
						}
						who = 0;
					}
					break;
				case 2:
					if (1 == me) {
						if (DurakUtils.hand3.inPlay && DurakUtils.hand3.size() > 0) {
							who = 3;
							break;
						}
						if (DurakUtils.hand1.inPlay && DurakUtils.hand1.size() > 0) {
							who = 1;
							break;
						}
						who = 0;
					}
					else {
						if (DurakUtils.hand1.inPlay && DurakUtils.hand1.size() > 0) {
							who = 1;
							break;
						}
						if (DurakUtils.hand3.inPlay && DurakUtils.hand3.size() > 0) {
							who = 3;
							break;
						}
						who = 0;
					}
					break;
				case 3:
					if (2 == me) {
						if (DurakUtils.hand4.inPlay && DurakUtils.hand4.size() > 0) {
							who = 4;
							break;
						}
						if (DurakUtils.hand2.inPlay && DurakUtils.hand2.size() > 0) {
							who = 2;
							break;
						}
						who = 0;
					}
					else {
						if (DurakUtils.hand2.inPlay && DurakUtils.hand2.size() > 0) {
							who = 2;
							break;
						}
						if (DurakUtils.hand4.inPlay && DurakUtils.hand4.size() > 0) {
							who = 4;
							break;
						}
						who = 0;
					}
					break;
				case 4:
					if (3 == me) {
						if (DurakUtils.hand1.inPlay && DurakUtils.hand1.size() > 0) {
							who = 1;
							break;
						}
						if (DurakUtils.hand3.inPlay && DurakUtils.hand3.size() > 0) {
							who = 3;
							break;
						}
						who = 0;
					}
					else {
						if (DurakUtils.hand3.inPlay && DurakUtils.hand3.size() > 0) {
							who = 3;
							break;
						}
						if (DurakUtils.hand1.inPlay && DurakUtils.hand1.size() > 0) {
							who = 1;
							break;
						}
						who = 0;
					}
					break;
				default:
					who = 0;
				}
			}
			else {
				switch (anchor) {
				case 1:
					if (DurakUtils.hand2.inPlay && DurakUtils.hand2.size() > 0) {
						who = 2;
					}
					else if (DurakUtils.hand3.inPlay && DurakUtils.hand3.size() > 0) {
						who = 3;
					}
					else if (DurakUtils.hand4.inPlay && DurakUtils.hand4.size() > 0) {
						who = 4;
					}
					else {
						who = 0;
					}
					break;
				case 2:
					if (DurakUtils.hand3.inPlay && DurakUtils.hand3.size() > 0) {
						who = 3;
					}
					else if (DurakUtils.hand4.inPlay && DurakUtils.hand4.size() > 0) {
						who = 4;
					}
					else if (DurakUtils.hand1.inPlay && DurakUtils.hand1.size() > 0) {
						who = 1;
					}
					else {
						who = 0;
					}
					break;
				case 3:
					if (DurakUtils.hand4.inPlay && DurakUtils.hand4.size() > 0) {
						who = 4;
					}
					else if (DurakUtils.hand1.inPlay && DurakUtils.hand1.size() > 0) {
						who = 1;
					}
					else if (DurakUtils.hand2.inPlay && DurakUtils.hand2.size() > 0) {
						who = 2;
					}
					else {
						who = 0;
					}
					break;
				case 4:
					if (DurakUtils.hand1.inPlay && DurakUtils.hand1.size() > 0) {
						who = 1;
					}
					else if (DurakUtils.hand2.inPlay && DurakUtils.hand2.size() > 0) {
						who = 2;
					}
					else if (DurakUtils.hand3.inPlay && DurakUtils.hand3.size() > 0) {
						who = 3;
					}
					else {
						who = 0;
					}
					break;
				default:
					who = 0;
				}
			}
			
			if (who < 1) return ak;
			
			HandLayout pile = DurakUtils.getHand(who);
			if (pile == null) {
				DurakUtils.reportError("gpc", "h_" + who);
				return ak;
			}
			
			int cT = DurakUtils.tableCards.size();
			
			int cC = pile.size();
			
			if (cC <= cT) {
				return ak;
			}
			
			ak = true;
		}
		catch (Throwable e) {
			ak = false;
			DurakUtils.logException("gpc", e);
		}
		
		return ak;
	}
		
	
	// animations use several threads, should avoid overlap
	protected boolean tryLock()
	{
		// Waits in 50 ms steps, at most 15 seconds in all, for animating to clear, then sets it.
		// Returns true when it was clear, false after the timeout; animating is set either way.
		int n = 0;
		while (n < 300 && animating) { // max 300 * 50ms
			n++;
			try {
				Thread.sleep(50);
			} catch (Throwable e) {}
		}
		
		boolean ntr = !animating;
		animating = true;
		
		return ntr;
	}
	
	
	// gather all visible cards back onto the deck
	protected void animateCollect()
	{
		// Half a second after the call, moves every fully opaque card face down back to the deck
		// point over 400 ms, shrinking enlarged cards to normal scale; cards faded out by
		// finishTurn are skipped.
		Handler handler = new Handler(getContext().getMainLooper());
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				try {
					AnimatorSet anims = new AnimatorSet();
					anims.setDuration(400); // slow animation
					
					int i = 0;
					for (i = 0; i < 36; i++) {
						TileView card = DurakUtils.cards[i];
						if (card == null) {
							DurakUtils.logInfo("gdc", "cN");
							continue;
						}
						
						if (card.getAlpha() < 1.0f) {
							continue;
						}
						
						card.setFaceUp(false);
						
						// animate only if needed
						if (card.getScaleX() != 1.0f || card.getScaleY() != 1.0f) {
							anims.playTogether(
										ObjectAnimator.ofFloat(card, "scaleX", 1.7f, 1.0f),
										ObjectAnimator.ofFloat(card, "scaleY", 1.7f, 1.0f));    
						}
						
						anims.playTogether(
					            ObjectAnimator.ofFloat(card, "X", DurakUtils.cards[i].getX(), deckX()),
					            ObjectAnimator.ofFloat(card, "Y", DurakUtils.cards[i].getY(), deckY()));
					}

					anims.start();
				}
				catch (Throwable e) {
					DurakUtils.logDebug("gdc", e);					
				}
			}
		}, 500);
	}

	
	protected void applyPenalty()
	{
		// Ends play and raises the defender's level by one; in a team game the partner's level is
		// set to the same value. canPlayCard compares card ranks against this level.
		try {
			inputDisabled = true;		
			myTurn = true;
			animating = false;
			
			((MainActivity)getContext()).playRaw(R.raw.uhoh);
			DurakUtils.incrementCounter(61, 1); // counter
			
			int who = DurakUtils.getDefender();
			
			HandLayout h = DurakUtils.getHand(who);
			if (h == null) {
				return;
			}
			
			h.level++;
			
			if (DurakUtils.teamGame) {
				// the partner shares the level
				HandLayout colleague = null;
				switch (who) {
				case 1:
					colleague = DurakUtils.hand3;
					break;
				case 2:
					colleague = DurakUtils.hand4;
					break;
				case 3:
					colleague = DurakUtils.hand1;
					break;
				case 4:
					colleague = DurakUtils.hand2;
					break;
				default:
					return;
				}
				
				colleague.level = h.level;
			}
		}
		catch (Throwable e) {
			DurakUtils.logException("gpo", e);
		}
	}
	
	
	/**
	 * Returns false here, so onTouchEvent never stops on this check; being protected, it can be
	 * overridden by a subclass.
	 */
	protected boolean isInputBlocked()
	{
		return false;
	}

	
	public void showSettingsDialog()
	{
		// Opens the menu screen in settingsDialog on the caller's thread; skipped while chat or
		// settings is open.
		try {
			if (settingsDialog != null) return;
				
			settingsDialog = new MenuScreen();
			settingsDialog.animateSlide(true);
		}
		catch (Throwable e) {
			DurakUtils.logDebug("goo", e);
		}
	}
	
	
	public void showAboutDialog()
	{
		// Opens MainMenuPanel in modeDialog on the caller's thread, so it is skipped while a mode
		// dialog is open.
		try {
			if (modeDialog != null) return;
			
			modeDialog = new MainMenuPanel();
			((MainActivity)getContext()).playRaw(R.raw.rotation);
			modeDialog.animateSlide(true);
		}
		catch (Throwable e) {
			DurakUtils.logDebug("goa", e);
		}
	}
		
	
	/**
	 * Stretches the background bitmap over the board; a null or recycled bitmap leaves the green
	 * background colour.
	 */
	@Override
	public void onDraw(Canvas canvas)
	{
		try {
			if (DurakUtils.backgroundBitmap != null && !DurakUtils.backgroundBitmap.isRecycled()) {
				drawBounds.set(0, 0, DurakUtils.boardWidth, DurakUtils.boardHeight);
				canvas.drawBitmap(DurakUtils.backgroundBitmap, null, drawBounds, null);
			}
		}
		catch (Throwable e) {
			DurakUtils.logDebug("gd", e);
		}
	}


	/**
	 * On a size change stores the board size and table margins in DurakUtils, picks the card tilt
	 * and re-lays the cards; every pass also places the buttons and lays out dialogs, cards and
	 * labels at their own sizes. Cards and labels are laid out at (0, 0), so their setX and setY
	 * values act as board coordinates.
	 */
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b)
	{
		try {
			if (changed) {
				DurakUtils.boardWidth = r;
				DurakUtils.boardHeight = b;
				
				// Margins: a third of a card height on the left, right and top, a full card height
				// at the bottom. Example: cardHeight 120 on a 720 by 1280 board gives tableLeft
				// 40, tableRight 680, tableTop 40, tableBottom 1160.
				DurakUtils.tableLeft = DurakUtils.cardHeight / 3;
				DurakUtils.tableRight = DurakUtils.boardWidth - DurakUtils.tableLeft;
				DurakUtils.tableTop = DurakUtils.cardHeight / 3;
				DurakUtils.tableBottom = DurakUtils.boardHeight - DurakUtils.cardHeight;
				
				if (DurakUtils.backgroundBitmap != null) {
					// Cards lean back 20 degrees in portrait and 30 in landscape, only when a
					// background bitmap exists.
					if (DurakUtils.boardWidth < DurakUtils.boardHeight) {
						DurakUtils.tilt = 20.0f;
					}
					else {
						DurakUtils.tilt = 30.0f;
					}
				}
				else {
					DurakUtils.tilt = 0.0f;
				}
				
				layoutCards();
			}
			
			float x = 0.0f;
			float y = 0.0f;
			int w = 0;
			int h = 0;
			
			if (optsButton != null) {
				x = DurakUtils.boardWidth - DurakUtils.cellSize * 2;
				y = 0.0f;
				
				w = DurakUtils.cellSize * 2;
				h = w;
				
				optsButton.place(x, y, w, h);
			}
			
			if (chatButton != null) {
				x = DurakUtils.boardWidth - DurakUtils.cellSize * 2;
				y = 0.0f;
				
				// The chat button sits under the options button in portrait and near the bottom
				// edge in landscape. Example: cellSize 60 and height 720 give y = 720 - 78 = 642.
				if (DurakUtils.boardWidth < DurakUtils.boardHeight) {
					y = DurakUtils.cellSize * 2;
				}
				else {
					y = DurakUtils.boardHeight - (int)(DurakUtils.cellSize * 1.3);
				}				
				
				w = DurakUtils.cellSize * 2;
				h = w;
				
				chatButton.place(x, y, w, h);
			}
						
			if (settingsDialog != null) {
				// Dialogs are recentred only on a size change and otherwise keep their position.
				if (changed) {
					settingsDialog.setX((DurakUtils.boardWidth - settingsDialog.getWidth()) / 2.0f);
					settingsDialog.setY((DurakUtils.boardHeight - settingsDialog.getHeight()) / 2.0f);
				}
				settingsDialog.layout(0, 0, settingsDialog.getWidth(), settingsDialog.getHeight());
			}
			
			if (modeDialog != null) {
				if (changed) {
					modeDialog.setX((DurakUtils.boardWidth - modeDialog.getWidth()) / 2.0f);
					modeDialog.setY((DurakUtils.boardHeight - modeDialog.getHeight()) / 2.0f);
				}
				modeDialog.layout(0, 0, modeDialog.getWidth(), modeDialog.getHeight());
			}
			
			if (statsDialog != null) {
				if (changed) {
					statsDialog.setX((DurakUtils.boardWidth - statsDialog.getWidth()) / 2.0f);
					statsDialog.setY((DurakUtils.boardHeight - statsDialog.getHeight()) / 2.0f);
				}
				statsDialog.layout(0, 0, statsDialog.getWidth(), statsDialog.getHeight());
			}
			
			if (adDialog != null) {
				if (changed) {
					adDialog.setX((DurakUtils.boardWidth - adDialog.getWidth()) / 2.0f);
					adDialog.setY((DurakUtils.boardHeight - adDialog.getHeight()) / 2.0f);
				}
				adDialog.layout(0, 0, adDialog.getWidth(), adDialog.getHeight());
			}
			
			if (knockDialog != null) {
				if (changed) {
					knockDialog.setX((DurakUtils.boardWidth - knockDialog.getWidth()) / 2.0f);
					knockDialog.setY((DurakUtils.boardHeight - knockDialog.getHeight()) / 2.0f);
				}
				knockDialog.layout(0, 0, knockDialog.getWidth(), knockDialog.getHeight());
			}
								
			w = DurakUtils.cardWidth;
			h = DurakUtils.cardHeight;
							
			int i = 0;
			TileView c = null;
			
			int n = DurakUtils.deck.size();
			for (i = 0; i < n; i++) {
				c = DurakUtils.deck.get(i);
				if (c == null) continue;
				
				c.layout(0, 0, w, h);
			}
			
			for (i = 0; i < 12; i++) {
				c = DurakUtils.tableCards.get(i);
				if (c == null) continue;
				
				c.layout(0, 0, w, h);
				c.setRotationX(DurakUtils.tilt);
			}
			
			if (slotView1 != null) {
				slotView1.layout(0, 0, (int)(w * 3), DurakUtils.photoSize);
			}
			
			if (DurakUtils.hand1.inPlay) {
				n = DurakUtils.hand1.size();
				for (i = 0; i < n; i++) {
					c = DurakUtils.hand1.getCard(i);
					if (c == null) continue;
					
					c.layout(0, 0, w, h);
				}
			}
			
			if (slotView2 != null) {
				slotView2.layout(0, 0, (int)(w * 3), DurakUtils.photoSize);
			}
			
			if (DurakUtils.hand2.inPlay) {
				n = DurakUtils.hand2.size();
				for (i = 0; i < n; i++) {
					c = DurakUtils.hand2.getCard(i);
					if (c == null) continue;
					
					c.layout(0, 0, w, h);
				}
			}
			
			if (slotView3 != null) {
				slotView3.layout(0, 0, (int)(w * 3), DurakUtils.photoSize);
			}
			
			if (DurakUtils.hand3.inPlay) {
				n = DurakUtils.hand3.size();
				for (i = 0; i < n; i++) {
					c = DurakUtils.hand3.getCard(i);
					if (c == null) continue;
					
					c.layout(0, 0, w, h);
				}
			}
			
			if (slotView4 != null) {
				slotView4.layout(0, 0, (int)(w * 3), DurakUtils.photoSize);
			}
			
			if (DurakUtils.hand4.inPlay) {
				n = DurakUtils.hand4.size();
				for (i = 0; i < n; i++) {
					c = DurakUtils.hand4.getCard(i);
					if (c == null) continue;
					
					c.layout(0, 0, w, h);
				}
			}
		}
		catch (Throwable e) {
			// Exceptions without a message are dropped without logging.
			if (e.getMessage() != null) {
				DurakUtils.logException("gl", e);
			}
		}
	}
	
	
	/**
	 * Turns table gestures into moves: a touch while a dialog is open only closes the topmost one;
	 * otherwise the local seat must have the turn and input must be open. ACTION_DOWN accepts
	 * touches only inside the table inset by half a cell and only when a move is possible;
	 * ACTION_UP measures the drag and starts advanceTurn, triggerMove or pickUpDiscard on a new
	 * thread, since those sleep.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		try {
			if (dismissDialogs()) {
				return false;
			}
		
			if (isInputBlocked()) {
				return false;
			}

			if (!myTurn) {
				return false;
			}
		
			if (inputDisabled) {
				return false;
			}
				
			int cT = DurakUtils.tableCards.size();
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				return true;
				
			case MotionEvent.ACTION_DOWN:
				touchStartY = (int)event.getY();
				float x = event.getX();
				
				// restrict input to table top
				if ((DurakUtils.tableTop + DurakUtils.cellSize / 2) < touchStartY &&
						touchStartY < (DurakUtils.tableBottom - DurakUtils.cellSize / 2) &&
						(DurakUtils.tableLeft + DurakUtils.cellSize / 2) < x &&
						x < (DurakUtils.tableRight - DurakUtils.cellSize / 2)) {
					// Accepted while throws are open, for the attacker with an even count from 2
					// to 10, or for the defender with cards down (any count in the transfer
					// variant, else an odd count below 12).
					if (DurakUtils.throwsLeft > 0) {
						return true;
					}
					if (DurakUtils.getMyHand() == DurakUtils.getAttacker() && cT > 0 && cT < 12 && cT % 2 == 0) {
						return true;
					}
					if (DurakUtils.getMyHand() == DurakUtils.getDefender() && cT > 0) {
						if (DurakUtils.transferVariant) {
							return true;
						}
						if (cT < 12 && cT % 2 > 0) {
							return true;
						}
					}
				}
				
				return false;
			
			case MotionEvent.ACTION_UP:		
				// Downward drag in pixels; an upward drag is negative and counts as short.
				// Example: cellSize 60 sets the limit at 90, so a 40 px drag passes or throws and
				// a 120 px drag takes.
				int yOffset = (int)event.getY() - touchStartY;
				
				// a short swipe passes the attack on, a long one takes the cards
				if (yOffset < (DurakUtils.cellSize * 1.5)) {
					if (DurakUtils.throwsLeft > 0) {
						// With canDiscard set, a short swipe during throws starts nothing.
						if (!canDiscard) {
							new Thread()
							{
								@Override
								public void run()
								{
									try {
										advanceTurn();
									} catch (Throwable e) {}
								}
							}.start();
						}
					}					
					else if (DurakUtils.getAttacker() == DurakUtils.getMyHand() && cT > 0 && cT < 12 && cT % 2 == 0) {
						// The first player passing marks busy, which endTurn clears.
						if (DurakUtils.getAttacker() == DurakUtils.getFirst()) {
							busy = true;
						}
						
						new Thread()
						{
							@Override
							public void run()
							{
								try {
									triggerMove();
								} catch (Throwable e) {}
							}
						}.start();
					}
				}
				else if (DurakUtils.getMyHand() == DurakUtils.getDefender() && cT > 0 &&
						(DurakUtils.transferVariant || (cT < 12 && cT % 2 > 0))) {
					// defender takes the cards
					new Thread()
					{
						@Override
						public void run()
						{
							try {
								pickUpDiscard();
							} catch (Throwable e) {}
						}
					}.start();
				}
				
				// ACTION_UP is consumed whether or not a move started.
				return true;
				
			default:
				break;
			}
		}
		catch (Throwable e) {
			DurakUtils.logDebug("gte", e);
		}
			
		// Other actions and caught exceptions fall through to performClick.
		performClick();
		
		return false;
	}
	
	
	public void showUpgradeDialog()
	{
		// Opens AdItemView(2) in adDialog on the caller's thread unless one is shown.
		try {
			if (adDialog != null) return;
			
			adDialog = new AdItemView(2);
			adDialog.animateSlide(true);
		}
		catch (Throwable e) {
			DurakUtils.logDebug("gou", e);
		}
	}
	
	
	/**
	 * Runs the View click handling, which also sends the accessibility click event, and reports
	 * the click as handled.
	 */
	@Override
	public boolean performClick() 
	{
		super.performClick();
		return true;
	}
	
	
	/**
	 * Slides out the topmost open dialog.
	 * @return true, if a dialog was open
	 */
	public boolean dismissDialogs()
	{
		// Checks knock, ad, stats, mode, then settings: the reverse of the raise order in
		// bringDialogsToFront, so the dialog drawn on top slides out first. The fields are not
		// cleared here.
		try {
			if (knockDialog != null) {
				knockDialog.animateSlide(false);
				return true;
			}
			if (adDialog != null) {
				adDialog.animateSlide(false);
				return true;
			}
			if (statsDialog != null) {
				statsDialog.animateSlide(false);
				return true;
			}			
			if (modeDialog != null) {
				modeDialog.animateSlide(false);
				return true;
			}			
			if (settingsDialog != null) {
				settingsDialog.animateSlide(false);
				return true;
			}			
		}
		catch (Throwable e) {
			DurakUtils.logException("gdc", e);
		}
		
		return false;
	}
	
	
	// draw over all UI elements
	protected void bringDialogsToFront()
	{
		// Posts to the main looper and raises open dialogs in the order settings, mode, stats, ad,
		// knock, so the knock dialog ends topmost. placeCardOnSlot calls it after posting
		// animateCard, so the dialogs are raised after the moving card.
		Handler handler = new Handler(getContext().getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{				
				try {
					if (settingsDialog != null) {
						bringChildToFront(settingsDialog);
					}
					if (modeDialog != null) {
						bringChildToFront(modeDialog);
					}
					if (statsDialog != null) {
						bringChildToFront(statsDialog);
					}
					if (adDialog != null) {
						bringChildToFront(adDialog);
					}
					if (knockDialog != null) {
						bringChildToFront(knockDialog);
					}
				}
				catch (Throwable e) {
					DurakUtils.logDebug("gdtt", e);
				}
			}
		});
	}

	
	// touch coordinates
	private int touchStartY;
}

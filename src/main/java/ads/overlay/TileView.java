/*
 * Implements one draggable card tile. It draws either its own face bitmap or a shared back image,
 * and turns a drag of a card out of the player's hand into a game move. onTouch lifts the tile on
 * press, moves it with the finger, and on release runs the rule checks canPlaceOnTable,
 * canBeatOpenCard, canTransfer and findBeatSlot against DurakUtils.tableCards, where even slots
 * hold table cards and odd slots hold their answers. When a check passes, the tile goes to one
 * gameContext method; otherwise it snaps back to origin. Bitmap loading and redraws are posted to
 * the main looper. Card size, cellSize, throwsLeft and the table are static DurakUtils state
 * shared by all tiles.
 */
package ads.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import app.widgets.PositionedView;
import chi.gb.dn.advice.HandAnalyzer;

/**
 * The listener and the view are the same object, so the view argument that onTouch receives is
 * this tile, and its performClick override is the one called on release.
 */
public final class TileView extends PositionedView implements View.OnTouchListener
{
  // Private ------------------------------------------------------------------------------------------------------------

  private int grabX, grabY;
  /**
   * index picks the card image (0 to 35) and feeds HandAnalyzer's suit and rank; zone is compared
   * with the DurakUtils modes before any touch is handled.
   */
  private int index, zone;
  /**
   * faceUp chooses in onDraw between this tile's bitmap and the shared back image. It starts
   * false, so a new tile draws the back until setFaceUp(true) is called.
   */
  private boolean faceUp;

  // Public -------------------------------------------------------------------------------------------------------------

  public Point origin = new Point(0, 0);
  /**
   * Face image decoded by loadBitmap at cardWidth by cardHeight. It stays null until the posted
   * decode runs, and each reload recycles it and replaces it.
   */
  public Bitmap bitmap = null;

  // -------------------------------------------------------------------------------------------------------------------

  public TileView(Context context, int index)
  {
    // Hands PositionedView negative half-card offsets and the card size; the rectangle that onDraw
    // paints into is set separately in bounds below.
    super(context, null,
        -DurakUtils.cardWidth / 2.0f,
        -DurakUtils.cardHeight / 2.0f,
        DurakUtils.cardWidth,
        DurakUtils.cardHeight);

    try
    {
      // Registering itself routes every touch on this tile through onTouch. A failure here is only
      // logged under c_, and the constructor still returns a tile.
      setOnTouchListener(this);
      this.index = index;
      // bounds starts at 0,0 and spans one card; onDraw scales whichever bitmap it shows into this
      // rectangle.
      this.bounds.set(0, 0, DurakUtils.cardWidth, DurakUtils.cardHeight);
    }
    catch (Throwable t) { DurakUtils.logException("c_", t); }
  }

  // ---------------------------------------------------------------------------------------------
  // CUSTOM METHODS

  private boolean canPlaceOnTable()
  {
    // Returns true when this card may be placed on the table as a new card. The uhoh sound plays
    // only when the rank search fails; game over, a full table and exceptions return false
    // silently.
    try
    {
      if (DurakUtils.gameContext.inputDisabled) return false;

      // sloti is the number of entries in tableCards; on a table of pairs, an even count means the
      // next entry opens a new pair.
      int sloti = DurakUtils.tableCards.size();
      // An empty table takes any card on throwsLeft 0 or when canDiscard is set; otherwise a card needs
      // a rank already on the table.
      if (sloti == 0 && (DurakUtils.throwsLeft == 0 || DurakUtils.gameContext.canDiscard)) return true;

      // Twelve entries are six table cards with six answers, so no further card is placed and the
      // sound is not played.
      if (sloti >= 12) return false;

      // Only rank matters here and suit is ignored. A card joins the table when any of slots 0 to
      // 10 holds a card of the same rank, whether that card is a table card or an answer.
      int rank = HandAnalyzer.rankOf(index);
      for (int i = 0; i < 11; i++)
      {
        TileView that = DurakUtils.tableCards.get(i);
        if (that != null)
          if (rank == HandAnalyzer.rankOf(that.index))
            return true;
      }

      ((MainActivity)getContext()).playRaw(R.raw.uhoh);
    }
    catch (Throwable t) { DurakUtils.logDebug("ccm", t); }
    // Reached after the uhoh sound or after a logged exception; either way onTouch refuses the
    // placement.
    return false;
  }

  // ---------------------------------------------------------------------------------------------

  private boolean canBeatOpenCard()
  {
    try
    {
      if (DurakUtils.gameContext.inputDisabled) return false;

      int sloti = DurakUtils.tableCards.size();
      // An empty table has nothing to beat, so this returns false before the loop and without the
      // uhoh sound.
      if (sloti == 0) return false;

      // Suit and rank are read once; the loop below compares them with every open pair in even
      // slots 0 to 10, and the first pair this card can beat gives true.
      int suit = HandAnalyzer.suitOf(index);
      int rank = HandAnalyzer.rankOf(index);
      for (int i = 0; i < 11; i+=2)
      {
        TileView that = DurakUtils.tableCards.get(i);
        if (that != null && DurakUtils.tableCards.get(i + 1) == null)
        {
          int other_suit = HandAnalyzer.suitOf(that.index);
          int other_rank = HandAnalyzer.rankOf(that.index);
          // A card beats an unanswered table card of the same suit when its rank number is higher,
          // or when its suit equals getTrump() and the table card's does not. Slot i holds a
          // table card and i + 1 its answer, so only pairs with an empty i + 1 are open.
          if (suit == other_suit && rank > other_rank) return true;
          // Example: with trump suit 2, a card of suit 2 beats an open card of suit 1 whatever the
          // ranks. Against another suit 2 card, only the same-suit rank test above can succeed.
          if (suit == DurakUtils.getTrump() && other_suit != DurakUtils.getTrump()) return true;
        }
      }

      ((MainActivity)getContext()).playRaw(R.raw.uhoh);
    }
    catch (Throwable t) { DurakUtils.logDebug("cca", t); }
    // Reached when no open pair can be beaten, after the uhoh sound, or after a logged exception.
    return false;
  }

  // ---------------------------------------------------------------------------------------------

  private boolean canTransfer()
  {
    // Returns true when this card may be added to a table of 1 to 3 entries: each table card in
    // slots 0, 2, 4 up to the first empty one must share its rank and still be unanswered, and
    // gameContext.nextDefenderHasRoom() has the final say.
    try
    {
      if (DurakUtils.gameContext.inputDisabled) return false;

      int sloti1 = DurakUtils.tableCards.size();
      if (sloti1 < 1) return false;
      if (sloti1 > 3) return false;

      // Rank alone decides here; suit and trump play no part in this check.
      int rank = HandAnalyzer.rankOf(index);
      // Example: with slot 0 holding a rank 5 card and slot 1 empty, a rank 5 card goes on to
      // nextDefenderHasRoom, while a rank 6 card or a filled slot 1 returns false.
      for (int i = 0; i < 6; i += 2)
      {
        TileView that = DurakUtils.tableCards.get(i);
        if (that == null) break;
        if (rank != HandAnalyzer.rankOf(that.index)) return false;
        if (DurakUtils.tableCards.get(i + 1) != null) return false;
      }

      return DurakUtils.gameContext.nextDefenderHasRoom();
    }
    catch (Throwable t) { DurakUtils.logDebug("ccp", t); }
    return false;
  }

  // ---------------------------------------------------------------------------------------------

  // Returns the free slot next to the table card this tile was dropped on, or -1.
  private int findBeatSlot()
  {
    try
    {
      if (DurakUtils.gameContext.inputDisabled) return -1;

      // An occupied slot 8 ends the search at once, so this method only ever answers the first
      // four pairs, slots 0 to 7.
      TileView that = DurakUtils.tableCards.get(8);
      if (that != null) return -1;

      // table_rank stays -1 when slot 0 is empty, which skips the rank check; the hit loop below
      // then returns -1 at its first step.
      int table_rank = -1;
      that = DurakUtils.tableCards.get(0);
      if (that != null) table_rank = HandAnalyzer.rankOf(that.index);

      // When slot 0 holds a card, every table card in slots 2, 4, 6 up to the first empty one must
      // share its rank; one mismatch returns -1.
      if (table_rank >= 0)
        for (int i = 2; i < 8; i += 2)
        {
          that = DurakUtils.tableCards.get(i);
          if (that == null) break;
          if (table_rank != HandAnalyzer.rankOf(that.index)) return -1;
        }

      // Both this tile and each table tile are built with the same card size, so comparing their
      // top-left positions gives the same distance as comparing their centres.
      int dragx = (int)getX();
      int dragy = (int)getY();

      // Walks the table cards in slot order and acts on the first one within range. An empty even
      // slot reached before any hit ends the search with -1.
      for (int i = 0; i < 8; i+=2)
      {
        TileView tile = DurakUtils.tableCards.get(i);
        if (tile == null) return -1;

        int tilex = (int)tile.getX();
        int tiley = (int)tile.getY();

        int diffx = (dragx - tilex); if (diffx < 0) diffx *= -1;
        int diffy = (dragy - tiley); if (diffy < 0) diffy *= -1;

        // Hit test of this tile's position against a table card's, within half a tile on each axis
        // after integer division. Example: cardWidth 75 and cardHeight 110 accept distances up
        // to 36 horizontally and 54 vertically.
        if (diffx < DurakUtils.cardWidth / 2 && diffy < DurakUtils.cardHeight / 2)
        {
          int tilesuit = HandAnalyzer.suitOf(tile.index);
          int tilerank = HandAnalyzer.rankOf(tile.index);

          // A table card that already has an answer in its odd slot is refused, even when this
          // tile lies right over it.
          that = DurakUtils.tableCards.get(i + 1);
          if (that != null) return -1;

          int suit = HandAnalyzer.suitOf(index);
          int rank = HandAnalyzer.rankOf(index);
          // Same beat rule as canBeatOpenCard. A hit returns the odd answer slot 1, 3, 5 or 7 beside
          // that card; a hit that cannot beat returns -1 without trying the other cards.
          if (suit == tilesuit && rank > tilerank) return (i + 1);
          if (suit == DurakUtils.getTrump() && tilesuit != DurakUtils.getTrump()) return (i + 1);
          return -1;
        }
      }
    }
    catch (Throwable t) { DurakUtils.logDebug("cib", t); }
    // Reached after an exception, or when four table cards were checked with none in range.
    return -1;
  }

  // ---------------------------------------------------------------------------------------------
  // GETTERS & SETTERS

  public int getIndex() { return index; }
  
  void setZone(int zone)
  {
    // Only zones 0 to 4 are accepted. Any other value is reported under csp with the value
    // appended, and the previous zone is kept.
    if (zone < 0 || zone > 4) { DurakUtils.reportError("csp", "in_" + zone); return; }
    this.zone = zone;
  }

  // ---------------------------------------------------------------------------------------------

  public void loadBitmap(final Resources source)
  {
    // Decoding, recycling and invalidate all run on the main thread, the same thread that runs
    // onDraw, so a draw never runs in the middle of a bitmap swap. Callers on any thread only
    // queue the work and return at once, so bitmap is not yet set when this method returns.
    Handler handler = new Handler(getContext().getMainLooper());
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // A null source falls back to this view's own Resources; setFaceUp, onDraw and the draw
          // error path all call this method that way.
          Resources resources = (source == null) ? getResources() : source;

          // FREE BITMAP ----------------------------------------------------------------------------

          if (bitmap != null) { bitmap.recycle(); bitmap = null; }

          // DECODE BITMAP --------------------------------------------------------------------------

          switch (DurakUtils.cardBackIndex)
          {
            // cardBackIndex picks one of three sets of 36 images: 1 selects the b drawables, 2 the
            // c drawables, and any other value the a drawables. In each set, index n maps to the
            // drawable ending in n.
            case 1: switch (index)
            {
              case  0: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b0, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  1: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b1, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  2: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b2, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  3: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b3, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  4: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b4, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  5: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b5, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  6: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b6, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  7: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b7, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  8: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b8, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  9: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b9, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 10: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b10, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 11: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b11, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 12: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b12, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 13: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b13, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 14: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b14, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 15: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b15, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 16: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b16, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 17: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b17, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 18: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b18, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 19: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b19, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 20: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b20, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 21: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b21, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 22: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b22, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 23: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b23, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 24: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b24, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 25: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b25, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 26: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b26, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 27: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b27, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 28: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b28, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 29: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b29, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 30: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b30, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 31: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b31, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 32: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b32, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 33: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b33, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 34: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b34, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 35: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.b35, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
            }
            // Without this break, the b case would fall through into the c case and decode a
            // second image over the first.
            break;

            case 2: switch (index)
            {
              case  0: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c0, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  1: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c1, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  2: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c2, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  3: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c3, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  4: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c4, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  5: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c5, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  6: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c6, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  7: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c7, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  8: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c8, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  9: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c9, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 10: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c10, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 11: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c11, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 12: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c12, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 13: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c13, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 14: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c14, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 15: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c15, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 16: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c16, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 17: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c17, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 18: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c18, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 19: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c19, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 20: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c20, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 21: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c21, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 22: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c22, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 23: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c23, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 24: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c24, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 25: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c25, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 26: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c26, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 27: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c27, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 28: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c28, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 29: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c29, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 30: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c30, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 31: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c31, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 32: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c32, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 33: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c33, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 34: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c34, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 35: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.c35, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
            }
            break;

            // An index outside 0 to 35 matches no case in any set, so bitmap stays null after the
            // recycle above.
            default: switch (index)
            {
              case  0: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a0, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  1: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a1, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  2: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a2, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  3: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a3, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  4: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a4, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  5: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a5, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  6: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a6, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  7: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a7, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  8: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a8, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case  9: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a9, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 10: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a10, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 11: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a11, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 12: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a12, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 13: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a13, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 14: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a14, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 15: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a15, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 16: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a16, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 17: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a17, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 18: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a18, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 19: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a19, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 20: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a20, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 21: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a21, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 22: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a22, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 23: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a23, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 24: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a24, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 25: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a25, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 26: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a26, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 27: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a27, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 28: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a28, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 29: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a29, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 30: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a30, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 31: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a31, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 32: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a32, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 33: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a33, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 34: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a34, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
              case 35: bitmap = DurakUtils.decodeResourceScaled(resources, R.drawable.a35, DurakUtils.cardWidth, DurakUtils.cardHeight); break;
            }
            break;
          }

          // Redraws with the new image. onDraw returns early while the bitmap is missing, so this
          // call is what makes a freshly decoded face appear.
          invalidate();
        }
        catch (Throwable t) { DurakUtils.logException("csb", t); }
      }
    });
  }

  // ---------------------------------------------------------------------------------------------

  public void setFaceUp(boolean faceUp)
  {
    try
    {
      this.faceUp = faceUp;
      // Face up needs this tile's own bitmap; face down needs the shared back image in
      // suitBitmaps[4], which loadSuitBitmaps loads for all tiles.
      if (this.faceUp)
      {
        if (bitmap == null || bitmap.isRecycled())
          loadBitmap(null);
      }
      else
      {
        if (DurakUtils.suitBitmaps[4] == null || DurakUtils.suitBitmaps[4].isRecycled())
          DurakUtils.loadSuitBitmaps(getContext().getResources());
      }

      // The redraw is posted rather than called directly, so setFaceUp may be called off the main
      // thread. Because it is queued on the same looper after any loadBitmap post above, it runs
      // once that decode has finished.
      Handler handler = new Handler(getContext().getMainLooper());
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          try { invalidate(); }
          catch (Throwable t) { DurakUtils.logException("cfu2", t); }
        }
      });
    }
    catch (Throwable t) { DurakUtils.logException("cfu", t); }
  }

  // ---------------------------------------------------------------------------------------------
  // OVERRIDE METHODS

  @Override
  public void onDraw(Canvas canvas)
  {
    try
    {
      Bitmap displayed;
      Rect displayedRect;

      if (faceUp)
      {
        // A missing face bitmap draws nothing this frame: a reload is queued, showToast(38, 1) is
        // called, and the invalidate at the end of loadBitmap brings the next draw.
        if (bitmap == null) { loadBitmap(null); DurakUtils.showToast(38, 1); return; }
        else if (bitmap.isRecycled()) { loadBitmap(null); DurakUtils.showToast(38, 1); return; }

        displayed = bitmap;
        displayedRect = bounds;
      }
      else
      {
        // Unlike the face branch, this does not reload the back image; in this class,
        // setFaceUp(false) is the path that calls loadSuitBitmaps.
        if (DurakUtils.suitBitmaps[4] == null || DurakUtils.suitBitmaps[4].isRecycled()) { DurakUtils.showToast(38, 1); return; }

        displayed = DurakUtils.suitBitmaps[4];
        displayedRect = bounds;
      }

      // A null source rectangle takes the whole bitmap and scales it into bounds, so an image of
      // any pixel size fills exactly one card.
      canvas.drawBitmap(displayed, null, displayedRect, null);
    }
    catch (Throwable t) { DurakUtils.logException("cd", t); loadBitmap(null); }
  }

  // ---------------------------------------------------------------------------------------------

  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    try
    {
      // Touches pass only when zone equals getMyHand() and also equals getAttacker() or
      // getDefender(); returning false leaves the event to other handlers.
      if (zone != DurakUtils.getMyHand()) return false;
      if (zone != DurakUtils.getAttacker() && zone != DurakUtils.getDefender()) return false;

      // This blocks every drag when myTurn is false, before any press offset is recorded or the
      // tile is lifted.
      if (!DurakUtils.gameContext.myTurn) return false;

      // Raw screen coordinates are used because event.getX is relative to this view, which itself
      // moves under the finger while dragging.
      int X = (int)event.getRawX();
      int Y = (int)event.getRawY();

      switch (event.getAction() & MotionEvent.ACTION_MASK)
      {
        case MotionEvent.ACTION_DOWN:

          // grabX is the press point's distance from origin.x; subtracting it during moves keeps
          // the same part of the card under the finger.
          this.grabX = X - this.origin.x;
          // On press the tile is lifted by cellSize and grabY absorbs that lift, so while moving
          // the tile stays lifted by the same amount. Example: origin.y 500, cellSize 20, press
          // at raw Y 900 gives grabY 420; moving to 850 sets Y to 430, that is 500 - 20 - 50.
          this.grabY = Y - this.origin.y + DurakUtils.cellSize;

          this.setY(this.getY() - DurakUtils.cellSize);
          this.requestLayout();
          // Consuming the press is what makes the move and up events of this gesture arrive here.
          return true;

        case MotionEvent.ACTION_MOVE:

          // Example: origin.x 100 and a press at raw X 130 give grabX 30; a move to raw X 210
          // places the tile at X 180.
          this.setX(X - grabX);
          this.setY(Y - grabY);
          this.requestLayout();
          return true;

        case MotionEvent.ACTION_UP:

          // Runs click and accessibility handling for the release, whether the drop succeeds or
          // not.
          view.performClick();

          // A drop counts only when the tile ends more than 2 * cellSize above its origin. The
          // press alone lifts it by cellSize, so the finger must travel more than another
          // cellSize upward; with cellSize 20 the tile must end above origin.y - 40.
          if (this.origin.y - this.getY() > 2 * DurakUtils.cellSize)
          {
            // A table of 12 entries takes no new card in either role, and the tile returns to
            // origin below.
            int sloti = DurakUtils.tableCards.size();
            if (sloti < 12)
              if (DurakUtils.getAttacker() == zone)
              {
                if (canPlaceOnTable())
                {
                  // While throwsLeft is above zero, a placeable card goes to canDrawCard instead
                  // of being played on the table.
                  if (DurakUtils.throwsLeft > 0)
                  {
                    DurakUtils.gameContext.canDrawCard(this);
                    return true;
                  }

                  // With throwsLeft at 0, the card is played only when the size is even, the
                  // position of a new table card. An odd size falls through to the snap back
                  // below.
                  if (sloti % 2 == 0)
                  {
                    // Records this move's zone and index before canPlayCard.
                    DurakUtils.lastMessage = "mov__cHa_" + zone + "_cVa_" + index + "__";
                    // With zone 1 and index 20, the recorded text reads mov__cHa_1_cVa_20__;
                    // canPlayCard then receives the tile.
                    DurakUtils.gameContext.canPlayCard(this);
                    return true;
                  }
                }
              }
              else if (DurakUtils.getDefender() == zone)
              {
                // These moves are tried only in transferVariant; in every mode a card that can beat an
                // open table card is played last through canBeatOpenCard.
                if (DurakUtils.transferVariant)
                {
                  int idx = findBeatSlot();
                  // Only answer slots 1 to 7 pass, so the -1 from a failed findBeatSlot falls
                  // through to the next rule.
                  if (idx > 0 && idx < 8)
                  {
                    // canAddToPile receives the answer slot that findBeatSlot found, which is the
                    // slot beside the table card this tile was dropped on.
                    DurakUtils.gameContext.canAddToPile(this, idx);
                    return true;
                  }

                  // Tried only after the drop landed on no table card this card could beat.
                  if (canTransfer())
                  {
                    // findFreeSlot receives only the tile, with no slot number, unlike the
                    // canAddToPile calls in this branch.
                    DurakUtils.gameContext.findFreeSlot(this);
                    return true;
                  }

                  // The slot from pickSlotIndex only decides whether the move is made; canAddToPile
                  // receives -1.
                  idx = DurakUtils.pickSlotIndex(this);
                  if (idx > 0 && idx < 8)
                  {
                    DurakUtils.gameContext.canAddToPile(this, -1);
                    return true;
                  }
                }

                // Reached when transferVariant is off or all three of its moves failed.
                // canBeatOpenCard plays uhoh when it fails, and the tile then snaps back below.
                if (canBeatOpenCard())
                {
                  // Example: zone 2 and index 7 give ans__cHa_2_cVa_7__, recorded before the tile
                  // goes to canPickUp.
                  DurakUtils.lastNotice = "ans__cHa_" + zone + "_cVa_" + index + "__";
                  DurakUtils.gameContext.canPickUp(this);
                  return true;
                }
              }
          }

          // Not a valid drop: return the tile to its place
          this.setX(this.origin.x);
          // origin is the home position for both this snap back and the lift threshold. It starts
          // at 0,0, so a tile whose origin was never set returns to its parent's top-left corner.
          this.setY(this.origin.y);
          this.requestLayout();

          // The release is consumed even when the drop fails, because the tile has already been
          // put back in place.
          return true;
      }
    }
    catch (Throwable t) { DurakUtils.logException("ct", t); }

    // Reached for actions other than down, move and up, and after a logged exception. False leaves
    // the event unhandled, and the tile stays where it was last moved.
    return false;
  }

  // ---------------------------------------------------------------------------------------------

  @Override
  public boolean performClick() { super.performClick(); return true; }
}

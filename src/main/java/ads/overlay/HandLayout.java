/*
 * Places and animates one player's hand of card views on the board, for one of four seats given by
 * position. arrange records whether the hand is expanded and then calls one of four layout
 * methods, chosen by DurakUtils.getMyHand(). That method writes originX, originY and spacing: the
 * getMyHand() seat becomes an enlarged row below tableBottom, the next seat a column left of the
 * table, the one after a row above it, and the last a column at tableRight. arrange then raises
 * the cards and posts three tasks to the main looper: animateCards moves each card to its slot,
 * fanCards rotates the cards, and pulseFirstCard briefly enlarges a lone card. The posted tasks
 * read the fields and the card list when they run, not when arrange posts them.
 */
package ads.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.os.Handler;

public final class HandLayout {
	 /**
	  * originX and originY hold the target of the first card. The layout methods write them, and
	  * animateCards reads them inside its posted task.
	  */
	 public float originX;
	 public float originY;
	 /**
	  * Step between consecutive cards along the hand's axis. The enlarged layout returns early for
	  * zero or one card without writing it, so it keeps its previous value.
	  */
	 private float spacing;
	 public int level = 0;
	 /**
	  * Step used by collapsed side hands. It starts at 0 and is recomputed at every
	  * arrange(boolean) call.
	  */
	 private int minSpacing = 0;
	
	 public boolean inPlay = false;
	 
	 /**
	  * Chooses between the spread and collapsed layouts, and decides whether fanCards spreads the
	  * hand. Written by arrange(boolean).
	  */
	 public boolean expanded = false;
	 public boolean male = true;
	
	 /**
	  * Seat number of this hand. It is compared with getMyHand() to pick the axis, the layout case
	  * and the rotation, and it becomes the zone of every added card.
	  */
	 private int position;
	
 
	 private AdSlotList cards = null;
	 
	 public HandLayout(int position) {
		// If the list cannot be created, the error is logged and cards stays null. Methods that
		// use it without their own try block, such as getCard, size, clear and
		// hideCards, will then throw.
		try {
			this.position = position;

			this.cards = new AdSlotList(position);

		}
		catch (Throwable t) {
			DurakUtils.logException("h_", t);
		}
	}
	
    /**
     * Posts a task to the main looper that slides each of the first cardCount cards from its
     * current X and Y to its slot, all within one AnimatorSet. originX, originY and spacing are
     * read when the task runs, so the latest layout wins if arrange ran twice before the task ran.
     */
    private void animateCards(final int cardCount) {
    	
		Handler refreshHandler = new Handler(DurakUtils.gameContext.getContext().getMainLooper());
		
   	   	refreshHandler.post(new Runnable() {
               public void run() {
             	  try {
             		  AnimatorSet animatorSet = new AnimatorSet();

             		  // Duration shrinks as DurakUtils.speed grows: speed 2 gives 125 ms.
             		  animatorSet.setDuration(250/DurakUtils.speed);

             		  for(int cardNr = 0; cardNr < cardCount; cardNr ++) {
	             			  //----------------------------------------------------------------------
	             			  // Reposition the card
	             			  //----------------------------------------------------------------------
	             		      final TileView card = cards.get(cardNr);
	             		      if(card != null) {
			             			Point origin = new Point(0, 0);
			
			             			// A seat with the same parity as getMyHand() (1 and 3, or 2
			             			// and 4) is laid out as a row stepping right by spacing. The
			             			// other two seats are columns stepping down, shifted right by
			             			// avatarSize and up by avatarSize. Example: myHand 1, position
			             			// 2, originX 50, originY 200, spacing 16, avatarSize 40 puts
			             			// card 3 at (90, 208).
			             			switch(DurakUtils.getMyHand()) {
			             				case 1:
			             				case 3:
				             	       	   if (position == 1 || position == 3)
				             	       		  origin = new Point((int)(originX + cardNr * spacing), (int)originY);
				             	       	   else
				             	       		  origin = new Point((int)(originX + DurakUtils.avatarSize), (int)(originY + cardNr * spacing - DurakUtils.avatarSize));
				             	       	   break;
			             		  	    case 2:				             	    	
			             		  	    case 4:
			             	       	       if (position == 2 || position == 4)
			             	       		      origin = new Point((int)(originX + cardNr * spacing), (int)originY);
			             				   else
			             	       		  	  origin = new Point((int)(originX + DurakUtils.avatarSize), (int)(originY + cardNr * spacing - DurakUtils.avatarSize));
			             	       	   break;
			             		  	   
			             		  	   // A getMyHand() outside 1..4 leaves the origin at (0, 0).
			             		  	   default: 
			             		  }
			             			
			             		  // The computed origin is stored on the card only for the hand
			             		  // whose position equals getMyHand().
			             		  if(DurakUtils.getMyHand() ==  position)
			             			 card.origin = origin;
			             			
			             			// Each card adds its X and Y animators to the shared set. If
			             			// building them throws, the card is placed at its slot at
			             			// once, and the loop goes on with the next card.
			             			try {
			             				animatorSet.playTogether(ObjectAnimator.ofFloat(card, "X", card.getX(), origin.x),
			                               		                                 ObjectAnimator.ofFloat(card, "Y", card.getY(), origin.y));
			             			} catch(Throwable t) {
			             				card.setX(origin.x);
			             				card.setY(origin.y);
			             			}

	             		    } // if card != null
             		  } // for

         			  // The set is started only once, after every card's animators have been
         			  // added.
         			  animatorSet.start();                	      

               } catch(Throwable t) {	 	            	   
   		   		   DurakUtils.logException("hs", t);
   		   	   }
             }
           });               
    } 

	 /**
	  * Posts a task that sets each card's rotation. Side hands get a base of 270 degrees, and an
	  * expanded hand of two or more cards is spread symmetrically around that base, starting from
	  * the middle and moving outward.
	  */
	 private void fanCards(final int nrOfCards) {			
			Handler refreshHandler = new Handler(DurakUtils.gameContext.getContext().getMainLooper());
			
	   	   	refreshHandler.post(new Runnable() {
	               public void run() {
	            	   try {
	            		   float baseRotation = 0f;
	            		   
	       	    		   // Seats whose parity differs from getMyHand() are the columns placed by
	       	    		   // animateCards, and they get 270 degrees. A getMyHand() outside 1..4
	       	    		   // keeps the base at 0.
	       	    		   switch(DurakUtils.getMyHand()) {
	    	    		   case 1:
	    	    		   case 3:
		    	        	   if (position == 2 || position == 4)
		    	        		   baseRotation = 270f;
		    	        	   else
		    	        		   baseRotation = 0f;	    	    			   	    	    		   
	    	    		   	   break;
	    	    		   case 2:
	    	    		   case 4:
		    	        	   if (position == 1 || position == 3)
		    	        		   baseRotation = 270f;
		    	        	   else
		    	        		   baseRotation = 0f;	    	    			   	    	    		   
	    	    		   }

		    		   // Direction in which the fan opens
		    		   boolean sideM = true;
		    		   
		    		   // sideM is true for the getMyHand() seat and the seat after it (the bottom
		    		   // row and left column in the layouts), and false for the other two, so the
		    		   // top and right hands fan in the opposite direction. Example: myHand 2
		    		   // gives false for seats 4 and 1. A mode outside 1..4 keeps true.
		    		   switch(DurakUtils.getMyHand()) {
	    	    		   case 1:
		    		       switch(position) {
		    		       	case 3:
		    		       	case 4:
		    		       		sideM = false;
		    		       		break;
			    		    default:
			    		       	sideM = true;
		    		       }
		    		   	   break;
	    	    		   case 2:
		    		       switch(position) {
		    		       case 1:
		    		       case 4:
			    		       		sideM = false;
		    		       	break;
			    		    default:
				    		   		sideM = true;
		    		    	}
	    	    		   break;
	    	    		   case 3:
		    		       switch(position) {
			    		       case 1:
			    		       case 2:
			    		    	   sideM = false;
			    		       	break;
				    		   default:
				    			   sideM = true;
		    		       }
		    		   	   break;
	    	    		   case 4:
	    	    	   		   switch(position) {
			    		       case 2:
			    		       case 3:
		    		       		  sideM = false;
			    		       	break;
				    		   default:
		    		       		  sideM = true;
		    		   	   	   }
		    	    	   break;
		    	    	default:
		    		   }

		    	       	   // Collapsed hands and hands of zero or one card only get the base
		    	       	   // rotation, which also removes any earlier fan.
		    	       	   if (nrOfCards < 2 || expanded == false) {
	    	    			    for(int nrCard=0; nrCard < nrOfCards; nrCard++) {
	    	    			         final TileView card = cards.get(nrCard);
	    	    			         if (card != null) {
	    	    			    	     card.setRotation(baseRotation);
	    	    			         }
	    	    			    }
		    	       	   } else {
			    		       // The angle step narrows as the hand grows: 4 degrees below 9
			    		       // cards, 3 from 9 cards, 2 from 12 cards.
			    		       float rotation = 4.0f;
			    		      
			    		       if (nrOfCards >= 9)
			    		    	   rotation = 3.0f;

			    		       if (nrOfCards >= 12)
			    		    	   rotation = 2.0f;
			    		       
			    		       // Start from the middle and work outwards
			    		       int lastCard = nrOfCards/2-1;
			    		       // For 6 cards the two walks start at 2 and 3. For 5 cards they
			    		       // start at 1 and 3, so the middle index 2 lies outside both walks
			    		       // and its rotation is not set here.
			    		       int firstCard = lastCard + (nrOfCards % 2 > 0 ? 2 : 1);
			    		      			    		       
		    	    			float correction = 0f;
	    	    			    int nrCard = 0;
	    	    			    
	    	    			    // The first pair turns by half the step and later pairs by the
	    	    			    // running total. Example, 6 cards, step 4, sideM true: cards 2 and
	    	    			    // 3 get base −2 and +2, then cards 1 and 4 get −8 and +8, then
	    	    			    // cards 0 and 5 get −12 and +12.
	    	    			    if (sideM) 
		    	    			   while(lastCard >= 0) {
		    	    		    	   TileView card = getCard(lastCard);
		    	    		    	   if (card != null) {
		    	    		    		   if (nrCard == 0)
				    	    				   correction = -rotation / 2f;
				    	    			   else
		    	    			    		   correction = -rotation;

		    	    		    		   card.setRotation(baseRotation + correction);    	    		    		   
		    	    		    	   }
		    	    		    	   card = getCard(firstCard);
		    	    		    	   if (card != null) {
				    	    			   if (nrCard == 0)
				    	    				   correction = rotation / 2f;
				    	    			   else
				    	    				   correction = rotation;

				    	    		       card.setRotation(baseRotation + correction);
		    	    		    	   }
		    	    				   // Adds the same step chosen above, so the angle grows by 4,
		    	    				   // 3 or 2 degrees per pair.
		    	    				   rotation += (nrOfCards >= 9 ? (nrOfCards >= 12 ? 2.0f: 3.0f) : 4.0f);
		    	    				   lastCard --;
		    	    				   firstCard ++;
		    	    				   nrCard ++;
		    	    			   }
	    	    			    else
	    	    			    	while(lastCard >= 0) {
		    	    		    	   TileView card = getCard(lastCard);
		    	    		    	   if (card != null) {
		    	    		    		   if (nrCard == 0)
				    	    				   correction = rotation / 2f;
				    	    			   else
		    	    			    		   correction = rotation;
		    	    		    		   card.setRotation(baseRotation + correction);
		    	    		    	   }
		    	    		    	   card = getCard(firstCard);
		    	    		    	   if (card != null) {
		    	    		    		   if (nrCard == 0)
				    	    				   correction = -rotation / 2f;
				    	    			   else
		    	    			    		   correction = -rotation;

		    	    		    		   card.setRotation(baseRotation + correction);
		    	    		    	   }
		    	    			       rotation += (nrOfCards >= 9 ? (nrOfCards >= 12 ? 2.0f: 3.0f) : 4.0f);
		    	    			       lastCard --;
		    	    			       firstCard ++;
		    	    			       nrCard ++;
		    	    			    }
		       	   		}
	            	   } catch(Throwable t) {
	            		   DurakUtils.logException("hv", t);
	            	   }
	              }  //  run()
	            });
	}
	
	/**
	 * Posts a task that scales card 0 up to 1.4 times its current scale and then back down. Each
	 * leg lasts 250 / speed ms. Example: scale 1.0 goes to 1.4 and returns to 1.0.
	 */
	private void pulseFirstCard() {
		Handler refreshHandler = new Handler(DurakUtils.gameContext.getContext().getMainLooper());

	   	refreshHandler.post(new Runnable() {
	           public void run() {
	        	   try {
		               AnimatorSet animatorSet;
		               final TileView card = getCard(0);
		               if (card == null)
		            	   return;
		               
		               // Both axes take getScaleX as their base, and normal and enlarged are
		               // captured once for both legs.
		               float scale = card.getScaleX();
		               final float normal = scale;
		               final float enlarged = scale * 1.4f;
		               
		               animatorSet = new AnimatorSet();
		               animatorSet.setDuration(250/DurakUtils.speed);

		               try {
			               animatorSet.playTogether(ObjectAnimator.ofFloat(card, "scaleX", normal, enlarged),
	            		                            ObjectAnimator.ofFloat(card, "scaleY", normal, enlarged));		            
		               } catch(Throwable t) {
		            	   card.setScaleX(enlarged);
		            	   card.setScaleY(enlarged);
		               }

		               // The shrink leg is built in the end listener, so it starts only after the
		               // enlarge leg finishes. If it cannot be built, the scale is reset directly
		               // to normal.
		               animatorSet.addListener(new AnimatorListenerAdapter() {
		            	   @Override
		            	   public void onAnimationEnd(Animator animation) {
		            		   AnimatorSet animatorSet = null;
		            		   try {
					               animatorSet = new AnimatorSet();
					               animatorSet.setDuration(250/DurakUtils.speed);
		            		       animatorSet.playTogether(ObjectAnimator.ofFloat(card, "scaleX", enlarged, normal),
		            		    		                    ObjectAnimator.ofFloat(card, "scaleY", enlarged, normal));
		            		   		animatorSet.start();	            		   		
		            		   } catch(Throwable t) {
			            	   		   card.setScaleX(normal);
			            	   		   card.setScaleY(normal);
				               }
		            	   }
		               });

		               animatorSet.start();
	               } catch(Throwable t) {
	            	   // Failures in this task go to logDebug, not to logException as in the other
	            	   // posted tasks.
	            	   DurakUtils.logDebug("hsc", t);
	               }
	            }
	       });               

	}

    /**
     * Layouts for getMyHand() 1. Each position sets originX, originY and spacing. The position
     * equal to the mode gets the enlarged hand. A position outside 1..4 leaves all three
     * unchanged.
     */
    private void layoutSideOne() {
    	 try {
	         // The count is read as a float so the divisions below are float. gaps is zero for one
	         // card and negative for none, and every division by gaps sits behind a check for two
	         // or more cards.
	         float nrCardsF = size();
	         float gaps = nrCardsF - 1;
	         float offset;

	         switch(position) {
	             // The getMyHand() seat. originY centres the 1.7x card on the slot, and a
	             // collapsed hand drops by a further 0.3 cardHeight. Example: cardHeight 150 gives
	             // tableBottom + 52.5 when expanded and tableBottom + 97.5 when collapsed.
	             case 1:
	            	 // Enlarged cards along the bottom edge
	            	 originY = DurakUtils.tableBottom + ((DurakUtils.cardHeight * 1.7f) - DurakUtils.cardHeight) / 2f + (expanded == false ? DurakUtils.cardHeight * 0.3f : 0f);
	            	 // Horizontal shift for the enlarged card, 0.42 of cardWidth in total. With
	            	 // cardWidth 100: (170 - 100) / 2 = 35, then x1.2 = 42.
	            	 offset = ((DurakUtils.cardWidth * 1.7f) - DurakUtils.cardWidth) / 2f;
	            	 offset *= 1.2f;
	            	 // Zero or one card is centred on the board and then shifted by offset.
	            	 // spacing is not written in this case.
	            	 if (nrCardsF < 2) {
	            		 originX = (DurakUtils.boardWidth - DurakUtils.cardWidth * 1.7f) / 2f + offset;
	            		 return;
	            	 }
	            	 // Spacing is tried in three steps. First the run between tableLeft and tableRight,
	            	 // capped at cellSize. If that is too tight, the full boardWidth is used. If
	            	 // that is still below cellSize, only half a card is reserved at the end.
	            	 // Example: boardWidth 1000, cardWidth 100, 6 cards: (1000 - 170) / 5 = 166
	            	 // in the second step.
	            	 spacing = (DurakUtils.tableRight - (DurakUtils.tableLeft + DurakUtils.cardWidth * 1.7f)) / gaps;
	            	 if (spacing >= DurakUtils.cellSize) {
	            		 spacing = DurakUtils.cellSize;
	            	 } else {
	            		 spacing = (DurakUtils.boardWidth - DurakUtils.cardWidth * 1.7f) / gaps;
	            		 if (spacing < DurakUtils.cellSize) {
	            			 spacing = (DurakUtils.boardWidth - DurakUtils.cardWidth * 1.7f / 2f) / gaps;
	            			 // The run now spans exactly boardWidth, so originX reduces to offset.
	            			 // Example: 12 cards, boardWidth 1000, cardWidth 100, cellSize 80: the
	            			 // second step gives 830 / 11 ≈ 75.5, which is below 80, so spacing
	            			 // becomes 915 / 11 ≈ 83.2 and originX becomes 0 + 42.
	            			 originX = (DurakUtils.boardWidth - (gaps * spacing + DurakUtils.cardWidth * 1.7f / 2f)) / 2f + offset;
	            			 return;
	            		 }
	            	 }
	            	 // Centres the run of gaps * spacing plus one enlarged card. Example: table
	            	 // 200..800, boardWidth 1000, cardWidth 100, cellSize 80, 6 cards: 430 / 5 =
	            	 // 86 is capped to 80, and originX = (1000 − 570) / 2 + 42 = 257.
	            	 originX = (DurakUtils.boardWidth - (gaps * spacing + DurakUtils.cardWidth * 1.7f)) / 2f + offset;
	            	 return;

	             // Column one card height left of tableLeft. When expanded, the run of gaps *
	             // spacing + cardWidth must fit between tableTop + cellSize / 2 and tableBottom.
	             // cardWidth measures its length because fanCards turns these cards by 270
	             // degrees.
	             case 2:
	            	 originX = DurakUtils.tableLeft - DurakUtils.cardHeight;
	            	 if (nrCardsF >= 2 && expanded) {
	            		 spacing = (DurakUtils.tableBottom - (DurakUtils.tableTop + DurakUtils.cellSize / 2f + DurakUtils.cardWidth)) / gaps;
	            		 // Example: tableTop 100, tableBottom 700, cellSize 80, cardWidth 100, 5
	            		 // cards: 460 / 4 = 115 is capped to 80. With boardHeight 800, the run of
	            		 // 420 is centred at originY 190, which lies inside 140..700, so it is
	            		 // kept.
	            		 if (spacing > DurakUtils.cellSize)
	            			 spacing = DurakUtils.cellSize;
	            		 originY = (DurakUtils.boardHeight - (spacing * gaps + DurakUtils.cardWidth)) / 2f;
	            		 // If the centred run would start before its lower bound or end past
	            		 // tableBottom, it is refitted to fill exactly that span from the bound. The
	            		 // spacing may then exceed cellSize.
	            		 if (originY < DurakUtils.tableTop + DurakUtils.cellSize / 2 ||
	            		     originY + spacing * gaps + DurakUtils.cardWidth > DurakUtils.tableBottom) {
	            			 spacing = (DurakUtils.tableBottom - (DurakUtils.tableTop + DurakUtils.cellSize / 2f + DurakUtils.cardWidth)) / gaps;
	            			 originY = DurakUtils.tableTop + DurakUtils.cellSize / 2f;
	            		 }
	            		 return;
	            	 }
	            	 // Collapsed side hands, and side hands of zero or one card, step by
	            	 // minSpacing, starting cardWidth above the vertical middle of the board.
	            	 spacing = minSpacing;
	            	 originY = DurakUtils.boardHeight / 2f - DurakUtils.cardWidth;
	            	 return;

	             // Row one card height above tableTop, laid out with the same spread, cap and
	             // refit as the left column, but along X.
	             case 3:
	            	 originY = DurakUtils.tableTop - DurakUtils.cardHeight;
	            	 if (nrCardsF >= 2 && expanded) {
	            		 spacing = (DurakUtils.tableRight - (DurakUtils.tableLeft + DurakUtils.cellSize / 2f + DurakUtils.cardWidth)) / gaps;
	            		 if (spacing > DurakUtils.cellSize)
	            			 spacing = DurakUtils.cellSize;
	            		 originX = (DurakUtils.boardWidth - (spacing * gaps + DurakUtils.cardWidth)) / 2f;
	            		 // The same refit is applied horizontally: the run is confined between
	            		 // tableLeft + cellSize / 2 and tableRight.
	            		 if (originX < DurakUtils.tableLeft + DurakUtils.cellSize / 2 ||
	            		     originX + spacing * gaps + DurakUtils.cardWidth > DurakUtils.tableRight) {
	            			 spacing = (DurakUtils.tableRight - (DurakUtils.tableLeft + DurakUtils.cellSize / 2f + DurakUtils.cardWidth)) / gaps;
	            			 originX = DurakUtils.tableLeft + DurakUtils.cellSize / 2f;
	            		 }
	            		 return;
	            	 }
	            	 // A collapsed top row starts where a single card would be centred
	            	 // horizontally.
	            	 spacing = minSpacing;
	            	 originX = (DurakUtils.boardWidth - DurakUtils.cardWidth) / 2f;
	            	 return;

	             // Column starting at tableRight, with the same cap, centring and refit as the
	             // left column.
	             case 4:
	            	 originX = DurakUtils.tableRight;
	            	 if (nrCardsF >= 2 && expanded) {
	            		 spacing = (DurakUtils.tableBottom - (DurakUtils.tableTop + DurakUtils.cardWidth)) / gaps;
	            		 if (spacing > DurakUtils.cellSize)
	            			 spacing = DurakUtils.cellSize;
	            		 originY = (DurakUtils.boardHeight - (spacing * gaps + DurakUtils.cardWidth)) / 2f;
	            		 // This position has no cellSize / 2 inset, so the run may start right
	            		 // at tableTop.
	            		 if (originY < DurakUtils.tableTop ||
	            		     originY + spacing * gaps + DurakUtils.cardWidth > DurakUtils.tableBottom) {
	            			 spacing = (DurakUtils.tableBottom - (DurakUtils.tableTop + DurakUtils.cardWidth)) / gaps;
	            			 originY = DurakUtils.tableTop;
	            		 }
	            		 return;
	            	 }
	            	 spacing = minSpacing;
	            	 originY = DurakUtils.boardHeight / 2f - DurakUtils.cardWidth;
	            	 return;
	         }
	     } catch(Throwable t) {	    	 
	        DurakUtils.logException("hl1", t);
	     }           
    }

    /**
     * Layouts for getMyHand() 2. These are the same formulas as layoutSideOne with the
     * positions rotated by one.
     */
    private void layoutSideTwo() {
    	 try {
    	     float nrCardsF = size();
    	     float gaps = nrCardsF - 1;
    	     float offset;

	         // Seat mapping here: 1 is the right column, 2 the enlarged bottom row, 3 the left
	         // column and 4 the top row. Each case repeats the formulas of the matching case in
	         // layoutSideOne.
	         switch(position) {
	             case 1:
	            	 originX = DurakUtils.tableRight;
	            	 if (nrCardsF >= 2 && expanded) {
	            		 spacing = (DurakUtils.tableBottom - (DurakUtils.tableTop + DurakUtils.cardWidth)) / gaps;
	            		 if (spacing > DurakUtils.cellSize)
	            			 spacing = DurakUtils.cellSize;
	            		 originY = (DurakUtils.boardHeight - (spacing * gaps + DurakUtils.cardWidth)) / 2f;
	            		 if (originY < DurakUtils.tableTop ||
	            		     originY + spacing * gaps + DurakUtils.cardWidth > DurakUtils.tableBottom) {
	            			 spacing = (DurakUtils.tableBottom - (DurakUtils.tableTop + DurakUtils.cardWidth)) / gaps;
	            			 originY = DurakUtils.tableTop;
	            		 }
	            		 return;
	            	 }
	            	 spacing = minSpacing;
	            	 originY = DurakUtils.boardHeight / 2f - DurakUtils.cardWidth;
	            	 return;

	             case 2:
	            	 // Enlarged cards along the bottom edge
	            	 originY = DurakUtils.tableBottom + ((DurakUtils.cardHeight * 1.7f) - DurakUtils.cardHeight) / 2f + (expanded == false ? DurakUtils.cardHeight * 0.3f : 0f);
	            	 offset = ((DurakUtils.cardWidth * 1.7f) - DurakUtils.cardWidth) / 2f;
	            	 offset *= 1.2f;
	            	 if (nrCardsF < 2) {
	            		 originX = (DurakUtils.boardWidth - DurakUtils.cardWidth * 1.7f) / 2f + offset;
	            		 return;
	            	 }
	            	 spacing = (DurakUtils.tableRight - (DurakUtils.tableLeft + DurakUtils.cardWidth * 1.7f)) / gaps;
	            	 if (spacing >= DurakUtils.cellSize) {
	            		 spacing = DurakUtils.cellSize;
	            	 } else {
	            		 spacing = (DurakUtils.boardWidth - DurakUtils.cardWidth * 1.7f) / gaps;
	            		 if (spacing < DurakUtils.cellSize) {
	            			 spacing = (DurakUtils.boardWidth - DurakUtils.cardWidth * 1.7f / 2f) / gaps;
	            			 originX = (DurakUtils.boardWidth - (gaps * spacing + DurakUtils.cardWidth * 1.7f / 2f)) / 2f + offset;
	            			 return;
	            		 }
	            	 }
	            	 originX = (DurakUtils.boardWidth - (gaps * spacing + DurakUtils.cardWidth * 1.7f)) / 2f + offset;
	            	 return;

	             case 3:
	            	 originX = DurakUtils.tableLeft - DurakUtils.cardHeight;
	            	 if (nrCardsF >= 2 && expanded) {
	            		 spacing = (DurakUtils.tableBottom - (DurakUtils.tableTop + DurakUtils.cellSize / 2f + DurakUtils.cardWidth)) / gaps;
	            		 if (spacing > DurakUtils.cellSize)
	            			 spacing = DurakUtils.cellSize;
	            		 originY = (DurakUtils.boardHeight - (spacing * gaps + DurakUtils.cardWidth)) / 2f;
	            		 if (originY < DurakUtils.tableTop + DurakUtils.cellSize / 2 ||
	            		     originY + spacing * gaps + DurakUtils.cardWidth > DurakUtils.tableBottom) {
	            			 spacing = (DurakUtils.tableBottom - (DurakUtils.tableTop + DurakUtils.cellSize / 2f + DurakUtils.cardWidth)) / gaps;
	            			 originY = DurakUtils.tableTop + DurakUtils.cellSize / 2f;
	            		 }
	            		 return;
	            	 }
	            	 spacing = minSpacing;
	            	 originY = DurakUtils.boardHeight / 2f - DurakUtils.cardWidth;
	            	 return;

	             case 4:
	            	 originY = DurakUtils.tableTop - DurakUtils.cardHeight;
	            	 if (nrCardsF >= 2 && expanded) {
	            		 spacing = (DurakUtils.tableRight - (DurakUtils.tableLeft + DurakUtils.cellSize / 2f + DurakUtils.cardWidth)) / gaps;
	            		 if (spacing > DurakUtils.cellSize)
	            			 spacing = DurakUtils.cellSize;
	            		 originX = (DurakUtils.boardWidth - (spacing * gaps + DurakUtils.cardWidth)) / 2f;
	            		 if (originX < DurakUtils.tableLeft + DurakUtils.cellSize / 2 ||
	            		     originX + spacing * gaps + DurakUtils.cardWidth > DurakUtils.tableRight) {
	            			 spacing = (DurakUtils.tableRight - (DurakUtils.tableLeft + DurakUtils.cellSize / 2f + DurakUtils.cardWidth)) / gaps;
	            			 originX = DurakUtils.tableLeft + DurakUtils.cellSize / 2f;
	            		 }
	            		 return;
	            	 }
	            	 spacing = minSpacing;
	            	 originX = (DurakUtils.boardWidth - DurakUtils.cardWidth) / 2f;
	            	 return;
	         }
	     } catch(Throwable t) {	    	 
	        DurakUtils.logException("hl2", t);
	     }           
    }

    /**
     * Layouts for getMyHand() 3, with the positions rotated by two.
     */
    private void layoutSideThree() {
    	 try {
	         float nrCardsF = size();
	         float gaps = nrCardsF - 1;
	         float offset;

	         // Seat mapping here: 1 is the top row, 2 the right column, 3 the enlarged bottom row
	         // and 4 the left column.
	         switch(position) {
	             case 1:
	            	 originY = DurakUtils.tableTop - DurakUtils.cardHeight;
	            	 if (nrCardsF >= 2 && expanded) {
	            		 spacing = (DurakUtils.tableRight - (DurakUtils.tableLeft + DurakUtils.cellSize / 2f + DurakUtils.cardWidth)) / gaps;
	            		 if (spacing > DurakUtils.cellSize)
	            			 spacing = DurakUtils.cellSize;
	            		 originX = (DurakUtils.boardWidth - (spacing * gaps + DurakUtils.cardWidth)) / 2f;
	            		 if (originX < DurakUtils.tableLeft + DurakUtils.cellSize / 2 ||
	            		     originX + spacing * gaps + DurakUtils.cardWidth > DurakUtils.tableRight) {
	            			 spacing = (DurakUtils.tableRight - (DurakUtils.tableLeft + DurakUtils.cellSize / 2f + DurakUtils.cardWidth)) / gaps;
	            			 originX = DurakUtils.tableLeft + DurakUtils.cellSize / 2f;
	            		 }
	            		 return;
	            	 }
	            	 spacing = minSpacing;
	            	 originX = (DurakUtils.boardWidth - DurakUtils.cardWidth) / 2f;
	            	 return;

	             case 2:
	            	 originX = DurakUtils.tableRight;
	            	 if (nrCardsF >= 2 && expanded) {
	            		 spacing = (DurakUtils.tableBottom - (DurakUtils.tableTop + DurakUtils.cardWidth)) / gaps;
	            		 if (spacing > DurakUtils.cellSize)
	            			 spacing = DurakUtils.cellSize;
	            		 originY = (DurakUtils.boardHeight - (spacing * gaps + DurakUtils.cardWidth)) / 2f;
	            		 if (originY < DurakUtils.tableTop ||
	            		     originY + spacing * gaps + DurakUtils.cardWidth > DurakUtils.tableBottom) {
	            			 spacing = (DurakUtils.tableBottom - (DurakUtils.tableTop + DurakUtils.cardWidth)) / gaps;
	            			 originY = DurakUtils.tableTop;
	            		 }
	            		 return;
	            	 }
	            	 spacing = minSpacing;
	            	 originY = DurakUtils.boardHeight / 2f - DurakUtils.cardWidth;
	            	 return;

	             case 3:
	            	 // Enlarged cards along the bottom edge
	            	 originY = DurakUtils.tableBottom + ((DurakUtils.cardHeight * 1.7f) - DurakUtils.cardHeight) / 2f + (expanded == false ? DurakUtils.cardHeight * 0.3f : 0f);
	            	 offset = ((DurakUtils.cardWidth * 1.7f) - DurakUtils.cardWidth) / 2f;
	            	 offset *= 1.2f;
	            	 if (nrCardsF < 2) {
	            		 originX = (DurakUtils.boardWidth - DurakUtils.cardWidth * 1.7f) / 2f + offset;
	            		 return;
	            	 }
	            	 spacing = (DurakUtils.tableRight - (DurakUtils.tableLeft + DurakUtils.cardWidth * 1.7f)) / gaps;
	            	 if (spacing >= DurakUtils.cellSize) {
	            		 spacing = DurakUtils.cellSize;
	            	 } else {
	            		 spacing = (DurakUtils.boardWidth - DurakUtils.cardWidth * 1.7f) / gaps;
	            		 if (spacing < DurakUtils.cellSize) {
	            			 spacing = (DurakUtils.boardWidth - DurakUtils.cardWidth * 1.7f / 2f) / gaps;
	            			 originX = (DurakUtils.boardWidth - (gaps * spacing + DurakUtils.cardWidth * 1.7f / 2f)) / 2f + offset;
	            			 return;
	            		 }
	            	 }
	            	 originX = (DurakUtils.boardWidth - (gaps * spacing + DurakUtils.cardWidth * 1.7f)) / 2f + offset;
	            	 return;

	             case 4:
	            	 originX = DurakUtils.tableLeft - DurakUtils.cardHeight;
	            	 if (nrCardsF >= 2 && expanded) {
	            		 spacing = (DurakUtils.tableBottom - (DurakUtils.tableTop + DurakUtils.cellSize / 2f + DurakUtils.cardWidth)) / gaps;
	            		 if (spacing > DurakUtils.cellSize)
	            			 spacing = DurakUtils.cellSize;
	            		 originY = (DurakUtils.boardHeight - (spacing * gaps + DurakUtils.cardWidth)) / 2f;
	            		 if (originY < DurakUtils.tableTop + DurakUtils.cellSize / 2 ||
	            		     originY + spacing * gaps + DurakUtils.cardWidth > DurakUtils.tableBottom) {
	            			 spacing = (DurakUtils.tableBottom - (DurakUtils.tableTop + DurakUtils.cellSize / 2f + DurakUtils.cardWidth)) / gaps;
	            			 originY = DurakUtils.tableTop + DurakUtils.cellSize / 2f;
	            		 }
	            		 return;
	            	 }
	            	 spacing = minSpacing;
	            	 originY = DurakUtils.boardHeight / 2f - DurakUtils.cardWidth;
	            	 return;
	         }
	     } catch(Throwable t) {	    	 
	        DurakUtils.logException("hl3", t);
	     }           
    }

    /**
     * Layouts for getMyHand() 4, with the positions rotated by three.
     */
    private void layoutSideFour() {
    	 try {
		     float nrCardsF = size();
		     float gaps = nrCardsF - 1;
		     float offset;

	         // Seat mapping here: 1 is the left column, 2 the top row, 3 the right column and 4
	         // the enlarged bottom row.
	         switch(position) {
	             case 1:
	            	 originX = DurakUtils.tableLeft - DurakUtils.cardHeight;
	            	 if (nrCardsF >= 2 && expanded) {
	            		 spacing = (DurakUtils.tableBottom - (DurakUtils.tableTop + DurakUtils.cellSize / 2 + DurakUtils.cardWidth)) / gaps;
	            		 if (spacing > DurakUtils.cellSize)
	            			 spacing = DurakUtils.cellSize;
	            		 originY = (DurakUtils.boardHeight - (spacing * gaps + DurakUtils.cardWidth)) / 2f;
	            		 if (originY < DurakUtils.tableTop + DurakUtils.cellSize / 2 ||
	            		     originY + spacing * gaps + DurakUtils.cardWidth > DurakUtils.tableBottom) {
	            			 spacing = (DurakUtils.tableBottom - (DurakUtils.tableTop + DurakUtils.cellSize / 2 + DurakUtils.cardWidth)) / gaps;
	            			 originY = DurakUtils.tableTop + DurakUtils.cellSize / 2f;
	            		 }
	            		 return;
	            	 }
	            	 spacing = minSpacing;
	            	 originY = DurakUtils.boardHeight / 2f - DurakUtils.cardWidth;
	            	 return;

	             case 2:
	            	 originY = DurakUtils.tableTop - DurakUtils.cardHeight;
	            	 if (nrCardsF >= 2 && expanded) {
	            		 spacing = (DurakUtils.tableRight - (DurakUtils.tableLeft + DurakUtils.cellSize / 2 + DurakUtils.cardWidth)) / gaps;
	            		 if (spacing > DurakUtils.cellSize)
	            			 spacing = DurakUtils.cellSize;
	            		 originX = (DurakUtils.boardWidth - (spacing * gaps + DurakUtils.cardWidth)) / 2f;
	            		 if (originX < DurakUtils.tableLeft + DurakUtils.cellSize / 2 ||
	            		     originX + spacing * gaps + DurakUtils.cardWidth > DurakUtils.tableRight) {
	            			 spacing = (DurakUtils.tableRight - (DurakUtils.tableLeft + DurakUtils.cellSize / 2 + DurakUtils.cardWidth)) / gaps;
	            			 originX = DurakUtils.tableLeft + DurakUtils.cellSize / 2f;
	            		 }
	            		 return;
	            	 }
	            	 spacing = minSpacing;
	            	 originX = (DurakUtils.boardWidth - DurakUtils.cardWidth) / 2f;
	            	 return;

	             case 3:
	            	 originX = DurakUtils.tableRight;
	            	 if (nrCardsF >= 2 && expanded) {
	            		 spacing = (DurakUtils.tableBottom - (DurakUtils.tableTop + DurakUtils.cardWidth)) / gaps;
	            		 if (spacing > DurakUtils.cellSize)
	            			 spacing = DurakUtils.cellSize;
	            		 originY = (DurakUtils.boardHeight - (spacing * gaps + DurakUtils.cardWidth)) / 2f;
	            		 if (originY < DurakUtils.tableTop ||
	            		     originY + spacing * gaps + DurakUtils.cardWidth > DurakUtils.tableBottom) {
	            			 spacing = (DurakUtils.tableBottom - (DurakUtils.tableTop + DurakUtils.cardWidth)) / gaps;
	            			 originY = DurakUtils.tableTop;
	            		 }
	            		 return;
	            	 }
	            	 spacing = minSpacing;
	            	 originY = DurakUtils.boardHeight / 2f - DurakUtils.cardWidth;
	            	 return;

	             case 4:
	            	 // Enlarged cards along the bottom edge
	            	 originY = DurakUtils.tableBottom + ((DurakUtils.cardHeight * 1.7f) - DurakUtils.cardHeight) / 2f + (expanded == false ? DurakUtils.cardHeight * 0.3f : 0f);
	            	 offset = ((DurakUtils.cardWidth * 1.7f) - DurakUtils.cardWidth) / 2f;
	            	 offset *= 1.2f;
	            	 if (nrCardsF < 2) {
	            		 originX = (DurakUtils.boardWidth - DurakUtils.cardWidth * 1.7f) / 2f + offset;
	            		 return;
	            	 }
	            	 spacing = (DurakUtils.tableRight - (DurakUtils.tableLeft + DurakUtils.cardWidth * 1.7f)) / gaps;
	            	 if (spacing >= DurakUtils.cellSize) {
	            		 spacing = DurakUtils.cellSize;
	            	 } else {
	            		 spacing = (DurakUtils.boardWidth - DurakUtils.cardWidth * 1.7f) / gaps;
	            		 if (spacing < DurakUtils.cellSize) {
	            			 spacing = (DurakUtils.boardWidth - DurakUtils.cardWidth * 1.7f / 2f) / gaps;
	            			 originX = (DurakUtils.boardWidth - (gaps * spacing + DurakUtils.cardWidth * 1.7f / 2f)) / 2f + offset;
	            			 return;
	            		 }
	            	 }
	            	 originX = (DurakUtils.boardWidth - (gaps * spacing + DurakUtils.cardWidth * 1.7f)) / 2f + offset;
	            	 return;
	         }
	     } catch(Throwable t) {	    	 
	        DurakUtils.logException("hl4", t);
	     }           
    }

    /**
     * Used by fanCards and pulseFirstCard inside their posted tasks, so the card read is the one
     * at that index when the task runs.
     */
    public TileView getCard(int cardNr) {
    	return cards.get(cardNr);
    }
    
	void clear() {
	    	cards.clear();
	}

    /** lays the hand out again in its current state */
    public void arrange() {
        arrange(expanded);
    }
	
    /**
     * Order matters. expanded and minSpacing must be set before the layout reads them. The layout
     * must write the origin and spacing before the posted tasks, queued on the main looper in the
     * order animate, fan, pulse, read those values.
     */
    public void arrange(boolean expand) {
        try {
        	expanded = expand;
        	// minSpacing must be set before the layout call, which reads it for collapsed hands.
        	// It is truncated to int: cardWidth 100 gives 16.
        	minSpacing = DurakUtils.cardWidth / 6;

        	// A getMyHand() outside 1..4 skips layout, leaving the previous origin and spacing in
        	// place.
        	switch(DurakUtils.getMyHand()) {
        		case 1:
 			        layoutSideOne();
 			        break;
        		case 2:
 			        layoutSideTwo();
 			        break;
        		case 3:
		    	    layoutSideThree();
			        break;
        		case 4:
		    	    layoutSideFour();
			        break;
        	}
        	
	        // The count is taken after layout and passed to the tasks. The tasks look up the cards
	        // themselves when they run.
	        int nrCards = size();
        	
	        // Bring the cards to the front
	        hideCards();

	        // Put the cards at the proper place
	        animateCards(nrCards);
        	
	        // Rotate the cards into a fan
	        fanCards(nrCards);

	        // If there is only 1 card we pulse it
	        if (nrCards == 1 && expanded)
	        	pulseFirstCard(); 
     	    
        } catch(Throwable t) {
 		   DurakUtils.logException("hl", t);
 	    }
	}

	/**
	 * A null card is reported and refused with false. Other failures are logged and also return
	 * false.
	 */
	public boolean removeCard(TileView card) {
		try {
			if (card == null) {
				DurakUtils.reportError("hr", "c_nu");
				return false;
			}

	        // The zone is reset before removal, so it becomes 0 even when the list does not hold
	        // the card and remove returns false.
	        card.setZone(0);

			return cards.remove(card);
		} catch(Throwable t) {
			DurakUtils.logException("hr", t);
		}
		
		return false;
	}

    public int size() {
    	return cards.size();
    }
    
    /**
     * A null card is reported and refused with false. Otherwise the card is tagged with this
     * seat's zone before it is inserted.
     */
    public boolean addCard(TileView card) {
    	try {
			if (card == null) {
				DurakUtils.reportError("hi", "c_nu");
				return false;
			}

	        card.setZone(position);

	        // The value returned is the result of the sorted insert, even when the priority sort
	        // below then reorders the list.
	        boolean result = cards.insertSorted(card);
	        
	        // Priority sorting runs after the sorted insert, and only for the hand at the
	        // getMyHand() position when layoutMode is 1.
	        if (position == DurakUtils.getMyHand() && DurakUtils.layoutMode == 1) 
	        	cards.sortByPriority();

	        return result;
			
		} catch(Throwable t) {
			DurakUtils.logException("hi", t);
		} 
    	return false;
    }
    
    void hideCards() {
    	cards.bringAllToFront();
    }    
}

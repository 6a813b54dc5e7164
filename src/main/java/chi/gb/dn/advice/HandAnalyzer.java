package chi.gb.dn.advice;

import ads.overlay.TileView;
import ads.overlay.DurakUtils;
import ads.overlay.HandLayout;

/**
 * Each analysis call loads one hand into tiles and the cards from tableCards into targets. Results
 * are indexes into tiles, or -1 when nothing fits.
 */
public class HandAnalyzer {
    int tileCount;

    int targetCount;
    /**
     * This holds 36 card indices plus a trailing -1 sentinel. The shift in simulateMelds relies on
     * the sentinel sitting right after the last tile.
     */
    final int[] tiles=new int[18*2+1];
    final int[] targets=new int[12+1];

    /**
     * With teamGame, own seats 1/3 and 2/4 give 2, or 3 when both groups of the other pair
     * hold cards; other modes give 0. Otherwise this counts locked non-empty groups, 0 to 4. On
     * error the count so far is returned.
     */
    static int countOpenSets() {
        int openCnt=0;

        try {
            if (DurakUtils.teamGame) {
                switch (DurakUtils.getMyHand()) {
                    case 1:
                    case 3:
                        if (DurakUtils.hand2.size()>0 && DurakUtils.hand4.size()>0) {
                            openCnt++;
                        }

                        return 2+openCnt;


                    case 2:
                    case 4:
                        if (DurakUtils.hand1.size()>0 && DurakUtils.hand3.size()>0) {
                            openCnt++;
                        }

                        return 2+openCnt;
                    default:
                        break;
                }

            } else {
                if (DurakUtils.hand1.inPlay && DurakUtils.hand1.size()>0) {
                    openCnt++;
                }

                if (DurakUtils.hand2.inPlay && DurakUtils.hand2.size()>0) {
                    openCnt++;
                }

                if (DurakUtils.hand3.inPlay && DurakUtils.hand3.size()>0) {
                    openCnt++;
                }

                if (DurakUtils.hand4.inPlay && DurakUtils.hand4.size()>0) {
                    openCnt++;
                }

            }

        } catch (Throwable ex) {
            DurakUtils.logDebug("L1_CP",ex);
        }

        return openCnt;
    }

    /**
     * Card indices run 0 to 35; anything else gives -1. rankOf is card/4 and suitOf is card%4, so
     * card 13 has rankOf 3 and suitOf 1.
     */
    public static int rankOf(int card) {
        if (card<0 || card>17*2+1) {
            return -1;
        }

        try {
            return card/4;
        } catch (Throwable ex) {
            DurakUtils.logDebug("L1_V",ex);
            return -1;
        }
    }

    /**
     * This uses the same 0 to 35 range as rankOf; the result is 0 to 3.
     */
    public static int suitOf(int card) {
        if (card<0 || card>17*2+1) {
            return -1;
        }

        try {
            return card%4;
        } catch (Throwable ex) {
            DurakUtils.logDebug("L1_Mt",ex);
            return -1;
        }
    }

    /**
     * A negative target means the last loaded target. First choice is the highest-indexed tile
     * with the same suitOf and a larger rankOf. Failing that, unless the target has the
     * getTrump() suit, the highest-indexed tile of that suit is taken.
     */
    public int findBestDiscard(int who,int target,boolean refresh) {
        try {
            if (who<2 || who>4) {
                DurakUtils.reportError("L1_An","ans_"+who);
                return -1;
            }

            // With refresh false the arrays are used as they stand, which simulateMelds depends
            // on.
            if (refresh) {
                loadHand(who);
            }

            if (targetCount==0) {
                DurakUtils.reportError("L1_An", "cntT_0");
                return -1;
            }

            if (target<0) {
                target=targets[targetCount-1];
            }

            for (int i=tileCount-1; i>=0; i--) {
                if (suitOf(tiles[i])==suitOf(target) && rankOf(tiles[i])>rankOf(target)) {
                    return i;
                }

            }

            if (suitOf(target)!=DurakUtils.getTrump()) {
                for (int i=tileCount-1; i>=0; i--) {
                    if (suitOf(tiles[i])==DurakUtils.getTrump()) {
                        return i;
                    }

                }

            }

         } catch (Throwable ex) {
            DurakUtils.logDebug("L1_An", ex);
        }

        return -1;
    }

    /**
     * This is true when any loaded target shares rankOf with the card, and false with no targets.
     */
    boolean matchesTarget(int target) {
        try {
           int rank=rankOf(target);

            for (int i=0; i<targetCount; i++) {
                if (rank==rankOf(targets[i])) {
                    return true;
                }

            }

        } catch (Throwable ex) {
            DurakUtils.logDebug("L1_OT", ex);
        }

        return false;
    }

    void loadHand(int who) {
        try {
            if (who<2 || who>4) {
                DurakUtils.reportError("L1_SHT","who_"+who);
                return;
            }

            // Counts are cleared before the hand lookup so a missing hand leaves tileCount and
            // targetCount at 0.
            tileCount=targetCount=0;
            tiles[0]=targets[0]=-1;

            HandLayout hand=DurakUtils.getHand(who);

            if (hand==null) {
                DurakUtils.reportError("L1_SHT","h_null_who_"+who);
                return;
            }

            tileCount=hand.size();
            targetCount=0;

            int i;
            for (i=0; i<tileCount; i++) {
                tiles[i]=hand.getCard(i).getIndex();
            }

            tiles[i]=-1;

            // Null positions are skipped, so targets stays packed from index 0 and targetCount can
            // be below 12.
            for (i=0; i<6*2; i++) {
                TileView card=DurakUtils.tableCards.get(i);

                if (card!=null)
                    targets[targetCount++]=card.getIndex();
            }

            // After the loop i is always 12, so the -1 lands in the final slot of targets.
            targets[i]=-1;

        } catch (Throwable ex) {
            DurakUtils.logDebug("L1_SHT", ex);
        }

    }

    public int findMoveIndex(int who) {
        int mas;

        try {
            if (who<2 || who>4) {
                DurakUtils.reportError("L1_M","mo_"+who);
                return -1;
            }

            loadHand(who);

            if (tileCount<1)
                return -1;

            for (int i=tileCount-1; i>=0; i--) {
                mas=suitOf(tiles[i]);

                if (mas!=DurakUtils.getTrump())
                    return i;
            }

            // This is reached only when every tile has the getTrump() suit; tileCount is at
            // least 1 here.
            if (tileCount>0) {
                return tileCount-1;
            }

        } catch (Throwable ex) {
            DurakUtils.logDebug("L1_M",ex);
        }

        return -1;
    }

    /**
     * This picks the highest-indexed tile whose rankOf matches some target. Tiles of the
     * getTrump() suit qualify only when deck.size() is 0 and the tile is the only one.
     */
    public int findWaitingTile(int who) {
        int mas;

        try {
            if (who<2 || who>4) {
                DurakUtils.reportError("L1_Ad","mo_"+who);
                return -1;
            }

            loadHand(who);

            if (tileCount<1)
                return -1;

            for (int i=tileCount-1; i>=0; i--) {
                mas=suitOf(tiles[i]);

                if (matchesTarget(tiles[i])) {
                    if (mas!=DurakUtils.getTrump()) {
                        return i;
                    } else if (DurakUtils.deck.size()==0 && tileCount==1) {
                        return i;
                    }

                }

            }

        } catch (Throwable ex) {
            DurakUtils.logDebug("L1_Ad",ex);
        }

        return -1;
    }

    public int findFallbackTile(int who) {
        try {
            // findWaitingTile is virtual, so a subclass's version runs here.
            return findWaitingTile(who);
        } catch (Throwable ex) {
            DurakUtils.logDebug("L1_Ad2",ex);
        }

        return -1;
    }

    boolean simulateMelds(int who) {
        try {
            if (who<2 || who>4) {
                DurakUtils.reportError("L1_AA","ans_"+who);
                return false;
            }

            loadHand(who);

            // Only 2 to 7 targets are accepted; any other count is reported and gives false.
            if (targetCount<2 || targetCount>=8) {
                DurakUtils.reportError("L1_AA","cntT_"+targetCount);
                return false;
            }

            for (int i=0; i<targetCount; i++) {
                // refresh is false, so the search runs on the hand as shrunk by earlier rounds.
                // Each target must take a different tile or the whole check returns false.
                int index=findBestDiscard(who,targets[i],false);

                if (index<0) {
                    return false;
                }

                int j;
                // This removes tiles[index] by shifting the rest left until the -1 sentinel has
                // been copied down. Example: {5,9,13,-1} with index 1 becomes {5,13,-1}. j+1 never
                // exceeds 36, the last slot of tiles.
                for (j=index; j<18*2; ) {
                    tiles[j]=tiles[++j];

                    if (tiles[j-1]<0) {
                        break;
                    }

                }

                tileCount--;
            }

        } catch (Throwable ex) {
            DurakUtils.logDebug("L1_AA", ex);
            return false;
        }

        return true;
    }

    int findAddTile(int who) {
        int cardIdx,val,mas;

        try {
            if (who<2 || who>4) {
                DurakUtils.reportError("L1_T","add_"+who);
                return -1;
            }

            loadHand(who);

            if (targetCount==0) {
                DurakUtils.reportError("L1_T","cntT_0_w_"+who+"_M_"+DurakUtils.getAttacker()+"_A_"+DurakUtils.getDefender());
                return -1;
            }

            int remaining=DurakUtils.deck.size();

            // This sets the upper limit on rankOf: 6 normally, 7 when deck.size() is 6 or
            // below, and 8 when it is 0.
            val=6;

            if (remaining==0) {
                val=8;
            } else if (remaining<=6) {
                val=7;
            }

            // With canDiscard and one tile left, index 0 is returned before any suit or rank
            // check.
            if (DurakUtils.gameContext.canDiscard && tileCount==1) {
                return 0;
            }

            for (cardIdx=tileCount-1; cardIdx>=0; cardIdx--) {
                mas=suitOf(tiles[cardIdx]);

                if (mas==DurakUtils.getTrump()) {
                    continue;
                }

                if (!matchesTarget(tiles[cardIdx])) {
                    continue;
                }

                if (rankOf(tiles[cardIdx])<=val) {
                    return cardIdx;
                }

            }

        } catch (Throwable ex) {
            DurakUtils.logDebug("L1_T", ex);
        }

        return -1;
    }

    /**
     * This works only when all targets share one rankOf, and takes the highest-indexed tile of it.
     * If that tile has the getTrump() suit and the tile below shares the rankOf, the tile
     * below is taken instead.
     */
    int findPairIndex(int who) {
        try {
            if (who<2 || who>4) {
                DurakUtils.reportError("L1_P","ans_"+who);
                return -1;
            }

            loadHand(who);

            if (targetCount==0) {
                DurakUtils.reportError("L1_P","cntT_0");
                return -1;
            }

            if (tileCount==0) {
                DurakUtils.reportError("L1_P","cntH_0");
                return -1;
            }

            int rank=rankOf(targets[0]);

            for (int j=1; j<targetCount; j++) {
                if (rank!=rankOf(targets[j])) {
                    return -1;
                }

            }

            for (int i=tileCount-1; i>=0; i--) {
                if (rank==rankOf(tiles[i])) {
                    if (i>0 && rank==rankOf(tiles[i-1]) &&  DurakUtils.getTrump( )==suitOf(tiles[i])) {
                        return i-1;
                    }

                    return i;
                }

            }

        } catch (Throwable ex) {
            DurakUtils.logDebug("L1_P", ex);
        }

        return -1;
    }


}

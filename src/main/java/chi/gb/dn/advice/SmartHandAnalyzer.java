package chi.gb.dn.advice;

import ads.overlay.DurakUtils;
import ads.overlay.HandLayout;

public class SmartHandAnalyzer extends HandAnalyzer {
    int handSize;
    int gameStage;

    final int[] handTiles=new int[18*2+1];

    private int findTileIndex(int suit, int mas) {
        try {
            // suit 0 to 9 and mas 0 to 3 are accepted; the lowest index matching both is returned.
            if (suit<0 || suit>18/2) {
                DurakUtils.reportError("L2_Se","val_"+suit);
                return -1;
            }

            if (mas<0 || mas>3) {
                DurakUtils.reportError("L2_Se","mas_"+mas);
                return -1;
            }

            for (int i=0; i<tileCount; i++) {
                if (suitOf(tiles[i])!=suit) {
                    continue;
                }

                if (rankOf(tiles[i])!=mas) {
                    continue;
                }

                return i;
            }

        } catch (Throwable ex) {
            DurakUtils.logDebug("L2_Se",ex);
        }

        return -1;
    }

    /**
     * This returns -1 when more than two sets are open. handTiles must be loaded first.
     */
    private int selectTripleTile() {
        try {
            if (countOpenSets()>2) {
                return -1;
            }

            int highestTrumpSuit=-1;

            // The loop scans downward and overwrites, so it ends with the suitOf of the
            // lowest-indexed handTiles card of the getTrump() rank, or -1.
            for (int z=handSize-1; z>=0; z--) {
                if (rankOf(handTiles[z])!=DurakUtils.getTrump()) {
                    continue;
                }

                highestTrumpSuit=suitOf(handTiles[z]);
            }

            int maxTrumpsCnt=-1;
            int maxSuit=-1,secondMaxSuit=-1;

            // maxSuit and secondMaxSuit end holding the suitOf of the two lowest-indexed tiles of
            // that rank, with maxSuit from the higher index. Example: such tiles at 5, 3 and 1
            // leave maxSuit from 3 and secondMaxSuit from 1.
            for (int i=tileCount-1; i>=0; i--) {
                if (rankOf(tiles[i])==DurakUtils.getTrump()) {
                    if (maxSuit<0) {
                        maxSuit=suitOf(tiles[i]);
                    } else if (secondMaxSuit<0) {
                        secondMaxSuit=suitOf(tiles[i]);
                    } else {
                        int val=suitOf(tiles[i]);
                        maxSuit=secondMaxSuit;
                        secondMaxSuit=val;
                    }

                }

                // This counts boundaries where adjacent tiles differ in suitOf. With the -1 start
                // and the increment after the loop, suits {2,2,5,7} give 2.
                if (i>0 && suitOf(tiles[i])!=suitOf(tiles[i-1])) {
                    maxTrumpsCnt++;
                }

            }

            maxTrumpsCnt++;

            if (maxSuit>highestTrumpSuit && countTilesOfValue(maxSuit)<=handSize && countOpenSets()<3) {
                if (maxTrumpsCnt<3) {
                    return findTileIndex(maxSuit,DurakUtils.getTrump() );
                } else if (maxTrumpsCnt<=3 && secondMaxSuit>=0) {
                    return findTileIndex(maxSuit,DurakUtils.getTrump() );
                }

            }

            if (secondMaxSuit>highestTrumpSuit) {
                if (maxTrumpsCnt<=2 && countTilesOfValue(secondMaxSuit)<=handSize) {
                    return findTileIndex(secondMaxSuit,DurakUtils.getTrump() );
                } else if (maxTrumpsCnt<=3) {
                    if (maxSuit>highestTrumpSuit && (countTilesOfValue(maxSuit)<=handSize ||
                      countTilesOfValue(maxSuit)==1)) {
                        return findTileIndex(maxSuit,DurakUtils.getTrump() );
                    }

                    if (countTilesOfValue(maxSuit)==1 && countTilesOfValue(secondMaxSuit)<=handSize) {
                        return findTileIndex(secondMaxSuit,DurakUtils.getTrump() );
                    }

                }

            }

        } catch (Throwable ex) {
            DurakUtils.logDebug("L2_TE",ex);
        }

        return -1;
    }

    private int countTilesOfValue(int value) {
        int cnt=0;

        try {
            // The accepted range is 0 to 8, the span of suitOf; other values are reported and
            // count 0.
            if (value<0 || value>17/2) {
                DurakUtils.reportError("L2_BC","val_"+value);
                return 0;
            }

            for (int i=0; i<tileCount; i++) {
                if (suitOf(tiles[i])==value) {
                    cnt++;
                }

            }

        } catch (Throwable ex) {
            DurakUtils.logDebug("L2_BC",ex);
        }

        return cnt;
    }

    @Override
    public int findBestDiscard(int who,int target,boolean refresh) {
        try {
            if (who<2 || who>4) {
                DurakUtils.reportError("L2_An","ans_"+who);
                return -1;
            }

            if (refresh) {
                loadHand(who);
            }

            if (targetCount==0) {
                DurakUtils.reportError("L2_An","cntT_0");
                return -1;
            }

            if (target<0) {
                target=targets[targetCount-1];
            }

            for (int i=tileCount-1; i>=0; i--) {

                // First choice is a tile of the getTrump() rank sharing a suitOf with some
                // target, against a target of another rank. suitOf 6 or more is allowed only while
                // gameStage is at most 2.
                if (rankOf(tiles[i])==DurakUtils.getTrump() && rankOf(target)!=DurakUtils.getTrump() && super.matchesTarget(tiles[i])
                          && (suitOf(tiles[i])<6 || gameStage<=2)) {
                    return i;
                }

            }

            int lessTrumpIndex=-1;

            // The scan stops at the first such tile of suitOf 6 or more once gameStage exceeds 2.
            // lessTrumpIndex keeps the first qualifying tile with no equal-suitOf neighbour.
            for (int i=tileCount-1; i>=0; i--) {
                if (rankOf(tiles[i])==DurakUtils.getTrump() && rankOf(target)!=DurakUtils.getTrump()) {
                    if ((suitOf(tiles[i])>=6) && gameStage>2) {
                        break;
                    }

                    if ((i>0 && suitOf(tiles[i])==suitOf(tiles[i-1])) || (i<tileCount-1 && suitOf(tiles[i])==suitOf(tiles[i+1])) ) {
                        if (suitOf(tiles[i])>suitOf(target)) {
                            // The paired tile is taken unless the remembered lone tile lies more
                            // than 2 suitOf below it. Example: lone 3 and pair 6 give the lone
                            // tile.
                            if (lessTrumpIndex>=0 && (suitOf(tiles[i])-suitOf(tiles[lessTrumpIndex]))>2) {
                                return lessTrumpIndex;
                            } else {
                                return i;
                            }

                        }

                    } else if (lessTrumpIndex==-1) {
                        lessTrumpIndex=i;
                    }

                }

            }

        } catch (Throwable ex) {
            DurakUtils.logDebug("L2_An", ex);
        }

        // With refresh true the hand is loaded a second time here.
        return super.findBestDiscard(who,target, refresh);
    }

    @Override
    void loadHand(int who) {
        try {
            super.loadHand(who);
            // Every load refreshes gameStage, including loads started from base-class methods.
            gameStage=DurakUtils.deck.size();
       } catch (Throwable ex) {
            DurakUtils.logDebug("L2_SHT", ex);
        }

    }

    @Override
    public int findMoveIndex(int who) {
        int trumpCount;
        int maxSuit;

        try {
            if (who<2 || who>4) {
                DurakUtils.reportError("L2_M","mov_"+who);
                return -1;
            }

            loadHand(who);

            if (tileCount<1)
                return -1;

            // Only at gameStage 0 is selectTripleTile tried, with handTiles loaded from the
            // getDefender() hand.
            if (gameStage==0) {
                loadHandTiles(DurakUtils.getDefender() );
                maxSuit=selectTripleTile();

                if (maxSuit>=0) {
                    return maxSuit;
                }

            }

            // maxSuit is an index here: the highest-indexed tile not of the getTrump() rank.
            maxSuit=-1;

            for (int i=tileCount-1; i>=0; i--) {
                if (rankOf(tiles[i])==DurakUtils.getTrump()) {
                    continue;
                }

                maxSuit=i;
                break;
            }

            trumpCount=0;

            for (int i=0; i<tileCount; i++) {
                if (rankOf( tiles[i])==DurakUtils.getTrump()) {
                    trumpCount++;
                }

            }

            for (int i=tileCount-1; i>=1; i--) {
                int val=suitOf(tiles[i]);

                if (val==suitOf(tiles[i-1])) {
                    // The search stops once a pair is more than 2 suitOf above that tile, when the
                    // hand has one, or 2*suit+2*(gameStage/2) exceeds 14. Example: suit 5 at
                    // gameStage 5 gives 14, still allowed.
                    if (maxSuit>=0 && suitOf(tiles[i])-suitOf(tiles[maxSuit])>2 || 2*suitOf(tiles[i])+2*(gameStage/2)>14  ) {
                        break;
                    }

                    if (rankOf(tiles[i])!=DurakUtils.getTrump() && rankOf(tiles[i-1])!=DurakUtils.getTrump() || (trumpCount>1 &&
                         2*suitOf(tiles[i])+2*(gameStage/2)<=14)) {
                        // If the upper tile of the pair has the getTrump() rank, the one
                        // below it is returned instead.
                        return rankOf(tiles[i])==DurakUtils.getTrump()?i-1:i;
                    }

                }

            }

        } catch (Throwable ex) {
            DurakUtils.logDebug("L2_M", ex);
        }

        return super.findMoveIndex(who);
    }

    @Override
    public int findWaitingTile(int who) {
        int maxTrumpsCnt;
        int critSuit1,critSuit2;

        try {
            if (who<2 || who>4) {
                DurakUtils.reportError("L2_Ad","mov_"+who);
                return -1;
            }

            loadHand(who);
            if (tileCount<1)
                return -1;

            critSuit1=critSuit2=-1;

            // critSuit1 and critSuit2 hold rankOf values of targets with suitOf below 8 and
            // another rank, each followed by a target of the getTrump() rank. Only the first
            // and last such are kept.
            for (int j=0; j<targetCount-1; j++) {
                if (suitOf(targets[j])<8 && rankOf(targets[j])!=DurakUtils.getTrump() && rankOf(targets[j+1])==DurakUtils.getTrump()) {
                    if (critSuit1<0) {
                        critSuit1=rankOf(targets[j]);
                    } else {
                        critSuit2=rankOf(targets[j]);
                    }

                }

            }

            for (int i=tileCount-1; i>=0; i--) {
                if (rankOf(tiles[i])==critSuit1 || rankOf(tiles[i])==critSuit2) {
                    if (super.matchesTarget(tiles[i]) && suitOf(tiles[i])<8) {
                        return i;
                    }

                }

            }

            for (int i=tileCount-1; i>=0; i--) {
                if (rankOf( tiles[i])!=DurakUtils.getTrump()) {
                    if (super.matchesTarget(tiles[i])) {
                        return i;
                    }

                }

            }

            maxTrumpsCnt=0;

            for (int i=0; i<tileCount; i++) {
                if (rankOf(tiles[i])==DurakUtils.getTrump()) {
                    maxTrumpsCnt++;
                }

            }

            for (int i=tileCount-1; i>=0; i--) {
                if (super.matchesTarget(tiles[i])) {
                    // 18/4 is 4. Example: suitOf 6 at gameStage 3 gives 15, under 16, so the tile
                    // is returned when more than one tile has the getTrump() rank.
                    if (maxTrumpsCnt>1 && (suitOf(tiles[i])<=18/4 || (2*suitOf(tiles[i])+gameStage)<16)) {
                        return i;
                    }

                    if (gameStage==0) {
                        return i;
                    }

                }

            }

        } catch (Throwable ex) {
            DurakUtils.logDebug("L2_Ad",ex);
        }

        return -1;
    }

    @Override
    public int findFallbackTile(int who) {
        try {
            if (who<2 || who>4) {
                DurakUtils.reportError("L2_Ad2","mov_"+who);
                return -1;
            }

            loadHand(who);
            if (tileCount<1)
                return -1;

            for (int i=tileCount-1; i>=0; i--) {
                if (rankOf(tiles[i])!=DurakUtils.getTrump() && suitOf(tiles[i])<6 && super.matchesTarget(tiles[i])) {
                    return i;
                }

            }

        } catch (Throwable ex) {
            DurakUtils.logDebug("L2_Ad2",ex);
        }

        // The base version calls findWaitingTile, which runs the runtime class's override.
        return super.findFallbackTile(who);
    }

    void loadHandTiles(int who) {
        int index=0;

        try {
            handSize=0;
            handTiles[0]=-1;

            // who from 1 to 4 is accepted here, unlike 2 to 4 elsewhere. The counts are reset
            // first, so a rejected call leaves handSize 0.
            if (who<1 || who>4) {
                DurakUtils.reportError("L2_Sp","ans_"+who);
                return;
            }

            HandLayout hand=DurakUtils.getHand(who);
            if (hand==null) {
                DurakUtils.reportError("L2_Sp","h_null_ans_"+who);
                return;
            }

            handSize=hand.size();
            for (index=0; index<handSize; index++) {
                handTiles[index]=hand.getCard(index).getIndex();
            }

            handTiles[index]=-1;

        } catch (Throwable ex) {
            DurakUtils.logDebug("L2_Sp", ex);
        }

    }

    
}

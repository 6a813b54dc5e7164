package chi.gb.dn.advice;

import ads.overlay.DurakUtils;
import ads.overlay.HandLayout;

public class SmartHandAnalyzer extends HandAnalyzer {
    int handSize;
    int gameStage;

    final int[] handTiles=new int[18*2+1];

    private int findTileIndex(int rank, int mas) {
        try {
            // rank 0 to 9 and mas 0 to 3 are accepted; the lowest index matching both is returned.
            if (rank<0 || rank>18/2) {
                DurakUtils.reportError("L2_Se","val_"+rank);
                return -1;
            }

            if (mas<0 || mas>3) {
                DurakUtils.reportError("L2_Se","mas_"+mas);
                return -1;
            }

            for (int i=0; i<tileCount; i++) {
                if (rankOf(tiles[i])!=rank) {
                    continue;
                }

                if (suitOf(tiles[i])!=mas) {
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

            int highestTrumpRank=-1;

            // The loop scans downward and overwrites, so it ends with the rankOf of the
            // lowest-indexed handTiles card of the getTrump() suit, or -1.
            for (int z=handSize-1; z>=0; z--) {
                if (suitOf(handTiles[z])!=DurakUtils.getTrump()) {
                    continue;
                }

                highestTrumpRank=rankOf(handTiles[z]);
            }

            int maxTrumpsCnt=-1;
            int maxRank=-1,secondMaxRank=-1;

            // maxRank and secondMaxRank end holding the rankOf of the two lowest-indexed tiles of
            // that suit, with maxRank from the higher index. Example: such tiles at 5, 3 and 1
            // leave maxRank from 3 and secondMaxRank from 1.
            for (int i=tileCount-1; i>=0; i--) {
                if (suitOf(tiles[i])==DurakUtils.getTrump()) {
                    if (maxRank<0) {
                        maxRank=rankOf(tiles[i]);
                    } else if (secondMaxRank<0) {
                        secondMaxRank=rankOf(tiles[i]);
                    } else {
                        int val=rankOf(tiles[i]);
                        maxRank=secondMaxRank;
                        secondMaxRank=val;
                    }

                }

                // This counts boundaries where adjacent tiles differ in rankOf. With the -1 start
                // and the increment after the loop, ranks {2,2,5,7} give 2.
                if (i>0 && rankOf(tiles[i])!=rankOf(tiles[i-1])) {
                    maxTrumpsCnt++;
                }

            }

            maxTrumpsCnt++;

            if (maxRank>highestTrumpRank && countTilesOfValue(maxRank)<=handSize && countOpenSets()<3) {
                if (maxTrumpsCnt<3) {
                    return findTileIndex(maxRank,DurakUtils.getTrump() );
                } else if (maxTrumpsCnt<=3 && secondMaxRank>=0) {
                    return findTileIndex(maxRank,DurakUtils.getTrump() );
                }

            }

            if (secondMaxRank>highestTrumpRank) {
                if (maxTrumpsCnt<=2 && countTilesOfValue(secondMaxRank)<=handSize) {
                    return findTileIndex(secondMaxRank,DurakUtils.getTrump() );
                } else if (maxTrumpsCnt<=3) {
                    if (maxRank>highestTrumpRank && (countTilesOfValue(maxRank)<=handSize ||
                      countTilesOfValue(maxRank)==1)) {
                        return findTileIndex(maxRank,DurakUtils.getTrump() );
                    }

                    if (countTilesOfValue(maxRank)==1 && countTilesOfValue(secondMaxRank)<=handSize) {
                        return findTileIndex(secondMaxRank,DurakUtils.getTrump() );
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
            // The accepted range is 0 to 8, the span of rankOf; other values are reported and
            // count 0.
            if (value<0 || value>17/2) {
                DurakUtils.reportError("L2_BC","val_"+value);
                return 0;
            }

            for (int i=0; i<tileCount; i++) {
                if (rankOf(tiles[i])==value) {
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

                // First choice is a tile of the getTrump() suit sharing a rankOf with some
                // target, against a target of another suit. rankOf 6 or more is allowed only while
                // gameStage is at most 2.
                if (suitOf(tiles[i])==DurakUtils.getTrump() && suitOf(target)!=DurakUtils.getTrump() && super.matchesTarget(tiles[i])
                          && (rankOf(tiles[i])<6 || gameStage<=2)) {
                    return i;
                }

            }

            int lessTrumpIndex=-1;

            // The scan stops at the first such tile of rankOf 6 or more once gameStage exceeds 2.
            // lessTrumpIndex keeps the first qualifying tile with no equal-rankOf neighbour.
            for (int i=tileCount-1; i>=0; i--) {
                if (suitOf(tiles[i])==DurakUtils.getTrump() && suitOf(target)!=DurakUtils.getTrump()) {
                    if ((rankOf(tiles[i])>=6) && gameStage>2) {
                        break;
                    }

                    if ((i>0 && rankOf(tiles[i])==rankOf(tiles[i-1])) || (i<tileCount-1 && rankOf(tiles[i])==rankOf(tiles[i+1])) ) {
                        if (rankOf(tiles[i])>rankOf(target)) {
                            // The paired tile is taken unless the remembered lone tile lies more
                            // than 2 rankOf below it. Example: lone 3 and pair 6 give the lone
                            // tile.
                            if (lessTrumpIndex>=0 && (rankOf(tiles[i])-rankOf(tiles[lessTrumpIndex]))>2) {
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
        int maxRank;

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
                maxRank=selectTripleTile();

                if (maxRank>=0) {
                    return maxRank;
                }

            }

            // maxRank is an index here: the highest-indexed tile not of the getTrump() suit.
            maxRank=-1;

            for (int i=tileCount-1; i>=0; i--) {
                if (suitOf(tiles[i])==DurakUtils.getTrump()) {
                    continue;
                }

                maxRank=i;
                break;
            }

            trumpCount=0;

            for (int i=0; i<tileCount; i++) {
                if (suitOf( tiles[i])==DurakUtils.getTrump()) {
                    trumpCount++;
                }

            }

            for (int i=tileCount-1; i>=1; i--) {
                int val=rankOf(tiles[i]);

                if (val==rankOf(tiles[i-1])) {
                    // The search stops once a pair is more than 2 rankOf above that tile, when the
                    // hand has one, or 2*rank+2*(gameStage/2) exceeds 14. Example: rank 5 at
                    // gameStage 5 gives 14, still allowed.
                    if (maxRank>=0 && rankOf(tiles[i])-rankOf(tiles[maxRank])>2 || 2*rankOf(tiles[i])+2*(gameStage/2)>14  ) {
                        break;
                    }

                    if (suitOf(tiles[i])!=DurakUtils.getTrump() && suitOf(tiles[i-1])!=DurakUtils.getTrump() || (trumpCount>1 &&
                         2*rankOf(tiles[i])+2*(gameStage/2)<=14)) {
                        // If the upper tile of the pair has the getTrump() suit, the one
                        // below it is returned instead.
                        return suitOf(tiles[i])==DurakUtils.getTrump()?i-1:i;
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
        int critRank1,critRank2;

        try {
            if (who<2 || who>4) {
                DurakUtils.reportError("L2_Ad","mov_"+who);
                return -1;
            }

            loadHand(who);
            if (tileCount<1)
                return -1;

            critRank1=critRank2=-1;

            // critRank1 and critRank2 hold suitOf values of targets with rankOf below 8 and
            // another suit, each followed by a target of the getTrump() suit. Only the first
            // and last such are kept.
            for (int j=0; j<targetCount-1; j++) {
                if (rankOf(targets[j])<8 && suitOf(targets[j])!=DurakUtils.getTrump() && suitOf(targets[j+1])==DurakUtils.getTrump()) {
                    if (critRank1<0) {
                        critRank1=suitOf(targets[j]);
                    } else {
                        critRank2=suitOf(targets[j]);
                    }

                }

            }

            for (int i=tileCount-1; i>=0; i--) {
                if (suitOf(tiles[i])==critRank1 || suitOf(tiles[i])==critRank2) {
                    if (super.matchesTarget(tiles[i]) && rankOf(tiles[i])<8) {
                        return i;
                    }

                }

            }

            for (int i=tileCount-1; i>=0; i--) {
                if (suitOf( tiles[i])!=DurakUtils.getTrump()) {
                    if (super.matchesTarget(tiles[i])) {
                        return i;
                    }

                }

            }

            maxTrumpsCnt=0;

            for (int i=0; i<tileCount; i++) {
                if (suitOf(tiles[i])==DurakUtils.getTrump()) {
                    maxTrumpsCnt++;
                }

            }

            for (int i=tileCount-1; i>=0; i--) {
                if (super.matchesTarget(tiles[i])) {
                    // 18/4 is 4. Example: rankOf 6 at gameStage 3 gives 15, under 16, so the tile
                    // is returned when more than one tile has the getTrump() suit.
                    if (maxTrumpsCnt>1 && (rankOf(tiles[i])<=18/4 || (2*rankOf(tiles[i])+gameStage)<16)) {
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
                if (suitOf(tiles[i])!=DurakUtils.getTrump() && rankOf(tiles[i])<6 && super.matchesTarget(tiles[i])) {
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

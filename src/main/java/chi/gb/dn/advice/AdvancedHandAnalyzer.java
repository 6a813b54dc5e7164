package chi.gb.dn.advice;

import ads.overlay.DurakUtils;

public final class AdvancedHandAnalyzer extends SmartHandAnalyzer {

    // true when the single card left in the loaded hand beats the candidate
    private boolean isBeatenByLastCard(int candidate) {
        try {
            if (candidate<0 || candidate>17*2+1) {
                DurakUtils.reportError("L3_SM","val_"+candidate);
                return false;
            }

            // Only a one-card hand can beat; with more cards the answer is false. handTiles must
            // be loaded first.
            if (handSize>1) {
                return false;
            }

            // A lone card of the getTrump() suit beats every other suit and lower rankOf of
            // its own. Any other lone card beats only lower rankOf of its suit.
            if (suitOf(handTiles[0])==DurakUtils.getTrump()) {
                if (suitOf(candidate)!=DurakUtils.getTrump()) {
                    return true;
                }

                if (rankOf(candidate)<rankOf(handTiles[0])) {
                    return true;
                }

            } else if (suitOf(candidate)==suitOf(handTiles[0]) && rankOf(candidate)<rankOf(handTiles[0])) {
                return true;
            }

        } catch (Throwable ex) {
            DurakUtils.logDebug("L3_SM",ex);
        }

        return false;
    }

    /**
     * Tiles not of the getTrump() suit are tried first, then those of it, highest index
     * first, skipping any the lone card beats. Otherwise SmartHandAnalyzer.findMoveIndex decides
     * and reloads the hand.
     */
    private int findSafeFallback(int who) {
        try {
            for (int i=tileCount-1; i>=0; i--) {
                if (suitOf(tiles[i])!=DurakUtils.getTrump() && !isBeatenByLastCard(tiles[i])) {
                    return i;
                }

            }

            for (int i=tileCount-1; i>=0; i--) {
                if (suitOf(tiles[i])==DurakUtils.getTrump() && !isBeatenByLastCard(tiles[i])) {
                    return i;
                }

            }

        } catch (Throwable ex) {
            DurakUtils.logDebug("L3_LM",ex);
        }

        return super.findMoveIndex(who);
    }

    @Override
    public int findBestDiscard(int who,int target,boolean refresh) {
        try {
            if (who<2 || who>4) {
                DurakUtils.reportError("L3_An","ans_"+who);
                return -1;
            }

            if (refresh) {
                loadHand(who);
            }

            if (targetCount==0) {
                DurakUtils.reportError("L3_An","cntT_0");
                return -1;
            }

            if (target<0) {
                target=targets[targetCount-1];
            }

            for (int i=tileCount-1; i>=0; i--) {
                // Candidates need the same suitOf, a higher rankOf and a rankOf shared with a
                // target. getTrump() suit tiles above rankOf 5 pass only while gameStage is
                // at most 2.
                if (suitOf(tiles[i])==suitOf(target) && rankOf(tiles[i])>rankOf(target) && super.matchesTarget(tiles[i]) &&
                            (!(suitOf(tiles[i])==DurakUtils.getTrump() && rankOf(tiles[i])>5) || gameStage<=2)) {
                    return i;
                }

            }

            int lessTrumpIndex=-1;

            // This pass drops the shared-rankOf requirement. A tile paired with the one below it
            // is returned at once unless a lone tile was seen first.
            for (int i=tileCount-1; i>=0; i--) {
                if (suitOf(tiles[i])==suitOf(target) && rankOf(tiles[i])>rankOf(target) && !(suitOf(tiles[i])==DurakUtils.getTrump()
                         && rankOf(tiles[i])>5 && gameStage>2)) {
                    if (i>0 && rankOf(tiles[i])==rankOf(tiles[i-1])) {
                        if (lessTrumpIndex>0) {
                            // The pair tile is kept when its gap above the lone tile is no larger
                            // than the lone tile's gap above the target and its rankOf is under 7.
                            // Example: target 2, lone 4 and pair 5 give 1 ≤ 2, so the pair tile.
                            if ((rankOf(tiles[i])-rankOf(tiles[lessTrumpIndex])) <= (rankOf(tiles[lessTrumpIndex])-rankOf(target) ) &&
                                  rankOf(tiles[i])<7) {
                                return i;
                            } else {
                                return lessTrumpIndex;
                            }

                        } else {
                            return i;
                        }

                    } else if (lessTrumpIndex==-1) {
                        lessTrumpIndex=i;
                    }

                }

            }

            if (lessTrumpIndex>=0) {
                return lessTrumpIndex;
            }

        } catch (Throwable ex) {
            DurakUtils.logDebug("L3_An", ex);
        }

        return super.findBestDiscard(who,target,refresh);
    }

    @Override
    public int findMoveIndex(int who) {
        try {
            if (who<2 || who>4) {
                DurakUtils.reportError("L3_M","mov_"+who);
                return -1;
            }

            // This load goes through SmartHandAnalyzer.loadHand, so gameStage is refreshed.
            super.loadHand(who);

            if (tileCount<1) {
                return -1;
            }

            super.loadHandTiles(DurakUtils.getDefender() );

            // One card in the getDefender() hand with exactly two open sets hands over to
            // findSafeFallback.
            if (handSize==1 && countOpenSets()==2) {
                return findSafeFallback(who);
            }

            int rank=-1;

            // rank is the rankOf of the highest-indexed tile not of the getTrump() suit;
            // candidates may lie at most 3 above it.
            for (int i=tileCount-1; i>=0; i--) {
                if (suitOf(tiles[i])!=DurakUtils.getTrump()) {
                    rank=rankOf(tiles[i]);
                    break;
                }

            }

			for (int i=tileCount-1; i>=0; i--) {
                int mas=suitOf(tiles[i]),val=rankOf(tiles[i]);
				boolean ok=true;

				// A candidate is rejected if any handTiles card of the same suitOf has a higher
				// rankOf.
				for (int j=0; j<handSize; j++) {
					if (suitOf(handTiles[j])==mas && rankOf(handTiles[j])>val) {
						ok=false;
						break;
					}

				}

                if (ok) {
					if (mas!=DurakUtils.getTrump()) {//not trump
						if (rank==-1 ||  (val-rank)<=3) {
							// Example: val 6 at gameStage 4 gives 16 and is skipped; at gameStage
							// 3 it gives 15 and is returned.
							if (!(val>5 && (2*val+gameStage)>=16)) {
                            	return i;
							}

						}

                    }

                }

            }

        } catch (Throwable ex) {
            DurakUtils.logDebug("L3_M",ex);
        }

        return super.findMoveIndex(who);
    }

    @Override
    public int findWaitingTile(int who) {
        int maxTrumpsCnt;
        int critRank1,critRank2;

        try {
            if (who<2 || who>4) {
                DurakUtils.reportError("L3_Ad","mov_"+who);
                return -1;
            }

            loadHand(who);

            if (tileCount<1) {
                return -1;
            }

            critRank1=critRank2=-1;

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
                if (suitOf(tiles[i])!=DurakUtils.getTrump() && super.matchesTarget(tiles[i])) {
                    // handTiles is reloaded for each candidate. A single handTiles card of the
                    // same suitOf skips the candidate.
                    super.loadHandTiles(DurakUtils.getDefender() );

                    if (handSize==1 && suitOf(tiles[i])==suitOf( handTiles[0])) {
                        continue;
                    }

                    return i;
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
                    // 17/4 is 4, the same limit as in SmartHandAnalyzer.
                    if (maxTrumpsCnt>1 && (rankOf(tiles[i])<=17/4 || (2*rankOf(tiles[i])+gameStage)<16)) {
                        return i;
                    }

                    if (gameStage==0) {
                        return i;
                    }

                }

            }

        } catch (Throwable ex) {
            DurakUtils.logDebug("L3_Ad",ex);
        }

        return -1;
    }

    @Override
    public int findFallbackTile(int who) {
        try {
            if (who<2 || who>4) {
                DurakUtils.reportError("L3_Ad2","mov_"+who);
                return -1;
            }

            super.loadHand(who);

            if (tileCount<1) {
                return -1;
            }

            // Above gameStage 2 this scan is skipped and SmartHandAnalyzer's rules decide.
            if (gameStage<=2) {
                for (int i=tileCount-1; i>=0; i--) {
                    if (suitOf(tiles[i])!=DurakUtils.getTrump() && matchesTarget(tiles[i])) {
                        return i;
                    }

                }

            }

        } catch (Throwable ex) {
            DurakUtils.logDebug("L3_Ad2",ex);
        }

        return super.findFallbackTile(who);
    }

}

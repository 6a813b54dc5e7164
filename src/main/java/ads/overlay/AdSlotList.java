/*
 * Holds up to 36 TileView cards in a fixed array, and tag appears only in log messages. Cards are
 * meant to sit packed from slot 0. add fills the first gap, insertSorted keeps getIndex values in
 * descending order, remove closes the gap it leaves, and sortByPriority regroups cards by suit
 * with the trump first. add, put, insertSorted and remove lock on this instance; get, clear, size
 * and sortByPriority do not lock. bringAllToFront only reorders the shown views on the main
 * looper.
 */
package ads.overlay;

import android.os.Handler;

import chi.gb.dn.advice.HandAnalyzer;

public final class AdSlotList
{
	private final int tag;
	/**
	 * The extra 37th slot is never filled, so it stays null and feeds a null into the last slot
	 * when remove shifts left.
	 */
	private final TileView[] slots = new TileView[MaxCount + 1];

	public final TileView get(int ind) {
		// Valid positions are 0 to 35. Out-of-range positions are reported and return null, just
		// like an empty slot.
		if (ind < 0 || ind > LastInd) {
			DurakUtils.reportError("csg", "ind_" + ind); return null;
		} return slots[ind];
	}

	/** Constructor */
	AdSlotList(int tag) {
		this.tag = tag;
		// LastInd + 2 is 37, which covers every element including the extra slot.
		for (int ind = 0; ind < LastInd + 2; ind++) slots[ind] = null;
	}

	/** empty the list */
	void clear() {
		for (int ind = 0; ind < LastInd + 2; ind++) slots[ind] = null;
	}

	/** put card into the first free slot */
	boolean add(TileView item) {
		synchronized (this) {
			// When all 36 slots are full, the item is not stored and false is returned.
			for (int ind = 0; ind < MaxCount; ind++) {
				if (slots[ind] == null) {
					slots[ind] = item; return true;
				}
			} DurakUtils.logInfo("csad", "tend");
		} return false;
	}

	/** put card at specified position */
	synchronized boolean put(TileView item, int ind) {
		// Overwrites whatever the slot holds, without shifting, so it can replace a card or leave
		// gaps before it.
		if (item == null) {
			DurakUtils.reportError("css", "null"); return false;
		} if (ind < 0 || ind > LastInd) {
			DurakUtils.reportError("css", "ind_" + ind); return false;
		} slots[ind] = item; return true;
	}

	/** bring all slots to front */
	void bringAllToFront() { (new Handler(DurakUtils.gameContext.getContext()
		.getMainLooper())).post(new Runnable() {
		@Override public void run() {
			try {
				// Follows array order, so the later slots end up on top.
				for (TileView item : slots) if (item != null)
				DurakUtils.gameContext.bringChildToFront(item);
				DurakUtils.gameContext.requestLayout();
			} catch (Throwable fault) {
				DurakUtils.logDebug("cstf", fault);
			}
		} });
	}

	/** insert sorted by encoded index value */
	synchronized boolean insertSorted(TileView item) {
		if (item == null) {
			DurakUtils.reportError("csi", "null"); return false;
		} for (int ind = 0; ind < MaxCount; ind++) {
			// The item goes before the first card with a smaller index. For example, [30, 20, 10]
			// with 25 becomes [30, 25, 20, 10], and an equal value lands after its match.
			if (slots[ind] != null && item.getIndex() > slots[ind].getIndex()) {
				System.arraycopy(slots, ind, slots, ind + 1, LastInd - ind);
				slots[ind] = item; return true;
			}
		} for (int ind = 0; ind < MaxCount; ind++) {
			// Reached when no stored card has a smaller index, so the item is appended at the
			// first free slot.
			if (slots[ind] == null) {
				slots[ind] = item; return true;
			}
		} DurakUtils.logInfo("csi", "tend"); return false;
	}

	/**	sort the list: first the cards whose suit group equals the trump,
	 *	then the groups 3 down to 0, each group by descending index
	 */
	void sortByPriority() { try {
		// Only the first count copied slots are scanned, so cards stored after a gap are dropped
		// by the rebuild.
		int count = size();
		TileView[] copy = new TileView[MaxCount + 1];
		System.arraycopy(slots, 0, copy, 0, MaxCount + 1);
		clear();
		int slotInd = 0;
		// lastInd starts at any non-negative value and turns negative when no card is left
		for (int lastInd = 100; lastInd >= 0;) {
			int candInd = -1;
			for (int copyInd = 0; copyInd < count; copyInd++) {
				if (copy[copyInd] != null && DurakUtils.getTrump() == HandAnalyzer.suitOf(copy[copyInd].getIndex())
					&& (candInd < 0 || copy[copyInd].getIndex() > copy[candInd].getIndex()))
				candInd = copyInd;
			} if (candInd >= 0) {
				slots[slotInd++] = copy[candInd]; copy[candInd] = null;
			} lastInd = candInd;
		} for (int suitInd = 3; suitInd >= 0; suitInd--) if (suitInd != DurakUtils.getTrump())
		for (int lastInd = 100; lastInd >= 0;) {
			int candInd = -1;
			for (int copyInd = 0; copyInd < count; copyInd++) {
				if (copy[copyInd] != null && suitInd == HandAnalyzer.suitOf(copy[copyInd].getIndex())
					&& (candInd < 0 || copy[copyInd].getIndex() > copy[candInd].getIndex()))
				candInd = copyInd;
			} if (candInd >= 0) {
				slots[slotInd++] = copy[candInd]; copy[candInd] = null;
			} lastInd = candInd;
		} } catch (Throwable fault) {
			DurakUtils.logDebug("csra", fault);
		}
	}

	/** find card and remove it */
	public synchronized boolean remove(TileView item) {
		if (item == null) {
			DurakUtils.reportError("csre", "null"); return false;
		} for (int ind = 0; ind < MaxCount; ind++) {
			if (slots[ind] == item) {
				// Each later slot moves one step left, for example [A, B, C] without B becomes [A,
				// C, null]. Cards are matched by identity, not by index value.
				for (; ind < MaxCount;) slots[ind] = slots[++ind]; return true;
			}
		} DurakUtils.logInfo("csre", "tend__Ha_" + tag + "_Va_" + item.getIndex()); return false;
	}

	/**	returns number of not null slots */
	public int size() {
		int count = 0;
		// Counts across all 37 slots, so gaps do not affect the total.
		for(TileView item : slots) if (item != null) count++;
		return count;
	}

    // **************************************************************************
    // constants

    private final static int MaxCount = 36;

    private final static int LastInd = MaxCount - 1;
}

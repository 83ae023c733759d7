package com.fenlerel.msdict.viewer.history;

import com.fenlerel.util.Assert;

import java.util.Random;

/**
 * Cursor that is used to iterate through history items.
 * It can optionally iterate in shuffle mode, in which case the items
 * are visited in a random order.
 */
public class HistoryCursor {

	/** Current position within history. */
	int position;
	
	/** Number of items in history. */
	int size = 0;
	
	/** True if shuffle mode is active. */
	boolean shuffled;
	
	/** Contains shuffle order, if shuffle mode is active. */
	int order[];
	
	/** Contains positive/negative/marked status flags for every position. */
	byte flags[];
	
	public HistoryCursor(int size, boolean shuffled) {
		this.size = size;
		this.shuffled = shuffled;
		// Flags are indexed by position, which is the visit order, not by the item index that
		// current() returns.
		position = 0;
		
		flags = new byte[size];
		
		if (shuffled) {
			buildShuffleOrder();
		}
		
	}
	
	/** Create array of shuffled indices. */
	private void buildShuffleOrder() {
		order = new int[size];
		Random random = new Random();
		order[0] = 0;
		// Each i goes to a random slot at or before i, and that slot's previous value moves to i,
		// so order stays a permutation of 0..size-1. For example, for size 3 it might go [0] to
		// [1,0] to [1,2,0].
		for (int i = 1; i < size; i++) {
			int pos = random.nextInt(i + 1);
			order[i] = order[pos];
			order[pos] = i;
		}
	}
	
	/** Sets or clears the marked flag of the current history item. */  
	public void setMarked(boolean marked) {
		if (marked) {
			// Bit 0x04 marks an item, 0x01 makes it positive and 0x02 negative.
			flags[position] |= 0x04;
		}
		else {
			flags[position] &= (~0x04);
		}
	}

	/**
	 * Returns true if the iterator (cursor) has more elements when traversing
	 * the history backwards.
	 * 
	 * @return <tt>true</tt> if the history has more elements.
	 * @see #previous()
	 */
	public boolean hasPrevious() {
		return position > 0;
	}

	/** Sets positive/negative status of the current history item. */
	public void setStatus(boolean status) {
		// Setting one status clears the other, so an item is never both positive and negative.
		// Both stay clear until the first call.
		flags[position] |= status ? 0x01 : 0x02;
		flags[position] &= ~(status ? 0x02 : 0x01);
	}
	
	/**
	 * Returns true if the iterator (cursor) has more elements when traversing
	 * the history forward.
	 * 
	 * @return <tt>true</tt> if the history has more elements.
	 * @see #next()
	 */
	public boolean hasNext() {
		// With size 0 or 1 there is never a next item.
		return position < size - 1;
	}

	/** Move cursor to previous item in the history. */
	public int previous() {
		Assert.assertTrue(hasPrevious());
		// The position moves first, so the value returned is the new current item, mapped through
		// order in shuffle mode.
		return shuffled ? order[--position] : --position;
	}

	/** Returns index of current history item. */
	public int current() {
		return shuffled ? order[position] : position;
	}
	
	/**
	 * Advances the iterator and returns the next element.
	 * 
	 * @return index of the new current history item.
	 * @see #hasNext()
	 */
	public int next() {
		Assert.assertTrue(hasNext());
		return shuffled ? order[++position] : ++position;
	}
	
	/** Boolean value indicating whether the current item is positive. */
	public boolean isPositive() {
		return (flags[position] & 0x1) != 0;
	}

	/** Boolean value indicating whether the current item is negative. */
	public boolean isNegative() {
		return (flags[position] & 0x2) != 0;
	}
	
	/** Boolean value indicating whether the current item is marked. */
	public boolean isMarked() {
		return (flags[position] & 0x4) != 0;
	}
	
	/** Returns total number of items in this history. */
	public int getSize() {
		return size;
	}

	/** Returns number of positive items. */
	public int countPositive() {
		int result = 0;
		for (int i = 0; i < size; i++) {
			if ((flags[i] & 0x1) != 0) {
				result++;
			}
		}
		return result;
	}

	/** Returns number of negative items. */
	public int countNegative() {
		int result = 0;
		for (int i = 0; i < size; i++) {
			if ((flags[i] & 0x2) != 0) {
				result++;
			}
		}
		return result;
	}
	
}

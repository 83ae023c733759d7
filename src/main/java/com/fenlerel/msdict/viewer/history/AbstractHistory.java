package com.fenlerel.msdict.viewer.history;

/**
 * Base implementation of {@code HistoryItem} interface which relies
 * on {@code HistoryCursor} for its functionality.
 */
public abstract class AbstractHistory implements HistoryItem {
	
	/** Cursor of this history item. */
	protected HistoryCursor cursor;
	
	/**
	 * Subclasses index their own data with cursor values in the range [0, capacity), so that data
	 * must hold at least capacity items.
	 */
	AbstractHistory(int capacity, boolean shuffleMode) {
		cursor = new HistoryCursor(capacity, shuffleMode);
	}

	/**
	 * The {@code HistoryCursor} associated with this item. 
	 */
	public HistoryCursor getCursor() {
		return cursor;
	}
	
	/**
	 * Returns true if the iterator (cursor) has more elements when traversing
	 * the history backwards.
	 * 
	 * @return <tt>true</tt> if the history has more elements.
	 * @see #movePrevious()
	 */
	public boolean hasPrevious() {
		return cursor.hasPrevious();
	}
	
	/**
	 * Returns true if the iterator (cursor) has more elements when traversing
	 * the history forward.
	 * 
	 * @return <tt>true</tt> if the history has more elements.
	 * @see #moveNext()
	 */
	public boolean hasNext() {
		return cursor.hasNext();
	}

	/** Move the section pointer to the previous history item, if available. */
	public void movePrevious() {
		// The guard turns a move past either end into a no-op instead of tripping the cursor's
		// assertion.
		if (hasPrevious()) {
			cursor.previous();
		}
	}

	/** Move the section pointer to the next history item, if available. */
	public void moveNext() {
		if (hasNext()) {
			cursor.next();
		}
	}
	
}

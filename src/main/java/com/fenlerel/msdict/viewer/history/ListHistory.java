package com.fenlerel.msdict.viewer.history;

import com.fenlerel.msdict.viewer.SearchHistory;

/**
 * A {@code HistoryItem} for list browsing history, which holds current 
 * search history
 */
public class ListHistory extends AbstractHistory {

	/** Current search history. */
	private SearchHistory entries;
	
	public ListHistory(int capacity, boolean shuffleMode, SearchHistory entries) {
		super(capacity, shuffleMode);
		this.entries = entries;
	}

	/** The headword corresponding to the current history item. */
	@Override
	public String getHeadword() {
		// The cursor index goes straight into entries, so capacity must not exceed the size of the
		// search history. The headword is the entry's URI and the definition its display text.
		int index = cursor.current();
		return entries.get(index).getUri();
	}
	
	/** The definition corresponding to the current history item. */
	@Override
	public String getDefinition() {
		int index = cursor.current();
		return entries.get(index).getDisplayText();
	}
	
}

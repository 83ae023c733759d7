package com.fenlerel.msdict.viewer.history;

/**
 * Interface to be implemented by classes wishing to represent 
 * an item of history.
 */
interface HistoryItem {

	/**
	 * The headword corresponding to the current history item.
	 */
	public String getHeadword();

	/**
	 * The definition corresponding to the current history item. 
	 * May return null if the history mode has no definitions.
	 */
	public String getDefinition();
	
}

package com.fenlerel.msdict.viewer.history;

import com.fenlerel.msdict.index.TreeNode;

/**
 * A {@code HistoryItem} for "explore" history, which holds current 
 * tree node.
 */
public class TreeHistory extends AbstractHistory {

	/** Tree node of this history item. */
	private TreeNode node;
	
	public TreeHistory(int capacity, boolean shuffleMode, TreeNode node) {
		super(capacity, shuffleMode);
		this.node = node;
	}

	/** The headword corresponding to the current history item. */
	@Override
	public String getHeadword() {
		int index = cursor.current();
		// The cursor index starts at zero and is shifted by one for getNthValued. A missing node
		// yields an empty string rather than null.
		TreeNode entry = node.getNthValued(index + 1);
		return entry != null ? entry.getValue() : "";
	}
	
	/** The definition corresponding to the current history item. */
	@Override
	public String getDefinition() {
		int index = cursor.current();
		TreeNode entry = node.getNthValued(index + 1);
		return entry != null ? entry.getName() : "";
	}
	
}

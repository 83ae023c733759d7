package com.fenlerel.msdict.viewer.history;

import com.fenlerel.msdict.index.TreeNode;
import com.fenlerel.msdict.viewer.SearchHistory;

import java.util.ArrayList;

/**
 * Index of the articles available in a tree of TreeNode objects.
 */
public class ArticleIndex {

	/** Array containing article names. */
	private ArrayList<String> entries;
	
	/** If history is available or not. */
	private boolean available;
	
	/**
	 * Traverses the tree, counts articles and stores their labels.
	 */
	public ArticleIndex(TreeNode root, SearchHistory history) {	
		
		// A null root, or a tree with no node that has entries, leaves entries null, and getCount
		// then reports 0.
		if (root != null) {
			int count = countEntries(root);
			if (count > 0) {
				entries = new ArrayList<String>(count);
				collectEntries(root); 
			}			
		}
		
		// Availability depends only on the search history being non-empty, not on the tree.
		this.available = history != null && history.size() > 0;
	}
	
	/** Returns count of articles associated with given tree node. */
	private int countEntries(TreeNode node) {
		int result = 0;
		// A node counts as one article however many entries it has. Null children are skipped here
		// and in collectEntries.
		if (node.countEntries() > 0) {
			++result; 
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			TreeNode leaf = node.getLeaf(i);
			if (leaf != null) {
				result += countEntries(leaf);
			}
		}
		return result;
	}

	/** Stores article names from the given node to the internal array. */
	private void collectEntries(TreeNode node) {
		if (node.countEntries() > 0) {
			entries.add(node.getName());
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			TreeNode leaf = node.getLeaf(i);
			if (leaf != null) {
				collectEntries(leaf);
			}
		}
	}
	
	/**
	 * Returns count of articles in this index.
	 */
	public int getCount() {
		return entries != null ? entries.size() : 0;
	}

	/**
	 * Returns an instance of {@code TreeNode} corresponding to the given
	 * index in the range {@code [0, count)}, where {@code count} 
	 * is the size of this index.
	 * 
	 * @param index index of the article.
	 * @param root root of the tree in which the article should be searched.
	 */
	public TreeNode findNode(int index, TreeNode root) {
		if (index < 0) {
			return null;
		}		
		// This walks the tree in the same pre-order as collectEntries, so index i here is the node
		// named by entries.get(i). For example, with a valued root and two valued children, 0 is
		// the root, 1 the first child and 2 the second.
		if (root.countEntries() > 0) {
			if (index == 0) {
				return root;
			}
			else {
				index--;
			}
		}
		for (int i = 0; i < root.getChildCount(); i++) {
			TreeNode leaf = root.getLeaf(i);
			if (leaf != null) {
				TreeNode result = findNode(index, leaf);
				if (result != null) {
					return result;
				}
				// When a subtree has no match, its article count is subtracted so the index counts
				// from the next sibling.
				index -= countEntries(leaf);
			}
		}
		return null;
	}
	
	/** Determines if reading history is available. */
	public boolean isAvailable() {
		return available;
	}
	
}

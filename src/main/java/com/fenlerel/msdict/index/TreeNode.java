/*
 * Holds a tree of named nodes, in which a node with a null value is a group and a node with a
 * value is an entry. The insertion helpers keep groups ahead of entries among a node's children,
 * and the four sort methods keep that order while ordering within each kind. Lookups walk subtrees
 * depth first by value. Each child keeps only a weak reference to its parent, plus a position
 * number set on insertion that the position sorts use.
 */
package com.fenlerel.msdict.index;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TreeNode {

	/**
	 * Created lazily, and null means no children. getChildCount copes with null, while getChild,
	 * getLeaf, getNameAt, getValueAt and removeChild need the list to exist.
	 */
	private ArrayList<TreeNode> children = null;
	/**
	 * Weak, so a child does not keep its parent alive; getParent returns null before the first
	 * insertChild.
	 */
	private WeakReference<TreeNode> parentRef = null;
	private int position;
	private boolean expanded;
	private String name;
	private String value;

	public TreeNode(String nodeName, String nodeValue, int childrenNum) {
		name = nodeName;
		value = nodeValue;
		if (childrenNum > 0) {
			children = new ArrayList<TreeNode>(childrenNum);
		}
	}

	private void ensureChildren() {
		if (children == null) {
			children = new ArrayList<TreeNode>(1);
		}
	}

	/**
	 * Requires a current parent. The loop skips children for which getLeaf is non-null, which are
	 * groups, so the node lands right after the leading groups: with children [group, group,
	 * entry] it is inserted at 2, and 2 is returned.
	 */
	public int moveTo(TreeNode dst) {
		// detach from the current parent
		TreeNode oldParent = getParent();
		oldParent.removeChild(getIndex());

		// attach to the new parent
		int leafIdx = 0;
		TreeNode newParent = dst;

		while (leafIdx < newParent.getChildCount()) {
			if (newParent.getLeaf(leafIdx) == null) {
				break;
			}
			++leafIdx;
		}
		newParent.insertChild(this, leafIdx);
		return leafIdx;
	}

	/**
	 * Deep copy of names and values only. Children are appended in order, and the expanded flag is
	 * not carried over.
	 */
	public TreeNode copy() {
		TreeNode copy = new TreeNode(getName(), getValue(), getChildCount());

		if (children != null) {
			for (TreeNode child : children) {
				copy.insertChild(child.copy(), -1);
			}
		}

		return copy;
	}

	public TreeNode getChild(int index) {
		return children.get(index);
	}

	public void insertChild(TreeNode child, int index) {
		ensureChildren();
		
		if (index >= 0) {
			children.add(index, child);
		} else {
			children.add(child);
		}
		// position is set to the list size minus one whatever the index, so inserting at 0 into
		// three children gives position 3.
		child.setPosition(children.size() - 1);
		child.parentRef = new WeakReference<TreeNode>(this);
	}

	public void addGroup(String groupName) {
		// Index 0 puts the newest group in front of all other children.
		insertChild(new TreeNode(groupName, null, 0), 0);
	}

	public void addEntry(String entryName, String entryDocId) {
		TreeNode newEntry = new TreeNode(entryName, entryDocId, 0);

		// Finds the first child with a value and inserts the entry there, after the leading groups
		// and before older entries: [group, e1] becomes [group, new, e1]. With no children or only
		// groups, -1 appends at the end.
		int lastGroupIdx = -1;
		if (children != null) {
			lastGroupIdx = 0;
			while (lastGroupIdx < children.size()
					&& children.get(lastGroupIdx).value == null) {
				++lastGroupIdx;
			}

			// if only groups are present - add at the end
			if (lastGroupIdx == children.size()) {
				lastGroupIdx = -1;
			}
		}
		insertChild(newEntry, lastGroupIdx);
	}

	public void setExpanded(boolean v) {
		expanded = v;
	}
	public final String getName() {
		return name;
	}

	public void removeChild(int index) {
		children.remove(index);
	}

	public void setValue(String v) {
		value = v;
	}

	public final String getValue() {
		return value;
	}
	

	public void setPosition(int pos) {
		position = pos;
	}

	public int getPosition() {
		return position;
	}

	public final void setName(String v) {
		name = v;
	}

	@Override
	public Object clone() {
		return copy();
	}

	public final int getChildCount() {
		return children != null ? children.size() : 0;
	}

	public TreeNode getLeaf(int index) {
		TreeNode node = children.get(index);

		// Returns the child only when it is a group; entries give null.
		return (node.value != null) ? null : node;
	}

	public TreeNode findByValue(String searchValue) {
		// Preorder depth-first search. searchValue must not be null once a node with a value is
		// reached, since equals is called on it.
		if (getValue() != null && searchValue.equals(getValue())) {
			return this;
		}

		int childCount = getChildCount();
		for (int k = 0; k < childCount; ++k) {
			TreeNode child = getChild(k);
			TreeNode found = child.findByValue(searchValue);
			if (found != null)
				return found;
		}
		
		return null;
	}

	/**
	 * Returns the position of the first direct child whose subtree holds the value, or -1 for a
	 * null value or no match.
	 */
	public int indexOfMatch(String searchValue) {
		if (searchValue != null) {
			int childCount = getChildCount();
			for (int k = 0; k < childCount; ++k) {
				TreeNode child = getChild(k);

				// recursively search the subtree
				TreeNode found = child.findByValue(searchValue);
				if (found != null)
					return k;
			}
		}
		return -1;
	}

	public String getNameAt(int index) {
		TreeNode node = children.get(index);
		return node.name;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public final TreeNode getParent() {
		return parentRef == null ? null : parentRef.get();
	}

	public String getValueAt(int index) {
		TreeNode node = children.get(index);
		return node.value;
	}

	/**
	 * Counts children with a non-empty value and returns the child at which the count reaches
	 * index, so index 2 over [group, e1, e2] returns e2. Returns null if the count never reaches
	 * index.
	 */
	public TreeNode getNthValued(int index) {
		
		int j = 0;
		for (int i=0; i<getChildCount(); i++) {
			TreeNode n = getChild(i);
			if(n.getValue() != null && n.getValue().length() > 0) {
				j++;
			}
			
			if(j == index) {
				return n;
			}
		}
		return null;
	}
	
	public boolean isGroup() {
		// a TreeNode is a group if it does not have a value
		return (value == null) ? true : false;
	}

	public void detach() {
		// Removes by identity, since TreeNode keeps Object.equals; a parent must exist, and
		// parentRef is left as it was.
		getParent().children.remove(this);
	}

	public void clear() {
		if (children != null)
			children.clear();
	}

	// groups first, then sorted ascending by the name
	public void sortAscending() {
		if (children == null) {
			return;
		}
		// The group rule comes first, then names are compared after toLowerCase. When either name
		// is empty the empty one sorts first: empty against a gives 0 - 1 = -1. Collections.sort
		// is stable, so ties keep their order.
		Collections.sort(children, new Comparator() {
			public int compareNodes(TreeNode arg0, TreeNode arg1) {
				if (arg0.isGroup() && !arg1.isGroup()) {
					return -1;
				}
				if (!arg0.isGroup() && arg1.isGroup()) {
					return 1;
				}
				if (!TextUtils.isEmpty(arg0.name) && !TextUtils.isEmpty(arg1.name)) {
					return arg0.name.toLowerCase().compareTo(arg1.name.toLowerCase());
				}

				return (TextUtils.isEmpty(arg0.name) ? 0 : 1) - (TextUtils.isEmpty(arg1.name) ? 0 : 1);
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareNodes((TreeNode) o1, (TreeNode) o2);
			}
		});
	}

	// groups first, then sorted descending by the name
	public void sortDescending() {
		if (children == null) {
			return;
		}
		// Only the name order is reversed: groups still come first, and empty names now sort last.
		Collections.sort(children, new Comparator() {
			public int compareNodes(TreeNode arg0, TreeNode arg1) {
				if (arg0.isGroup() && !arg1.isGroup()) {
					return -1;
				}
				if (!arg0.isGroup() && arg1.isGroup()) {
					return 1;
				}
				if (!TextUtils.isEmpty(arg0.name) && !TextUtils.isEmpty(arg1.name)) {
					return -arg0.name.toLowerCase().compareTo(arg1.name.toLowerCase());
				}

				return -((TextUtils.isEmpty(arg0.name) ? 0 : 1) - (TextUtils.isEmpty(arg1.name) ? 0 : 1));
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareNodes((TreeNode) o1, (TreeNode) o2);
			}
		});
	}

	public void sortByPositionAsc() {
		if (children == null) {
			return;
		}
		// Orders by the stored position numbers, which a sort does not renumber.
		Collections.sort(children, new Comparator() {
			public int compareNodes(TreeNode arg0, TreeNode arg1) {
				if (arg0.isGroup() && !arg1.isGroup()) {
					return -1;
				}
				if (!arg0.isGroup() && arg1.isGroup()) {
					return 1;
				}
				return (arg0.position - arg1.position);
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareNodes((TreeNode) o1, (TreeNode) o2);
			}
		});
	}

	public void sortByPositionDesc() {
		if (children == null) {
			return;
		}
		Collections.sort(children, new Comparator() {
			public int compareNodes(TreeNode arg0, TreeNode arg1) {
				if (arg0.isGroup() && !arg1.isGroup()) {
					return -1;
				}
				if (!arg0.isGroup() && arg1.isGroup()) {
					return 1;
				}
				return -(arg0.position - arg1.position);
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareNodes((TreeNode) o1, (TreeNode) o2);
			}
		});

	}

	/**
	 * Linear identity scan of the parent's children; returns -1 when the node was never attached
	 * or is not found.
	 */
	public int getIndex() {
		if (parentRef == null) {
			return -1;
		}
		for (int i = 0; i < getParent().getChildCount(); ++i) {
			if (getParent().getChild(i) == this) {
				return i;
			}
		}
		return -1;
	}
	
	public int countEntries(){
		// Starts from all children and subtracts each group, leaving the entry count: [group, e1,
		// e2] gives 3 - 1 = 2.
		int count = getChildCount();
		for(int i = count - 1; i >= 0; --i) {
			if( getLeaf(i) != null ) --count;
		}
		
		return count;
	}
}

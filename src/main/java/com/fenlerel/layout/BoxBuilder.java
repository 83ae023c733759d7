/*
 * Builds a Box tree from a markup tree with a depth-first walk in buildFrom: handleNode runs when
 * a node is entered and finishNode when it is left, while cursor is the box that new children
 * attach to. Inline node types share one open TextBlock, held in pending, until a block node or
 * the end of a container commits it through commitPending. build returns the root, or clears the
 * partial tree and returns null when any node fails.
 */
package com.fenlerel.layout;

import com.fenlerel.util.Assert;

public class BoxBuilder {
	
	Box root, cursor;
	
	/**
	 * Open text block still collecting inline nodes; while it is set it is also the cursor.
	 */
	private TextBlock pending;
	/**
	 * Latest inline node, passed to prepare when the block is committed.
	 */
	private MarkupNode pendingNode;
	
	
	public Box build(MarkupNode node) {
		if (!buildFrom(node)) {
			if (root != null)
				root.clear();
			return null;
		}
		return root;
	}
	
	/**
	 * Prepares the open block and moves cursor back to the block's parent.
	 */
	protected void commitPending() {
		if (pending != null) {
			Assert.assertTrue(cursor == pending);
			pending.prepare(pendingNode);
			cursor = pending.getParent();
			pending = null;
		}
	}
	
	/**
	 * Returns false when no box could be created, which stops the build.
	 */
	boolean handleNode(MarkupNode node) {
		Box container = cursor;
		Assert.assertTrue(container != null);
		Box box;
		
		switch (node.getNodeType()) {
		case 0:
			Assert.assertTrue(root != null && root == cursor);
			return true;

		default:
			Assert.assertTrue(false);
			// unknown node types are handled like inline text
		case 1:
		case 3:
		case 7:
		case 10:
		case 11:
			// Inline types join the open block without a new box; they fall through to case 2 only
			// when no block is open.
			pendingNode = node;
			if (pending != null)
				return true;
			// no open text block yet: start one
		case 2: {
			commitPending();
			TextBlock block = TextBlock.create(node);
			box = block;
			pending = block;
			pendingNode = node;
			break;
		}

		case 4:
			commitPending();
			box = TableLayout.create(node);
			break;

		case 5:
			Assert.assertTrue(pending == null);
			commitPending();
			return true;

		case 6:
		case 8:
		case 12:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			commitPending();
			box = Box.create(node);
			break;

		case 9:
			commitPending();
			box = ListMarkerBox.createListItem(node);
			break;

		case 13:
			// An image needs an enclosing text block, so one is opened if none exists; the image
			// becomes the cursor and finishNode returns to the block.
			if (pending == null) {
				pending = TextBlock.create(node);
				if (pending == null)
					return false;
				cursor.appendChild(pending);
				cursor = pending;
			}
			box = ImageBox.createImage(node);
			pendingNode = node;
			break;
		}
		
		if (box == null)
			return false;
		cursor.appendChild(box);
		cursor = box;
		return true;
	}
	
	/**
	 * Reverses handleNode's descent: container types commit any open block and move cursor up one
	 * level. Inline types return without moving, which leaves a block they opened as the cursor
	 * for the inline siblings that follow.
	 */
	void finishNode(MarkupNode node) {
		switch (node.getNodeType()) {
		case 0:
			commitPending();
			Assert.assertTrue(cursor == root);
			return;
			
		case 1:
		case 3:
		case 7:
		case 10:
		case 11:
			return;

		case 2:
			commitPending();
			return;

		case 4:
		case 6:
		case 8:
		case 9:
		case 12:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			commitPending();
			break;

		case 5:
			commitPending();
			return;

		case 13:
			Assert.assertTrue(pending != null);
			break;

		default:
			Assert.assertTrue(false);
			return;
		}
		cursor = cursor.getParent();
	}
	
	boolean buildFrom(MarkupNode node0) {
		Assert.assertTrue(node0 != null);

		root = Box.create(node0);
		cursor = root;
		pending = null;
		pendingNode = null;
		if (node0 == null)
			return false;

		MarkupNode node = node0;
		// Pre-order walk without recursion: after a leaf, finishNode runs for it and for each
		// ancestor being left, until a sibling is found or node0 itself has been finished.
		do {
			if (!handleNode(node))
				return false;

			if (node.getFirstChild() != null) {
				node = node.getFirstChild();
			} else {
				for (;;) {
					finishNode(node);
					if (node == node0)
						return true;
					if (node.getNextSibling() != null) {
						node = node.getNextSibling();
						break;
					}
					node = node.getParent();
				}
			}
		} while (true);
	}	
}

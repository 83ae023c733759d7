/*
 * Doubly linked document tree of element nodes and text nodes (type 1). Each node links to its
 * parent, to both siblings and to its first and last child, so appending, unlinking and pre-order
 * walks in either direction need no child arrays. Element nodes may carry a StyleProps and up to
 * seven string attributes, while text nodes carry only characters. Style and attribute lookups
 * walk up through parents, so a value on an ancestor reaches every descendant unless a nearer node
 * supplies one.
 */
package com.fenlerel.layout;

import com.fenlerel.util.Assert;

public class MarkupNode {

	protected MarkupNode(int hash) {
		nodeType = hash;
	}

	public static MarkupNode create(int type) {
		return new MarkupNode(type);
	}

	public int getNodeType() {
		return nodeType;
	}

	protected MarkupNode parent;
	protected MarkupNode previousSibling;
	protected MarkupNode nextSibling;
	protected MarkupNode firstChild;
	protected MarkupNode lastChild;

	/** Node type; 1 is a text node, other types index {@link #tagName(int)}. */
	protected int nodeType;
	protected StyleProps style;
	
	/** Character content of text nodes. */
	protected char[] text;

	String[] attributes;

	/**
	 * Indexes the table by node type. Types 1 and 11, and any type past the end of the table, give
	 * null, and toString then prints no tags for them; a negative type throws.
	 */
	public static String tagName(int type) {
		String[] names = { "body", null, "p", "span", "table", "tr", "td", "a", "ul", "li", "br", null, "div", "img",
				"h1", "h2", "h3", "h4", "h5", "h6", "strong", "em", "b", "italic", "sup", "sub" };
		
		if (type < names.length)
			return names[type];
		
		return null;
	}

	/**
	 * Links leaf in as the new last child in constant time through lastChild. Only leaf's
	 * previousSibling and parent are set; its other links stay as they were.
	 */
	public MarkupNode appendChild(MarkupNode leaf) {
		leaf.previousSibling = lastChild;
		leaf.parent = this;
		
		// The list was empty, so leaf becomes both ends.
		if (firstChild == null) {
			lastChild = leaf;
			firstChild = leaf;
			return leaf;
		}
		
		lastChild.nextSibling = leaf;
		lastChild = leaf;
		
		return leaf;
	}

	/**
	 * Copies up to length characters starting at offset and clips at the end of the text: with 5
	 * characters, offset 3 and length 10 give the last 2. An offset past the end gives an empty
	 * string, and a negative offset or length goes to the String constructor unchanged.
	 */
	public String textSubstring(int offset, int length) {
		Assert.assertTrue(nodeType == 1);
		
		int textLength = text.length;
		
		if (offset > textLength)
			return "";
		
		if (length > textLength - offset)
			length = textLength - offset;
		
		return new String(text, offset, length);
	}

	/**
	 * The seven-slot array is created only when a non-null value is first stored, so clearing an
	 * attribute on a node without attributes allocates nothing. attrID must lie in 0 to 6.
	 */
	public void setAttribute(int attrID, String value) {
		if (value == null && attributes == null)
			return;
		
		if (attributes == null)
			attributes = new String[7];
		
		if (value != null)
			attributes[attrID] = value;
		else
			attributes[attrID] = null;
	}

	public void setStyle(StyleProps props) {
		Assert.assertTrue(nodeType != 1);
		this.style = props;
	}

	/**
	 * Fills in the properties named by testMask that props still lacks, merging styles from this
	 * node upward and nearest first. It stops once every requested flag bit is set. Under flag
	 * 0x10, a fontStyle of 6 or 7 counts as a step of -1 or +1, and its flag is cleared so that a
	 * further ancestor's fontStyle gets merged. The steps are then added to that value and clamped
	 * to 0..5: one 7 over an inherited 5 stays 5, and one 6 over 2 gives 1.
	 */
	protected void applyStyle(StyleProps props, int testMask) {
		// Nothing to do when testMask shares no bit with this mask.
		if ((testMask & 0x39ad5) == 0)
			return;

		int nfriends = 0;

		MarkupNode node = this;

		do {
			if ((props.flags & testMask & 0x10) != 0) {
				if (props.fontStyle == 6) {
					--nfriends;
					props.flags &= ~0x10;
				} 
				else if (props.fontStyle == 7) {
					++nfriends;
					props.flags &= ~0x10;
				}
			}

			if ((props.flags & testMask) == testMask)
				break;

			if (node.getStyle() != null)
				props.mergeFrom(node.getStyle(), testMask);

			node = node.getParent();
		} while (node != null);

		// The assertion requires that a later merge set flag 0x10 again, meaning a base fontStyle
		// was found for the counted steps.
		if (nfriends != 0) {
			if (props.fontStyle + nfriends < 0)
				props.fontStyle = 0;
			else if (props.fontStyle + nfriends > 5)
				props.fontStyle = 5;
			else
				props.fontStyle += nfriends;

			Assert.assertTrue((props.flags & 0x10) != 0);
		}
	}

	public void setText(String string) {
		Assert.assertTrue(nodeType == 1);
		setTextPrefix(string, string.length());
	}

	public void setTextPrefix(String string, int length) {
		Assert.assertTrue(nodeType == 1);
		text = new char[length];
		string.getChars(0, length, text, 0);
	}

	public MarkupNode appendNewChild(int type) {
		return appendChild(create(type));
	}

	/**
	 * Unlinks this node from its parent and siblings, then tears down its whole subtree, clearing
	 * text and style on each node and finally this node's own links. The loop descends to a node
	 * whose first child has no children and detaches that child, which unlinks itself from node.
	 * Once node has no children left, the loop climbs to its parent. It ends when this node itself
	 * has no children.
	 */
	public void detach() {
		text = null;
		style = null;

		// Repoints the neighbours, or the parent's end pointers, so the sibling list stays
		// consistent without this node.
		if (getPreviousSibling() != null)
			getPreviousSibling().nextSibling = getNextSibling();
		else if (getParent() != null)
			getParent().firstChild = getNextSibling();
		if (getNextSibling() != null)
			getNextSibling().previousSibling = getPreviousSibling();
		else if (getParent() != null)
			getParent().lastChild = getPreviousSibling();
		
		MarkupNode node = this;
		
		do {
			/*
			 * Get down the hierarchy to top nodes that can be detached
			 * without cascading mess.
			 */
			while (node.getFirstChild() != null
					&& node.getFirstChild().getFirstChild() != null)
				node = node.getFirstChild();

			if (node.getFirstChild() != null)
				node.getFirstChild().detach();
			else {
				if (node == this) {
					/*
					 * Destroy the reference to detach the node body properly.
					 */
					firstChild = null;
					lastChild = null;
					previousSibling = null;
					nextSibling = null;
					parent = null;
					break;
				}
				else
					node = node.getParent();
			}
		} while (true);
	}

	/**
	 * Fills props with this node's effective style. A text node has no style, so its parent is
	 * used, and a text node without a parent leaves props untouched. The node's own style is
	 * copied in with copyFrom, then properties still missing under testMask are inherited from its
	 * ancestors through applyStyle.
	 */
	public void applyStyleDown(StyleProps props, int testMask) {
		MarkupNode node = this;

		if (getNodeType() == 1) {
			Assert.assertTrue(style == null);
			
			if (getParent() == null)
				return;
			
			node = getParent();
		}

		if (node.getStyle() != null) {
			props.copyFrom(node.getStyle());
		}
		
		if (node.getParent() != null)
			node.getParent().applyStyle(props, testMask & 0x39ad5);
	}

	public void appendText(String string) {
		appendTextPrefix(string, string.length());
	}

	/**
	 * Appends the first length characters of string by copying into a new array of old plus new
	 * length; with no text yet, it behaves as setTextPrefix.
	 */
	public void appendTextPrefix(String string, int length) {
		if (text == null) {
			setTextPrefix(string, length);
			return;
		}
		
		int oldLength = text.length;
		
		char[] buf = new char[oldLength + length];
		
		System.arraycopy(text, 0, buf, 0, oldLength);
		string.getChars(0, length, buf, oldLength);
		
		text = buf;
	}

	/**
	 * The assertion enforces that a text node holds no style.
	 */
	public StyleProps getStyle() {
		Assert.assertTrue(
				nodeType == 1 && style == null
						|| nodeType != 1);
		return style;
	}

	public String getAttribute(int attrID) {
		return attributes != null ? attributes[attrID] : null;
	}

	public MarkupNode getParent() {
		return parent;
	}

	/**
	 * Returns the first non-null value found on this node or its nearest ancestor, skipping text
	 * nodes, or null when none has it.
	 */
	public String findAttribute(int attrID) {
		MarkupNode node = this;
		
		do {
			if (node.getNodeType() != 1) {
				String value = node.getAttribute(attrID);

				if (value != null)
					return value;
			}

			node = node.getParent();
		} while (node != null);

		return null;
	}

	public MarkupNode getPreviousSibling() {
		return previousSibling;
	}

	public MarkupNode getNextSibling() {
		return nextSibling;
	}

	public MarkupNode getFirstChild() {
		return firstChild;
	}

	public MarkupNode getLastChild() {
		return lastChild;
	}

	/**
	 * Next node in pre-order: the first child, else the next sibling of this node or of its
	 * nearest ancestor that has one. Returns null after the last node of the tree.
	 */
	public MarkupNode getNextNode() {
		if (getFirstChild() != null)
			return getFirstChild();

		MarkupNode node = this;

		while (node != null) {
			if (node.getNextSibling() != null) {
				node = node.getNextSibling();
				break;
			}

			node = node.getParent();
		}

		return node;
	}

	/**
	 * Reverse pre-order step: the deepest last descendant of the previous sibling, or the parent
	 * when this is a first child, or null at the root.
	 */
	public MarkupNode getPreviousNode() {
		if (getPreviousSibling() != null) {
			MarkupNode result = getPreviousSibling();
			
			while (result.getLastChild() != null)
				result = result.getLastChild();
			
			return result;
		}

		return getParent();
	}

	/**
	 * Text nodes count their characters; types 10, 11 and 13 each take one position, and other
	 * elements none.
	 */
	public int getTextLength() {
		if (getNodeType() == 1)
			return text == null ? 0 : text.length;
		
		if (getNodeType() == 10
				|| getNodeType() == 11)
			return 1;
		
		if (getNodeType() == 13)
			return 1;
		
		return 0;
	}

	public char[] getText() {
		return text;
	}

	/**
	 * Types 1, 3, 7 and 26 are inline; all others count as blocks.
	 */
	public boolean isBlock() {
		switch (getNodeType()) {
		case 1:
		case 3:
		case 7:
		case 26:
			return false;
			
		default:
			return true;
		}
	}

	/**
	 * True when this node or any ancestor is of type 7 and has attribute 1 set.
	 */
	public boolean hasLinkAttribute() {
		MarkupNode node = this;
		
		do {
			if (node.getNodeType() == 7
					&& node.getAttribute(1) != null)
				return true;
			
			node = node.getParent();
		} while (node != null);
		
		return false;
	}

	public String getTagName() {
		return tagName(getNodeType());
	}

	/**
	 * Serialises the subtree as nested tags, putting each node's children before its own text.
	 * Nodes whose type has no tag name, such as text nodes, add only their content.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		String tagName = getTagName();
		
		if (tagName != null) {
			buf.append('<');
			buf.append(getTagName());
			buf.append('>');
		}

		MarkupNode child = getFirstChild();
		
		while (child != null) {
			buf.append(child.toString());
			child = child.getNextSibling();
		}

		if (text != null && text.length > 0)
			buf.append(text);

		if (tagName != null) {
			buf.append("</");
			buf.append(getTagName());
			buf.append('>');
		}

		return buf.toString();
	}
}

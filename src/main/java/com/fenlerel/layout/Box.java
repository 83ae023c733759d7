/*
 * Box forms a tree of layout rectangles that follows a markup tree, and each box keeps its bounds,
 * its text extent and doubly linked child and sibling links. layout places the children top to
 * bottom inside the content area, adding up their heights and extents, and then grows the box by
 * its style offsets, borders and margins through applyHorizontalExtras and applyVerticalExtras.
 * The getContent* methods subtract the same style amounts that the extras add, so the two sides
 * must stay in step. Text offsets are mapped to boxes and nodes by walking the children and
 * subtracting their extents. loadStyle must run before scaleUnits gives meaningful values, because
 * it refreshes units.
 */
package com.fenlerel.layout;

import com.fenlerel.AppConstants;
import com.fenlerel.msdict.viewer.BaseThemedActivity;
import com.fenlerel.util.Assert;

public class Box {

	public int left;
	public int top;
	public int right;
	public int bottom;
	/**
	 * Scale factor read from layout.getDepth() by loadStyle and used by scaleUnits; it stays zero
	 * until loadStyle has run.
	 */
	int units;

	/**
	 * Tree links kept by appendChild and cleared by clear; siblings form a doubly linked list.
	 */
	Box parent, firstChild, lastChild, next, prev;
	MarkupNode node;
	/**
	 * Text length covered by this box: its own node's text length plus the extents of all its
	 * children, set by layout.
	 */
	int extent;

	protected Box(MarkupNode node) {
		this.node = node;
		left = top = right = bottom = 0;
		units = 0;
	}

	public static Box create(MarkupNode node) {
		return new Box(node);
	}

	/**
	 * Same merge as applyStyleTo, but for any node instead of this box's node: the styles are
	 * pushed down first and then merged with the layout's paint.
	 */
	public static void applyNodeStyle(MarkupNode node, StyleProps ps, int presence, TextLayout layout) {
		node.applyStyleDown(ps, presence);
		ps.mergeFrom(layout.getPaint(), presence);
	}

	public int getFixedOffset() {
		return 0;
	}
	
	/**
	 * Walks backwards in document order, going to the previous sibling's deepest last descendant
	 * or up to the parent when there is no previous sibling. Parents are only stepped through and
	 * never returned. The result is the first box that overlaps this one horizontally and ends at
	 * or above its top.
	 */
	public Box getPrevInFlow() {
		Box prev = this;
		do {
			if (prev.getPrevious() != null) {
				prev = prev.getPrevious();
				// Descent stops above a break child, so the walk does not enter break boxes.
				while (prev.getLastChild() != null && !isBreak(prev.getLastChild()))
					prev = prev.getLastChild();
				// Horizontal overlap test: if this spans 10..50 and prev spans 40..80, then 80 >
				// 10 and 50 > 40, so they overlap.
				if (prev.right > left && right > prev.left && prev.bottom <= top)
					return prev;
			}
			else
				prev = prev.getParent();
		} while (prev != null);
		return null;
	}
	
	/**
	 * Pre-order successor: the first child if there is one, otherwise the next sibling of this box
	 * or of its nearest ancestor that has one.
	 */
	public Box getNextInFlow() {
		if (getFirstChild() != null)
			return getFirstChild();
		for (Box next = this; next != null; next = next.getParent()) {
			if (next.getNext() != null)
				return next.getNext();
		}
		return null;
	}
	
	/**
	 * Mirror of getPrevInFlow: it descends into first children and returns the first following box
	 * that overlaps horizontally and starts at or below this box's bottom.
	 */
	public Box getNextSiblingInFlow() {
		Box next = this;
		do {
			if (next.getNext() != null) {
				next = next.getNext();
				while (next.getFirstChild() != null && !isBreak(next.getFirstChild()))
					next = next.getFirstChild();
				if (next.right > left && right > next.left && bottom <= next.top)
					return next;
			}
			else
				next = next.getParent();
		} while (next != null);
		return null;
	}

	/**
	 * Adds this box's offset inside its parent to the parent's own absolute offset, recursing up
	 * to a root whose offset is 0.
	 */
	public int getAbsoluteOffset() {
		Box parent = getParent();
		if (parent == null)
			return 0;

		// The do-while assumes the parent has a child, which holds because this box is one of
		// them.
		Box box = parent.getFirstChild();
		int extent = 0;
		do {
			extent += box.getExtent();
			box = box.getNext();
		} while (box != null);

		int offset = 0;
		// Matching sums mean the parent's node has no text of its own, so earlier siblings'
		// extents give the offset. Otherwise the text lengths of nodes are summed, from the
		// parent's node up to this box's node.
		if (parent.getExtent() == extent) {
			for (box = parent.getFirstChild(); box != this; box = box.getNext())
				offset += box.getExtent();
		}
		else {
			for (MarkupNode node = parent.getNode(); node != getNode(); node = node.getNextNode())
				offset += node.getTextLength();
		}

		return offset + parent.getAbsoluteOffset();
	}
	
	/**
	 * Returns false as soon as a child fails to lay out. The widest child sets the width passed to
	 * applyHorizontalExtras, so a box can end up wider than its content area.
	 */
	public boolean layout(TextLayout layout) {
		loadStyle(layout);

		Box box = firstChild;
		int contentWidth = getContentWidth();
		int contentLeft = getContentLeft();
		int contentTop = getContentTop();
		extent = getNode().getTextLength();
		int width = contentWidth;
		int height = 0;
		int itemIndex = 0;
		for (; box != null; box = box.next) {
			// The position is set before the child's layout, so the child's getContent* values use
			// its final place.
			box.setPosition(contentLeft, contentTop + height);
			// Only the width is fixed here; the child's height is recomputed by its own layout.
			box.setSize(contentWidth, box.getHeight());
			// list items are numbered in order of appearance
			if (box.getNode().getNodeType() == 9) {
				((ListMarkerBox) box).setIndex(itemIndex);
				itemIndex++;
			}
			if (!box.layout(layout))
				return false;

			height += box.getHeight();
			if (width < box.getWidth())
				width = box.getWidth();
			extent += box.getExtent();
		}

		applyHorizontalExtras(width);
		applyVerticalExtras(height);
		return true;
	}

	public int getIntrinsicHeight(int width) {
		Assert.assertTrue(false);
		return getContentHeight();
	}

	public int getIntrinsicWidth(int height) {
		Assert.assertTrue(false);
		return getExtent();
	}

	/**
	 * Takes the largest child minimum and maximum and adds this box's extra width to each. For
	 * example, child minimums of 40 and 60 with an extra width of 6 give a minimum of 66.
	 */
	public void computeWidthRange(TextLayout layout, AppConstants minWidth, AppConstants maxWidth) {
		loadStyle(layout);
		minWidth.value = maxWidth.value = 0;

		// Scratch holders reused for every child.
		AppConstants b = new AppConstants(), mb = new AppConstants();
		for (Box box = firstChild; box != null; box = box.next) {
			box.computeWidthRange(layout, b, mb);

			if (minWidth.value < b.value)
				minWidth.value = b.value;
			if (maxWidth.value < mb.value)
				maxWidth.value = mb.value;
		}

		long extraWidth = getExtraWidth(layout);
		minWidth.value += extraWidth;
		maxWidth.value += extraWidth;
	}

	/**
	 * The box must not already have a parent. The first child keeps a null prev.
	 */
	public void appendChild(Box box) {

		Assert.assertTrue(box.parent == null);

		box.parent = this;

		if (firstChild == null) {
			firstChild = box;
		}
		else {
			box.prev = lastChild;
			lastChild.next = box;
		}

		lastChild = box;
	}

	public void draw(Rect2 dest, TextLayout layout) {

		// An empty intersection skips the box and its children; the children receive the clipped
		// rectangle.
		dest = dest.intersect(left, top, right, bottom);
		if (dest.width() == 0 || dest.height() == 0)
			return;

		drawBorders(dest, layout);

		for (Box box = firstChild; box != null; box = box.next)
			box.draw(dest, layout);
	}

	void loadStyle(TextLayout layout) {

		// merge all styles down the tree
		StyleProps ps = new StyleProps();
		applyStyleTo(ps, 69840, layout);

		// Hands the merged style values to layout.clipRect before units is read.
		layout.clipRect(ps.colorIndex, ps.fontStyle, ps.bitFlags, ps.tabStop);

		// refresh scaled style units
		units = layout.getDepth();
	}

	public void applyStyleTo(StyleProps ps, int presence, TextLayout layout) {

		getNode().applyStyleDown(ps, presence);

		ps.mergeFrom(layout.getPaint(), presence);
	}

	/**
	 * With flag 8, paints up to four border strips whose sizes come from script, kerning, scaling
	 * and position, then fills the background (flag 0x400) in what remains. The top and bottom
	 * strips move subtop and subbottom inward; the side strips only narrow innerLeft and
	 * innerRight.
	 */
	void drawBorders(Rect2 dest, TextLayout layout) {
		StyleProps style = node.getStyle();
		if (style == null)
			return;

		int box_left = left;
		int box_top = top;
		int box_right = right;
		int box_bottom = bottom;

		// Outer offsets scaled by units inset the painted area from the box edges.
		int subleft = box_left + scaleUnits(style.italic);
		int subtop = box_top + scaleUnits(style.strikeout);
		int subright = box_right - scaleUnits(style.bold);
		int subbottom = box_bottom - scaleUnits(style.leftMargin);

		// horizontal bounds of the background, inside the left and right offsets
		int innerLeft = subleft;
		int innerRight = subright;

		if ((style.flags & 8) != 0) {
			layout.setPosition(style.offset);
			layout.setCursor(style.offset);

			if (style.script != 0) {
				innerLeft = subleft + style.script;
				layout.drawRect(subleft, subtop, innerLeft, subbottom);
			}

			if (style.kerning != 0) {
				innerRight = subright - style.kerning;
				layout.drawRect(innerRight, subtop, subright, subbottom);
			}

			// Horizontal strips run across the full width between the offsets, so they overlap the
			// side strips at the corners.
			if (style.scaling != 0) {
				int mid = subtop + style.scaling;
				layout.drawRect(subleft, subtop, subright, mid);
				subtop = mid;
			}

			if (style.position != 0) {
				int mid = subbottom - style.position;
				layout.drawRect(subleft, mid, subright, subbottom);
				subbottom = mid;
			}
		}

		if ((style.flags & 0x400) != 0) {
			// The background colour is passed through BaseThemedActivity.invertColor together with
			// the layout's isEnabled flag.
			long color = BaseThemedActivity.invertColor(layout.isEnabled(), style.backgroundColor);
			layout.setPosition(color);
			layout.setCursor(color);
			// Clipped to dest so only the visible part is filled.
			dest = dest.intersect(innerLeft, subtop, innerRight, subbottom);
			layout.drawRect(dest.left, dest.top, dest.right, dest.bottom);
		}
	}

	public int scaleUnits(int points) {
		return TextLayout.roundScaled(points, units);
	}

	/**
	 * Total horizontal space from offsets (flag 2), borders (flag 8) and margins (flag 0x4000),
	 * the same amounts that applyHorizontalExtras adds.
	 */
	protected long getExtraWidth(TextLayout layout) {
		loadStyle(layout);
		long extra = 0;
		StyleProps style = node.getStyle();
		if (style != null) {
			if ((style.flags & 2) != 0) {
				extra += scaleUnits(style.italic) + scaleUnits(style.bold);
			}
			if ((style.flags & 8) != 0) {
				Assert.assertTrue(style.script <= 3);
				extra += style.script;
				Assert.assertTrue(style.kerning <= 3);
				extra += style.kerning;
			}
			if ((style.flags & 0x4000) != 0) {
				extra += scaleUnits(style.rightMargin) + scaleUnits(style.topMargin);
			}
		}

		// A negative sum from negative style values is clamped to 0.
		if (extra < 0)
			extra = 0;
		return extra;
	}

	/**
	 * Result holder filled by hitTest with the node that was hit and an offset into it.
	 */
	public static class Hit {
		MarkupNode node;
		int offset;
	}

	/**
	 * Maps an offset relative to this box to a point. Offsets inside the text of nodes before the
	 * first child's node land at the top-left, and an offset past every child lands at the
	 * bottom-right of the content area. For example, with child extents 5 and 7 and an offset of
	 * 9, the first child is passed, 4 remains, and the second child resolves offset 4.
	 */
	public Point2 caretPosition(TextLayout layout, int offset) {

		Box b1 = getFirstChild();
		if (b1 == null) {
			return new Point2(left, top);
		}

		// skip the nodes that precede the first child's node
		for (MarkupNode node1 = getNode(); node1 != b1.getNode(); node1 = node1.getNextNode()) {
			if (offset < node1.getTextLength()) {
				return new Point2(left, top);
			}
			offset -= node1.getTextLength();
		}

		do {
			if (b1.getExtent() > offset) {
				return b1.caretPosition(layout, offset);
			}
			offset -= b1.getExtent();
			b1 = b1.getNext();
		} while (b1 != null);

		return new Point2(getContentLeft() + getContentWidth(), getContentTop() + getContentHeight());
	}

	/**
	 * When strict is set, a point outside the content area gives null. Otherwise the search goes
	 * into the first child whose bounds contain the point, and if none does, it reports this box's
	 * node at offset 0.
	 */
	public Box hitTest(TextLayout layout, int x, int y, Hit hit, boolean strict) {

		if (strict && (x < getContentLeft() || x > getContentLeft() + getContentWidth() || y < getContentTop()
				|| y > getContentTop() + getContentHeight()))
			return null;

		Box c = getFirstChild();
		while (c != null) {
			if (c.contains(x, y))
				return c.hitTest(layout, x, y, hit, strict);
			c = c.getNext();
		}

		hit.node = getNode();
		hit.offset = 0;

		return this;
	}

	public boolean contains(int x, int y) {
		// Edges are inclusive, so in hitTest a point on a border shared by two siblings goes to
		// the earlier one.
		return left <= x && x <= right && top <= y && y <= bottom;
	}

	/**
	 * Returns the deepest box that covers offset and stores the remaining offset in relative, or
	 * returns null when offset is at or past this extent. For example, with extent 10 and children
	 * of extent 3 and 4, offset 8 passes both children and leaves 1, so this box is returned with
	 * relative set to 1.
	 */
	public Box findAtOffset(int offset, AppConstants relative) {
		if (getExtent() <= offset)
			return null;

		for (Box box = getFirstChild(); box != null; box = box.getNext()) {
			if (offset < box.getExtent()) {
				return box.findAtOffset(offset, relative);
			}
			offset -= box.getExtent();
		}

		relative.value = offset;
		return this;
	}

	/**
	 * findAtOffset picks the box and the offset left inside it. Nodes are then walked in document
	 * order from that box's node, stopping before the node of the box that follows this one, until
	 * a node has enough text. Returns null when the offset runs past all of them.
	 */
	public MarkupNode nodeAt(int offset, AppConstants relative) {
		MarkupNode end = getNextNode();

		AppConstants boxOffset = new AppConstants(offset);
		Box box = findAtOffset(offset, boxOffset);
		if (box == null)
			return null;

		offset = (int) boxOffset.value;
		for (MarkupNode node = box.getNode(); node != null; node = findNextNodeOutside(node, end)) {
			if (offset < node.getTextLength()) {
				relative.value = offset;
				return node;
			}

			offset -= node.getTextLength();
		}

		return null;
	}

	/**
	 * Pre-order step through the markup tree: to the first child, otherwise to the nearest next
	 * sibling of the node or of an ancestor. Climbing stops at end, and reaching end gives null.
	 */
	public static MarkupNode findNextNodeOutside(MarkupNode node, MarkupNode end) {
		if (node.getFirstChild() == null) {
			while (node != end) {
				if (node.getNextSibling() != null) {
					node = node.getNextSibling();
					break;
				}
				node = node.getParent();
			}
		}
		else
			node = node.getFirstChild();

		if (node == end)
			node = null;

		return node;
	}

	/**
	 * Node of the next sibling of this box or of its nearest ancestor that has one; null at the
	 * end of the tree.
	 */
	public MarkupNode getNextNode() {
		for (Box box = this; box != null; box = box.getParent()) {
			if (box.getNext() != null)
				return box.getNext().node;
		}
		return null;
	}
	
	/**
	 * Starting with this box and its following siblings, it descends through boxes whose vertical
	 * span includes y and moves to the next sibling when a box misses. The last match found is the
	 * deepest one.
	 */
	public Box deepestBoxAt(int y) {
		Box result = null;
		
		for (Box b = this; b != null; ) {
			if (b.top <= y && y <= b.bottom) {
				result = b;
				b = b.getFirstChild();
			}
			else {
				b = b.getNext();
			}
		}
		
		return result;
	}

	public void clear() {
		for (Box box = firstChild; box != null;) {
			// next is read before the recursive call because clear sets it to null.
			Box next = box.next;
			box.clear();
			box = next;
		}

		parent = firstChild = lastChild = prev = next = null;
		node = null;
	}

	/**
	 * Adds vertical style space to the given content height and sets the height. These are the
	 * amounts that getContentHeight subtracts, so the content height comes back out unchanged.
	 */
	public void applyVerticalExtras(int height) {
		StyleProps style = node.getStyle();
		if (style != null) {
			if ((style.flags & 2) != 0) {
				height += scaleUnits(style.strikeout);
				height += scaleUnits(style.leftMargin);
			}

			if ((style.flags & 8) != 0) {
				Assert.assertTrue(style.scaling <= 3);
				height += style.scaling;
				Assert.assertTrue(style.position <= 3);
				height += style.position;
			}

			if ((style.flags & 0x4000) != 0) {
				height += scaleUnits(style.bottomMargin);
				height += scaleUnits(style.padding);
			}
		}
		setSize(getWidth(), height);
	}

	/**
	 * Adds italic, bold, script, kerning, rightMargin and topMargin under their flags, the amounts
	 * that getContentWidth subtracts and getExtraWidth totals.
	 */
	public void applyHorizontalExtras(int width) {
		StyleProps style = node.getStyle();
		if (style != null) {
			if ((style.flags & 2) != 0) {
				width += scaleUnits(style.italic);
				width += scaleUnits(style.bold);
			}

			if ((style.flags & 8) != 0) {
				Assert.assertTrue(style.script <= 3);
				width += style.script;
				Assert.assertTrue(style.kerning <= 3);
				width += style.kerning;
			}

			if ((style.flags & 0x4000) != 0) {
				width += scaleUnits(style.rightMargin);
				width += scaleUnits(style.topMargin);
			}
		}
		setSize(width, getHeight());
	}
	
	/**
	 * left and top stay fixed; right and bottom move.
	 */
	public void setSize(int width, int height) {
		right = left + width;
		bottom = top + height;
	}

	/**
	 * Keeps the size: a 30 by 20 box moved to (5,7) ends at (35,27).
	 */
	public void setPosition(int x, int y) {
		int width = getWidth(), height = getHeight();
		left = x;
		top = y;
		setSize(width, height);
	}

	public int getExtent() {
		return extent;
	}
	
	/**
	 * A box whose node has type 13; getPrevInFlow and getNextSiblingInFlow stop descending when
	 * they reach one.
	 */
	static boolean isBreak(Box box) {
		return box.getNode() != null && box.getNode().getNodeType() == 13;
	}

	public Box getParent() {
		return parent;
	}

	public Box getFirstChild() {
		return firstChild;
	}

	public Box getLastChild() {
		return lastChild;
	}

	public Box getNext() {
		return next;
	}

	public Box getPrevious() {
		return prev;
	}

	public MarkupNode getNode() {
		return node;
	}

	public int getHeight() {
		return bottom - top;
	}

	public int getWidth() {
		return right - left;
	}

	/**
	 * Adds the left offset, left border and margin for each flag that is set; getContentTop does
	 * the same for the top edge.
	 */
	public int getContentLeft() {
		int subleft = left;
		StyleProps style = node.getStyle();
		if (style != null) {
			if ((style.flags & 2) != 0) {
				subleft += scaleUnits(style.italic);
			}
			if ((style.flags & 8) != 0) {
				Assert.assertTrue(style.script <= 3);
				subleft += style.script;
			}

			if ((style.flags & 0x4000) != 0) {
				subleft += scaleUnits(style.rightMargin);
			}
		}
		return subleft;
	}

	public int getContentTop() {
		int subtop = this.top;
		StyleProps style = node.getStyle();
		if (style != null) {
			if ((style.flags & 2) != 0) {
				subtop += scaleUnits(style.strikeout);
			}
			if ((style.flags & 8) != 0) {
				Assert.assertTrue(style.scaling <= 3);
				subtop += style.scaling;
			}

			if ((style.flags & 0x4000) != 0) {
				subtop += scaleUnits(style.bottomMargin);
			}
		}
		return subtop;
	}

	/**
	 * Subtracts the style space on both sides and clamps at zero. For example, width 100 with flag
	 * 8, script 2 and kerning 1 gives 97.
	 */
	public int getContentWidth() {
		int subwidth = getWidth();
		StyleProps style = node.getStyle();
		if (style != null) {
			if ((style.flags & 2) != 0) {
				subwidth -= scaleUnits(style.italic);
				subwidth -= scaleUnits(style.bold);
			}
			if ((style.flags & 8) != 0) {
				Assert.assertTrue(style.script <= 3);
				Assert.assertTrue(style.kerning <= 3);
				subwidth -= style.script;
				subwidth -= style.kerning;
			}
			if ((style.flags & 0x4000) != 0) {
				subwidth -= scaleUnits(style.rightMargin);
				subwidth -= scaleUnits(style.topMargin);
			}
		}
		if (subwidth < 0)
			subwidth = 0;
		return subwidth;
	}

	/**
	 * Subtracts the top and bottom style space and clamps at zero.
	 */
	public int getContentHeight() {
		int subheight = getHeight();
		StyleProps style = node.getStyle();
		if (style != null) {
			if ((style.flags & 2) != 0) {
				subheight -= scaleUnits(style.strikeout);
				subheight -= scaleUnits(style.leftMargin);
			}
			if ((style.flags & 8) != 0) {
				Assert.assertTrue(style.scaling <= 3);
				Assert.assertTrue(style.position <= 3);
				subheight -= style.scaling;
				subheight -= style.position;
			}
			if ((style.flags & 0x4000) != 0) {
				subheight -= scaleUnits(style.bottomMargin);
				subheight -= scaleUnits(style.padding);
			}
		}
		if (subheight < 0)
			subheight = 0;
		return subheight;
	}

}

/*
 * Lays out a run of markup nodes as lines of text and replays those lines for positioning, hit
 * testing, caret placement and drawing. layout() splits the text into LineInfo records at the
 * break points that findBreak finds, using fitChars to fill each line. It also sets the overflowed
 * flag through markWrapped and places inline child boxes. hitTest, caretPosition and drawBorders
 * all read the lines list, so they depend on layout having run first. Each of them builds a
 * BidiTextLayout with a different SegmentRenderer (OffsetFinder, PositionFinder or Painter) and
 * re-lays out only the lines it needs. computeWidthRange measures the same break pieces to report
 * minimum and maximum widths.
 */
package com.fenlerel.layout;

import com.fenlerel.AppConstants;
import com.fenlerel.layout2.LayoutCursor;
import com.fenlerel.layout2.BidiTextLayout;
import com.fenlerel.layout2.BidiTextLayout.SegmentRenderer;
import com.fenlerel.msdict.viewer.BaseThemedActivity;
import com.fenlerel.util.Assert;

import java.util.Vector;

/**
 * Box that lays out and draws a block of text. It collects the pieces of the
 * block into lines, breaking them at spaces and after ':' or '\u3001'.
 */

public class TextBlock extends Box {

	TextBlock(MarkupNode node) {
		super(node);
	}

	public static TextBlock create(MarkupNode node) {
		return new TextBlock(node);
	}

	/**
	 * Adds to line as many characters of text[start, start+length) as fit within width, growing
	 * line.chars by pixels and line.length by characters, and returns how many were taken. The
	 * whole piece is accepted when it ends at or before width; otherwise characters are added one
	 * by one until one would reach width. For example, with width 100, line.chars 90 and 6-pixel
	 * characters, the first goes in (96) and the second stops the loop (102), so it returns 1. The
	 * result can be 0.
	 */
	int fitChars(TextLayout layouter, char[] text, int start, int length,
			LineInfo line, int width) {
		int charWidth = layouter.measureText(text, start, length);
		if (line.chars + charWidth <= width) {
			line.chars += charWidth;
			line.length += length;
			return length;
		} else {
			int breaker = start + length;
			int j;
			for (j = start; j != breaker; j++) {
				int charLength = 1;
				// Any surrogate unit that has a following unit in range is measured together with
				// that unit as one character.
				if (j + 1 < breaker && text[j] >= 0xd800 && text[j] <= 0xdfff) {
					charLength = 2;
				}
				charWidth = layouter.measureText(text, j, charLength);
				if (line.chars + charWidth >= width)
					break;
				line.chars += charWidth;
				line.length += charLength;
				// Skips the second unit of a pair, since the loop increment advances only one.
				j += charLength - 1;
			}
			return j - start;
		}
	}

	int findBreak(char[] text, int offset) {
		// returns index of first char after a line-break, or -1.
		final int length = text.length;
		boolean lineBreak = false;
		for (; offset < length; offset++) {
			char c = text[offset];
			if (c == ' ') {
				return offset + 1;
			} else if (c == ':' || c == 0x3001) {
				lineBreak = true;
				continue;
			}
			if (lineBreak) {
				return offset;
			}
		}
		return -1;
	}

	/**
	 * Every offset maps to this block itself, with the offset passed through unchanged.
	 */
	@Override
	public Box findAtOffset(int offset, AppConstants c) {
		Assert.assertTrue(offset <= this.getExtent());
		c.value = offset;
		return this;
	}

	@Override
	public Box hitTest(TextLayout layouter, int x, int y, Hit hit, boolean strict) {
		// In strict mode, points outside the content box miss. Child boxes get the first chance at
		// the point, and a block with no lines hits offset 0.
		if (strict
				&& (x < getContentLeft() || x > getContentLeft() + getContentWidth()
						|| y < getContentTop() || y > getContentTop()
						+ getContentHeight())) {
			return null;
		}
		for (Box box = getFirstChild(); box != null; box = box.getNext()) {
			if (box.contains(x, y)) {
				return box.hitTest(layouter, x, y, hit, strict);
			}
		}
		if (getFixedOffset() == 0) {
			Assert.assertTrue((this.getExtent() != 0) ? false : true);
			hit.node = getNode();
			hit.offset = 0;
			return this;
		}

		int bottomLine;
		int topY = getContentTop();
		int bottomY = getContentTop() + getContentHeight();
		if (bottomY >= y) {
			// Picks the first line whose accumulated bottom reaches y; a point below the content
			// picks the last line.
			for (bottomLine = 0; bottomLine < getFixedOffset(); bottomLine++) {
				topY += lines.elementAt(bottomLine).height;
				if (topY >= y)
					break;
			}
		} else {
			bottomLine = getFixedOffset() - 1;
		}
		// Only the chosen line is replayed, and the OffsetFinder records the run and offset under
		// x.
		OffsetFinder finder = new OffsetFinder(layouter, x, y, strict);
		BidiTextLayout layout = new BidiTextLayout(this, layouter, finder,
				!overflowed);
		LayoutCursor cursor = layout.getCursor();
		finder.setCursor(cursor);
		layout.layoutLines(bottomLine, 1);
		if (finder.isFound()) {
			hit.node = finder.getRun();
			hit.offset = finder.getOffset();
			return this;
		} else {
			if (strict)
				return null;
			// Outside strict mode, a miss falls back to the end of the chosen line. The cursor is
			// advanced by the character length of each line up to and including it.
			LayoutCursor cursor2 = new LayoutCursor();
			cursor2.start(getNode(), null);
			for (int line = 0; line <= bottomLine; line++) {
				cursor2.advance(getIntrinsicWidth(line));
			}
			hit.node = cursor2.getCurrent();
			hit.offset = cursor2.getOffset();
			return this;
		}
	}

	@Override
	public Point2 caretPosition(TextLayout layouter, int offset) {
		// Offsets at or past the end get the bottom-right corner of the content box.
		Point2 position = new Point2(this.getContentLeft()
				+ this.getContentWidth(),
				this.getContentTop() + this.getContentHeight());
		if (offset >= this.getExtent()) {
			return position;
		}
		PositionFinder finder = new PositionFinder(offset, layouter);
		BidiTextLayout layout = new BidiTextLayout(this, layouter, finder,
				!overflowed);
		LayoutCursor cursor = layout.getCursor();
		finder.setCursor(cursor);
		for (int line = 0; line < this.getFixedOffset(); line++) {
			LineInfo wrap = lines.elementAt(line);
			if (wrap.length > offset) {
				layout.layoutLines(line, 1);
				finder.getPosition(position);
				break;
			} else {
				offset -= wrap.length;
			}
		}
		return position;
	}

	@Override
	public void computeWidthRange(TextLayout layouter, AppConstants min,
			AppConstants max) {
		// Minimum is the widest piece between break points; maximum is the sum of all pieces. Text
		// without a break is carried in flat across nodes, so a word split over two runs counts as
		// one piece. Both values are added to whatever the base class put in min and max.
		loadStyle(layouter);
		super.computeWidthRange(layouter, min, max);
		MarkupNode node = this.node;
		MarkupNode norun = getNextNode();
		StyleProps props = new StyleProps();
		applyNodeStyle(node, props, 1, layouter);
		int wide = 0;
		int pile = 0;
		int flat = 0;
		int fs = 0;
		// A first-line indent is counted at the start of both results.
		if ((props.flags & 1) != 0 && props.fontFace > 0) {
			fs = scaleUnits(props.fontFace);
			wide = fs;
			pile = fs;
		}
		for (; node != null; node = this.findNextNodeOutside(node, norun)) {
			if (node.getNodeType() == 1) {
				props.reset();
				applyNodeStyle(node, props, 69840, layouter);
				// The run's style is handed to the layouter before its text is measured.
				layouter.clipRect(props.colorIndex, props.fontStyle,
						props.bitFlags, props.tabStop);
				char[] txt = node.getText();
				int txtLength = node.getTextLength();
				int txtOffset = 0;
				while (txtLength != 0) {
					int txtEnd = this.findBreak(txt, txtOffset);
					if (txtEnd == -1) {
						flat += layouter.measureText(txt, txtOffset, txtLength);
						break;
					}
					int len = txtEnd - txtOffset;
					// With 10-pixel characters, "ab cd" gives a first piece "ab " of 30 and leaves
					// 20 in flat. That makes the minimum 30 and the maximum 50.
					int width = flat + layouter.measureText(txt, txtOffset, len);
					if (wide < width) {
						wide = width;
					}
					pile += width;
					txtLength -= len;
					txtOffset = txtEnd;
					flat = 0;
				}
			} else {
				// A block node ends the unbroken run that flat is carrying.
				if (node.isBlock()) {
					if (wide < flat)
						wide = flat;
					pile += flat;
					flat = 0;
				}
			}
		}
		if (wide < flat)
			wide = flat;
		pile += flat;
		min.value += wide;
		max.value += pile;
	}

	/**
	 * Once set, overflowed stays true until the block is recreated; its negation is passed to
	 * every BidiTextLayout built here.
	 */
	void markWrapped(boolean isSetWrap, char[] txt, int offset, int len) {
		if (overflowed) {
			return;
		}
		if (BidiTextLayout.hasStrongOpposite(isSetWrap, txt, offset, len)) {
			overflowed = true;
		}
	}

	@Override
	public boolean layout(TextLayout layouter) {
		// Rebuilds lines from scratch. wrap is the line being filled, and remaining is a snapshot
		// of wrap at the last break point. When a piece overflows, the snapshot becomes a finished
		// line and the rest of wrap starts the next one.
		loadStyle(layouter);
		if (lines != null) {
			lines.removeAllElements();
		} else {
			lines = new Vector<LineInfo>();
		}
		extent = 0;
		MarkupNode node = this.node;
		MarkupNode norun = getNextNode();
		LineInfo wrap = new LineInfo();
		LineInfo remaining = new LineInfo();
		StyleProps props = new StyleProps();
		applyNodeStyle(node, props, 2049, layouter);
		int indent = 0;
		// indent of the first line, kept apart for the width computation
		int firstIndent = 0;
		if ((props.flags & 1) != 0) {
			indent = scaleUnits(props.fontFace);
			firstIndent = indent;
		}
		int shading = 0;
		if ((props.flags & 0x800) != 0) {
			shading = props.shading;
		}
		// The wrap flag is passed to markWrapped's direction check; only a borderWidth of 1 clears
		// it.
		boolean isSetWrap = 1 != props.borderWidth;
		final int MAXWIDTH = getContentWidth();
		MarkupNode next;
		for (; node != null; node = next) {
			int cds = node.getTextLength();
			extent += cds;
			if (node.getTextLength() != 0) {
				// Ascent and descent of the line grow separately to the largest seen in any run. A
				// line of height 12 and descent 3 meeting a run with foot 4 and descend 10 becomes
				// descent 4 and height 14.
				int addFont = BidiTextLayout.computeIndent(node, layouter);
				props.reset();
				applyNodeStyle(node, props, 69840, layouter);
				layouter.clipRect(props.colorIndex, props.fontStyle,
						props.bitFlags, props.tabStop);
				int descend = layouter.getHeight();
				int foot = layouter.getDepth() - layouter.getHeight();
				foot -= addFont;
				descend += addFont;
				if (foot > 0 && foot > wrap.descent) {
					wrap.height += (foot - wrap.descent);
					wrap.descent = foot;
				}
				if (descend > 0 && descend > (wrap.height - wrap.descent)) {
					Assert.assertTrue(wrap.height >= wrap.descent);
					wrap.height = descend + wrap.descent;
				}
			}
			next = this.findNextNodeOutside(node, norun);
			// A node of type 10 ends the current line, and a new one starts with the layouter's
			// current metrics.
			if (node.getNodeType() == 10) {
				wrap.length += node.getTextLength();
				lines.addElement(wrap);

				wrap = new LineInfo();
				wrap.length = 0;
				wrap.chars = 0;
				wrap.height = layouter.getDepth();
				wrap.descent = layouter.getDepth() - layouter.getHeight();
				remaining.length = 0;
				remaining.chars = 0;
			} else {
				// Inline child boxes are laid out at the block's content size, and a failed child
				// fails the whole layout.
				Box match = this.findChildFor(node);
				if (match != null) {
					Assert.assertTrue(node.getNodeType() == 13);
					match.setSize(getContentWidth(), getContentHeight());
					if (match.layout(layouter) == false)
						return false;
					// A child that does not fit after existing content pushes the current line out
					// first.
					if (wrap.length != 0
							&& (wrap.chars + match.getWidth() > MAXWIDTH
									- indent)) {
						remaining.copyFrom(wrap);
						this.lines.addElement(remaining);

						remaining = new LineInfo();
						wrap.length = 0;
						wrap.chars = 0;
						wrap.height = layouter.getDepth();
						wrap.descent = layouter.getDepth()
								- layouter.getHeight();
					}
					if (match.getHeight() > wrap.descent) {
						wrap.height += (match.getHeight() - wrap.descent);
						wrap.descent = match.getHeight();
					}
					wrap.length += node.getTextLength();
					wrap.chars += match.getWidth();
					// The snapshot lets a later overflow break right after the child.
					remaining.copyFrom(wrap);
				} else if (node.getNodeType() == 1
						&& node.getText() != null) {
					char[] txt = node.getText();
					final int TXTLEN = txt.length;
					// Text is handled in pieces from one break point to the next, and each pass
					// tries to fit one piece.
					this.markWrapped(isSetWrap, txt, 0, TXTLEN);
					int textAt = 0;
					for (;;) {
						int left;
						int getMore = this.findBreak(txt, textAt);
						int col = TXTLEN - textAt;
						if (getMore != -1) {
							col = getMore - textAt;
						}
						left = this.fitChars(layouter, txt, textAt, col, wrap,
								MAXWIDTH - indent);
						if (left == col) {
							if (getMore != -1) {
								// A fully fitted piece ending at a break point becomes the new
								// fallback line end.
								remaining.copyFrom(wrap);
								textAt = getMore;
							} else {
								textAt = TXTLEN;
							}
						} else {
							// With no break point on this line, the whole line is emitted. If the
							// line is still empty, one character is forced in with a width equal
							// to its own width, so layout always advances.
							if (remaining.length == 0) {
								if (wrap.length == 0) {
									left = this.fitChars(
											layouter,
											txt,
											textAt,
											1,
											wrap,
											layouter.measureText(txt, textAt, 1));
								}
								remaining.copyFrom(wrap);
							}
							lines.addElement(remaining);

							// Removing the emitted part leaves in wrap the characters after the
							// last break, which begin the next line.
							wrap.length -= remaining.length;
							wrap.chars -= remaining.chars;
							wrap.height = layouter.getDepth();
							wrap.descent = layouter.getDepth()
									- layouter.getHeight();
							remaining = new LineInfo();
							textAt += left;
							// The indent narrows only the first line.
							indent = 0;
						}
						if (textAt >= TXTLEN)
							break;
					}
				} else {
					wrap.length += node.getTextLength();
				}
			}
		}
		// The last line is kept if it has characters or height.
		if (wrap.length != 0 || wrap.height != 0) {
			lines.addElement(wrap);
		}
		int ww = getContentWidth();
		int wh = 0;
		for (int lineno = 0; lineno < lines.size(); lineno++) {
			LineInfo wl = lines.elementAt(lineno);
			switch (shading) {
			case 1:
				wl.height += (wl.height >> 1);
				break;
			case 2:
				wl.height <<= 1;
				break;
			}
			wh += wl.height;
			// The width is the larger of the content width and the widest line, with the first
			// line measured including its indent.
			if ((wl.chars + firstIndent) > ww) {
				ww = (wl.chars + firstIndent);
			}
			firstIndent = 0;
		}

		applyHorizontalExtras(ww);
		applyVerticalExtras(wh);
		// Children are placed only after all line heights are known.
		if (this.getFirstChild() != null) {
			PositionUpdater post = new PositionUpdater(this);
			BidiTextLayout layout = new BidiTextLayout(this, layouter, post,
					!overflowed);
			LayoutCursor cursor = layout.getCursor();
			post.setCursor(cursor);
			layout.layoutLines(0, this.lines.size());
		}
		return true;
	}

	public Box findChildFor(MarkupNode match) {
		// Linear scan of the child boxes; it returns null when no child belongs to the node.
		Box iter = getFirstChild();
		while (iter != null && iter.getNode() != match) {
			iter = iter.getNext();
		}
		return iter;
	}

	// Converts the layouter's selection to offsets within this block; an
	// empty range at the end of the block if nothing here is selected.
	void getSelectionRange(TextLayout layouter, AppConstants start,
			AppConstants end) {
		// The layouter's insets are used as a document-wide selection range. Extents of previous
		// boxes and text lengths of earlier sibling nodes are summed to find where this block
		// starts. For example, a selection from 10 to 20 in a block starting at 12 becomes 0 to 8.
		if (layouter.hasFlag()) {
			start.value = layouter.getLeftInset();
			end.value = layouter.getRightInset();
			int offset = 0;
			Box box = this;
			while (true) {
				if (box.getPrevious() != null) {
					box = box.getPrevious();
					offset += box.getExtent();
					if (offset > end.value) {
						break;
					}
				} else {
					// The parent's child nodes are counted up to this box's node. If the sum
					// passes the selection end first, the while loop is left and the range
					// collapses to the block end.
					scan: {
						if (box.getParent() != null) {
							MarkupNode walk = box.getParent().getNode().getFirstChild();
							do {
								if (walk == box.getNode()) {
									break scan;
								}
								offset += walk.getTextLength();
								walk = walk.getNextSibling();
							} while (offset <= end.value);
							break;
						}
					}
					box = box.getParent();
					if (box == null) {
						long shift = offset;
						start.value = shift < start.value ? start.value - shift : 0L;
						end.value = end.value - shift;
						return;
					}
				}
			}
		}
		start.value = getExtent();
		end.value = getExtent();
	}

	@Override
	void drawBorders(Rect2 clip, TextLayout layouter) {
		if (getNode() != null && getNode().getNodeType() == 2) {
			super.drawBorders(clip, layouter);
		}
		if (getFixedOffset() != 0) {
			AppConstants start = new AppConstants();
			AppConstants end = new AppConstants();
			getSelectionRange(layouter, start, end);
			int selStart = (int) start.value;
			int selEnd = (int) end.value;
			MarkupNode node = getNode();
			// The run is the node itself for type 2 nodes and its parent otherwise; the painter's
			// background search stops there.
			MarkupNode run = node.getNodeType() != 2 ? node.getParent() : node;
			Painter painter = new Painter(selStart, selEnd - selStart,
					layouter, run);
			BidiTextLayout layout = new BidiTextLayout(this, layouter, painter,
					!overflowed);
			painter.setCursor(layout.getCursor());
			int top = getContentTop();
			int count = 0;
			int first;
			// skip the lines above the clip area
			for (first = 0; first < getFixedOffset(); first++) {
				LineInfo line = lines.elementAt(first);
				if (line.height + top > clip.top) {
					break;
				}
				top += line.height;
			}
			// count the lines that reach into the clip area
			while (true) {
				int index = count + first;
				if (index >= getFixedOffset()) {
					break;
				}
				top += lines.elementAt(index).height;
				if (top >= clip.bottom) {
					count++;
					break;
				}
				count++;
			}
			if (first < getFixedOffset()) {
				layout.layoutLines(first, count);
			}
		}
	}

	@Override
	public void clear() {
		return;
	}

	void prepare(MarkupNode node) {
		return;
	}

	/**
	 * One laid-out line. height is the full line height and descent is the part below the
	 * baseline.
	 */
	public static class LineInfo {
		public int height;
		/**
		 * Pixel width of the line, while length is its character count.
		 */
		public int chars;
		public int length;
		public int descent;

		public void copyFrom(LineInfo source) {
			height = source.height;
			chars = source.chars;
			length = source.length;
			descent = source.descent;
		}
	}
	/**
	 * Set by markWrapped during layout and never cleared by it.
	 */
	public boolean overflowed = false;
	/**
	 * Null until the first layout, and rebuilt on each later layout.
	 */
	public Vector<LineInfo> lines;

	@Override
	public int getIntrinsicWidth(int lineno) {
		Assert.assertTrue(lineno < getFixedOffset());
		return lines.elementAt(lineno).length;
	}

	@Override
	public int getIntrinsicHeight(int lineno) {
		Assert.assertTrue(lineno < getFixedOffset());
		return lines.elementAt(lineno).height;
	}

	@Override
	public int getFixedOffset() {
		return (lines == null) ? 0 : lines.size();
	}

	/**
	 * For each segment, the child box for the cursor's current node is moved so its bottom sits on
	 * the baseline.
	 */
	private static class PositionUpdater implements SegmentRenderer {
		private TextBlock owner;
		private LayoutCursor cursor;

		public PositionUpdater(TextBlock owner) {
			this.owner = owner;
			cursor = null;
		}

		public void setCursor(LayoutCursor cursor) {
			this.cursor = cursor;
		}

		void shift(Point2 position, int height) {
			Assert.assertTrue(cursor != null);
			Box child = owner.findChildFor(cursor.getCurrent());
			if (child != null) {
				// With a segment top of 100, a baseline of 12 and a child height of 10, the
				// child's top is 102.
				int top = position.y + height - child.getHeight();
				child.setPosition(position.x, top);
			}
		}

		@Override
		public void drawSegment(StyleProps props, Rect2 corner, int baseline,
				char[] segment, int offset, int length, boolean isRTL) {
			shift(corner.getTopLeft(), baseline);
		}
	}

	static class OffsetFinder implements SegmentRenderer {
		/**
		 * In strict mode, segments lying wholly on the far side of x are skipped.
		 */
		boolean forward;
		LayoutCursor cursor;
		int target;
		int offset;
		boolean found = false;
		TextLayout measurer;
		MarkupNode run;

		public OffsetFinder(TextLayout measurer, int x, int y,
				boolean includeOutside) {
			target = x;
			forward = includeOutside;
			this.measurer = measurer;
		}

		public MarkupNode getRun() {
			return run;
		}

		public void setCursor(LayoutCursor c) {
			this.cursor = c;
		}

		@Override
		public void drawSegment(StyleProps props, Rect2 corner, int baseline,
				char[] segment, int offset, int length, boolean isRTL) {
			if (found)
				return;
			if (forward) {
				if (isRTL && target < corner.left)
					return;
				if (!isRTL && target > corner.right)
					return;
			}
			if (segment == null)
				return;
			// Each pass measures the first length characters. While x is still within the bound,
			// one character is dropped and its offset recorded. The last offset recorded before
			// the test fails is kept, and later segments are ignored once found.
			while (length > 0) {
				int w = measurer.measureText(segment, offset, length);
				if (isRTL && target > corner.left + w)
					return;
				if (!isRTL && target < corner.right - w)
					return;
				length--;
				found = true;
				this.offset = cursor.getOffset() + length;
				run = cursor.getCurrent();
			}
		}

		public int getOffset() {
			return offset;
		}

		boolean isFound() {
			return found;
		}
	}

	/**
	 * The first segment whose end reaches the target offset fixes the caret: y is the top plus the
	 * baseline and the metric difference, and x is the left edge plus the width of the characters
	 * before the target.
	 */
	static class PositionFinder implements SegmentRenderer {
		TextLayout measurer;
		int target;
		LayoutCursor cursor;
		int startY;
		int startX;
		boolean done;

		public PositionFinder(int target, TextLayout measurer) {
			this.measurer = measurer;
			this.target = target;
			done = false;
		}

		public void setCursor(LayoutCursor c) {
			this.cursor = c;
		}

		@Override
		public void drawSegment(StyleProps props, Rect2 corner, int baseline,
				char[] segment, int offset, int length, boolean isRTL) {
			if (done)
				return;
			if (cursor.getConsumed() + length < target)
				return;
			done = true;
			startX = corner.left;
			startY = corner.top;
			startY += baseline;
			startY += measurer.getHeight();
			startY -= measurer.getDepth();
			// A target at or before the segment start keeps the left edge.
			if (cursor.getConsumed() >= target)
				return;
			int part = target - cursor.getConsumed();
			if (segment != null)
				startX += measurer.measureText(segment, offset, part);
		}

		public boolean getPosition(Point2 corner) {
			corner.x = startX;
			corner.y = startY;
			return done;
		}
	}

	/**
	 * Draws each segment in this order: an ancestor background, the text, up to three line
	 * decorations, and then the selected part of [start, start+length) that falls inside the
	 * segment.
	 */
	static class Painter implements SegmentRenderer {
		int start;
		int length;
		LayoutCursor cursor;
		TextLayout measurer;
		MarkupNode run;

		public Painter(int start, int length, TextLayout measurer,
				MarkupNode run) {
			this.start = start;
			this.length = length;
			this.measurer = measurer;
			this.run = run;
		}

		void drawDecoration(int left, int top, int right, int bottom) {
			if (left == right)
				return;
			// Only ancestors below run are searched, and the first style with bit 0x400 fills the
			// rectangle.
			for (MarkupNode walk = cursor.getCurrent(); walk != null
					&& walk != this.run; walk = walk.getParent()) {
				StyleProps style = walk.getStyle();
				if (style == null
						|| (style.flags & 0x400) == 0)
					continue;
				long light = BaseThemedActivity.invertColor(
						measurer.isEnabled(), style.backgroundColor);
				measurer.setPosition(light);
				measurer.setCursor(light);
				measurer.drawRect(left, top, right, bottom);
				return;
			}
		}

		public void setCursor(LayoutCursor c) {
			this.cursor = c;
		}

		@Override
		public void drawSegment(StyleProps props, Rect2 corner, int baseline,
				char[] segment, int offset, int length, boolean isRTL) {
			this.drawDecoration(corner.left, corner.top,
					corner.right, corner.bottom);
			int left = corner.left;
			int top = corner.top + baseline;
			// The converted value is written back into props, so the advance and retreat calls
			// below see it.
			props.lineSpacing = BaseThemedActivity.invertColor(
					measurer.isEnabled(), props.lineSpacing);
			measurer.setMark(props.lineSpacing);
			measurer.drawText(segment, offset, length, left, top);
			// Flags 1, 2 and 4 each draw a horizontal line at the offset from getStyleOffset.
			if (this.hasFlag(1)) {
				top = corner.top
						+ (baseline + this.getStyleOffset(1));
				measurer.strokeRect(corner.left, top, corner.right,
						top);
			}
			if (this.hasFlag(2)) {
				top = corner.top
						+ (baseline + this.getStyleOffset(2));
				measurer.strokeRect(corner.left, top, corner.right,
						top);
			}
			if (this.hasFlag(4)) {
				top = corner.top
						+ (baseline + this.getStyleOffset(4));
				measurer.strokeRect(corner.left, top, corner.right,
						top);
			}
			// Clips the selection to the segment. A selection from 8 to 14 over a segment covering
			// 10 to 13 gives offset 0 and length 3.
			if (this.length != 0) {
				int ix = start;
				int thru = start + this.length;
				if (thru > cursor.getConsumed() + length) {
					thru = cursor.getConsumed() + length;
				}
				if (ix < cursor.getConsumed()) {
					ix = cursor.getConsumed();
				}
				if (ix < thru
						&& ix >= cursor.getConsumed()
						&& ix < cursor.getConsumed() + length) {
					int selLength = thru - ix;
					int selOffset = ix - cursor.getConsumed();
					left = corner.left;
					top = corner.top;
					int selWidth = 0;
					if (segment != null && selLength > 0) {
						int selStart = offset + selOffset;
						selWidth = measurer
								.measureText(segment, selStart, selLength);
						if (isRTL) {
							left = left
									+ measurer.measureText(segment, offset,
											selOffset + 1)
									- measurer.measureChar(segment[selStart]);
						} else {
							left = corner.right
									- selWidth
									- measurer.measureText(segment, offset,
											selOffset + 1)
									+ measurer.measureChar(segment[selStart]);
						}
					}
					long background = measurer.advance(props.lineSpacing,
							props.backgroundColor);
					long enabledColor = measurer.retreat(props.lineSpacing,
							props.backgroundColor);
					// Bit 4 fills the selection rectangle and bit 2 outlines it. The side edges of
					// the outline are drawn only in the segments where the selection begins and
					// ends. Bit 1 redraws the selected text.
					int lineSpacing = this.measurer.getLineSpacing();
					if ((lineSpacing & 4) != 0) {
						measurer.setCursor(enabledColor);
						if ((lineSpacing & 2) != 0) {
							measurer.setPosition(enabledColor);
						} else {
							measurer.setPosition(props.backgroundColor);
						}
						measurer.drawRect(left, top, selWidth + left,
								corner.height() + top);
					} else if ((lineSpacing & 2) != 0) {
						measurer.setPosition(enabledColor);
						int right = selWidth + left;
						int bottom = corner.height() + top;
						measurer.strokeRect(left - 1, top, right + 1, top);
						measurer.strokeRect(left - 1, bottom, right + 1, bottom);
						if (cursor.getConsumed() <= start) {
							measurer.strokeRect(left - 1, top, left - 1,
									bottom + 1);
						}
						if (cursor.getConsumed() + length >= start
								+ this.length) {
							measurer.strokeRect(right, top, right, bottom + 1);
						}
					}
					if ((lineSpacing & 1) != 0 && segment != null) {
						measurer.setMark(background);
						measurer.drawText(segment, offset + selOffset,
								selLength, left, top + baseline);
					}
				}
			}
		}

		/**
		 * For height 12 and depth 15, flag 2 gives -3 and flag 4 gives -1.
		 */
		int getStyleOffset(int flag) {
			switch (flag) {
			case 1:
				if (measurer.getHeight() < 2)
					return 1;
				return 2;
			case 2:
				return measurer.getHeight() - measurer.getDepth();
			case 4:
				return (measurer.getHeight() - measurer.getDepth()) / 3;
			default:
				return 0;
			}
		}

		/**
		 * Unlike drawDecoration, this walks every ancestor. On a match it also sets the layouter's
		 * line style from that node, which the strokeRect call after it relies on.
		 */
		boolean hasFlag(int flag) {
			for (MarkupNode walk = cursor.getCurrent(); walk != null; walk = walk
					.getParent()) {
				StyleProps style = walk.getStyle();
				if (style == null
						|| (style.flags & 0x2000) == 0)
					continue;
				if ((style.underline & flag) == 0)
					continue;
				style = new StyleProps();
				walk.applyStyleDown(style, 512);
				measurer.setPosition(style.lineSpacing);
				return true;
			}
			return false;
		}
	}
}

/*
 * A list item box that reserves a marker column on its left. The column is the marker width times
 * one more than the number of enclosing type 8 nodes, so deeper nesting indents further. Children
 * are laid out in the remaining width, and drawBorders writes a bullet or the 1-based item number
 * in the last marker slot. Box.layout calls setIndex with the item's position among its list-item
 * siblings, counting from 0.
 */
package com.fenlerel.layout;

import com.fenlerel.AppConstants;
import com.fenlerel.util.Assert;

public class ListMarkerBox extends Box {

	protected ListMarkerBox(MarkupNode node) {
		super(node);
	}

	public static ListMarkerBox createListItem(MarkupNode node) {
		return new ListMarkerBox(node);
	}

	/**
	 * Widest-case strings for measuring numbered markers; measureMarker measures a suffix sized to
	 * the index.
	 */
	static final char digitTemplate[] = { '0', '0', '0', '0', '0', '.', ' ' };

	static final char bulletTemplate[] = { (char) 0x2022, ' ' };

	int index;

	@Override
	public void computeWidthRange(TextLayout layout, AppConstants minWidth, AppConstants maxWidth) {
		super.computeWidthRange(layout, minWidth, maxWidth);

		long width = (countMarkers() + 1) * measureMarker(layout);

		minWidth.value += width;
		maxWidth.value += width;
	}

	@Override
	public boolean layout(TextLayout layout) {
		loadStyle(layout);

		AppConstants minWidth = new AppConstants(0), maxWidth = new AppConstants(0);
		computeWidthRange(layout, minWidth, maxWidth);
		int markerWidth = (countMarkers() + 1) * measureMarker(layout);

		int page = getContentWidth();
		int height = 0;

		// Widens the content width to at least the minimum from computeWidthRange.
		if (page + getExtraWidth(layout) < minWidth.value)
			page = (int) (minWidth.value - getExtraWidth(layout));

		Box b = getFirstChild();
		extent = getNode().getTextLength();

		int subleft = getContentLeft(), subtop = getContentTop();

		while (b != null) {
			// Children are shifted right past the marker column and narrowed by its width.
			b.setPosition(subleft + markerWidth, subtop + height);
			b.setSize(page - markerWidth, b.getHeight());
			if (!b.layout(layout))
				return false;

			height += b.getHeight();
			if (page < b.getWidth() + markerWidth)
				page = b.getWidth() + markerWidth;

			extent += b.getExtent();
			b = b.getNext();
		}

		applyHorizontalExtras(page);
		applyVerticalExtras(height);
		return true;
	}

	@Override
	void drawBorders(Rect2 dest, TextLayout layout) {
		super.drawBorders(dest, layout);

		StyleProps ps = new StyleProps();
		applyStyleTo(ps, 103120, layout);

		Assert.assertTrue((ps.flags & 0x200) != 0);

		layout.setMark(ps.lineSpacing);
		layout.clipRect(ps.colorIndex, ps.fontStyle, ps.bitFlags, ps.tabStop);

		int subleft = getContentLeft(), subtop = getContentTop();
		int page = measureMarker(layout);
		int markers = countMarkers();

		// The marker goes in the last slot, after one slot for each enclosing type 8 node.
		subleft += page * markers;
		subtop += layout.getDepth() - layout.getHeight();

		char m[];
		int len;
		if (ps.borderStyle == 0) {
			m = bulletTemplate;
			len = bulletTemplate.length;
		} else {
			// Numbered marker: index + 1 followed by ". ", shifted so it ends at the right of the
			// slot; index 4 draws "5. ".
			StringBuffer sb = new StringBuffer(". ".length() + 5);
			sb.append(index + 1);
			sb.append(". ");
			m = new char[sb.length()];
			sb.getChars(0, sb.length(), m, 0);
			subleft += page - layout.measureText(m, 0, m.length);
			len = m.length;
		}

		layout.drawText(m, 0, len, subleft, subtop);
	}

	/**
	 * Slot width: the bullet's width, or a digit template with 2, 3 or 5 digits for indices below
	 * 100, below 1000, and above.
	 */
	int measureMarker(TextLayout layout) {

		StyleProps ps = new StyleProps();
		applyStyleTo(ps, 102608, layout);
		layout.clipRect(ps.colorIndex, ps.fontStyle, ps.bitFlags, ps.tabStop);

		if (ps.borderStyle == 0) {
			return layout.measureText(bulletTemplate, 0, bulletTemplate.length);
		}
		else if (index < 100) {
			return layout.measureText(digitTemplate, 3, digitTemplate.length - 3);
		}
		else if (index < 1000) {
			return layout.measureText(digitTemplate, 2, digitTemplate.length - 2);
		}
		else {
			return layout.measureText(digitTemplate, 0, digitTemplate.length);
		}
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Counts this node and its ancestors that have type 8.
	 */
	int countMarkers() {
		int nn = 0;
		MarkupNode node = getNode();
		while (node != null) {
			if (node.getNodeType() == 8) {
				nn++;
			}
			node = node.getParent();
		}
		return nn;
	}
}

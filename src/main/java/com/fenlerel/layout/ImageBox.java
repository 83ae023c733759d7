/*
 * A box for an image node: the image is resolved by the name in the node's attribute 4 through
 * layout.findFont and then cached. Its ascent serves as the natural width and its descent as the
 * natural height. layout scales these by style values or shrinks them to fit the content width,
 * then adds the style extras. When the layout's flag is set and the box's offset lies within the
 * layout's insets, drawBorders also paints extra effects chosen by bits of getLineSpacing.
 */
package com.fenlerel.layout;

import com.fenlerel.AppConstants;

public class ImageBox extends Box {

	/**
	 * Scale factors from the last layout; drawing uses scaleX.
	 */
	float scaleX, scaleY;
	FontMetrics image = null;

	protected ImageBox(MarkupNode node) {
		super(node);
	}

	public static ImageBox createImage(MarkupNode node) {
		return new ImageBox(node);
	}

	@Override
	public void computeWidthRange(TextLayout layout, AppConstants minWidth, AppConstants maxWidth) {
		super.computeWidthRange(layout, minWidth, maxWidth);

		int ascent = (loadImage(layout) != null) ? loadImage(layout).getAscent() : 0;

		minWidth.value += ascent;
		maxWidth.value += ascent;
	}

	@Override
	public boolean layout(TextLayout layout) {

		loadStyle(layout);
		FontMetrics metrics = loadImage(layout);

		if (metrics != null) {

			// Fitting to the width happens only when layout.isReady() holds and no explicit size
			// flag is set.
			boolean autoScale = layout.isReady();
			scaleX = scaleY = 1;

			StyleProps style = node.getStyle();
			if (style != null) {
				if ((style.flags & 0x40000) != 0) {
					// Explicit height from units times spacing over 10, divided by the descent;
					// without the width flag the width takes the same factor.
					scaleY = units * style.spacing / 10;
					scaleY /= metrics.getDescent();
					if ((style.flags & 0x80000) == 0)
						scaleX = scaleY;
					autoScale = false;
				}

				if ((style.flags & 0x80000) != 0) {
					scaleX = units * style.spacingExtra / 10;
					scaleX /= metrics.getAscent();
					if ((style.flags & 0x40000) == 0)
						scaleY = scaleX;
					autoScale = false;
				}
			}

			if (autoScale) {

				// Only shrinks: an image that already fits stays at scale 1, while an ascent of
				// 200 in a content width of 150 gives 0.75.
				int height = getContentWidth();
				if (height < metrics.getAscent())
					scaleX = scaleY = (float) height / metrics.getAscent();
			}

			// Scaled sizes round half up: a descent of 41 at scale 0.5 gives 21.
			applyVerticalExtras((int) (metrics.getDescent() * scaleY + 0.5));
			applyHorizontalExtras((int) (metrics.getAscent() * scaleX + 0.5));

		} else {
			applyVerticalExtras(0);
			applyHorizontalExtras(0);
		}

		// extent is the text length of the node
		extent = getNode().getTextLength();
		return true;
	}

	@Override
	public void clear() {
		image = null;
	}

	/**
	 * An exception from the lookup leaves image null, so the box lays out with zero size; the
	 * lookup is tried again on the next call.
	 */
	FontMetrics loadImage(TextLayout layout) {
		if (image != null)
			return image;
		String name = getNode().getAttribute(4);
		if (name != null) {
			try {
				image = layout.findFont(name);
			} catch (Exception e) {
			}
		}
		return image;
	}

	@Override
	void drawBorders(Rect2 dest, TextLayout layout) {
		super.drawBorders(dest, layout);

		layout.drawImage(getContentLeft(), getContentTop(),
				loadImage(layout), scaleX);

		if (layout.hasFlag()) {

			int offset = getAbsoluteOffset();
			if (offset >= layout.getLeftInset() && offset < layout.getRightInset()) {
				StyleProps style = new StyleProps();
				applyStyleTo(style, 1536, layout);
				int lineSpacing = layout.getLineSpacing();
				long textColor = layout.retreat(style.lineSpacing, style.backgroundColor);
				// Bit 4 fills the box, bit 1 draws the image again on top, and bit 2 outlines the
				// box, in that order.
				if ((lineSpacing & 4) != 0) {
					layout.setPosition(textColor);
					layout.setCursor(textColor);
					layout.drawRect(left, top, right, bottom);
				}
				if ((lineSpacing & 1) != 0) {
					layout.drawImage(getContentLeft(), getContentTop(),
							loadImage(layout), scaleX);
				}
				if ((lineSpacing & 2) != 0) {
					layout.setPosition(textColor);
					layout.strokeRect(left, top, right, top);
					layout.strokeRect(left, bottom, right, bottom);
					layout.strokeRect(left, top, left, bottom);
					layout.strokeRect(right, top, right, bottom);
				}
			}
		}
	}
}

/*
 * Measures and draws text through a painter, adding the editor's viewport origin minus its scroll
 * offset to the coordinates of most drawing calls. When the painter reports it is not ready, text
 * is split at the combining marks listed in DRAWN_MARKS. Each run between marks is measured or
 * drawn by the painter, and each mark is painted here as a small bitmap, a MarkPattern chosen and
 * offset by one of the place methods and stamped by drawMask. beginPage and endPage must be called
 * in pairs: they bracket a painter save and restore, guarded by the started flag. The remaining
 * methods forward directly to the painter, the editor or the font provider.
 */
package com.fenlerel.layout;

import com.fenlerel.util.Assert;

/**
 * Render styled and decorated text on a canvas.
 */
public class TextLayout {
	
	public TextLayout(TextPainter canvas, TextEditor metrics, FontProvider fontProvider) {
		this.canvas = canvas;
		this.metrics = metrics;
		// started begins false, so the first beginPage call succeeds.
		started = false;
		this.fontProvider = fontProvider;
	}
	
	TextPainter canvas;
	TextEditor metrics;
	/**
	 * True between a successful beginPage and the matching endPage; it blocks a nested beginPage.
	 */
	boolean started;
	/**
	 * Only stored and returned by isEnabled; no drawing path shown reads it.
	 */
	private boolean enabled;
	FontProvider fontProvider;

	/* Scale value: 10 is 100%, 20 is 200% and so on. */
	public static int roundScaled(int p, int scale) {
		// Rounds half up for non-negative input, e.g. p=7, scale=15: (105+5)/10 = 11, which is 7 x
		// 1.5 = 10.5 rounded; a large p*scale can overflow int.
		return (p * scale + 5) / 10;
	}
		
	/**
	 * Each pattern gives its column count, its row count and one short per row; in every pattern
	 * here the row count equals the array length and the width is at most 8 columns.
	 */
	public static final MarkPattern graveMark = new MarkPattern(2, 2,
			new short[] { 0x0080, 0x0040 });

	public static final MarkPattern acuteMark = new MarkPattern(2, 2,
			new short[] { 0x0040, 0x0080 });

	public static final MarkPattern tildeMark = new MarkPattern(6, 2,
			new short[] { 0x0064, 0x0098 });

	public static final MarkPattern macronMark = new MarkPattern(6, 1,
			new short[] { 0x00fc });

	public static final MarkPattern breveMark = new MarkPattern(6, 3,
			new short[] { 0x0048, 0x0048, 0x0030, });

	public static final MarkPattern dotAboveMark = new MarkPattern(1, 1,
			new short[] { 0x0080 });

	public static final MarkPattern diaeresisMark = new MarkPattern(4, 1,
			new short[] { 0x0090 });

	public static final MarkPattern ringMark = new MarkPattern(6, 3,
			new short[] { 0x0030, 0x0048, 0x0030 });

	public static final MarkPattern caronMark = new MarkPattern(5, 3,
			new short[] { 0x0088, 0x0050, 0x0020, });

	public static final MarkPattern dotBelowMark = new MarkPattern(1, 1,
			new short[] { 0x0080 });

	public static final MarkPattern cedillaMark = new MarkPattern(6, 4,
			new short[] { 0x0020, 0x0070, 0x0008, 0x0070, });

	public static final MarkPattern ogonekMark = new MarkPattern(6, 4,
			new short[] { 0x0020, 0x0040, 0x0048, 0x0030, });

	public static final MarkPattern strikeMark = new MarkPattern(6, 1,
			new short[] { 0x00fc, });

	static final class MarkPattern {
		/**
		 * rows must not exceed bitmap.length, and columns must not exceed 8, because drawMask
		 * tests only bits 0x80 down to 0x01.
		 */
		MarkPattern(int width, int height, short[] shorts)
		{
			this.columns = width;
			this.rows = height;
			this.bitmap = shorts;
		}

		public final int columns;
		public final int rows;
		public final short[] bitmap;
	}

	/* The combining marks that drawMark draws; the painter draws any other with its base letter. */
	static final String DRAWN_MARKS = "\u0300\u0301\u0303\u0304\u0306\u0307\u0308\u030a\u030c\u0323\u0327\u0328\u0335";

	/**
	 * Scans to the end of the whole array rather than to a caller's count, and returns text.length
	 * when no listed mark follows offset; the range test is a quick reject before the string
	 * search.
	 */
	static int findCombining(char[] text, int offset) {
		for (int i = offset, stop = text.length; i < stop; ++i) {
			char ch = text[i];
			if ((ch >= 0x0300 && ch <= 0x036f) && DRAWN_MARKS.indexOf(ch) >= 0)
				return i;
		}
		
		return text.length;
	}

	public int measureChar(char ch) {
		return canvas.measureChar(ch);
	}

	public int measureText(char[] text, int offset, int count) {
		if (canvas.isReady())
			return canvas.measureChars(text, offset, count);
		
		int result = 0;
		
		int index = offset;
		int combIndex = findCombining(text, index);
		
		// findCombining can return an index past offset+count, so this bound keeps marks outside
		// the range from being consumed.
		while (combIndex < offset + count) {
			int fixed = canvas.measureChars(text, index, combIndex - index);
			result += fixed;
			
			index = combIndex + 1;
			combIndex = findCombining(text, index);
		}
		
		// Measures the tail after the last mark; if a mark is the final char in range, index
		// equals offset+count and the length is 0.
		result += canvas.measureChars(text, index, (offset + count) - index);
		
		return result;
	}

	public long advance(long position, long space) {
		return canvas.advance(position, space);
	}

	/**
	 * Returns null when no provider is set.
	 */
	public FontMetrics findFont(String familyName) {
		if (fontProvider != null)
			return fontProvider.findFont(familyName);
		
		return null;
	}

	/**
	 * Each place method writes the mark's x and y shift from the pen position and the top into
	 * offset, then returns the pattern; rise lifts above-marks by that many rows.
	 */
	MarkPattern placeGraveMark(int rise, Point2 offset) {
		offset.x = -1;
		offset.y = -rise;
		return graveMark;
	}

	/**
	 * Defaults to 100%; setScale passes the same value to the painter.
	 */
	float scale = 1.0f;
	
	void setScale(float zoom) {
		this.scale = zoom;
		
		canvas.setScale(zoom);
	}
	
	/**
	 * Reached only for chars found by findCombining, so every char in DRAWN_MARKS has a case here.
	 */
	void drawMark(int penPos, int top, char combChar)
	{
		// Difference of the painter's two dimension getters, used as the lift for marks placed
		// above the glyph.
		int rise = canvas.getHeight() - canvas.getWidth();
		MarkPattern pattern;
		
		Point2 offset = new Point2();
		
		switch (combChar) {
		case 0x0323:
			pattern = placeDotBelowMark(rise, offset);
			break;

		case 0x0327:
			pattern = placeCedillaMark(rise, offset);
			break;

		case 0x0328:
			pattern = placeOgonekMark(rise, offset);
			break;

		case 0x0301:
			pattern = placeAcuteMark(rise, offset);
			break;

		case 0x0300:
			pattern = placeGraveMark(rise, offset);
			break;

		case 0x0306:
			pattern = placeBreveMark(rise, offset);
			break;

		case 0x0308:
			pattern = placeDiaeresisMark(rise, offset);
			break;

		case 0x0307:
			pattern = placeDotAboveMark(rise, offset);
			break;

		case 0x0304:
			pattern = placeMacronMark(rise, offset);
			break;

		case 0x0303:
			pattern = placeTildeMark(rise, offset);
			break;

		case 0x030c:
			pattern = placeCaronMark(rise, offset);
			break;

		case 0x030a:
			pattern = placeRingMark(rise, offset);
			break;

		case 0x0335:
			pattern = placeStrikeMark(rise, offset);
			break;

		// Any unlisted char fails the assertion and, if assertions are off, is skipped without
		// drawing.
		default:
			Assert.assertTrue(false);
			return;
		}
		
		drawMask(penPos + offset.x, top + offset.y, pattern);
	}

	MarkPattern placeAcuteMark(int rise, Point2 offset) {
		offset.x = 0;
		offset.y = -rise;
		return acuteMark;
	}

	MarkPattern placeTildeMark(int rise, Point2 offset) {
		offset.x = -3;
		offset.y = -rise;
		return tildeMark;
	}

	MarkPattern placeMacronMark(int rise, Point2 offset) {
		offset.x = -3;
		offset.y = -rise;
		return macronMark;
	}

	MarkPattern placeBreveMark(int rise, Point2 offset) {
		offset.x = -3;
		offset.y = -rise;
		return breveMark;
	}

	MarkPattern placeDotAboveMark(int rise, Point2 offset) {
		offset.x = 0;
		offset.y = -rise;
		return dotAboveMark;
	}

	MarkPattern placeDiaeresisMark(int rise, Point2 offset) {
		offset.x = -2;
		offset.y = -rise;
		return diaeresisMark;
	}

	MarkPattern placeRingMark(int rise, Point2 offset) {
		offset.x = -3;
		offset.y = -rise;
		return ringMark;
	}

	MarkPattern placeCaronMark(int rise, Point2 offset) {
		offset.x = -2;
		offset.y = -rise;
		return caronMark;
	}

	/**
	 * Only this mark is placed two rows below top instead of above it; rise is ignored.
	 */
	MarkPattern placeDotBelowMark(int rise, Point2 offset) {
		offset.x = 0;
		offset.y = 2;
		return dotBelowMark;
	}

	/**
	 * Lifted half as far as the above-marks, e.g. rise 7 gives y = -3.
	 */
	MarkPattern placeStrikeMark(int rise, Point2 offset) {
		offset.x = -3;
		offset.y = -(rise/2);
		return strikeMark;
	}

	/**
	 * Ogonek and cedilla sit at top with no lift.
	 */
	MarkPattern placeOgonekMark(int rise, Point2 offset) {
		offset.x = -3;
		offset.y = 0;
		return ogonekMark;
	}

	MarkPattern placeCedillaMark(int rise, Point2 offset) {
		offset.x = -3;
		offset.y = 0;
		return cedillaMark;
	}

	public void drawRect(int left, int top, int right, int bottom) {
		// Shift from content to view coordinates, e.g. viewport x 100 and scroll 30 move
		// everything right by 70.
		int width = metrics.getViewportX() - metrics.scrollX();
		int vsize = metrics.getViewportY() - metrics.scrollY();
		
		canvas.drawRect(width + left, vsize + top, width + right, vsize + bottom);
	}

	public void drawImage(int left, int top, FontMetrics image, float opaque) {
		// A null image draws nothing.
		if (image == null)
			return;
		
		int width = metrics.getViewportX() - metrics.scrollX();
		int vsize = metrics.getViewportY() - metrics.scrollY();
		
		canvas.drawImage(width + left, vsize + top, image, opaque);
	}

	/**
	 * Row i reads bitmap[i] and column j tests bit 0x80 >> j; each set bit calls the painter's
	 * moveTo at (left + j, top + i).
	 */
	void drawMask(int left, int top, MarkPattern pattern) {
		int y = top;
		
		for (int i = 0; i < pattern.rows; ++i) {
			int x = left;
			// Reset for each row so that column 0 always tests the high bit of the low byte.
			short bit = (short)0x80;
			
			for (int j = 0; j < pattern.columns; ++j) {
				if ((pattern.bitmap[i] & bit) != 0)
					canvas.moveTo(x, y);
				
				++x;
				bit >>= 1;
			}
			
			++y;
		}
	}

	public void setPosition(long position) {
		canvas.setPosition(position);
	}

	public void setFontProvider(FontProvider fontProvider) {
		this.fontProvider = fontProvider;
	}

	public void setEnabled(boolean computeMarkup) {
		this.enabled = computeMarkup;
	}

	/**
	 * The y position is vsize + penPos, and width starts as the viewport shift and grows by each
	 * run drawn, so later runs follow earlier ones.
	 */
	public void drawText(char[] text, int offset, int length, int left,
			int penPos) {
		if (text == null)
			return;
		
		int width = metrics.getViewportX() - metrics.scrollX();
		int vsize = metrics.getViewportY() - metrics.scrollY();
		
		int start = offset;
		
		// When the painter is not ready, runs are drawn one at a time and each listed mark is
		// drawn by hand.
		if (!canvas.isReady()) {
			int index = start;
			int combIndex = findCombining(text, index);

			while (combIndex < offset + length) {
				canvas.drawText(text, index, combIndex - index, width + left, vsize + penPos);
				
				width += canvas.measureChars(text, index, combIndex - index);
				int padding;

				// The mark is centred over the char before it, using that char's width.
				if (combIndex != index) {
					padding = canvas.measureChar(text[combIndex - 1]);
				} else {
					// A mark at the start of a run (at the text's start or right after another
					// mark) has no base char; this fails the assertion and falls back to a third
					// of getHeight().
					Assert.assertTrue(false);
					padding = canvas.getHeight() / 3;
				}

				// e.g. left 10, zero shift, run "a" 8 wide: width 8, padding 8, mark x = 10 + 8 -
				// 4 = 14.
				drawMark(left + width - (padding + 1) / 2, vsize + penPos,
						text[combIndex]);

				index = combIndex + 1;
				combIndex = findCombining(text, index);
			}
			
			// Leaves only the text after the last mark in range for the final call.
			length = (offset + length) - index;
			start = index;
		}

		// Draws the whole range when the painter is ready, otherwise the tail after the last mark.
		canvas.drawText(text, start, length, width + left, vsize + penPos);
	}

	public boolean isEnabled() {
		return enabled;
	}

	/* Dimensions. */
	public int getLineSpacing() {
		return canvas.getDepth();
	}

	public long retreat(long position, long space) {
		return canvas.rewind(position, space);
	}

	public void strokeRect(int left, int top, int right, int bottom) {
		int width = metrics.getViewportX() - metrics.scrollX();
		int vsize = metrics.getViewportY() - metrics.scrollY();
		
		canvas.strokeRect(width + left, vsize + top, width + right, vsize + bottom);
	}

	public void setMark(long position) {
		canvas.setMark(position);
	}
	
	public void clipRect(int left, int top, int right, int bottom) {
		// Passes the coordinates to drawLine as given, without the viewport shift the other
		// drawing methods add.
		canvas.drawLine(left, top, right, bottom);
	}

	public void setCursor(long position) {
		canvas.setCursor(position);
	}

	public StyleProps getPaint() {
		return metrics.getMargins();
	}

	public int getDepth() {
		return canvas.getHeight();
	}

	public int getHeight() {
		return canvas.getWidth();
	}

	/**
	 * Returns false without saving if a page is already open, so a true result must be matched by
	 * one endPage.
	 */
	public boolean beginPage() {
		if (started)
			return false;
		
		canvas.save();
		
		started = true;
		return true;
	}

	public void endPage() {
		// Calling endPage without an open page fails the assertion; if assertions are off, it
		// still restores and clears started.
		Assert.assertTrue(started);
		
		canvas.restore();

		started = false;
	}

	public boolean isReady() {
		// Forwards to the painter's beginPage and leaves the started flag unchanged.
		return canvas.beginPage();
	}

	int getLeftInset() {
		return metrics.selectionStart();
	}

	int getRightInset() {
		// Selection end, exclusive: start plus length.
		return metrics.selectionStart() + metrics.selectionLength();
	}

	boolean hasFlag() {
		// True whenever the selection is non-empty.
		return metrics.selectionLength() != 0;
	}

	boolean isDone() {
		// Forwards to the painter's endPage and leaves the started flag unchanged.
		return canvas.endPage();
	}

	float getScale() {
		return scale;
	}
}

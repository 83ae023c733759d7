package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.fenlerel.layout.FontMetrics;
import com.fenlerel.layout.TextPainter;
import com.fenlerel.msdict.viewer.BaseThemedActivity;
import com.fenlerel.msdict.viewer.MSDictApp;

/**
 * Draws the layout engine's output on an Android Canvas.
 *
 * The TextPainter names are not what they do; the layout classes call them as follows:
 * drawLine selects the font (face 1 = the symbol font, size 0..5, style bits 2 = bold / 4 = italic),
 * getHeight is the line height, getWidth the descent below the baseline, getDepth the selection
 * style bits (4 = fill, 2 = outline, 1 = recolour the text), advance/rewind give the selected text
 * and selection colours, setMark/setPosition/setCursor set the text, line and fill colours,
 * strokeRect draws a line, drawRect fills, fillRect clears, moveTo sets one pixel, drawGlyph is the caret,
 * save/restore bracket a page, beginPage (images fit the width) and endPage (tables may shrink)
 * and isReady (combining marks drawn by the font) are capabilities.
 */
public class CanvasTextPainter implements TextPainter
{
	/**
	 * Indexed by the size argument of drawLine, 0 to 5. The value is multiplied by density,
	 * textScale and scale, so size 1 at density 2 with both scales at 1 gives 32 px.
	 */
	private static final float[] FONT_SIZES = { 13f, 16f, 18f, 21f, 24f, 28f };

	/**
	 * drawGlyph draws the caret only while this is set.
	 */
	public boolean focused;

	protected int textColor;
	protected int linkColor;
	protected int backgroundColor;

	private final Context context;
	private final float density;
	private Canvas canvas;
	private ArticleView.CanvasDrawer imageDrawer;
	private boolean invalid;
	private float zoom = 1.0f;
	private float textScale = 1.0f;
	private float scale = 1.0f;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final Paint fillPaint = new Paint();
	private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint.FontMetricsInt metrics = new Paint.FontMetricsInt();

	public CanvasTextPainter(Context context)
	{
		this.context = context;
		// This must be read before the drawLine call at the end of the constructor, which
		// multiplies by it.
		density = context.getResources().getDisplayMetrics().density;
		boolean dark = BaseThemedActivity.isDarkTheme(context);
		textColor = dark ? Color.WHITE : Color.BLACK;
		linkColor = dark ? 0xFF4FC3F7 : 0xFF1E88E5;
		backgroundColor = Color.TRANSPARENT;
		fillPaint.setStyle(Paint.Style.FILL);
		// Never thinner than one pixel. Density 3 gives 1.5 px.
		linePaint.setStrokeWidth(Math.max(1.0f, density / 2));
		// Selects sans serif, size 1, plain, so the text size and metrics are set before anything
		// is measured.
		drawLine(0, 1, 0, 0);
	}

	static int toColor(long color)
	{
		int c = (int) color;
		// An alpha of zero is taken as opaque, so 0x00FF0000 becomes 0xFFFF0000. A fully
		// transparent colour cannot be set this way.
		return (c >>> 24) == 0 ? c | 0xFF000000 : c;
	}

	public boolean needsInvalidate()
	{
		// Reading the flag clears it, so each request to draw again is reported once.
		boolean result = invalid;
		invalid = false;
		return result;
	}

	public void setCanvas(Canvas canvas)
	{
		this.canvas = canvas;
	}

	public void setImageDrawer(ArticleView.CanvasDrawer drawer)
	{
		imageDrawer = drawer;
	}

	public void setZoom(float zoom)
	{
		this.zoom = zoom;
		restartScroller();
	}

	public float getTextScale()
	{
		return textScale;
	}

	public void setTextScale(float textScale)
	{
		this.textScale = textScale;
	}

	private boolean canDraw()
	{
		// Drawing skipped for want of a canvas marks the view to be drawn again later.
		if(canvas == null)
			invalid = true;
		return canvas != null;
	}

	/* Line colour (underlines, outlines). */
	public void scrollToOffset(long color)
	{
		linePaint.setColor(toColor(color));
	}

	/* Fill colour (backgrounds, selection). */
	public void highlightOffset(long color)
	{
		fillPaint.setColor(toColor(color));
	}

	/* Text colour. */
	public void scrollToAndHighlight(long color)
	{
		textPaint.setColor(toColor(color));
	}

	/* The view must be drawn again (new scale). */
	public void restartScroller()
	{
		invalid = true;
	}

	@Override
	public int measureChar(char ch)
	{
		// Rounded to whole pixels, so summing measureChar can differ from one measureChars call
		// over the same text.
		return Math.round(textPaint.measureText(String.valueOf(ch)));
	}

	@Override
	public int measureChars(char[] text, int offset, int count)
	{
		// Null or empty text measures as zero width.
		if(text == null || count <= 0)
			return 0;
		return Math.round(textPaint.measureText(text, offset, count));
	}

	@Override
	public void drawText(char[] buffer, int bufferOffset, int length, int left, int penPos)
	{
		if(buffer == null || length <= 0 || !canDraw())
			return;
		canvas.drawText(buffer, bufferOffset, length, left, penPos, textPaint);
	}

	@Override
	public long advance(long position, long space)
	{
		// The colour is returned as an unsigned 32-bit value. A transparent background gives
		// opaque white.
		return backgroundColor == Color.TRANSPARENT ? 0xFFFFFFFFL : backgroundColor & 0xFFFFFFFFL;
	}

	@Override
	public long rewind(long position, long space)
	{
		return linkColor & 0xFFFFFFFFL;
	}

	@Override
	public void drawLine(int face, int size, int style, int unused)
	{
		Typeface family = Typeface.SANS_SERIF;
		if(face == 1)
			family = MSDictApp.getSymbolTypeface(context);
		int typefaceStyle = ((style & 2) != 0 ? Typeface.BOLD : 0) | ((style & 4) != 0 ? Typeface.ITALIC : 0);
		textPaint.setTypeface(Typeface.create(family, typefaceStyle));
		// Out-of-range sizes clamp to the ends, so -1 gives 13 and 9 gives 28.
		if(size < 0)
			size = 0;
		else if(size >= FONT_SIZES.length)
			size = FONT_SIZES.length - 1;
		textPaint.setTextSize(FONT_SIZES[size] * density * textScale * scale);
		// Keeps getHeight and getWidth in step with the font just selected.
		textPaint.getFontMetricsInt(metrics);
	}

	@Override
	public void drawRect(int left, int top, int right, int bottom)
	{
		if(canDraw())
			canvas.drawRect(left, top, right, bottom, fillPaint);
	}

	@Override
	public void fillRect(int left, int top, int right, int bottom)
	{
		// With a fully transparent background nothing is cleared. A separate Paint leaves
		// fillPaint's colour as set.
		if(!canDraw() || Color.alpha(backgroundColor) == 0)
			return;
		Paint p = new Paint();
		p.setColor(backgroundColor);
		canvas.drawRect(left, top, right, bottom, p);
	}

	@Override
	public void strokeRect(int left, int top, int right, int bottom)
	{
		// This draws one line from (left, top) to (right, bottom), not a rectangle.
		if(canDraw())
			canvas.drawLine(left, top, right, bottom, linePaint);
	}

	@Override
	public void clipRect(int left, int top, int right, int bottom)
	{
		if(canDraw())
			canvas.clipRect(left, top, right, bottom);
	}

	@Override
	public void moveTo(int left, int top)
	{
		if(canDraw())
			canvas.drawPoint(left, top, textPaint);
	}

	@Override
	public void drawImage(int left, int top, FontMetrics image, float opaque)
	{
		if(imageDrawer == null || image == null || !canDraw())
			return;
		// Save and restore keep the translate and scale off later drawing. The image is scaled by
		// opaque in both directions.
		canvas.save();
		canvas.translate(left, top);
		canvas.scale(opaque, opaque);
		imageDrawer.draw(canvas, imagePaint, 0, 0, image);
		canvas.restore();
	}

	@Override
	public void drawGlyph(int left, int top, int index)
	{
		// A vertical line of index pixels downward from (left, top).
		if(focused && canDraw())
			canvas.drawLine(left, top, left, top + index, textPaint);
	}

	@Override
	public void setPosition(long position)
	{
		scrollToOffset(position);
	}

	@Override
	public int getDepth()
	{
		// 5 is 4 plus 1: selections are filled and their text recoloured, with no outline.
		return 5;
	}

	@Override
	public int getHeight()
	{
		// Ascent is negative, so this is the full line height.
		return metrics.descent - metrics.ascent;
	}

	@Override
	public int getWidth()
	{
		return metrics.descent;
	}

	@Override
	public void setCursor(long id)
	{
		highlightOffset(id);
	}

	@Override
	public void setScale(float zoom)
	{
		// Only the next drawLine uses the new scale, and nothing is marked for drawing again.
		scale = zoom;
	}

	@Override
	public boolean beginPage()
	{
		return true;
	}

	@Override
	public boolean endPage()
	{
		return true;
	}

	@Override
	public void setMark(long id)
	{
		scrollToAndHighlight(id);
	}

	@Override
	public boolean isReady()
	{
		return true;
	}

	@Override
	public void save()
	{
		// Every page starts with text and lines in the text colour and fills in the link colour,
		// even with no canvas.
		textPaint.setColor(textColor);
		linePaint.setColor(textColor);
		fillPaint.setColor(linkColor);
		// With no canvas nothing is saved. restore likewise skips when the canvas is null.
		if(canvas == null)
			return;
		canvas.save();
		canvas.scale(zoom, zoom);
	}

	@Override
	public void restore()
	{
		if(canvas != null)
			canvas.restore();
	}
}

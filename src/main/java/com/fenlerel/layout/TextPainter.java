/*
 * Drawing surface used by TextLayout: measuring and drawing text, shapes and images, position,
 * cursor and mark state, scale, page begin and end, and save and restore. When isReady is true,
 * TextLayout passes whole runs, combining marks included, straight through. When it is false,
 * TextLayout splits runs at the marks and draws the marks itself through moveTo.
 */
package com.fenlerel.layout;

public interface TextPainter {
	
	public int measureChar(char ch);
	public int measureChars(char[] text, int offset, int count);

	public void drawText(char[] buffer, int bufferOffset, int length, int left, int penPos);

	public long advance(long position, long space);
	public long rewind(long position, long space);

	public void drawLine(int left, int penPos, int right, int penPos2);
	public void drawRect(int left, int top, int right, int bottom);
	public void fillRect(int left, int top, int right, int bottom);
	public void strokeRect(int left, int top, int right, int bottom);
	public void clipRect(int left, int top, int right, int bottom);
	public void moveTo(int left, int top);
	public void drawImage(int left, int top, FontMetrics image, float opaque);
	public void drawGlyph(int left, int top, int index);
	
	public void setPosition(long position);
	
	public int getDepth();
	public int getHeight();
	public int getWidth();
	
	public void setCursor(long id);
	
	public void setScale(float zoom);

	public boolean beginPage();
	public boolean endPage();
	
	public void	setMark(long id);
	
	public boolean isReady();

	public void save();
	public void restore();
}

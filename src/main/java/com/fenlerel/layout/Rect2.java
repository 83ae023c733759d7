/*
 * Mutable integer rectangle stored as edges; the four-int constructor takes a width and height,
 * and intersect returns a new clipped rectangle and leaves this one unchanged.
 */
package com.fenlerel.layout;

public class Rect2 {
	
	public int left, top, right, bottom;
	
	public Rect2() {
	}
	
	public Rect2(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.right = left + width;
		this.bottom = top + height;
	}
	
	public Rect2(Rect2 b) {
		this.left = b.left;
		this.top = b.top;
		this.right = b.right;
		this.bottom = b.bottom;
	}
	
	public Point2 getTopLeft() {
		return new Point2(left, top);
	}
	
	public Point2 getBottomRight() {
		return new Point2(right, bottom);
	}

	public int width() {
		return right - left;
	}

	public int height() {
		return bottom - top;
	}

	/**
	 * Takes edges, not sizes. Returns an empty rectangle at the origin when there is no overlap;
	 * rectangles that only touch give a zero width or height. For example, (0,0,10,10) clipped to
	 * (5,5,20,20) gives (5,5,10,10).
	 */
	public Rect2 intersect(int left, int top, int right, int bottom) {
		if (this.left > right)
			return new Rect2();
		if (this.top > bottom)
			return new Rect2();
		if (this.right < left)
			return new Rect2();
		if (this.bottom < top)
			return new Rect2();

		int l = this.left, t = this.top, r = this.right, b = this.bottom;

		if (left > l)
			l = left;

		if (top > t)
			t = top;

		if (right < r)
			r = right;

		if (bottom < b)
			b = bottom;

		return new Rect2(l, t, r - l, b - t);
	}

	public boolean contains(int x, int y) {
		return x >= left && x <= right && y >= top && y <= bottom;
	}

	public void setSize(int width, int height) {
		right = this.left + width;
		bottom = this.top + height;		
	}
	
	/**
	 * Keeps the size while moving the top-left corner to (x, y).
	 */
	public void moveTo(int x, int y) {
		int width = width(), height = height();
		this.left = x;
		this.top = y;
		this.right = x + width;
		this.bottom = y + height;
	}
}

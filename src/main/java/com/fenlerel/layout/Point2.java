/*
 * Mutable integer point used for carets and rectangle corners.
 */
package com.fenlerel.layout;

public class Point2 {
	
	public int x;
	public int y;
	
	public Point2() {
	}
	
	public Point2(int x, int y) {
		this.x = x;
		this.y = y;
	}
}

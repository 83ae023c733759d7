/*
 * Reports a bitmap's size as font metrics for layout: ascent is the bitmap width and descent is
 * its height. When no bitmap is set it falls back to the shared placeholder, and returns 0 when
 * neither is set.
 */
package com.fenlerel.msdict.viewer;

import android.graphics.Bitmap;

import com.fenlerel.layout.FontMetrics;

public class BitmapSize implements FontMetrics {
	public static Bitmap placeholderBitmap;
	public Bitmap bitmap = null ;
	public BitmapSize() {
	}
	public BitmapSize(Bitmap bitmap) {
		this.bitmap = bitmap ;
	}

	@Override
	public int getAscent() {
		Bitmap b = bitmap ;
		if ( b == null ) {
			if ( placeholderBitmap == null )
				return 0 ;
			else
				b = placeholderBitmap ;
		}
		return b.getWidth() ;
	}

	@Override
	public int getDescent() {
		Bitmap b = bitmap ;
		if ( b == null ) {
			if ( placeholderBitmap == null )
				return 0 ;
			else
				b = placeholderBitmap ;
		}
		return b.getHeight();
	}

}

/*
 * Font metrics for a cached object, using its width as ascent and its height as descent. A static
 * shared object and its size serve as the fallback for items that have no size or object of their
 * own. Each new item takes a serial from a static counter of created items.
 */
package com.fenlerel.msdict.viewer;

import com.fenlerel.layout.FontMetrics;

public class CacheItem implements FontMetrics {
	private static int totalCount = 0 ;
	private static Object sharedObject = null ;
	private static int sharedWidth  = 0 ;
	private static int sharedHeight = 0 ;

	private int serial = 0 ;
	private int width = 0 ;
	private int height = 0 ;
	private int count = 0 ;
	private boolean loaded = false ;
	private Object object = null ;
	private String name ;
	
	/**
	 * Only the first call with a non-null object takes effect; later calls are ignored while a
	 * shared object exists.
	 */
	public static void setShared ( Object object , int width , int height ) {
		if ( sharedObject == null ) {
			sharedObject = object ;
			sharedWidth = width ;
			sharedHeight = height ;
		}
	}
	
	public static Object getShared () {
		return sharedObject ;
	}
	
	private static int defaultSerial = 1 ;

	public CacheItem ( String name ) {
		this.width = 0 ;
		this.height = 0 ;
		this.object = null ;
		this.name = name ;
		totalCount ++ ;
		// Serials start at 1 and count up with each construction, across both constructors.
		this.serial = totalCount ;
	}
	
	public CacheItem ( Object object , int width , int height , int count , String name ) {
		this.width = width ;
		this.height = height ;
		this.count = count ;
		this.object = object ;
		this.name = name ;
		if ( this.object != null )
			this.loaded = true ;
		totalCount ++ ;
		this.serial = totalCount ;
	}
	
	@Override
	public int getAscent() {
		// A width of 0 or less falls back to the shared width, and to 0 when there is no shared
		// object.
		if ( this.width > 0 ) {
			return this.width ;
		}
		else if ( sharedObject != null ) {
			return sharedWidth ;
		}
		else
			return 0 ;
	}
	public void setWidth ( int width ) {
		this.width = width ;
	}

	public void toggleObject ( Object object ) {
		// Stores the given object when none is held and clears the held one otherwise, ignoring
		// the argument in that case.
		this.object = this.object != null ? null : object ;
	}
	
	void setLoaded ( boolean loaded ) {
		this.loaded = loaded ;
	}

	@Override
	public int getDescent() {
		if ( this.height > 0) {
			return this.height ;
		}		
		else if ( sharedObject != null ) {
			return sharedHeight ;
		}
		else
			return 0 ;
	}
	public void setHeight ( int height ) {
		this.height = height ;
	}

	/**
	 * An item without its own object yields the shared object only while it is not loaded; a
	 * loaded item with no object yields null.
	 */
	public Object getObject () {
		if ( this.object != null )
			return this.object ;
		else
			return loaded ? null : sharedObject ;
	}

	public void setCount ( int count ) {
		this.count = count ;
	}

	public int getCount ( ) {
		// The count is reported only while an object is held.
		return this.object != null ? this.count : 0 ;
	}

	public String getName() {
		return this.name ;
	}
	
	public boolean isLoaded() {
		return this.loaded ;
	}

	void reset() {
		this.loaded = false ;
		this.count = 0 ;
		this.object = null ;
	}
}

/*
 * Holds CacheItems by key within a size budget; put and update move a key to the end of keys, and
 * trimToFit resets the oldest items until a new count fits.
 */
package com.fenlerel.msdict.viewer;

import java.util.Hashtable;
import java.util.Vector;

public class MemoryCache {
	private int maxSize = 2*1024*1024; // 2MB
	private int currentSize = 0;
	/**
	 * Keys run oldest first, since each put or update moves its key to the end.
	 */
	private Vector keys = new Vector();
	private Hashtable cache = new Hashtable();

	public MemoryCache() {
	}

	/** Creates a cache with a custom maximum size. */
	public MemoryCache(int cacheSize) {
		super();
		maxSize = cacheSize;
	}

	public CacheItem get(String key) {
		return (CacheItem) cache.get(key);
	}

	/**
	 * Walks keys oldest first while currentSize plus newCount exceeds maxSize, resetting each item
	 * with a positive count and subtracting that count; with 2,000,000 used and 200,000 incoming
	 * under the 2,097,152 limit, old items are reset until the sum fits or keys run out. Reset
	 * items stay in the table.
	 */
	void trimToFit(int newCount) {
		int i = 0;
		while (i < keys.size() && currentSize + newCount > maxSize) {
			String key = (String) keys.elementAt(i);
			CacheItem item = (CacheItem) cache.get(key);
			++i;
			if (item == null)
				continue;

			int count = item.getCount();
			if (count <= 0)
				continue;
			currentSize -= count;
			item.reset();
		}
	}

	public void put(String key, CacheItem item) {
		synchronized (cache) {
			if (item != null) {
				trimToFit(item.getCount());
				currentSize += item.getCount();
			}

			for (int i = 0; i < keys.size(); ++i) {
				if (((String) keys.elementAt(i)).compareTo(key) == 0)
					keys.removeElementAt(i);
			}
			keys.addElement(key);
			if (item != null)
				cache.put(key, item);
			else
				cache.remove(key);
		}
	}

	/**
	 * Charges the item memSize in place of its old count and marks it loaded; an unknown key is
	 * ignored.
	 */
	public void update(String key, Object object, int w, int h, int memSize) {
		synchronized (cache) {
			CacheItem item = (CacheItem) cache.get(key);
			if (item == null)
				return;

			trimToFit(memSize);

			currentSize -= item.getCount();
			item.toggleObject(object);
			item.setWidth(w);
			item.setHeight(h);
			item.setCount(memSize);
			item.setLoaded(true);
			currentSize += item.getCount();

			for (int i = 0; i < keys.size(); ++i) {
				if (((String) keys.elementAt(i)).compareTo(key) == 0)
					keys.removeElementAt(i);
			}
			keys.addElement(key);
		}
	}

	public boolean isFull() {
		return currentSize >= maxSize;
	}

	public boolean containsKey(Object key) {
		synchronized (cache) {
			return cache.containsKey(key);
		}
	}
}

/*
 * Chained hash table from string keys to style properties: put prepends an entry to one of 17
 * bucket lists, get walks that list comparing keys with equals, and clear unlinks every chain and
 * empties each bucket.
 */
package com.fenlerel.layout;

import com.fenlerel.util.Assert;

/**
 * A simple hash table to hold a collection of paragraph styles.
 */
public class StyleMap {
	public StyleMap() {
		buckets = new Entry[STYLE_BUCKETS];
	}

	public StyleProps get(String key) {
		Entry entry = buckets[bucketIndex(key)];
		for (; entry != null; entry = entry.next) {
			if (key.equals(entry.key))
				return entry.value;
		}

		return null;
	}

	void clear() {
		for (int i = 0; i < STYLE_BUCKETS; ++i) {
			Entry entry = buckets[i];
			Entry next;

			while (entry != null) {
				entry.key = null;
				next = entry.next;
				entry.next = null;
				entry = next;
			}

			buckets[i] = null;
		}
	}

	/**
	 * Never replaces an existing key; a duplicate is prepended, so get finds the newest entry
	 * first. The result is always true.
	 */
	public boolean put(String key, StyleProps value) {
		Entry entry = new Entry();

		entry.value = value;
		entry.key = key;

		int index = bucketIndex(entry.key);
		entry.next = buckets[index];
		buckets[index] = entry;

		return true;
	}

	/**
	 * A negative hash is negated before the modulo so the index falls in 0..16; e.g. hash -20
	 * becomes 20, and 20 % 17 = 3.
	 */
	protected int bucketIndex(String key) {
		Assert.assertTrue(key != null);
		int hash = key.hashCode();
		if (hash < 0)
			hash = -hash;
		return hash % STYLE_BUCKETS;
	}

	static class Entry {
		String key;

		StyleProps value;

		Entry next;
	}

	Entry[] buckets;

	// number of buckets in the style table
	static final int STYLE_BUCKETS = 17;
}

/*
 * Holds the fixed base URL strings for dictionary locations.
 */
package com.fenlerel.msdict.viewer;

public class DictionaryConstants {
	public static final String baseUrls[] = {
			"http://www.vendor.example/dictionaries/",
	};
}

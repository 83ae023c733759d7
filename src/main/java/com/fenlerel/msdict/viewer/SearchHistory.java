/*
 * Keeps a most-recent-first list of up to 50 looked-up URIs, each with a unique display label,
 * shared through one lazily built instance. getInstance loads saved entries from the history
 * preferences. save writes them back under index-prefixed keys plus a size count. add moves a
 * repeated URI to the front unless it is the selected entry.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class SearchHistory {
	protected static SearchHistory instance;
	
	public class HistoryEntry {
		protected String uri;
		protected String displayText;
		
		public HistoryEntry(String uri, String displayText) {
			this.uri = uri;
			this.displayText = displayText;
		}
		
		public String getUri() {
			return uri;
		}
		public String getDisplayText() {
			return displayText;
		}
	}
	
	List<HistoryEntry> entries = new ArrayList<HistoryEntry>();
	int selectedIndex = -1;
	
	public static SearchHistory getInstance(Context context) {
		if (instance != null)
			return instance;
		
		instance = new SearchHistory();
		
		SharedPreferences prefs = MSDictApp.getHistoryPreferences(context);
		// Reads from the highest saved index down because add prepends, so index 0 ends up first
		// as it was saved. Loading stops at the first missing URI or label.
		for(int i = prefs.getInt("size", 0); i > 0;) {
			--i;
			
			String uri = prefs.getString(Integer.toString(i) + "URI", null);
			if (uri != null) {
				String displayText = prefs.getString(Integer.toString(i) + "displayText", null);
				if (displayText != null) {
					instance.add(uri, displayText);
				} else {
					break;
				}
			} else {
				break;
			}
		}
		
		return instance;
	}

	/**
	 * Find a unique display string. Note that this can also
	 * return null if there is a displayText that is null.
	 */
	private String uniqueDisplayText(String displayText) {
		String uniqueDisplayText = displayText;
		int len = 1;
		while (true) {
			if (!containsDisplayText(uniqueDisplayText))
				return uniqueDisplayText; 
			// Appends a counter until the label is unused, so a second "cat" becomes "cat(1)" and
			// a third becomes "cat(2)".
			uniqueDisplayText = displayText + "(" + len + ")";
			++len;
		}
	}
	
	private boolean containsDisplayText(String displayText) {
		for (int i = 0; i < entries.size(); ++i) {
			if (entries.get(i).getDisplayText().equals(displayText))
				return true;
		}
		return false;
	}
	
	public int size() {
		return entries.size();
	}
	
	int indexOfUri(String uri) {
		for (int i = 0; i < entries.size(); ++i) {
			if (entries.get(i).getUri().equals(uri))
				return i;
		}
		return -1;
	}
	
	/**
	 * This is the index that add compares against to leave the current entry in place. add resets
	 * it to -1 whenever it inserts.
	 */
	public void setSelectedIndex(int selected) {
		selectedIndex = selected;
	}
	
	public void add(String uri, String displayText) {
		int n = indexOfUri(uri);
		if (n >= 0) {
			if (n == selectedIndex) {
				// That's the current item. Don't do anything.
				return;
			} else {
				// Remove it from its old location.
				entries.remove(n);
			}
		}
		
		// Clear the selection, since we added one more item.
		selectedIndex = -1;
		
		// Create the new entry.
		String uniqueDisplayText = uniqueDisplayText(displayText);
		HistoryEntry entry = new HistoryEntry(uri, uniqueDisplayText);
		entries.add(0, entry);
		
		// Don't keep excessive items.
		while (entries.size() > 50) {
			entries.remove(entries.size() - 1);
		}
	}
	
	public HistoryEntry get(int n) {
		return entries.get(n);
	}
	
	public void clear() {
		entries.clear();
	}

	public void save(Context context) {
		SharedPreferences.Editor editor = MSDictApp.getHistoryPreferences(context).edit();
		// Writes each entry under its list index, so key 0 holds the newest. Keys above a smaller
		// new size are left behind but not read, because loading is bounded by size.
		for(int i = entries.size(); i > 0;) {
			--i;

			HistoryEntry entry = get(i);
			editor.putString(Integer.toString(i) + "URI", entry.getUri());
			editor.putString(Integer.toString(i) + "displayText", entry.getDisplayText());
		}
		editor.putInt("size", entries.size());
		editor.commit();
	}

	public void remove(int i) {
		entries.remove(i);
	}
};

/*
 * Supplies the platform search box with word suggestions drawn from the installed dictionaries,
 * one dictionary at a time. query validates the URI and hands the typed text to getSuggestions,
 * which posts a SuggestionsTask to the main looper and blocks on that task until its done flag is
 * set. The task enqueues a SuggestionsOperation for the dictionary at its current position; after
 * each operation's super.createDecoder returns, it advances to the next dictionary and enqueues
 * another, so dictionaries are queried in order. Both operation callbacks add rows to the task's
 * shared MatrixCursor, skipping duplicates. Running past the last dictionary, or any error, sets
 * done and notifies the waiting thread, which then returns the cursor.
 */
package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.fenlerel.layout.MarkupNode;
import com.fenlerel.msdict.locate.DictLocationWriter;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.ErrorHandlingCallback;

public class SearchSugguestionsProvider extends ContentProvider {
	// URI matcher constants
	private static final int SEARCH_SUGGEST = 0;
	private static final int SEARCH_SHORTCUT = 1;

	private static final String[] PROJECTION = {
		BaseColumns._ID,
		SearchManager.SUGGEST_COLUMN_TEXT_1,
		SearchManager.SUGGEST_COLUMN_TEXT_2,
		SearchManager.SUGGEST_COLUMN_INTENT_DATA,
	};

	private UriMatcher uriMatcher;

	/**
	 * Maps both the bare suggest and shortcut paths, and those paths with one trailing segment
	 * (the typed text or shortcut id), onto the same codes; anything else yields NO_MATCH, which
	 * query rejects.
	 */
	private static UriMatcher buildUriMatcher2(String authority) {
        Log.d("MSDict", "buildUriMatcher(" + authority + ")");
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
		matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
		matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT, SEARCH_SHORTCUT);
		matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SEARCH_SHORTCUT);
		return matcher;
	}
	
	/**
	 * Per-query state shared between the waiting provider thread and the operations run later.
	 * position indexes DictionaryManager's dictionaries, cursor collects rows from all of them,
	 * and done ends the wait; done is set while holding the task's monitor, since getSuggestions
	 * waits on it.
	 */
	class SuggestionsTask implements Runnable
	{
		MatrixCursor cursor = new MatrixCursor(PROJECTION);
		int position = 0;
		String query;
		String url;
		boolean done; // set with the notify that ends the wait
		
		/**
		 * Returns null once position passes the last dictionary, or when none are loaded; callers
		 * treat that null as the end of the query.
		 */
		public String getBaseUrl() {
			DictionaryManager dictionaryManager = DictionaryManager.getInstance(getContext());
			DictionaryInfo[] dictionaries = dictionaryManager.getDictionaries();
        	if (dictionaries == null)
        		return null;
        	if (position >= dictionaries.length)
        		return null;
        	
        	return dictionaries[position].getKey();
		}
		
        /**
         * Rejects a row whose text and source label both match an existing row, so a word found
         * twice under the same label is listed once. The _ID is the row count before adding,
         * giving ids 0, 1, 2 in insertion order. Returns whether a row was added.
         */
        boolean addSuggestion(String suggest, String urlData) {
        	int suggestTextIndex;
        	int shortcutColumn;
        	DictionaryManager dictionaryManager = DictionaryManager.getInstance(getContext());
        	// On an empty cursor moveToFirst fails, so the first suggestion is added without a
        	// scan.
        	if (cursor.moveToFirst()) {
				suggestTextIndex = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
				shortcutColumn = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2);

				do {
					if (cursor.getString(suggestTextIndex).equals(suggest)
							&& cursor.getString(shortcutColumn).equals(dictionaryManager.getSourceLabel()))
						return false;
				} while (cursor.moveToNext());
			}
			String[] values = new String[PROJECTION.length];
			values[0] = Long.toString(cursor.getCount());
			values[1] = suggest;
			values[2] = dictionaryManager.getSourceLabel();
			values[3] = urlData;
			cursor.addRow(values);
			return true;
		}
        
        public String getSearchUrl() {
        	return getBaseUrl() + "?" + url;
        }
        
        public String getQuery() {
        	return query;
        }
        
        /**
         * A lowercased copy is kept for the prefix test in onProgress, while the location string
         * is built from the text as typed.
         */
        public SuggestionsTask(String query) {
        	this.query = query.toLowerCase();
        	
           	DictLocationWriter dictLoc = new DictLocationWriter();
           	dictLoc.setMethod((byte) 0);
           	dictLoc.setText(query);
        	
        	this.url = dictLoc.toString();
        }
        
		Cursor getCursor() {
			return cursor;
		}

		void advance()
		{
			position++;
		}
		
		/**
		 * Runs on the main looper. With no dictionary at position 0 it ends the wait at once, and
		 * the empty cursor is returned; otherwise it starts the chain of operations.
		 */
		@Override
		public void run() {
            if (getBaseUrl() == null) {
            	synchronized (SuggestionsTask.this) {
            		done = true;
            		notify();
				}
            	return;
            }
            
         	SuggestionsOperation op = new SuggestionsOperation(this, getContext());
        	DictionaryManager.getInstance(getContext()).enqueueTask(op);
		}
	}
	
	/**
	 * One request against the dictionary at the task's current position. Its URL is fixed at
	 * construction, so a new operation is made for each dictionary, and each is created only after
	 * getBaseUrl was checked to be non-null.
	 */
	static class SuggestionsOperation extends ErrorHandlingCallback
	{
		SuggestionsTask task;
		private Context context;

		SuggestionsOperation(SuggestionsTask task, Context context) {
			super(task.getSearchUrl());
			
			this.task = task;
			this.context = context;
		}
		
		/**
		 * If an error already ended the query, stops here so no further dictionary is queued after
		 * the cursor went back to the caller. Otherwise moves to the next dictionary, or signals
		 * done after the last one.
		 */
		@Override
		public void createDecoder() {
            Log.d("MSDict", "SuggestionsOperation.operationCompleted()");

            super.createDecoder();
            if (task.done)
            	return; // an error ended the query: its cursor was returned
            
    		task.advance();
    		if (task.getBaseUrl() == null) {
            	synchronized (task) {
            		task.done = true;
            		task.notify();
				}
            	return;
    		}
    		
     		SuggestionsOperation op = new SuggestionsOperation(task, context);
    		DictionaryManager.getInstance(context).enqueueTask(op);
		}

		@Override
		protected Context getContext2() {
			return context;
		}

		/**
		 * Ends the whole query on the first error; dictionaries not yet reached are not queried,
		 * and the rows gathered so far are returned.
		 */
		@Override
		public void handleError2(Throwable t) {
			synchronized (task) {
				task.done = true;
				task.notify();
			}
		}

		/**
		 * Walks entries from index while each lowercased path starts with the query, stopping at
		 * the first null or non-matching one or at getStoreVersion. The limit is five more than
		 * the rows already present: with 3 rows, up to 8 new rows are added. Duplicates rejected
		 * by addSuggestion do not count toward it.
		 */
		@Override
		public void onProgress(int index) {
			int metWords = 0;
			int WORDS = 5 + task.getCursor().getCount();
			
			while (index < DictionaryManager.getInstance(getContext2()).getStoreVersion() && metWords < WORDS) {
				String str = DictionaryManager.getInstance(getContext2()).getDictionaryPathAt(index);

				if (str == null)
					return;
				
				str = str.toLowerCase();
				if (!str.startsWith(task.getQuery()))
					return;

	            // Each suggestion opens the matching entry by its index in this dictionary.
	            String urlData = task.getBaseUrl() + "?idx=" + Integer.toString(index);
	            if (task.addSuggestion(str, urlData)) {
					metWords++;
				}
				index++;
			}
		}
		
		/**
		 * Every node of type 7 in the chain becomes a suggestion whose URL is the dictionary key
		 * followed by that node's attribute 1.
		 */
		@Override
		public void onRequest(String path, MarkupNode root, String query) {
			while (root != null) {
				// link node; attribute 1 holds its target
				if (root.getNodeType() == 7) {
					String herfAttr = root.getAttribute(1);
					String urlData = task.getBaseUrl() + herfAttr;
					
					String suggest = extractText(root);
					task.addSuggestion(suggest, urlData);
				}
				
				root = root.getNextNode();
			}
		}
		
	}
	
	/**
	 * Collects the text from node up to, but not including, the next sibling of the nearest
	 * ancestor that has one. If no ancestor has a sibling, last stays null and the walk runs to
	 * the end of the chain. For a text node "red", a type-10 node and a text node "wine" it
	 * returns "red wine"; separators only add a space before the next text or placeholder.
	 */
	static String extractText(MarkupNode node)
	{
		String text = "";
		boolean needSpace = false;
		
		MarkupNode last;
		
		// Find the last node of the range
		for (last = node.getParent(); last != null; last = last.getParent())
		{
			if (last.getNextSibling() != null)
			{
				last = last.getNextSibling();
				break;
			}
		}

		// Now extract the text in the range defined by node..last-1
		while (node != last)
		{
			switch (node.getNodeType())
			{
			case 1:
				// text node
				if (needSpace)
					text += " ";
				text += node.toString();
				needSpace = false;
				break;
  			case 13:
  				// shown as a placeholder character
  				if (needSpace)
					text += " ";
				text += "?";
				needSpace = false;
				break;
			case 10:
			case 11:
				// separates the following text with a space
				needSpace = true;
				break;
			}
			
			node = node.getNextNode();
		}
		
		return text;
	}

	/**
	 * Blocks the calling thread until the task reports done, then returns the shared cursor. The
	 * post and the wait sit inside the task's monitor, and the wait is in a loop, so a notify sent
	 * before wait() begins is not lost: done is already true and the loop skips the wait. Returns
	 * null when the URI carried no text or the wait is interrupted.
	 */
	private Cursor getSuggestions(String query, String[] projection) {
        Log.d("MSDict", "getSuggestions");

        if (query == null) {
            Log.w("MSDict", "DONE [query==null]");
			return null;
		}
        final SuggestionsTask task = new SuggestionsTask(query);
        
		synchronized (task) {
			try {
                new Handler(getContext().getMainLooper()).post(task);
                Log.d("MSDict", "waiting...");
                while (!task.done)
                    task.wait();
                Log.d("MSDict", "query='" + query + "' DONE");
                return task.getCursor();
			} catch (InterruptedException e) {
                Log.w("MSDict", "query='" + query + "' DONE [interupted]");
				return null;
			}
		}
	}

	private Cursor getShortcuts(String docId, String[] projection) {
		return null;
	}

	/**
	 * The authority is the package name, so URIs only match when the provider is declared under
	 * that authority. The matcher is built before super.attachInfo, which calls onCreate.
	 */
	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		uriMatcher = buildUriMatcher2(context.getPackageName());
		super.attachInfo(context, info);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case SEARCH_SUGGEST:
			return SearchManager.SUGGEST_MIME_TYPE;
		case SEARCH_SHORTCUT:
			return SearchManager.SHORTCUT_MIME_TYPE;
		}
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Any selection, selection arguments or sort order is rejected; rows come back in the order
	 * the dictionaries produced them. A suggest URI with only the base path yields a null query,
	 * and getSuggestions then returns null.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (!TextUtils.isEmpty(selection)) {
			throw new IllegalArgumentException("selection not allowed for "
					+ uri);
		}
		if (selectionArgs != null && selectionArgs.length != 0) {
			throw new IllegalArgumentException(
					"selectionArgs not allowed for " + uri);
		}
		if (!TextUtils.isEmpty(sortOrder)) {
			throw new IllegalArgumentException("sortOrder not allowed for "
					+ uri);
		}
		switch (uriMatcher.match(uri)) {
		case SEARCH_SUGGEST:
			String query = uri.getPathSegments().size() > 1 ? uri
					.getLastPathSegment() : null;
			return getSuggestions(query, projection);
		case SEARCH_SHORTCUT:
			String docId = uri.getPathSegments().size() > 1 ? uri
					.getLastPathSegment() : null;
			return getShortcuts(docId, projection);
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}

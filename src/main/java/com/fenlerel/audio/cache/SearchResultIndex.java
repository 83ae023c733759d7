/*
 * Resolves a word to a record offset from the in-memory window, going to the WordIndex only when
 * the window cannot decide; 1 means not found.
 */
package com.fenlerel.audio.cache;

import com.fenlerel.f.dictionary.WordIndex;
import com.fenlerel.msdict.engine.DictLoadException;
import com.fenlerel.msdict.index.TrieDictionary;

public class SearchResultIndex {
	protected BinarySearchIndex index;
	protected WordIndex source;
	
	public SearchResultIndex(WordIndex source1, byte abyte0[]) throws DictLoadException{
		// The byte array is parsed into a TrieDictionary, which can throw DictLoadException.
		TrieDictionary triedictionary = new TrieDictionary(abyte0);
		index = new BinarySearchIndex(triedictionary);
		source = source1;
	}

	public int lookup(String s){
		BinarySearchIndex.SearchResult result = index.search(s);
		if(!result.needsLookup)
			return result.index;
		else
			return index.lookupEntry(source, s);
	}
}

/*
 * Keeps a 256-record window of a sorted word index in memory and maps a word to a record offset,
 * with 1 as the not-found result. search binary-searches the window and flags when the word lies
 * outside it; lookupEntry asks the WordIndex to locate the word, reloads the window around that
 * position and reads the offset. Keys are compared with TrieDictionary.compareKeysFull.
 */
package com.fenlerel.audio.cache;

import com.fenlerel.f.dictionary.Record;
import com.fenlerel.f.dictionary.WordIndex;
import com.fenlerel.msdict.index.TrieDictionary;
import com.fenlerel.util.Assert;

import java.io.IOException;

class BinarySearchIndex {
	protected TrieDictionary data;
	protected Record entries[];
	
	public BinarySearchIndex(TrieDictionary triedictionary){
		data = triedictionary;
		// Records are allocated once and refilled by readEntries; a null word in entries[0] means
		// no window has been loaded yet.
		entries = new Record[256];
		for(int i = 0; i < 256; i++)
			entries[i] = new Record();
	}

	public int lookupEntry(WordIndex dfw1, String s){
		ByteRange bytegroup = dfw1.findWord(s, data);
		if(bytegroup.end == -1L)
			return 1;
		long l = -1L;
		// The new window's start depends on where the word lies: below the old window it lands at
		// slot 230, above it at slot 25, on first load at slot 128, clamped at 0. For end 1000 and
		// a word below the window, the start is 770.
		if(entries[0].word != null){
			if(data.compareKeysFull(s.getBytes(), entries[0].word.getBytes(), false, false) < 0)
				if(bytegroup.end < 230L)
					l = 0L;
				else
					l = bytegroup.end - 230L;
			if(data.compareKeysFull(s.getBytes(), entries[255].word.getBytes(), false, false) > 0)
				if(bytegroup.end < 25L)
					l = 0L;
				else
					l = bytegroup.end - 25L;
			Assert.assertTrue(l != -1L);
		}else
		if(bytegroup.end < 128L)
			l = 0L;
		else
			l = bytegroup.end - 128L;
		// Pulls the window back so it does not run past the index end; for size 300 and start 200
		// it becomes 44.
		if(l + 256L >= dfw1.getSize())
			l = dfw1.getSize() - 256L;
			
		try{
			dfw1.readEntries(l, 256, entries);
		}catch(IOException ioexception){
			return 1;
		}
		
		// The record is taken at start minus the window start, which must fall inside the 256
		// slots.
		if(bytegroup.start != -1L){
			boolean flag;
			if(bytegroup.start - l >= 0L && bytegroup.start - l < (long)entries.length)
				flag = true;
			else
				flag = false;
			Assert.assertTrue(flag);
			return entries[(int)(bytegroup.start - l)].offset;
		}else{
			return 1;
		}
	}
	
	/**
	 * needsLookup is true when no window is loaded or the word sorts outside the window; a miss
	 * inside the window returns 1 without a lookup.
	 */
	public SearchResult search(String s){
		if(entries[0].word == null)
			return new SearchResult(1, true);
		int i = data.compareKeysFull(s.getBytes(), entries[0].word.getBytes(), false, false);
		SearchResult result;
		if(i < 0){
			result = new SearchResult(1, true);
			return result;
		}
		if(i == 0){
			result = new SearchResult(entries[0].offset, false);
			return result;
		}
		
		i = data.compareKeysFull(s.getBytes(), entries[255].word.getBytes(), false, false);
		if(i > 0)
			return new SearchResult(1, true);
		if(i == 0)
			return new SearchResult(entries[255].offset, false);
		// Slots 0 and 255 were already compared, so the search covers 1 to 254.
		int j = 1;
		int k = 254;
		do{
			if(j > k)
				break;
			int l = (j + k) / 2;
			i = data.compareKeysFull(s.getBytes(), entries[l].word.getBytes(), false, false);
			if(i < 0)
				k = l - 1;
			else
			if(i > 0)
				j = l + 1;
			else
				return new SearchResult(entries[l].offset, false);
		} while(true);
		return new SearchResult(1, false);
	}
	
	class SearchResult {
		int index;
		boolean needsLookup;
		
		SearchResult(int i, boolean flag){
			index = i;
			needsLookup = flag;
		}
	}
}

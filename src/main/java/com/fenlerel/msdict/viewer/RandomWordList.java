/*
 * Loads a word list from an asset file and answers exact membership queries. Words are lowercased,
 * and the index of the first word for each letter a to z is recorded so a lookup scans from that
 * letter's start. This expects the file to have a header line and to group words by first letter.
 * Two shared instances, for excluded and included words, are created on first request.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class RandomWordList {
	// Word list indexed by the position of the first word of each starting letter
	
	static RandomWordList excludedList; 
	static RandomWordList includedList;
	
	static int LETTER_COUNT = 26;
	
	/**
	 * Holds -1 for letters with no words; positions are stored as short.
	 */
	short[] firstIndexByLetter = new short[LETTER_COUNT];
	ArrayList<String> words = new ArrayList<String>();
	
	Context context;
	String fileName = "ExcludedRandomWords.txt";
	
	boolean loaded = false;
	
	public RandomWordList(Context context, String fileName) {
		this.context = context;
		this.fileName = fileName;
		loadWords(this.context);
	}

    /**
     * Built on the first call and reused; the context passed on later calls is ignored.
     */
    public static RandomWordList getExcluded(Context context) {
    	if (excludedList == null){
    		excludedList = new RandomWordList(context, "ExcludedRandomWords.txt");
    	}
    	
    	return excludedList;
    }
	
    public static RandomWordList getIncluded(Context context) {
    	if (includedList == null){
    		includedList = new RandomWordList(context, "IncludedRandomWords.txt");
    	}
    	
    	return includedList;
    }
    
	public void loadWords(Context context) {
		AssetManager assetManager = context.getAssets();
		
		try {
			for (int i = 0; i < LETTER_COUNT; i++) {
				firstIndexByLetter[i] = -1;
			}
			
			// Any exception, such as a missing asset or a line starting outside a to z, ends
			// loading quietly; loaded stays false and the words read so far are kept.
			InputStream inputStream = assetManager.open(fileName);

			if (inputStream != null) {
			
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	
				// skip the first line
				reader.readLine();
				
				char prevLetter = 0;
				String thisWord = "";
				
				while ((thisWord = reader.readLine()) != null) {
					
					thisWord = thisWord.toLowerCase(Locale.UK); // all words are in lowercase
					if ( thisWord.length() > 0 ){
						char thisLetter = thisWord.charAt(0);
							
						int posInList = 0;
						
						// A letter's start is recorded when it differs from the previous word's.
						// Example: apple, ant, bee give a = 0 and b = 2.
						if (thisLetter != prevLetter) {
							posInList = words.size();
							firstIndexByLetter[thisLetter - 'a'] = (short) posInList;
							
							prevLetter = thisLetter;
						}	
						
						words.add(thisWord);
					}
				}
				reader.close();
				
				loaded = true;
			}
			
		} catch (Exception ex) {
		}
	}
	
	public boolean isLoaded(){
		return loaded;
	}
	
	/**
	 * Only the query's first letter is lowercased to pick the bucket; the comparison uses the
	 * query as given, so it must be lowercase to match.
	 */
	public boolean containsWord(String word) {
		if ( words.size() > 0 ) {
			if (word.length() > 0) {
				char thisLetter = word.toLowerCase(Locale.UK).charAt(0);
				
				int letterIdx = thisLetter - 'a';
				if (letterIdx >= 0 && letterIdx < firstIndexByLetter.length) {
					short discoveredItemIndex = firstIndexByLetter[letterIdx];
					if (discoveredItemIndex >= 0) {
						short endIndex = (short) words.size();
						if (letterIdx < LETTER_COUNT - 2) { 
                            // bound the search by the start index of a later letter
							for (int nextLetterIdx = letterIdx + 1; nextLetterIdx < LETTER_COUNT; nextLetterIdx++) {
								if (firstIndexByLetter[nextLetterIdx] > discoveredItemIndex) {
									endIndex = (short) firstIndexByLetter[nextLetterIdx];
								}
							}
						}
						
						// Exact-match scan over the letter's range. Example: with only a = 0 and b
						// = 2 recorded, ant scans indexes 0 and 1.
						for (short i = discoveredItemIndex; i < endIndex; i++) {
							if (word.compareTo(words.get(i)) == 0) {
								return true;
							}
						}	
					}
				}
			}
		}
		
		return false;
	}
}

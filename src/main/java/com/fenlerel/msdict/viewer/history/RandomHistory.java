package com.fenlerel.msdict.viewer.history;

import com.fenlerel.msdict.locate.DictLocationWriter;

import java.util.Random;

/**
 * A {@code HistoryItem} for random browsing history, which holds array of 
 * selected indices.
 */
public class RandomHistory extends AbstractHistory {

	/** Selected indices which are part of the history. */
	private int indices[];
	
	/** Prefix for headword of selected history item. */
	private String prefix;
	
	public RandomHistory(int capacity, int maxIndex, String prefix) {
		// Shuffle mode is off because the indices are already random, so each cursor value maps
		// directly to one slot of indices.
		super(capacity, false);
		indices = new int[capacity];
		this.prefix = prefix;
		
		Random random = new Random();
		for (int i = 0; i < capacity; i++) {
			// Each value lies in [0, maxIndex), and values may repeat. maxIndex must be positive,
			// or nextInt throws IllegalArgumentException.
			indices[i] = random.nextInt(maxIndex);
		}
		
	}

	/** The headword corresponding to the current history item. */
	@Override
	public String getHeadword() {
		int index = cursor.current();
		
		DictLocationWriter writer = new DictLocationWriter();
		writer.setMethod((byte) 1);
		writer.setIndex(indices[index]);
		
		// The headword is the prefix and a '?' followed by the writer's encoding of the chosen
		// index.
		return prefix + "?" + writer.toString();
	}
	
	/** Random history has no definitions, so this always returns null. */
	@Override
	public String getDefinition() {
		return null;
	}
	
}

/*
 * Pair of long positions from WordIndex.findWord; -1 marks a missing bound.
 */
package com.fenlerel.audio.cache;

public class ByteRange {
	long start;
	long end;
	
	public ByteRange(long start1, long end1){
		start = start1;
		end = end1;
	}
}

package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.DictFormatException;

/**
 * Decodes the compressed article stream of a dictionary record.
 */
public interface Decoder {

	/** Fills {@code out} with decoded bytes and returns how many were written. */
	int decode(byte[] out) throws DictFormatException;

	/**
	 * Starts decoding: the shared prefix is {@code dst[dstOff..dstOff+dstLen)},
	 * the article's own stream starts at {@code src[srcOff]}, shifted by {@code shift} bits.
	 */
	void init(byte[] dst, int dstOff, int dstLen, byte shift, byte[] src, int srcOff);
}

package com.fenlerel.msdict.index;

import java.io.IOException;

/**
 * Interface implemented by classes that can read blocks of data.
 */

public interface ReadableSource {
	/**
	 * Retrieves a part of a specified block.
	 * 
	 * @param page
	 *            Block number being read.
	 * @param offset
	 *            Offset from beginning of block.
	 * @throws IOException
	 *             when read operation fails
	 */
	public int readBytes(int page, int offset, byte[] dest) throws IOException;

	/**
	 * Retrieves the size of a block of the source.
	 * 
	 * @param block
	 *            The index of the block being checked.
	 * @return The size of the block.
	 */
	public int blockSize(int block) throws IOException;
	
	/**
	 * DictionaryReader.close does not call this; it only drops its reference, so releasing the
	 * source stays with whoever supplied the store.
	 */
	public void release() throws IOException;
}

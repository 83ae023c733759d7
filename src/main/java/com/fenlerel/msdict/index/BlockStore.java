package com.fenlerel.msdict.index;

/**
 * A ReadableSource whose blocks can be loaded ahead of reading.
 */
public interface BlockStore extends ReadableSource {

	/**
	 * DictionaryReader.ensureBlock calls evict on a missing block only while this returns false,
	 * then checks isLoaded again.
	 */
	public boolean isReady();

	public boolean isClosed();

    /**
     * Load a block, calling the callback afterwards.
     *
     * @param page Block to be loaded.
     * @param callback Handler to be called after loading.
     */
    public void prefetch(int page, Runnable callback);

    /**
     * Check if block can be read.
     *
     * @param page
     * @return True if the block can be read.
     */
    public boolean isLoaded(int page);

	public void evict(int page);

}

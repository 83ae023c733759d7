/*
 * Reports a finished block load: the store, and either null or the failure.
 */
package com.fenlerel.msdict.index.storage;

import com.fenlerel.msdict.index.BlockStore;

public interface LoadCallback {
	public void onComplete(BlockStore source, Throwable exc);
}

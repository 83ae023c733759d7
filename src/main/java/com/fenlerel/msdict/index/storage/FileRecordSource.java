/*
 * Serves blocks from a local RecordFile, where every block counts as loaded, so readers go
 * straight to readBytes. isReady reports false and evict leads to prefetch, which throws, but a
 * reader only calls evict for a block that is not loaded.
 */
package com.fenlerel.msdict.index.storage;

import com.fenlerel.msdict.index.BlockStore;

import java.io.File;
import java.io.IOException;

public class FileRecordSource implements BlockStore {
	
	RecordFile recordFile;
	
	public FileRecordSource(File file) throws IOException {
		recordFile = new RecordFile(file);
	}
	
	@Override
	public boolean isClosed() {
		return true;
	}

	@Override
	public int blockSize(int rid) throws IOException {
		return recordFile.getRecordLength(rid);
	}

	@Override
	public void evict(int rid) {
		prefetch(rid, null);
	}

	@Override
	public boolean isLoaded(int rid) {
		return true;
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public void prefetch(int rid, Runnable completionCallback) {
		throw new RuntimeException("OPS");
	}

	@Override
	public int readBytes(int rid, int startOffset, byte[] buffer) throws IOException {
		return recordFile.readRecord(rid, startOffset, buffer);
	}

	@Override
	public void release() {	}

}

package com.fenlerel.msdict.index.storage;

import java.io.IOException;

/**
 * Local store of the records of a streamed dictionary (FileRecordCache on disk, MemoryRecordCache for one record).
 */
public interface RecordCache {
	int getCachedCount();

	int readRecord(int rid, int startOffset, byte[] buffer) throws IOException;

	void setRecordCount(int count) throws IOException;

	void writeRecord(int rid, byte[] data) throws IOException;

	void setTimestamp(String timestamp) throws IOException;

	int getRecordCount();

	boolean hasRecord(int rid);

	int getRecordSize(int rid);

	String getTimestamp();

	void clear();
}

/*
 * Keeps a single record in memory: each write replaces the previous record, and the backing array
 * only ever grows. Both counts are fixed at 1, and setRecordCount is ignored.
 */
package com.fenlerel.msdict.index.storage;

import java.io.EOFException;

public class MemoryRecordCache implements RecordCache {
	
	byte[] data = new byte[65535];
	int dataLength = 0;
	int recordId = -1;
	String timestamp = null;
	
	@Override
	public int getCachedCount() { 
		return 1;
	}

	@Override
	public synchronized int readRecord(int rid, int startOffset, byte[] buffer) throws EOFException {
		if (recordId != rid) {
			throw new EOFException();
		}
		if (startOffset >= dataLength) {
			throw new EOFException();
		}
		int count = dataLength - startOffset;
		if (count > buffer.length) {
			count = buffer.length;
		}
		System.arraycopy(data, startOffset, buffer, 0, count);
		return count;
	}
	
	@Override
	public void setRecordCount(int count) { }
	
	@Override
	public synchronized void writeRecord(int rid, byte[] buffer) {
		if (buffer.length > data.length) {
			data = new byte[buffer.length];
		}
		System.arraycopy(buffer, 0, data, 0, buffer.length);
		recordId = rid;
		dataLength = buffer.length;
	}
	
	@Override
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	
	@Override
	public int getRecordCount() { 
		return 1;
	}
	
	@Override
	public synchronized boolean hasRecord(int rid) { 
		return rid == recordId;
	}
	
	@Override
	public synchronized int getRecordSize(int rid) { 
		return dataLength;
	}
	
	@Override
	public String getTimestamp() { 
		return timestamp;
	}
	
	@Override
	public void clear() { 
		dataLength = 0;
		recordId = -1;
	}

}

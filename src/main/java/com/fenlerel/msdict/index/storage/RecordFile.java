/*
 * Parses a local record file's big-endian header and its chain of index blocks into a list of
 * record offsets, then reads record bytes on demand. Each record ends where the next one starts,
 * and the last ends at what available() reports on a freshly opened stream. Every read opens and
 * closes its own stream.
 */
package com.fenlerel.msdict.index.storage;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RecordFile {
	
	byte[] signature = new byte[32];
	int version, subVersion;
	long createdAt, updatedAt;
	long sizeLimit;
	long chunkStart, chunkSize;
	long footerOffset, footerSize;
	long indexStart, indexEnd;
	List<IndexEntry> entries = new ArrayList<IndexEntry>(100);
	File file;
	
	public RecordFile(File file) throws IOException {
		this.file = file;
		readHeader(openStream());
	}
	
	/**
	 * Big-endian unsigned 16-bit value: bytes 0x01 0x02 give 258.
	 */
	static int readShort(InputStream in) throws IOException {
  	  int b1 = in.read();
  	  if (b1 < 0) throw new EOFException();
  	  int b0 = in.read();
  	  if (b0 < 0) throw new EOFException();
  	  return (b1 << 8) | b0;
	}
	
	/**
	 * Accumulates in an int, so the long result is sign-extended: bytes FF FF FF FF give -1.
	 */
	static long readInt(InputStream in) throws IOException {
		int b = 0;
  	  for (int i = 0; i < 4; ++i) {
  		  b <<= 8;
  		  int b0 = in.read();
  		  if (b0 < 0) throw new EOFException();
  		  b |= b0;
  	  }
  	  return b;
	}

	/**
	 * Throws IllegalArgumentException when rid is past the last entry.
	 */
	int getRecordLength(int rid) throws IOException {
		if (rid >= entries.size()) {
			throw new IllegalArgumentException();
		}
		InputStream is = openStream();
		long limit = is.available();
		IndexEntry e = entries.get(rid);
		if (rid + 1 < entries.size()) {
			limit = entries.get(rid + 1).getOffset();
		}
		is.close();
		return (int)(limit - e.getOffset());
	}

	int readRecord(int rid, int startOffset, byte[] buffer) throws IOException {
		IndexEntry entry = entries.get(rid);
		long offset = entry.getOffset();
		offset += startOffset;
		InputStream is = openStream();
		is.skip(offset);
		int available = buffer.length;
		int len = getRecordLength(rid);
		// Clamps the read to the record's end: with length 100, startOffset 90 and a 1024-byte
		// buffer, it reads 10 bytes.
		if (startOffset + available > len) {
			available = len - startOffset;
		}
		int count = 0;
		while (available > count) {
			int n;
			n = is.read(buffer, count, available - count);
			if (n < 0) {
				break;
			}
			count += n;
		}
		is.close();
		return count;
	}

	InputStream openStream() throws FileNotFoundException {
		return new BufferedInputStream(new FileInputStream(file));
	}

protected void readHeader(InputStream is) throws IOException {
	// The mark at the file start lets each index block's length act as an absolute offset: the
	// loop resets to this mark and then skips that many bytes.
	is.mark(Integer.MAX_VALUE);
	is.read(signature);
	version = readShort(is);
	subVersion = readShort(is);
	createdAt = readInt(is);
	updatedAt = readInt(is);
	sizeLimit = readInt(is);
	chunkStart = readInt(is);
	chunkSize = readInt(is);
	footerOffset = readInt(is);
	footerSize = readInt(is);
	indexStart = readInt(is);
	indexEnd = readInt(is);
	
	for (;;) {
		long blockLen = readInt(is);

		int entryCount = readShort(is);

		// Each entry is a 4-byte offset, then a 2-byte value kept as flags, then 2 skipped bytes.
		for (int i = 0; i < entryCount; ++i) {
			long entryOffs = readInt(is);
			int entrySize = readShort(is);
			is.skip(2);
			entries.add(new IndexEntry(entrySize, entryOffs));
		}

		// A block length of 0 ends the chain, after that block's entries have been taken.
		if (blockLen == 0) {
			break;
		}
		is.reset();
		is.skip(blockLen);
	}
}

class IndexEntry {
	
	private long offset;
	private int flags;
	
	IndexEntry(int flags, long offset) {
		this.offset = offset;
		this.flags = flags;
	}

	long getOffset() {
		return offset;
	}
	
}

}

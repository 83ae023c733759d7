/*
 * Persists downloaded records as one file per record, REC_<rid>, inside a directory derived from
 * the dictionary id, plus a HEADER file holding the record count and timestamp. The constructor
 * reads HEADER, and each setter rewrites it whole, so memory and disk stay in step. The size of
 * the last record written or measured is kept in memory, so hasRecord and getRecordSize answer for
 * it without touching disk. Most methods synchronize on the instance; clear does not.
 */
package com.fenlerel.msdict.index.storage;

import android.util.Log;

import com.fenlerel.util.Assert;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileRecordCache implements RecordCache {
	
	/**
	 * Id of the record whose size is held in currentSize, or -1 when no size is held.
	 */
	int currentRecord = -1;
	int currentSize;
	
	/**
	 * recordCount stays -1 and timestamp stays null until a header is loaded or set.
	 */
	int recordCount = -1;
	String timestamp = null;
	
	File directory;
	public FileRecordCache(String dictId, String cacheDir) {
		directory = new File(cacheDir + toCacheDirName(dictId));
		loadHeader2();
	}
	
	/**
	 * Stops any running download first. Children are removed before their directory because
	 * File.delete fails on a non-empty directory, and failures are only logged.
	 */
	protected static void deleteRecursively(File fileOrDirectory) {
		WirelessRecordSource.cancelDownload();
	    if (fileOrDirectory.isDirectory()) {
	    	File[] files = fileOrDirectory.listFiles();
	    	if (files != null) {
		    	for (int i = 0; i < files.length; ++i) {
		    		deleteRecursively(files[i]);
		    	}
	    	}
	    }
	    if (!fileOrDirectory.delete()) {
	    	Log.d("MSDict", String.format("Can't delete '%s'", fileOrDirectory.getPath()));
	    }
	}
	
	public static String toCacheDirName(String dictId) {
		int idx = dictId.indexOf(":");
		if (idx >= 0) {
			idx++;
			while (dictId.charAt(idx) == '/') {
				idx++;
			}
			dictId = dictId.substring(idx);
		}
		dictId = dictId.replace('/', '.').replace('?', '.');
		return "/" + dictId + "/";
	}
	
	public static void deleteCache(String cacheDir) {
		File cacheDirFile = new File(cacheDir);
		if (cacheDirFile.exists()) {
			File renamedDir = new File(cacheDirFile.getPath() + ".old");
			// Renaming first frees the original path at once; if the rename fails, the directory
			// is deleted where it is.
			File deleteDir = cacheDirFile.renameTo(renamedDir) ? renamedDir : cacheDirFile;
			deleteRecursively(deleteDir);
		}
	}
	
	@Override
	public synchronized int getCachedCount() { 
		if (!directory.exists()) {
			return 0;
		}
		FilenameFilter f = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith("REC_");
			}
			
		};
		return directory.list(f).length;
	}
	
	@Override
	public synchronized int readRecord(int rid, int startOffset, byte[] buffer) throws IOException {
		File dataFile = new File(directory, recordFileName(rid));
		
		InputStream recordStream = new FileInputStream(dataFile);
		try {
			recordStream.skip(startOffset);
			return recordStream.read(buffer);
		} finally {
			recordStream.close();
		}
	}
	
	@Override
	public synchronized void setRecordCount(int count) throws IOException {
		recordCount = count;
		flushHeader2();
	}
	
	@Override
	public synchronized void writeRecord(int rid, byte[] data) throws IOException {
		directory.mkdirs();
		File dataFile = new File(directory, recordFileName(rid));
		dataFile.createNewFile();
		OutputStream recordStream = new FileOutputStream(dataFile);
		try {
			recordStream.write(data);
			currentRecord = rid;
			currentSize = data.length;
		} finally {
			recordStream.close();
		}
	}
	
	@Override
	public synchronized void setTimestamp(String timestamp) throws IOException {
		this.timestamp = timestamp;
		flushHeader2();
	}
	
	@Override
	public synchronized int getRecordCount() {
		return recordCount;
	}
	
	@Override
	public synchronized boolean hasRecord(int rid) { 
		if (rid == currentRecord) {
			return true;
		}
		File dataFile = new File(directory, recordFileName(rid));
		return dataFile.exists();
	}
	
	@Override
	public synchronized int getRecordSize(int rid) {
		if (rid == currentRecord) {
			return currentSize;
		}
		// currentRecord is cleared before measuring, so it never names a size that is not yet
		// stored. A missing file measures 0.
		currentRecord = -1;
		File dataFile = new File(directory, recordFileName(rid));
		currentSize = (int) dataFile.length();
		currentRecord = rid;
		return currentSize;
	}
	
	@Override
	public synchronized String getTimestamp() { 
		return timestamp;
	}
	
	String recordFileName(int rid) {
		return "REC_" + Integer.toString(rid);
	}
	
	@Override
	public void clear() { 
		deleteRecursively(directory);
		currentRecord = -1;
		recordCount = -1;
		timestamp = null;
	}
	
	int headerExtra;
	
	/**
	 * Writes the header big-endian through DataOutputStream: int 1, int recordCount, a boolean for
	 * whether a timestamp is present, the UTF timestamp when present, then int headerExtra.
	 */
	void flushHeader2() throws IOException {
		Assert.log("[FileSystemCache] ", "flushHeader()");
		directory.mkdirs();
		File headerFile = new File(directory, "HEADER");
		if (!headerFile.exists()) {
			headerFile.createNewFile();
		}
		OutputStream headerStream = new FileOutputStream(headerFile);
		try {
			DataOutputStream out = new DataOutputStream(headerStream);
			try {
				out.writeInt(1);
				out.writeInt(recordCount);
				if (timestamp == null) {
					out.writeBoolean(false);
				} else {
					out.writeBoolean(true);
					out.writeUTF(timestamp);
				}
				out.writeInt(headerExtra);
			} finally {
				out.close();
			}
		} finally {
			headerStream.close();
		}
	}

	/**
	 * Fields are assigned as they are read, so a header cut short keeps the values read before the
	 * failure and the earlier values for the rest.
	 */
	synchronized void loadHeader2() {
		try {
			Assert.log("[FileSystemCache] ", "loadHeader()");
			InputStream headerStream = new FileInputStream(new File(directory, "HEADER"));
			try {
				DataInputStream in = new DataInputStream(headerStream);
				try {
					int version = in.readInt();
					recordCount = in.readInt();
					timestamp = null;
					if (in.readBoolean()) {
						timestamp = in.readUTF();
					}
					headerExtra = in.readInt();
				} finally {
					in.close();
				}
			} finally {
				headerStream.close();
			}
		} catch (IOException e) {
			// missing or unreadable header: keep the defaults
		}
	}

}

/*
 * Supplies blocks that are downloaded on demand from a server into a RecordCache, using an
 * in-memory cache when none is given. prefetch starts one background thread, shared across all
 * instances through the static lock and downloadThread. That thread fetches the record count when
 * nothing is cached yet, downloads the record, checks its timestamp against the cache's and stores
 * it. onDownloadFinished then clears downloadThread and tells the listener; a completion callback
 * runs only after a success.
 */
package com.fenlerel.msdict.index.storage;

import android.util.Log;

import com.fenlerel.msdict.index.BlockStore;
import com.fenlerel.msdict.index.DictionaryException;
import com.fenlerel.util.Assert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WirelessRecordSource implements BlockStore {

	public static class DownloadException extends IOException {
		public DownloadException(String failureMessage) {
			super(failureMessage);
		}
	}

	static Object lock = new Object();
	static Thread downloadThread = null;

	@Override
	public boolean isClosed() {
		synchronized (lock) {
			return cache.getCachedCount() == cache.getRecordCount();
		}
	}

	@Override
	public int blockSize(int rid) {
		synchronized (lock) {
			Assert.assertTrue(cache.hasRecord(rid));
			return cache.getRecordSize(rid);
		}
	}

	@Override
	public void evict(int rid) {
		prefetch(rid, null);
	}

	@Override
	public boolean isLoaded(int rid) {
		synchronized (lock) {
			return cache.hasRecord(rid);
		}
	}

	@Override
	public boolean isReady() {
		synchronized (lock) {
			return downloadThread != null;
		}
	}

	@Override
	public void prefetch(int rid, Runnable completionCallback) {
		// Does nothing while any download is running, so a request made at that moment is dropped.
		synchronized (lock) {
			if (downloadThread != null) {
				return;
			}
			DownloadTask r = new DownloadTask(rid);
			if (completionCallback != null) {
				r.setCompletionCallback(completionCallback);
			}
			downloadThread = new Thread(r);
			downloadThread.setPriority(Thread.MIN_PRIORITY);
			downloadThread.start();
		}
	}

	@Override
	public int readBytes(int rid, int startOffset, byte[] buffer)
			throws IOException {
		synchronized (lock) {
			Assert.log("[WirelessDictionaryDB] ", "Reading record #" + rid + ".");
			Assert.assertTrue(cache.hasRecord(rid));
			int count = cache.readRecord(rid, startOffset, buffer);
			Assert.log("[WirelessDictionaryDB] ", "Record #" + rid + " is read with length " + count + ".");
			return count;
		}
	}

	@Override
	public void release() {
		// Only marks the source: a running download continues, but its outcome is then reported to
		// the listener as null.
		synchronized(lock) {
			cancelled = true;
		}
	}
	
	boolean cancelled = false;

	LoadCallback listener;

	// Store cache and loader
	private RecordCache cache = null;
	private RecordHttpLoader loader = null;
	
	class DownloadTask implements Runnable {
		private Runnable completionCallback;

		public void onDownloadRecord() throws DictionaryException,
		IOException {
			int cachedCount;
			synchronized (WirelessRecordSource.this) {
				cachedCount = cache.getCachedCount();
			}
			if (cachedCount == 0) {
				int recordCount = 0;
				try {
					recordCount = loader.fetchHeader();
				} catch (IOException e1) {
					e1.printStackTrace();
					throw new DownloadException("Cannot get record count from server.");
				}
				synchronized (WirelessRecordSource.lock) {
					cache.setRecordCount(recordCount);
				}
			}
			
			ByteArrayOutputStream outputRecordStream = new ByteArrayOutputStream(65535);
			byte[] recordData = null;
			try {
				loader.loadRecord(recordIndex, outputRecordStream);
				recordData = outputRecordStream.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
				throw new DownloadException("Cannot load record from server.");
			} finally {
				outputRecordStream.close();
			}
			
			String timestamp = loader.getTimestamp();
			synchronized (WirelessRecordSource.lock) {
				String cacheTimestamp = cache.getTimestamp();
				// The first timestamp seen is adopted. A later mismatch clears the cache and fails
				// with a DictionaryException carrying the base URL.
				if (cacheTimestamp == null) {
					cache.setTimestamp(timestamp);
				} 
				else {
					if (timestamp.compareTo(cacheTimestamp) != 0) {
						cache.clear();
						throw new DictionaryException(loader.getBaseUrl());
					}
				}
				cache.writeRecord(recordIndex, recordData);
			}
		}

		int recordIndex;

		public DownloadTask(int recordIndex) {
			this.recordIndex = recordIndex;
		}

		private void setCompletionCallback(Runnable r) {
			this.completionCallback = r;
		}

		@Override
		public void run() {
			try {
				onDownloadRecord();
				onDownloadFinished(null);
				if (this.completionCallback != null) {
					this.completionCallback.run();
				}
			} catch (Exception e) {
				onDownloadFinished(e);
			}
		}
	}

	public WirelessRecordSource(String indexUrl, RecordCache cache, LoadCallback listener) {
		this.loader = new RecordHttpLoader(indexUrl);
		this.listener = listener;
		this.cache = cache;
		if (this.cache == null) {
			this.cache = new MemoryRecordCache();
		}
	}
	
	public static void cancelDownload() {
		Thread workerThread;
		// Interrupts under the lock but joins outside it, since the worker needs the lock in
		// onDownloadFinished and could not finish otherwise.
		synchronized (lock) {
			workerThread = downloadThread;
			if (downloadThread != null) {
				downloadThread.interrupt();
			}
		}
		if (workerThread != null) {
			try {
				workerThread.join();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}

	void onDownloadFinished(Throwable status) {
		// The listener runs while the lock is held.
		synchronized (lock) {
			downloadThread = null;
			if (status != null) {
				Log.d("[WirelessDictionaryDB] ", "Download failed: " + status);
			}
			if (cancelled) {
				status = null;
			}
			listener.onComplete(this, status);
		}
	}


}

/*
 * Downloads dictionary data over HTTP. fetchHeader asks baseUrl plus "&header" for the record
 * count, and loadRecord copies baseUrl plus "&record=" and the id into a stream. Redirects are
 * followed by hand, and a redirect target rewrites baseUrl so later requests go there directly.
 * Each record response also sets the timestamp read back by getTimestamp.
 */
package com.fenlerel.msdict.index.storage;

import com.fenlerel.util.Assert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class RecordHttpLoader {

	protected String baseUrl;
	protected String timestamp = null;
	protected int totalLength;
	
	public RecordHttpLoader(String indexUrl) { baseUrl = indexUrl; }

	private int fetchRecordCount(String indexUrl) throws IOException {
		Assert.log("[RecordHttpLoader] ", "Loading Record count:" + indexUrl);

		URL url = new URL(indexUrl);
		URLConnection openConnection = url.openConnection();
		openConnection.connect();
		
		String contentType = openConnection.getContentType();
		// The response must carry exactly this content type and a record count above 0; a missing
		// total length gives 0.
		if (contentType == null || !contentType.equals("aplication/x-msdict-header")) {
			throw new IOException("Invalid server response.");
		}
		
		int recordCount = openConnection.getHeaderFieldInt("X-MSDict-Record-Count", -1);
		if (recordCount <= 0) {
			throw new IOException("Invalid server response.");
		}

		totalLength = openConnection.getHeaderFieldInt("X-MSDict-Total-Length", 0);
		
		Assert.log("[RecordHttpLoader] ", "Record count loaded successfully:" + indexUrl + 
												", RecordCount: " + recordCount + ".");
		return recordCount;
	}

	private void fetchRecord(int rid, OutputStream outputRecordStream) throws IOException {
		Assert.log("[RecordHttpLoader] ", "Loading record from: " + baseUrl + "&record=" + rid);
		HttpURLConnection openConnection = null;
		try {
			while (true) {
				URL url = new URL(baseUrl + "&record=" + rid);
				openConnection = (HttpURLConnection)url.openConnection();
				// Redirects are handled in the loop so that Location can be inspected. Any status
				// outside 300 to 399 ends the loop, and a Location containing "&record=" has its
				// prefix stored as the new baseUrl before the request is retried.
				openConnection.setInstanceFollowRedirects(false);
				openConnection.connect();
				
				int responseCode = openConnection.getResponseCode();
				if (responseCode < 300 || responseCode >= 400) {
					break;
				}
				
				String location = openConnection.getHeaderField("Location");
				int delim = location.indexOf("&record=");
				if (delim >= 0) {
					baseUrl = location.substring(0, delim);
				}

				openConnection.disconnect();
			}
			
			timestamp = openConnection.getHeaderField("X-MSDict-Timestamp");
			// A missing timestamp header becomes "n/a", so getTimestamp is non-null after any
			// record response gets this far.
			if (timestamp == null) {
				timestamp = "n/a"; 
			}

			String contentType = openConnection.getContentType();
			if (contentType == null || !contentType.equals("aplication/x-msdict-record")) {
				throw new IOException("Cannot load content-type from server or content-type wrong.");
			}
			
			InputStream inputRecordStream = openConnection.getInputStream();
			copyStream(inputRecordStream, outputRecordStream);
			
			Assert.log("[RecordHttpLoader] ", "Record loaded successfully:" + baseUrl + "&record=" + rid);
		} finally {
			if (openConnection != null) {
				openConnection.disconnect();
			}
		}
	}
	
	public String getTimestamp() {
		return timestamp;
	}
	
	public void loadRecord(int rid, OutputStream outputRecordStream) throws IOException {
		fetchRecord(rid, outputRecordStream);
	}
	
    void copyStream (InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[(1 << 16) - 1];
        // n starts at 0, so the first pass only reads; copying stops when read returns -1, using a
        // 65535-byte buffer.
        for (int n = 0; n != -1; n = is.read(buf)) {
        		if (n > 0) {
        			os.write(buf, 0, n);
        		}
        }
    }
    
    public String getBaseUrl() {
		return baseUrl;
    	
    }
    
	public int fetchHeader() throws IOException {
		return fetchRecordCount(baseUrl + "&header");
	}
	
}

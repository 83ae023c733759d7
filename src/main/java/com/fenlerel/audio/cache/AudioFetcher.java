package com.fenlerel.audio.cache;

import com.fenlerel.f.dictionary.Connection;
import com.fenlerel.f.dictionary.DataFile;
import com.fenlerel.f.dictionary.StorageException;
import com.fenlerel.f.dictionary.WordIndex;
import com.fenlerel.msdict.engine.DictLoadException;
import com.fenlerel.msdict.viewer.config.DictEngineBase;
import com.fenlerel.util.Assert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the per-word search index, building it from the file store or downloading its two parts on
 * a background thread.
 */
public class AudioFetcher {
	protected SearchResultIndex  index;
	protected Thread             worker;
	protected DictEngineBase     dictionary;
	protected String             word;
	protected UrlBuilder         urlBuilder;
	protected boolean            busy = false;
	
	/**
	 * Returns 1 while a download runs or after busy was set, 2 before any index exists, otherwise
	 * the index result.
	 */
	public int lookup(String s){
		if(isWorking() || busy)
			return 1;
		else if(index == null)
			return 2;
		else
			return index.lookup(s);
	}
	
	/**
	 * Reads the stream to its end in 4096-byte chunks, then closes it. An empty stream yields an
	 * empty buffer.
	 */
	ByteArrayOutputStream readAll(InputStream inputstream) throws IOException{
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();		
		byte abyte0[] = new byte[4096];
		int i = 0;
		do{
			if(i == -1)
				break;
			i = inputstream.read(abyte0);
			if(i != -1)
				bytearrayoutputstream.write(abyte0, 0, i);
		} while(true);
		
		inputstream.close();
		return bytearrayoutputstream;
	}

	/**
	 * Only one download runs per fetcher: worker must be null here, and onComplete clears it
	 * again.
	 */
	void fetchAsync(UrlBuilder ub, final DataFile dfi3){
		Assert.assertTrue(worker == null);
		class IndexDownloadTask
		implements Runnable
		{
			@Override
			public void run() {				
				String s = urlBuilder1.strcmpUrl();
				byte abyte0[] = null;
				InputStream inputstream = null;
				try{
					Connection connection = dictionary1.getConnectionFactory().openConnection();
					connection.connect(s);
					ContentType contenttype = new ContentType(connection.getContentType());
					if(contenttype.isMissing()){
						onComplete(null, null, new StorageException(4));
						return;
					}
					if(contenttype.isStrcmpData()){
						inputstream = connection.openStream();
						byte abyte3[] = new byte[1024];
						int i1 = 0;
						ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
						// stored sort data starts with the "SORTRSCS" header
						byte abyte4[] = new byte[8];
						abyte4[0] = 83;
						abyte4[1] = 79;
						abyte4[2] = 82;
						abyte4[3] = 84;
						abyte4[4] = 82;
						abyte4[5] = 83;
						abyte4[6] = 67;
						abyte4[7] = 83;
						bytearrayoutputstream.write(abyte4);
						do{
							if(i1 == -1)
								break;
							i1 = inputstream.read(abyte3);
							if(i1 != -1)
								bytearrayoutputstream.write(abyte3, 0, i1);
						} while(true);
						abyte0 = bytearrayoutputstream.toByteArray();
						// Holds only if the body did not itself begin with the same eight header
						// bytes, so the header is never stored twice.
						Assert.assertTrue(abyte0.length < 16 || "SORTRSCS".compareTo(new String(abyte0, 8, 8)) != 0);
						// The sort data is written before the audio list is requested. For any
						// other content type nothing is written and abyte0 stays null.
						dataFile.write(abyte0);
					}
					connection.disconnect();
				}catch(IOException ioexception1){
					onComplete(null, null, ioexception1);
					return;
				}
				// Second request. Any failure below is collected in storageexception and reported
				// once through onComplete.
				String s2 = urlBuilder1.audioListUrl();
				ByteArrayOutputStream bytearrayoutputstream1 = null;
				StorageException storageexception = null;
				try{
					Connection connection1 = dictionary1.getConnectionFactory().openConnection();
					connection1.connect(s2);
					// busy stays true unless the audio list body is read, so a plain-text,
					// empty-list or failed reply leaves lookup returning 1.
					busy = true;
					ContentType contenttype1 = new ContentType(connection1.getContentType());
					if(contenttype1.isMissing()){
						throw new StorageException(4);
					}else{
						// readBody always throws, carrying the body text as a StorageException.
						if(contenttype1.isPlainText())
							contenttype1.readBody(connection1);
						else if(contenttype1.isAudioList()){
							inputstream = connection1.openStream();
							bytearrayoutputstream1 = readAll(inputstream);
							busy = false;
						}else if(contenttype1.isEmptyList())
							dictionary1.getFileStore().deleteIndex(word);
						else{
							throw new StorageException(5);
						}
						connection1.disconnect();
					}
				}catch(IOException ioexception){
					storageexception = new StorageException(7, ioexception.getMessage());
				}catch(StorageException storageexception4){
					storageexception = storageexception4;
				}finally{
					if(inputstream != null && !isWorking())
						try{
							inputstream.close();
						}catch(IOException ioexception4){
							storageexception = new StorageException(7, ioexception4.getMessage());
						}
				}
				// The list is passed on only when it was read. Otherwise any error, or null, goes
				// through onComplete without data.
				if(bytearrayoutputstream1 != null)
					onComplete(new ByteArrayInputStream(bytearrayoutputstream1.toByteArray()), abyte0, storageexception);
				else
					onComplete(null, null, storageexception);
				return;
			}
			
			private DictEngineBase dictionary1;
			private UrlBuilder      urlBuilder1;
			private DataFile        dataFile;

			IndexDownloadTask(DictEngineBase g1, UrlBuilder ub, DataFile dfi1){
				dictionary1 = g1;
				urlBuilder1 = ub;
				dataFile    = dfi1;
			}
		};

		Runnable runnable = new IndexDownloadTask(this.dictionary, ub, dfi3);
		worker = new Thread(runnable);
		// Thread.MIN_PRIORITY, so the download yields to other threads.
		worker.setPriority(1);
		worker.start();
		return;
	}

	/**
	 * With a stored index, builds the search index at once, or marks the fetcher busy when the
	 * stored index is empty. Without one, deletes the data file and downloads both parts. Errors
	 * go to g1.reportError instead of being thrown.
	 */
	protected void loadIndex(DictEngineBase g1, UrlBuilder urlbuilder, String s) {
		try{
			WordIndex dfw1 = null;
			try{
				 // A failing openIndex counts as no stored index and leads to the download.
				 dfw1 = g1.getFileStore().openIndex(s);
			}catch(IOException ioexception){
				
			}
			DataFile dfi1 = g1.getFileStore().openDataFile(s);
		    if(dfw1 != null){
				if(dfw1.isEmpty())
					busy = true;
				else{
					byte abyte1[] = dfi1.read();
					index = new SearchResultIndex(dfw1, abyte1);
				}
			}else{
				// These fields must be set before fetchAsync, because the worker and onComplete
				// read them.
				dictionary = g1;
				urlBuilder = urlbuilder;
				word = s;
				dfi1.delete();
				fetchAsync(urlbuilder, dfi1);
			}
		}catch(IOException ioexception1){
			g1.reportError(ioexception1);
		}catch(StorageException storageexception){
			g1.reportError(storageexception);
		}catch(DictLoadException dictloadexception){
			g1.reportError(dictloadexception);
		}
		return;
	}
	
	public void load(DictEngineBase g1, String s){
		UrlBuilder legacyurlbuilder = new LegacyUrlBuilder(s);
		loadIndex(g1, legacyurlbuilder, s);
	}
	
	/**
	 * s5 becomes the language id, s1 to s4 the publisher, product, site and bundle ids, and i1 the
	 * version.
	 */
	public void loadProduct(DictEngineBase g1, String s, short s1, short s2, short s3, short s4, int i1, String s5){
		ProductUrlBuilder producturlbuilder = new ProductUrlBuilder(s, s5, s1, s2, s3, s4, i1);
		loadIndex(g1, producturlbuilder, s);
	}

	/**
	 * Runs on the worker thread. Clears worker first so lookup stops returning 1 for the download.
	 * A failure while building the index replaces the throwable. reportError is called even when
	 * throwable is null.
	 */
	void onComplete(InputStream inputstream, byte abyte0[], Throwable throwable){
		worker = null;
		if(inputstream != null && throwable == null){
			try{
				WordIndex dfw1 = dictionary.getFileStore().createIndex(word, inputstream);
				index = new SearchResultIndex(dfw1, abyte0);
			}catch(IOException ioexception){
				throwable = ioexception;
			}catch(StorageException storageexception){
				throwable = storageexception;
			}catch(DictLoadException dictloadexception){
				throwable = dictloadexception;
			}
		}
		if(dictionary != null)
			dictionary.reportError(throwable);
	}
	
	boolean isWorking(){
		return worker != null;
	}	
}

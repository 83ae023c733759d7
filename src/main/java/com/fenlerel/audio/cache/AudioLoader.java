/*
 * Plays a word's audio from a local WAV cache, or downloads it on a background thread and streams
 * it into the Recorder when it is not cached. The constructors pick a URL builder and ask the file
 * store to create the word's WAV directory; setRecorder must be called before load. The static
 * volatile loading flag keeps to one download at a time across all instances: load spins while it
 * is set, sets it before starting a download, and the worker clears it before reporting through
 * onError. A null throwable passed to reportFailure signals completion without error.
 */
package com.fenlerel.audio.cache;

import com.fenlerel.f.dictionary.Connection;
import com.fenlerel.f.dictionary.Recorder;
import com.fenlerel.f.dictionary.StorageException;
import com.fenlerel.f.dictionary.WordLoader;
import com.fenlerel.msdict.viewer.config.DictEngineBase;

import java.io.IOException;
import java.io.InputStream;

public class AudioLoader implements WordLoader {
	protected Recorder      listener = null;
	protected Thread        worker;
	/**
	 * The same string is used as the URL builder's base URL and as the key for the WAV directory
	 * and path.
	 */
	protected String        word;
	protected DictEngineBase dictionary;
	protected UrlBuilder    urlBuilder;
	
	/**
	 * Static, so one download in any instance blocks load in every other instance.
	 */
	protected volatile static boolean loading;
	
	public static AudioLoader create(DictEngineBase g1, String s, short s1, short s2, short s3, short s4, int i1, String s5){
		AudioLoader audioloader = new AudioLoader(g1, s, s1, s2, s3, s4, i1, s5);
		return audioloader;
	}
	
	/**
	 * Runs from both constructors, so the directory exists before any load.
	 */
	private void markRequested(){
		dictionary.getFileStore().createWavDir(word);
	}
	
	public AudioLoader(DictEngineBase g1, String s){
		dictionary = g1;
		word = s;
		urlBuilder = new LegacyUrlBuilder(s);
		this.markRequested();
	}
	
	public AudioLoader(DictEngineBase g1, String s, short s1, short s2, short s3, short s4, int i1, String s5){
		dictionary = g1;
		word = s;
		urlBuilder = new ProductUrlBuilder(s, s5, s1, s2, s3, s4, i1);
		this.markRequested();
	}
	
	public static AudioLoader ofWord(DictEngineBase g1, String s){
		AudioLoader audioloader = new AudioLoader(g1, s);
		return audioloader;
	}
	
	@Override
	public void setRecorder(Recorder recorder){
		listener = recorder;
	}

	/**
	 * Returns at once; loading stays set until the worker thread finishes. The word argument is
	 * the full .wav path built by load.
	 */
	void download(final Connection conn, final String url, final String word){
		class DownloadTask
		implements Runnable
		{	
			@Override
			public void run(){
				InputStream inputstream = null;
				try{
					conn.connect(url);
					ContentType contenttype = new ContentType(conn.getContentType());
					// A missing header and any type other than WAV or plain text fail with code 4;
					// readBody always throws, so only WAV reaches the copy loop.
					if(contenttype.isMissing()){
						throw new StorageException(4);
					}else{
						if(!contenttype.isWav())
							if(contenttype.isPlainText()){
								contenttype.readBody(conn);
							}else{
								throw new StorageException(4);
							}
						inputstream = conn.openStream();
						byte abyte0[] = new byte[4096];
						// The recorder is opened on the target path, fed 4096-byte chunks until
						// read returns -1, then reopened.
						listener.open(word);
						int i1 = 0;
						while(i1 != -1){
							i1 = inputstream.read(abyte0);
							if(i1 != -1)
								listener.write(abyte0, i1);
						}

						listener.reopen();
					}
				}catch(IOException ioexception) {
					StorageException storageexception3;
					// Any failure while closing or disconnecting replaces the reported exception
					// with a new code 3 exception carrying the latest message.
					storageexception3 = new StorageException(3, ioexception.getMessage());
					if(inputstream != null) {
						try{
							try{
								inputstream.close();
							}catch(IOException ioexception1){
								storageexception3 = new StorageException(3, ioexception1.getMessage());
							}
							try{
								conn.disconnect();
							}catch(IOException ioexception2){
								storageexception3 = new StorageException(3, ioexception2.getMessage());
							}
						}catch(Exception exception){
							storageexception3 = new StorageException(3, exception.getMessage());
						}
					}
					loading = false;
					onError(storageexception3);
					return;
				}catch(StorageException storageexception){
					if(inputstream != null){
						try{
							try{
								inputstream.close();
							}catch(IOException ioexception3){
								storageexception = new StorageException(3, ioexception3.getMessage());
							}
							try{
								conn.disconnect();
							}catch(IOException ioexception4){
								if(storageexception != null)
									storageexception = new StorageException(3, ioexception4.getMessage());
							}
						}catch(Exception exception){
							if(storageexception != null)
								storageexception = new StorageException(3, exception.getMessage());
						}
					}
					loading = false;
					onError(storageexception);
					return;
				}catch(RuntimeException | Error throwable){
					if(inputstream != null){
						// cleanup failures are ignored here
						try{
							try{
								inputstream.close();
							}catch(IOException ioexception5){}
							try{
								conn.disconnect();
							}catch(IOException ioexception6){}
						}catch(Exception exception){}
					}
					loading = false;
					onError(null);
					throw throwable;
				}
				if(inputstream != null){
					// cleanup failures are ignored here
					try{
						try{
							inputstream.close();
						}catch(IOException ioexception7){}
						try{
							conn.disconnect();
						}catch(IOException ioexception8){}
					}catch(Exception exception){}
				}
				loading = false;
				onError(null);
				return;
			}
			
			DownloadTask(){			
			}			
		};

		Runnable runnable = new DownloadTask();
		worker = new Thread(runnable);
		// 10 is Thread.MAX_PRIORITY.
		worker.setPriority(10);
		worker.start();
		return;
	}
	
	@Override
	public void load(DictEngineBase g1, String s) throws StorageException{
		dictionary = g1;
		if(listener == null)
			throw new StorageException(1);
		// The file path is getWavPath(word) + s + ".wav"; for entry "hello" that is the WAV path
		// followed by "hello.wav".
		String s1 = (new StringBuilder()).append(dictionary.getFileStore().getWavPath(word)).append(s).toString();
		String s2 = (new StringBuilder()).append(s1).append(".wav").toString();
		// wait until a running download has finished
		while(AudioLoader.loading){
		}
		boolean flag = dictionary.getFileStore().exists2(s2);
		if(flag){
			listener.playFile(s2);
			if(g1 != null)
				g1.reportFailure((Throwable)null);
		}else{
			// Set before the download starts so a concurrent load waits instead of fetching the
			// same file.
			AudioLoader.loading = true;
			try{
				// With "=wav&" the URL ends in "&outFmt=wav&wordId=" followed by the encoded
				// entry.
				String s3 = urlBuilder.playUrl("=wav&", s);
				download(g1.getConnectionFactory().openConnection(), s3, s2);
			}catch(Throwable throwable){
				// Cleared here when building the URL or opening the connection throws, since no
				// worker exists to clear it and later loads would spin forever.
				AudioLoader.loading = false;
				throw throwable;
			}
		}
	}

	/**
	 * Drops the worker reference and forwards the result to the dictionary.
	 */
	void onError(Throwable throwable){
		worker = null;
		if(dictionary != null)
			dictionary.reportFailure(throwable);
	}
}

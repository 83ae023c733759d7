/*
 * Holds a response's content-type header and classifies it by case-insensitive exact comparison; a
 * null header makes every predicate except isMissing false. readBody reads a text body to the end
 * and always ends in a StorageException: code 8 carrying the text, or code 4 on an I/O failure.
 */
package com.fenlerel.audio.cache;

import com.fenlerel.f.dictionary.Connection;
import com.fenlerel.f.dictionary.StorageException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ContentType {
	private String contentType;
	
	public ContentType(String contentType1){
		contentType = contentType1;
	}

	public void readBody(Connection conn) throws StorageException {		
		InputStream inputstream = null;
		try{
			inputstream = conn.openStream();
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(128);
			byte abyte0[] = new byte[128];
			int i = 0;
			// Reads 128-byte chunks until read returns -1.
			do{
				if(i == -1)
					break;
				i = inputstream.read(abyte0);
				if(i == -1)
					continue;
				bytearrayoutputstream.write(abyte0, 0, i);
			} while(true);
			
			// ByteArrayOutputStream.toString decodes with the platform default charset.
			String s = bytearrayoutputstream.toString();
			throw new StorageException(8, s);
			
		}catch(IOException ioexception){
			throw new StorageException(4, ioexception.getMessage());
			
		}finally{
			if(inputstream != null){
				try{
					inputstream.close();
				}catch(IOException ioexception1){
					throw new StorageException(4, ioexception1.getMessage());
				}
			}
		}
	}

	public boolean isMissing(){
		return contentType == null;
	}
	
	public boolean isWav(){
		return contentType != null && contentType.equalsIgnoreCase("audio/x-wav");
	}
	
	public boolean isAudioList(){
		return contentType != null && contentType.equalsIgnoreCase("aplication/x-msdict-audiolist");
	}
	
	public boolean isEmptyList(){
		return contentType != null && contentType.equalsIgnoreCase("aplication/x-msdict-emptylist");
	}
	
	public boolean isStrcmpData(){
		return contentType != null && contentType.equalsIgnoreCase("aplication/x-msdict-strcmpdata");
	}
	
	public boolean isPlainText(){
		return contentType != null && contentType.equalsIgnoreCase("text/plain");
	}
}

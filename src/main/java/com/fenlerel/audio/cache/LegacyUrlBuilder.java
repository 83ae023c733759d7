/*
 * Builds service URLs from one base URL: the list and strcmp URLs replace its "playN?" segment,
 * and the play URL appends the output format and the encoded word.
 */
package com.fenlerel.audio.cache;

import com.fenlerel.msdict.locate.DictLocationWriter;

public class LegacyUrlBuilder implements UrlBuilder {
	protected String baseUrl;
	
	public LegacyUrlBuilder(String url){
		baseUrl = url;
	}
	
	/**
	 * Literal replacement of every occurrence, left to right, without rescanning inserted text;
	 * "a/playN?x" becomes "a/audiolistN?x", and a string without the pattern comes back unchanged.
	 */
	private String replaceAll(String s, String s1, String s2){
		StringBuffer stringbuffer = new StringBuffer();
		int i = s.indexOf(s1);
		int j = s1.length();
		int k = 0;
		for(; i != -1; i = s.indexOf(s1, k)){
			String s3 = s.substring(k, i);
			stringbuffer.append(s3);
			stringbuffer.append(s2);
			k = i + j;
		}

		int l = s.length();
		String s4 = s.substring(k, l);
		stringbuffer.append(s4);
		String s5 = stringbuffer.toString();
		return s5;
	}

	@Override
	public String audioListUrl() {
		return replaceAll(baseUrl, "playN?", "audiolistN?");
	}

	@Override
	public String playUrl(String audioFormat, String word) {
		StringBuffer stringbuffer = new StringBuffer();
		// Each char is appended through DictLocationWriter.appendUtf8 before it goes into the
		// query.
		for(int i = 0; i < word.length(); i++)
			DictLocationWriter.appendUtf8(word.charAt(i), stringbuffer);
			
		// With format "=wav&" the result is base + "&outFmt=wav&wordId=" + the encoded word.
		return (new StringBuilder()).append(baseUrl).append("&outFmt").append(audioFormat).append("wordId=").append(stringbuffer.toString()).toString();
	}

	@Override
	public String strcmpUrl() {
		return replaceAll(baseUrl, "playN?", "strcmpN?");
	}

}

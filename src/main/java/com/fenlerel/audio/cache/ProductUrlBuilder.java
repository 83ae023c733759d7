/*
 * Builds service URLs by appending an endpoint name and a fixed query of publisher, product, site,
 * bundle, version and language ids to a base URL. The shorts and the int are appended as decimal
 * text. Play URLs extend that query with the output format and the word, appended char by char
 * through DictLocationWriter.appendUtf8.
 */
package com.fenlerel.audio.cache;

import com.fenlerel.msdict.locate.DictLocationWriter;

public class ProductUrlBuilder implements UrlBuilder {
	protected String baseUrl;
	protected String languageId;
	protected short publisherId;
	protected short productId;
	protected short siteId;
	protected short bundleId;
	protected int   version;
	
	/**
	 * AudioLoader passes its word string as url, its last String as languageId, then the four
	 * shorts and the int in this order.
	 */
	public ProductUrlBuilder(String url, String languageId1, short publisherId1, short productId1, short siteId1, short bundleId1, int version1){
		baseUrl = url;
		languageId = languageId1;
		publisherId = publisherId1;
		productId = productId1;
		siteId = siteId1;
		bundleId = bundleId1;		
		version = version1;
	}

	@Override
	public String audioListUrl() {
		return (new StringBuilder()).append(baseUrl).append("audiolist?publisherId=").append(publisherId).append("&productId=").append(productId).append("&siteId=").append(siteId).append("&bundleId=")
			    .append(bundleId).append("&version=").append(version).append("&languageId=").append(languageId).toString();
	}

	@Override
	public String playUrl(String audioFormat, String word) {
		StringBuffer stringbuffer = new StringBuffer();
		for(int i = 0; i < word.length(); i++)
			DictLocationWriter.appendUtf8(word.charAt(i), stringbuffer);
			
		// With base B, language L and format "=wav&" the URL is B +
		// "play?publisherId=…&languageId=L&outFmt=wav&wordId=" + the encoded word.
		return (new StringBuilder()).append(baseUrl).append("play?publisherId=").append(publisherId).append("&productId=").append(productId).append("&siteId=").append(siteId).append("&bundleId=")
			    .append(bundleId).append("&version=").append(version).append("&languageId=").append(languageId).append("&outFmt").append(audioFormat).append("wordId=").append(stringbuffer.toString()).toString();
	}

	@Override
	public String strcmpUrl() {
		return (new StringBuilder()).append(baseUrl).append("strcmp?publisherId=").append(publisherId).append("&productId=").append(productId).append("&siteId=").append(siteId).append("&bundleId=")
			    .append(bundleId).append("&version=").append(version).append("&languageId=").append(languageId).toString();
	}

}

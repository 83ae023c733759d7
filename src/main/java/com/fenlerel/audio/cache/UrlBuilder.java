/*
 * The three service URLs that AudioLoader requests: strcmp, play and audio list.
 */
package com.fenlerel.audio.cache;

public interface UrlBuilder {
	String strcmpUrl();
	String playUrl(String audioFormat, String word);
	String audioListUrl();
}

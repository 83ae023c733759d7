/*
 * Describes one downloadable dictionary and derives values from its URL. A download URL is derived
 * when none is given and the URL uses a fixed pdb query form. A key is built from the URL without
 * its scheme.
 */
package com.fenlerel.msdict.viewer;

public class DictionaryInfo {
	protected String url ;
	protected String title ;
	protected String key ;
	public  String file ;
	protected String description ;
	protected int size ;
	protected int count ;
	protected String downloadUrl ;
	protected String altUrl ;
	protected String altDownloadUrl ;
	protected boolean enabled ;

	/**
	 * url must not be null, since populate derives the key from it.
	 */
	public DictionaryInfo ( String title , String file , int size , int count ,
			String url, String description , String downloadUrl , 
			String altUrl , String altDownloadUrl , boolean enabled ) {
		this.enabled = false ;
		this.populate(title ,  file , size ,  count , url , description , 
				downloadUrl , altUrl , altDownloadUrl , enabled) ;
	}
	
	public String getTitle() {
		return title ;
	}
	
	void populate(String title , String file , int size , int count ,
			String url, String description , String downloadUrl , 
			String altUrl , String altDownloadUrl , boolean enabled ) {
		this.url = url ;
		this.title = title ;
		this.file = file ;
		this.size = size ;
		this.count = count ;
		this.description = description ;
		this.downloadUrl = downloadUrl ;
		// When no download URL is given and url starts with the pdb query prefix, the file value
		// after that prefix is appended to the dicts directory, turning a query link into a direct
		// file link.
		if ( this.downloadUrl == null &&
				this.url.startsWith ( "http://dicts.vendor.example/cgi-bin/pdb?file=") ) {
			this.downloadUrl = "http://dicts.vendor.example/dicts/" + 
				this.url.substring( "http://dicts.vendor.example/cgi-bin/pdb?file=".length()) ; 
		}
		this.altUrl = altUrl ; 
		this.altDownloadUrl = altDownloadUrl ;
		// The same derivation for the alternate URL, which may be null.
		if ( this.altUrl != null &&
				this.altDownloadUrl == null &&
				this.altUrl.startsWith ( "http://dicts.vendor.example/cgi-bin/pdb?file=") ) {
			this.altDownloadUrl = "http://dicts.vendor.example/dicts/" + 
				this.altUrl.substring( "http://dicts.vendor.example/cgi-bin/pdb?file=".length()) ; 
		}
		this.enabled = enabled ; 
		// the key is the url without its scheme, with separators replaced by dots
		int colon = url.indexOf ( ":" ) ;
		if ( colon >= 0 ) {
			do {} while ( url.charAt(++colon) == '/') ;
			key = url.substring( colon ) ;
		}
		else {
			key = url ;
		}
		key = key.replace('/', '.') ;
		key = key.replace('?', '.') ;
		key = key.replace(':', '.') ;
	}
	
	public String getUrl() {
		return url ;
	}
	
	public String getKey() {
		return key ;
	}
	
	public String getFile() {
		return file ;
	}
	
	public String getDescription() {
		return description ;
	}

	public int getSize() {
		return size ;
	}
	
	public int getCount() {
		return count ;
	}
	
	public String getDownloadUrl() {
		return downloadUrl ;
	}

	public String getAltUrl() {
		return altUrl ;
	}
	
	public String getAltDownloadUrl() {
		return altDownloadUrl ;
	}

	public boolean isEnabled() {
		return enabled ;
	}
}

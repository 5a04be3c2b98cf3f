package com.belvadex.feedparser.models;

/**
 * All fields are kept as raw strings, length included, unparsed.
 */
public final
class Enclosure {
	
	/**
	 * The URL of the enclosure
	 */
	public String url;
	
	/**
	 * The type of the enclosure
	 */
	public String type;
	
	/**
	 * The length of the enclosure
	 */
	public String length;
}

package com.belvadex.feedparser.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Objects of this class store information about a feed document.
 * @see FeedItem
 * @see FeedType
 */
public final
class Feed {
	
	/**
	 * Each constant maps to a lowercase string in stringFromFeedType.
	 */
	public
	enum FeedType {
		/**
		 * FEED_TYPE_UNKNOWN
		 */
		FEED_TYPE_UNKNOWN,
		
		/**
		 * RSS
		 */
		FEED_TYPE_RSS,
		
		/**
		 * RSS 1.0
		 */
		FEED_TYPE_RSS1,
		
		/**
		 * Atom
		 */
		FEED_TYPE_ATOM,
	}
	
	/**
	 * The information items are sorted by date (if available).
	 */
	public List<FeedItem> items = new ArrayList<>();
	
	/**
	 * The title of the feed
	 */
	public String title;
	
	/**
	 * The link of the feed
	 */
	public String link;
	
	/**
	 * The summary of the feed
	 */
	public String summary;
	
	/**
	 * The type of the feed (FeedType)
	 */
	public FeedType feedType;
	
	/**
	 * The URL to the feed logo
	 */
	public String imageUrl;
	
	/**
	 * The URL to the feeds web page
	 */
	public String website;
	
	/**
	 * The language of the feed
	 */
	public String language;
	
	/**
	 * The last refresh of the feed
	 */
	public Date lastRefresh;
	
	/**
	 * The tags endpoint of the feed
	 */
	public String tagsEndpoint;
	
	/**
	 * Returns a List with items.
	 * @return A list of FeedItem objects.
	 * @see FeedItem
	 */
	public
	List<FeedItem> getItems() {
		
		// Never returns null, but the fallback list is new and detached, so adding to it does not
		// change the feed.
		return items == null? new ArrayList<>(): items;
	}
	
	/**
	 * Returns the string for a feed type
	 * @param feedtype A FeedType value
	 */
	public static
	String stringFromFeedType(FeedType feedtype) {
		
		// feedtype must not be null; switching on a null enum throws NullPointerException.
		switch (feedtype) {
			case FEED_TYPE_UNKNOWN:
				return FEED_TYPE_STRING_UNKNOWN;
			case FEED_TYPE_RSS:
				return FEED_TYPE_STRING_RSS;
			case FEED_TYPE_RSS1:
				return FEED_TYPE_STRING_RSS1;
			case FEED_TYPE_ATOM:
				return FEED_TYPE_STRING_ATOM;
		}
		// Reached only if a constant is added without a case above.
		return null;
	}
	
	/**
	 * Add an item.
	 * @param item The FeedItem object that needs to be added
	 * @see FeedItem
	 */
	public
	void addItem(FeedItem item) {
		
		// items must not be null, nor item, since the comparator reads its date. Every add
		// re-sorts the whole list, so n adds cost n sorts.
		items.add(item);
		sortItems();
	}
	
	@Override
	public String toString() {
		// Falls back to Object's form when the title or the list is missing.
		if (title != null && items != null)
			return title + " (" + items.size() + " items)";
		else
			return super.toString();
	}
	
	/**
	 * Sort items by date, newest first; items without a date go last.
	 */
	private
	void sortItems() {
		
		if (items == null || items.size() == 0) {
			return;
		}
		
		// Collections.sort is stable, so items with equal or missing dates keep their insertion
		// order.
		Collections.sort(items, new Comparator<FeedItem>() {
			@Override
			public int compare(FeedItem o1, FeedItem o2) {
				
				if (o1.date == null && o2.date == null) {
					return 0;
				} else if (o1.date == null) {
					// A dateless o1 goes after o2.
					return 1;
				} else if (o2.date == null) {
					return -1;
				} else {
					// Reversed operands put the later Date first.
					return o2.date.compareTo(o1.date);
				}
			}
		});
	}
	
	private final static
	String FEED_TYPE_STRING_UNKNOWN = "unknown";
	
	private final static
	String FEED_TYPE_STRING_RSS = "rss";
	
	private final static
	String FEED_TYPE_STRING_RSS1 = "rss1";
	
	private final static
	String FEED_TYPE_STRING_ATOM = "atom";
}

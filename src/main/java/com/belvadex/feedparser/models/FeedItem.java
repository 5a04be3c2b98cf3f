package com.belvadex.feedparser.models;

import html.HtmlImageUtils;

import java.util.Date;
import java.util.List;

/**
 * Objects of this class represent a single item of a feed.
 * @see Feed
 */
public final
class FeedItem {
	
	/**
	 * The identifier of the article
	 */
	public String identifier;
	
	/**
	 * The link to the article
	 */
	public String link;
	
	/**
	 * The link to the comments
	 */
	public String commentsLink;
	
	/**
	 * The link to the RSS feed with comments
	 */
	public String commentsRss;
	
	/**
	 * The title of the article
	 */
	public String title;
	
	/**
	 * The summary (or description) of the article
	 */
	public String summary;
	
	/**
	 * The content of the article
	 */
	public String content;
	
	/**
	 * True when a featured image is found in the content.
	 */
	public boolean hasFeaturedImageInContent;
	
	/**
	 * URL of the featured image
	 */
	public String featuredImageUrl;
	
	/**
	 * The comments of the article as FeedItem objects, or null.
	 * @see FeedItem
	 */
	public List<FeedItem> comments;
	
	/**
	 * The number of comments for the feed item.
	 */
	public int commentsCount;
	
	/**
	 * The date of the article, or null.
	 */
	public Date date;
	
	/**
	 * The author of the item if available
	 */
	public String author;
	
	/**
	 * The enclosures of the article. An enclosure is usually a downloadable file,
	 * like an image or a video.
	 * @see Enclosure
	 */
	public List<Enclosure> enclosures;
	
	/**
	 * When there are enclosures the first image enclosure is used for the featured image.
	 */
	private
	String imageUrlFromEnclosures() {
		// The first enclosure with an image-like url wins; entries with a null url are skipped.
		if (enclosures != null && enclosures.size() > 0) {
			for (Enclosure enclosure: enclosures) {
				if (enclosure.url != null && HtmlImageUtils.isImageUrl(enclosure.url)) {
					return enclosure.url;
				}
			}
		}
		return null;
	}
	
	/**
	 * When there is no image enclosure,
	 * the first image in the summary or content is used (when available)
	 */
	public
	String extractFeaturedImageUrl() {
		// Order: image enclosure, then first image in summary, then in content; the first hit
		// stops the search.
		String featuredImage = imageUrlFromEnclosures();
		
		// Null and empty text are skipped without parsing.
		if (featuredImage == null && summary != null && !summary.isEmpty()) {
			List<String> urls = HtmlImageUtils.extractImageUrls(summary);
			// An empty list leaves featuredImage null, so content is tried next.
			if (urls.size() > 0)
				featuredImage = urls.get(0);
		}
		
		if (featuredImage == null && content != null && !content.isEmpty()) {
			List<String> urls = HtmlImageUtils.extractImageUrls(content);
			if (urls.size() > 0)
				featuredImage = urls.get(0);
		}
		
		// Null when no source has an image. hasFeaturedImageInContent and featuredImageUrl are not
		// set here.
		return featuredImage;
	}
	
	/**
	 * The tags of the item ({@code List<String>})
	 */
	public List<String> tags;
	
	/**
	 * A field null on either side counts as matching, so items with all four fields null are
	 * equal. This relation is not transitive: A with a null link equals B and C even when their
	 * links differ.
	 */
	@Override
	public boolean equals(Object o) {
		if (this==o) return true;
		if (!(o instanceof FeedItem)) return false;
		
		FeedItem other=(FeedItem) o;
		// Example: same link and title with one date null gives true.
		return
			(identifier == null || other.identifier == null || identifier.equals(other.identifier)) &&
				(link == null || other.link == null || link.equals(other.link)) &&
				(title == null || other.title == null || title.equals(other.title)) &&
				(date == null || other.date == null || date.equals(other.date));
	}
	
	@Override
	public String toString() {
		// Falls back to Object's form when there is no title.
		return title !=null? title: super.toString();
	}
}

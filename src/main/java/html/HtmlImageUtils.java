/*
 * Two checks for finding images: one by the suffix of a URL's path, one by parsing HTML for img
 * sources.
 */
package html;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Finds image URLs for FeedItem.extractFeaturedImageUrl: in enclosures, by the file extension,
 * and in HTML summaries and contents, as the src of their img tags.
 */
public final class HtmlImageUtils {

    /**
     * Matched against the end of the lowercased path, so ".JPEG" counts but "photo.jpg.html" does
     * not.
     */
    public static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp"};

    /**
     * Judges the path only, so a query or fragment does not hide the extension:
     * "http://a.b/p/Photo.JPG?w=300" is an image, "http://a.b/clip.mp3" is not.
     */
    public static boolean isImageUrl(String url) {
        // Locale.ROOT keeps lowercasing independent of the device language; a split limit of 2
        // keeps only the text before the first ? or #.
        String path = url.toLowerCase(Locale.ROOT).split("[?#]", 2)[0];
        for (String extension : IMAGE_EXTENSIONS) {
            if (path.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The src values of the fragment's img tags in document order, as written (FeedParser joins
     * root-relative ones to the feed's website): "<p><img src="/a.png"> <img src="b.jpg"></p>"
     * gives ["/a.png", "b.jpg"].
     */
    public static List<String> extractImageUrls(String html) {
        List<String> urls = new ArrayList<>();
        // parseBodyFragment tolerates broken markup, and img[src] skips images without a src
        // attribute; attr returns each value unresolved.
        for (Element image : Jsoup.parseBodyFragment(html).select("img[src]")) {
            urls.add(image.attr("src"));
        }
        return urls;
    }
}

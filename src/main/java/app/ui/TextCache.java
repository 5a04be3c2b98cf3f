/*
 * A process-wide LRU map from an HTML snippet to its plain text, which create computes on the
 * first lookup.
 */
package app.ui;

import android.text.Html;
import android.util.LruCache;

/**
 * The plain text of the feeds' HTML snippets, kept for the rows that show them again:
 * "Tom &amp; <b>Jerry</b>" gives "Tom & Jerry".
 */
public final class TextCache {
    private static final TextCache instance = new TextCache();

    /**
     * The limit counts entries, not characters: at most 500 snippets. A get for a missing key
     * calls create and stores the result.
     */
    public final LruCache<String, String> cache = new LruCache<String, String>(500) {
        @Override
        protected String create(String html) {
            return Html.fromHtml(html).toString().trim();
        }
    };

    public static TextCache getInstance() {
        return instance;
    }

    public void clear() {
        cache.evictAll();
    }
}

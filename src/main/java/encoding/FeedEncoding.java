package encoding;

import app.ui.Logger;

/**
 * Cleans feed text after FeedParser has decoded it and before SAX reads it. A decoded byte order
 * mark stays in the string as U+FEFF, which trim() keeps, and XML 1.0 forbids the C0 control
 * characters other than tab, line feed and carriage return; either one makes the parser reject
 * the whole document. Example: "\uFEFF<rss>a\u0001b</rss>" becomes "<rss>ab</rss>".
 */
public final class FeedEncoding {

    public static final String TAG = Logger.makeTag(FeedEncoding.class);

    public static String normalize(String text) {
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        return text.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");
    }
}

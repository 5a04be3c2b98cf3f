/*
 * Tries a fixed list of patterns for the chosen format in order, each strict and in UTC, and
 * returns the first result that uses up the whole string. Any format other than ISO_8601 uses the
 * RFC 822 list.
 */
package date;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the dates of feeds and of the sync server; null for what it can't read.
 */
public final class DateParser {
    /** RSS 2.0 pubDate, such as "Tue, 10 Jun 2003 04:00:00 GMT". */
    public static final int RFC_822 = 2;
    /** Atom, dc:date and the server's dates, such as "2003-12-13T18:30:02.25+01:00". */
    public static final int ISO_8601 = 3;

    /**
     * Ordered from most to least specific: with seconds before without, numeric offsets (Z, as in
     * "+0000") before zone names (z, as in "GMT").
     */
    private static final String[] RFC_822_PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm z", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm z"};
    private static final String[] ISO_8601_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXX", "yyyy-MM-dd'T'HH:mm:ssXX", "yyyy-MM-dd'T'HH:mmXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    public static Date parse(String text) {
        return parse(text, ISO_8601);
    }

    public static Date parse(String text, int format) {
        if (text == null) return null;
        String value = text.trim();
        String[] patterns = RFC_822_PATTERNS;
        if (format == ISO_8601) {
            patterns = ISO_8601_PATTERNS;
            // Fractions of any length are read as milliseconds: ".25" as ".250", ".123456" as ".123".
            java.util.regex.Matcher fraction = java.util.regex.Pattern.compile("\\.(\\d+)").matcher(value);
            if (fraction.find()) {
                // SSS reads its digits as a count of milliseconds, so an unpadded ".25" would mean
                // 25 ms; padding to three digits keeps it a quarter second.
                String millis = (fraction.group(1) + "00").substring(0, 3);
                value = value.substring(0, fraction.start()) + "." + millis + value.substring(fraction.end());
            }
        }
        for (String pattern : patterns) {
            // A new SimpleDateFormat for each attempt, because instances are not thread-safe;
            // nothing is shared between calls.
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
            // UTC applies only when the text carries no zone, as with "yyyy-MM-dd".
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strict parsing, so an out-of-range field such as month 13 fails instead of rolling
            // over.
            dateFormat.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = dateFormat.parse(value, position);
            // "2003-12-13 junk" parses up to index 10 under "yyyy-MM-dd" but is still rejected,
            // since 10 is not the length.
            if (date != null && position.getIndex() == value.length()) return date;
        }
        return null;
    }
}

/*
 * Checks DateParser.parse with a named format and without one, comparing against UTC instants
 * built by at(); each unreadable case expects null.
 */
package date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.Instant;
import java.util.Date;

import org.junit.Test;

/** The feed dates (RSS pubDate in RFC 822, Atom and dc:date in ISO 8601) and the server's dates. */
public class DateParserTest {
    private static Date at(String instant) {
        return Date.from(Instant.parse(instant));
    }

    @Test
    public void readsRfc822WithZoneNamesAndOffsets() {
        assertEquals(at("2003-06-10T04:00:00Z"), DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT", DateParser.RFC_822));
        // +0200 puts 04:00 local at 02:00 UTC.
        assertEquals(at("2003-06-10T02:00:00Z"), DateParser.parse("Tue, 10 Jun 2003 04:00:00 +0200", DateParser.RFC_822));
        // Leading and trailing spaces and a missing weekday still parse.
        assertEquals(at("2003-06-10T04:00:00Z"), DateParser.parse(" 10 Jun 2003 04:00:00 GMT ", DateParser.RFC_822));
    }

    @Test
    public void readsIso8601WithFractionsAndZones() {
        // ".25" is 250 ms, and +01:00 moves 18:30 back to 17:30 UTC.
        assertEquals(at("2003-12-13T17:30:02.250Z"), DateParser.parse("2003-12-13T18:30:02.25+01:00"));
        // Date keeps milliseconds only, so .123456 comes back as .123.
        assertEquals(at("2003-12-13T18:30:02.123Z"), DateParser.parse("2003-12-13T18:30:02.123456Z", DateParser.ISO_8601));
        assertEquals(at("2003-12-13T18:30:00Z"), DateParser.parse("2003-12-13T18:30Z"));
        // A date alone reads as midnight UTC.
        assertEquals(at("2003-12-13T00:00:00Z"), DateParser.parse("2003-12-13"));
    }

    @Test
    public void givesNullForWhatItCannotRead() {
        assertNull(DateParser.parse(null));
        assertNull(DateParser.parse("yesterday"));
        // Out-of-range fields give null rather than rolling into a later date.
        assertNull(DateParser.parse("2003-13-45T99:00:00Z"));
        // With a format given, only that format is tried.
        assertNull(DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT", DateParser.ISO_8601));
        assertNull(DateParser.parse("2003-12-13T18:30:02Z", DateParser.RFC_822));
    }
}

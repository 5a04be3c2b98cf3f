/*
 * Sets RelativeDateFormatter's static locale and checks the text of formatRelative for dates a
 * given distance before or after now. The locale is shared static state, so englishAgain puts
 * Locale.US back after every test.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.Locale;

/** Relative dates of the headline rows, in Hebrew through the app's own rules. */
@RunWith(RobolectricTestRunner.class)
public class RelativeDateFormatterTest {
    /**
     * Milliseconds: a minute is 60,000, an hour is 3,600,000 and a day is 86,400,000.
     */
    private static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    @After
    public void englishAgain() {
        RelativeDateFormatter.setLocale(Locale.US);
    }

    @Test
    public void hebrewUsesSingularDualAndPluralForms() {
        RelativeDateFormatter.setLocale(new Locale("iw"));

        assertEquals("ממש עכשיו", RelativeDateFormatter.formatRelative(new Date()));
        assertEquals("לפני שעה", ago(HOUR));
        assertEquals("לפני שעתיים", ago(2 * HOUR));
        assertEquals("לפני 5 שעות", ago(5 * HOUR));
        assertEquals("לפני 2 דקות", ago(2 * MINUTE));
        // A negative offset puts the date two days in the future, which needs the future form.
        assertEquals("בעוד יומיים", ago(-2 * DAY));
    }

    @Test
    public void otherLanguagesUsePrettyTime() {
        RelativeDateFormatter.setLocale(Locale.US);
        assertEquals("2 hours ago", ago(2 * HOUR));
    }

    private static String ago(long millis) {
        // Subtracts millis from the current time, so positive values lie in the past and negative
        // ones in the future.
        return RelativeDateFormatter.formatRelative(new Date(System.currentTimeMillis() - millis));
    }
}

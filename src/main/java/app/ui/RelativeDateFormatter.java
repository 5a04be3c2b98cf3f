package app.ui;

import org.ocpsoft.prettytime.Duration;
import org.ocpsoft.prettytime.PrettyTime;
import org.ocpsoft.prettytime.TimeFormat;

import java.util.Date;
import java.util.Locale;

public final class RelativeDateFormatter {
    /**
     * This formatter is shared. Each formatRelative call resets its reference time and setLocale
     * changes it for every caller.
     */
    public final static PrettyTime formatter = new PrettyTime();
    public static HebrewPluralRules hebrewRules;

    public static void setLocale(final Locale locale) {
        formatter.setLocale(locale);
    }

    public static String formatRelative(Date publishDate) {
        final Date now = new Date();
        formatter.setReference(now);
        // Hebrew is formatted with the app's own plural rules.
        // Android reports Hebrew as "iw" and Java 17 as "he": compared as this runtime spells it.
        if (formatter.getLocale().getLanguage().equals(new Locale("iw").getLanguage())) {
            final Duration delta = formatter.approximateDuration(publishDate);
            // Built on first Hebrew call and reused afterwards.
            if (hebrewRules == null) {
                hebrewRules = new HebrewPluralRules();
            }
            // getFormatFor returns null for units it does not list, and that would throw here.
            final TimeFormat rules = hebrewRules.getFormatFor(delta.getUnit());
            return rules.decorate(delta, rules.format(delta));
        }
        return formatter.format(publishDate);
    }
}

/*
 * Formats the just-now unit as one fixed Hebrew phrase whatever the duration. Because decorate
 * passes the label through unchanged, the caller's format-then-decorate order yields that phrase
 * with no prefix.
 */
package app.ui;

import org.ocpsoft.prettytime.Duration;
import org.ocpsoft.prettytime.TimeFormat;

public final class NowRules implements TimeFormat {
    @Override
    public String format(Duration delta) {
        return "ממש עכשיו";
    }

    @Override
    public String formatUnrounded(Duration delta) {
        return format(delta);
    }

    @Override
    public String decorate(Duration delta, String timeLabel) {
        return timeLabel;
    }

    @Override
    public String decorateUnrounded(Duration delta, String timeLabel) {
        return decorate(delta, timeLabel);
    }
}

/*
 * Supplies PrettyTime with Hebrew time formats chosen by the unit's class. The caller first gets
 * the number from format and then passes it to decorate, which adds a past or future prefix and
 * picks the unit word. Each HebrewUnitForms keeps its words in the order singular, optional dual,
 * plural. The just-now unit gets NowRules instead.
 */
package app.ui;

import org.ocpsoft.prettytime.Duration;
import org.ocpsoft.prettytime.TimeFormat;
import org.ocpsoft.prettytime.TimeUnit;
import org.ocpsoft.prettytime.impl.TimeFormatProvider;
import org.ocpsoft.prettytime.units.Century;
import org.ocpsoft.prettytime.units.Day;
import org.ocpsoft.prettytime.units.Decade;
import org.ocpsoft.prettytime.units.Hour;
import org.ocpsoft.prettytime.units.JustNow;
import org.ocpsoft.prettytime.units.Millennium;
import org.ocpsoft.prettytime.units.Millisecond;
import org.ocpsoft.prettytime.units.Minute;
import org.ocpsoft.prettytime.units.Month;
import org.ocpsoft.prettytime.units.Second;
import org.ocpsoft.prettytime.units.Week;
import org.ocpsoft.prettytime.units.Year;

public final class HebrewPluralRules implements TimeFormatProvider {
    @Override
    public TimeFormat getFormatFor(TimeUnit byUnit) {
        // Stays null when the unit matches no branch, so callers get null for any unit not listed.
        TimeFormat baseRule = null;
        if (byUnit instanceof JustNow) {
            baseRule = new NowRules();
        } else if (byUnit instanceof Century) {
            baseRule = new HebrewUnitForms("מאה", "מאתיים שנה", "מאות");
        } else if (byUnit instanceof Day) {
            baseRule = new HebrewUnitForms("יום", "יומיים", "ימים");
        } else if (byUnit instanceof Decade) {
            // Units given only two forms have no dual word, so a quantity of 2 is written as the
            // number followed by the plural.
            baseRule = new HebrewUnitForms("עשור", "עשורים");
        } else if (byUnit instanceof Hour) {
            baseRule = new HebrewUnitForms("שעה", "שעתיים", "שעות");
        } else if (byUnit instanceof Millennium) {
            baseRule = new HebrewUnitForms("אלף שנה", "אלפיים שנה", "אלף שנים");
        } else if (byUnit instanceof Millisecond) {
            baseRule = new HebrewUnitForms("אלפית שנייה", "אלפיות שנייה");
        } else if (byUnit instanceof Minute) {
            baseRule = new HebrewUnitForms("דקה", "דקות");
        } else if (byUnit instanceof Month) {
            baseRule = new HebrewUnitForms("חודש", "חודשיים", "חודשים");
        } else if (byUnit instanceof Second) {
            baseRule = new HebrewUnitForms("שניה", "שניות");
        } else if (byUnit instanceof Week) {
            baseRule = new HebrewUnitForms("שבוע", "שבועיים", "שבועות");
        } else if (byUnit instanceof Year) {
            baseRule = new HebrewUnitForms("שנה", "שנתיים", "שנים");
        }
        return baseRule;
    }

    public static final class HebrewUnitForms implements TimeFormat {
        /**
         * Read by position: index 0 for a quantity of 1, index 1 as the dual only when there are
         * three entries, and the last entry for every other quantity.
         */
        public final String[] forms;

        public HebrewUnitForms(String... forms) {
            this.forms = forms;
        }

        @Override
        public String format(Duration delta) {
            // The rounded quantity as text, which decorate uses as the number before the plural
            // word.
            return String.valueOf(delta.getQuantityRounded(1));
        }

        @Override
        public String formatUnrounded(Duration delta) {
            return format(delta);
        }

        @Override
        public String decorate(Duration delta, String time) {
            // A duration that is neither in the past nor in the future gets no prefix.
            final boolean isPast = delta.isInPast(), isFuture = delta.isInFuture();
            final long amount = delta.getQuantityRounded(1);
            final StringBuilder sb = new StringBuilder();
            if (isPast) {
                sb.append("לפני ");
            } else if (isFuture) {
                sb.append("בעוד ");
            }
            // For example, a rounded quantity of 2 on Day, which has three forms, yields the
            // prefix plus forms[1] alone. On Minute, which has two forms, it yields the prefix,
            // the number 2, a space and forms[1].
            final long index = amount;
            if (index == 1) {     // singular form
                sb.append(forms[0]);
            } else if (index == 2 && forms.length > 2) {     // dual form, when the unit has one
                sb.append(forms[1]);
            } else {
                // time is the number produced by format(), as RelativeDateFormatter passes it
                // in.
                sb.append(time).append(' ').append(forms[forms.length - 1]);
            }
            return sb.toString();
        }

        @Override
        public String decorateUnrounded(Duration delta, String time) {
            return decorate(delta, time);
        }
    }
}

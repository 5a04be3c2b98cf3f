/*
 * Reads the configuration's first locale and builds a context fixed to it, also making it the JVM
 * default.
 */
package app.ui;

import android.content.Context;
import android.content.res.Configuration;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

/**
 * The locale of the app's texts and dates: the first locale of the configuration it starts with.
 */
public final class LocaleUtils {
    public static Locale getLocale(Context context) {
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
    }

    /** A context whose resources, and the JVM's default formats, use that locale. */
    public static Context wrap(Context base) {
        Locale locale = getLocale(base);
        // setDefault is process-wide, so it also changes formats that rely on Locale.getDefault(),
        // such as String.format.
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        // The base context keeps its configuration; only the returned context carries the copy
        // with the locale set.
        return base.createConfigurationContext(configuration);
    }
}

/*
 * Reads display settings and per-database import flags from the default shared preferences, with
 * defaults for keys never written: headlines off, text size 100, theme type 0. The settings
 * dialogs write the same text-size and theme keys.
 */
package app.ui;

import android.content.Context;

import androidx.preference.PreferenceManager;

public final class AppPreferences {
    public static boolean isLargeHeadlinesEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_show_large_headlines", false);
    }

    public static int getTextSize(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_text_size", 100);
    }

    public static int getDarkThemeType(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_dark_theme_type", 0);
    }

    /**
     * The key is built from the class's simple name, so two classes with the same simple name in
     * different packages share one flag.
     */
    public static boolean isDbImported(final Context context, Class<?> dbCls) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_db_imported_" + dbCls.getSimpleName(), false);
    }

    public static void setDbImported(final Context context, Class<?> dbCls) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_db_imported_" + dbCls.getSimpleName(), true).apply();
    }
}

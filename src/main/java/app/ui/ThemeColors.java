package app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

public final class ThemeColors {
    public static int secondaryTextColor(final Context context, boolean isDarkTheme) {
        final int color = ContextCompat.getColor(context, isDarkTheme
                ? android.R.color.secondary_text_dark : android.R.color.secondary_text_light);
        if (!isDarkTheme) {
            // Light theme keeps 70% of the colour's alpha. For example, alpha 255 becomes
            // round(178.5) = 179.
            final int withAlpha = Math.round(Color.alpha(color) * 0.7f);
            return Color.argb(withAlpha, Color.red(color), Color.green(color), Color.blue(color));
        }
        return color;
    }

    /**
     * Alpha is written from 0 to 1, as CSS reads it. For example, opaque white gives
     * rgba(255,255,255,1.0).
     */
    public static String toRgbaString(int color) {
        return "rgba(" + Color.red(color) + "," + Color.green(color) + ","
                + Color.blue(color) + "," + Color.alpha(color) / 255f + ")";
    }

    public static boolean isDarkTheme(Context context) {
        int darkThemeType = AppPreferences.getDarkThemeType(context);
        if (darkThemeType == AppCompatDelegate.MODE_NIGHT_YES) {
            return true;
        } else if (darkThemeType != 0) {
            return false;
        } else {
            // 0 follows the system night mode
            return (context.getResources().getConfiguration().uiMode
                            & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
        }
    }

    /** The toolbar's icons: white on the dark theme, black at 54% on the light one. */
    public static int getIconColor(Context context, boolean isDarkTheme) {
        return isDarkTheme ? Color.WHITE : Color.argb(138, 0, 0, 0);
    }

    /** The accent that tints the loading indicator and the error image. */
    public static int getTintColor(Context context, boolean isDarkTheme) {
        return ContextCompat.getColor(context, isDarkTheme
                ? android.R.color.holo_blue_light : android.R.color.holo_blue_dark);
    }
}

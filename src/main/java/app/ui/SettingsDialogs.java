/*
 * Shows single-choice dialogs for text size and theme. Picking an item saves the matching
 * preference and posts a change event on the default EventBus when the value differs. It then
 * dismisses the dialog and logs an analytics event. Each dialog's handle is kept in a static field
 * so the click handler can close it, and a second show before a pick replaces that handle.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.belvadex.newsplus.ru.R;

import org.greenrobot.eventbus.EventBus;

import events.TextSizeChangeEvent;
import events.ThemeChangeEvent;

public final class SettingsDialogs {
    /**
     * Set when the dialog is shown and cleared after a pick; the cancel button leaves it set.
     */
    public static AlertDialog textSizeDialog;
    public static AlertDialog themeDialog;

    /**
     * Uses the system display metrics rather than a context's, so per-context density overrides
     * are ignored. For example, 8 dp at density 2.0 gives 16 px.
     */
    public static int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                Resources.getSystem().getDisplayMetrics()));
    }

    public static void showTextSizeDialog(Context context) {
        final int currentSize = AppPreferences.getTextSize(context);
        final int checked;
        // Only 75 and 125 map to the small and large items; 100 and any other stored value check
        // normal.
        switch (currentSize) {
            case 75  -> checked = 0;
            case 125 -> checked = 2;
            default  -> checked = 1;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.text_size));
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        builder.setSingleChoiceItems(
                new String[]{
                        context.getString(R.string.small),
                        context.getString(R.string.normal),
                        context.getString(R.string.large)},
                checked,
                (dialog, which) -> {
                    // This is the inverse of the mapping above, so an odd stored size such as 110
                    // is rewritten as 100 when normal is picked.
                    int newSize = switch (which) {
                        case 0 -> 75;
                        case 2 -> 125;
                        default -> 100;
                    };
                    // An unchanged pick neither writes the preference nor posts a
                    // TextSizeChangeEvent.
                    if (newSize != currentSize) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putInt("pref_text_size", newSize).apply();
                        TextSizeChangeEvent event = new TextSizeChangeEvent(newSize);
                        EventBus.getDefault().post(event);
                    }
                    if (textSizeDialog != null) {
                        textSizeDialog.dismiss();
                        textSizeDialog = null;
                    }
                    // Logged on every pick, whether or not the size changed.
                    final Bundle params = new Bundle();
                    params.putInt("value", newSize);
                    Analytics.logEvent(params, "settings_text_size");
                });
        (textSizeDialog = builder.create()).show();
    }

    public static void showThemeDialog(Context context) {
        final int themeType = AppPreferences.getDarkThemeType(context);
        final int checked;
        switch (themeType) {
            // MODE_NIGHT_YES checks dark and MODE_NIGHT_NO checks light; every other stored value,
            // including 0, checks follow-system.
            case AppCompatDelegate.MODE_NIGHT_YES -> checked = 2;
            case AppCompatDelegate.MODE_NIGHT_NO -> checked = 1;
            default -> checked = 0;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.appearance_title));
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        builder.setSingleChoiceItems(
                new String[]{
                        context.getString(R.string.appearance_sync_system),
                        context.getString(R.string.appearance_light),
                        context.getString(R.string.appearance_dark)},
                checked,
                (dialog, which) -> {
                    int newType = switch (which) {
                        case 1 -> AppCompatDelegate.MODE_NIGHT_NO;
                        case 2 -> AppCompatDelegate.MODE_NIGHT_YES;
                        // 0 stands for follow-system, the value that ThemeColors.isDarkTheme
                        // resolves from the system night mode.
                        default -> 0;
                    };
                    // apply() updates the in-memory preferences before returning, so listeners
                    // reading the theme type through AppPreferences already see the new value when
                    // the event arrives.
                    if (newType != themeType) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putInt("pref_dark_theme_type", newType).apply();
                        ThemeColors.isDarkTheme(context);
                        ThemeChangeEvent event = new ThemeChangeEvent();
                        EventBus.getDefault().post(event);
                    }
                    if (themeDialog != null) {
                        themeDialog.dismiss();
                        themeDialog = null;
                    }
                    // As with text size, this is logged even when the type is unchanged.
                    final Bundle params = new Bundle();
                    params.putInt("value", newType);
                    Analytics.logEvent(params, "settings_theme_type");
                });
        (themeDialog = builder.create()).show();
    }
}

package app.article;

import androidx.preference.Preference;

/**
 * Holds the settings fragment it was created for.
 */
public final class PreferenceClickListener implements Preference.d_2 {

    public final SettingsFragment fragment;

    public PreferenceClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

}

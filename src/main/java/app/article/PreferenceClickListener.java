package app.article;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import org.greenrobot.eventbus.EventBus;

import app.ui.Analytics;

import events.HeadlineSizeChangeEvent;

/**
 * Holds the settings fragment it was created for.
 */
public final class PreferenceClickListener implements Preference.OnPreferenceClickListener {

    public final SettingsFragment fragment;

    public PreferenceClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The large-headlines switch has already flipped when this runs; like the main menu's toggle,
     * its new state is stored and the headlines list told, and the icon follows.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean show = ((TwoStatePreference) preference).isChecked();
        Context context = preference.getContext();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_show_large_headlines", show).apply();
        fragment.updateLargeHeadlinesIcon();
        EventBus.getDefault().post(new HeadlineSizeChangeEvent(show));
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putBoolean("value", show);
        Analytics.logEvent(analyticsBundle, "settings_large_images");
        return true;
    }
}

/*
 * Hosts SettingsFragment under a toolbar with an up button, in a theme chosen before the
 * activity's views exist. It registers with EventBus in onCreate and unregisters in onDestroy, so
 * ThemeChangeEvent recreates it only while it is alive. A system night-mode change that differs
 * from the theme it started with recreates it the same way.
 */
package com.belvadex.newsplus.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belvadex.newsplus.ru.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import events.ThemeChangeEvent;

import app.article.SettingsFragment;

import app.ui.LocaleUtils;
import app.ui.ThemeColors;

import listeners.NavigationClickListener;

import org.greenrobot.eventbus.ThreadMode;

public class SettingsActivity extends AppCompatActivity {

    public static final int DEFAULT_MODE = 0;

    /**
     * True only when onCreate applied the dark theme; onConfigurationChanged compares against it
     * to detect a mismatch.
     */
    public boolean darkTheme;

    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleUtils.wrap(newBase));
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Night mode is on when the night bits of uiMode equal UI_MODE_NIGHT_YES; UI_MODE_NIGHT_NO
        // and UI_MODE_NIGHT_UNDEFINED both count as light.
        boolean newValue = (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        if (darkTheme != newValue) {
            // Calls the handler directly instead of posting the event, so only this activity
            // recreates.
            this.onThemeChangeEvent(new ThemeChangeEvent());
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // setTheme has to come before super.onCreate and setContentView so the views are inflated
        // with the dark style.
        if (ThemeColors.isDarkTheme(this)) {
            darkTheme = true;
            this.setTheme(R.style.AppTheme_Dark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        EventBus.getDefault().register(this);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new NavigationClickListener(this));

        // Display the settings fragment as the main content
        this.getSupportFragmentManager().beginTransaction().replace(R.id.container, new SettingsFragment()).commit();

        String title = this.getString(R.string.settings);
        ActionBar titleBar = this.getSupportActionBar();
        if (titleBar != null) {
            titleBar.setTitle(title);
        }
    }

    @Override
    public final void onDestroy() {
        // Unregistering before super.onDestroy stops events from reaching an activity that is
        // being torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * MAIN delivery makes recreate run on the UI thread even when the event is posted from a
     * background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onThemeChangeEvent(ThemeChangeEvent event) {
        this.recreate();
    }
}

/*
 * Fetches a site icon on a worker thread, then posts to the main thread to set it beside the
 * toolbar title if that title has not changed.
 */
package com.belvadex.newsplus.activities;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.ActionBar;

import icons.IconCache;

/**
 * Runs on its own thread: finds the feed site's icon through IconCache, then, on the main thread,
 * puts it beside the toolbar title, unless the title changed meanwhile (another feed was chosen).
 */
public final class ToolbarIconFetcher implements Runnable {
    public final MainActivity activity;
    public final String website;
    /**
     * The title shown when the fetch began, used to tell whether the toolbar still shows the same
     * feed.
     */
    public final String oldTitle;

    public ToolbarIconFetcher(MainActivity activity, String website, String oldTitle) {
        this.activity = activity;
        this.website = website;
        this.oldTitle = oldTitle;
    }

    @Override
    public void run() {
        final Bitmap icon = IconCache.INSTANCE.fetch(activity, website);
        // Without an icon nothing is posted, so the toolbar keeps what it already shows.
        if (icon == null)
            return;
        // Views may only be touched on the main thread, so the update is posted to the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ActionBar ab = activity.getSupportActionBar();
                // getTitle returns a CharSequence, so it is compared as a String; a missing action
                // bar or title skips the update.
                if (ab != null && ab.getTitle() != null && ab.getTitle().toString().equals(oldTitle))
                    activity.setToolbarTitleAndIcon(oldTitle, icon);
            }
        });
    }
}

/*
 * Adds an app shortcut for one feed off the main thread. HeadlinesFragment runs it on a new Thread
 * after loading or restoring a feed.
 */
package app.article;

import app.ui.Logger;

import com.belvadex.newsplus.database.dao.FeedDAO;

public final class ShortcutTask implements Runnable {
    public final HeadlinesFragment fragment;
    /**
     * The feed is fixed when the task is built, so later changes to currentFeed do not affect it.
     */
    public final FeedDAO feed;

    public ShortcutTask(HeadlinesFragment fragment, FeedDAO feed) {
        this.fragment = fragment;
        this.feed = feed;
    }

    @Override
    public void run() {
        // Any exception, including one from a null shortcutCreator, is logged rather than ending
        // the thread uncaught.
        try {
            fragment.shortcutCreator.addShortcut(feed);
        } catch (Exception e) {
            Logger.error(HeadlinesFragment.TAG, "Error adding feed app shortcut: " + e);
        }
    }
}

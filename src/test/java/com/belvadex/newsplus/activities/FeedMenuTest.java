/*
 * Checks MainActivity's feed menu against a local FeedSite server. The add-feed dialog takes an
 * address; the activity fetches that page, follows it to the feed it names, stores and shows that
 * feed, or reopens the dialog with the typed text and an error when nothing answers. Favourite and
 * remove act on feeds stored straight into the database. Each test gets a new server and activity
 * in start(), and stop() ends both. This class keeps its own idle and await, which run only tasks
 * already due on the main looper and poll for up to ten seconds.
 */
package com.belvadex.newsplus.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belvadex.newsplus.database.dao.FeedDAO;
import com.belvadex.newsplus.ru.R;

import feedsite.FeedSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The feed menu of the main screen: add a feed through the add-feed dialog (the site's home page
 * names its RSS feed), remove a feed the user added, and mark a feed as favourite.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedMenuTest {
    /**
     * Serves the pages the tests add: its home page leads to rss.xml (three items, titled Local
     * RSS) and garden.html leads to garden.xml (two items).
     */
    private FeedSite site;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        site = new FeedSite(0);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void stop() {
        site.stop();
        // The full lifecycle down to destroy, so no activity outlives its test and the next start
        // builds a fresh one.
        controller.pause().stop().destroy();
    }

    @Test
    public void addFeedThroughItsHomePage() {
        AlertDialog dialog = openAddFeedDialog();
        type(dialog, site.url(""));
        // Adding runs off the main thread, so the test polls until the feed is stored.
        await(() -> !FeedDAO.getUserAdded().isEmpty());

        List<FeedDAO> added = FeedDAO.getUserAdded();
        assertEquals(1, added.size());
        FeedDAO feed = added.get(0);
        assertEquals("Local RSS", feed.title);
        assertEquals(site.url("rss.xml"), feed.link);
        assertEquals(3, feed.getItemsCount());
        // After adding, the new feed is the current one, the progress dialog is closed and the
        // toolbar title, once trimmed of leading padding, is the feed's title.
        assertEquals(feed.getId(), activity.headlinesFragment.currentFeed.getId());
        assertFalse(activity.progressDialog.isShowing());
        assertEquals("Local RSS", activity.getSupportActionBar().getTitle().toString().trim());
    }

    @Test
    public void addFeedThroughPageWithLowercaseDoctype() {
        // garden.html must lead to garden.xml the same way the home page leads to rss.xml, and
        // that feed must become current too.
        type(openAddFeedDialog(), site.url("garden.html"));
        await(() -> !FeedDAO.getUserAdded().isEmpty());

        FeedDAO feed = FeedDAO.getUserAdded().get(0);
        assertEquals(site.url("garden.xml"), feed.link);
        assertEquals(2, feed.getItemsCount());
        assertEquals(feed.getId(), activity.headlinesFragment.currentFeed.getId());
    }

    @Test
    public void addressRulesAndFailureReopenDialog() throws Exception {
        // An empty field does nothing.
        type(openAddFeedDialog(), "");
        assertNull(activity.feedFetcher);
        assertNull(activity.progressDialog);

        int closedPort;
        // Binding to port 0 gets a free port from the OS; closing the socket right away leaves an
        // address with no server of this test on it, so the fetch fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AlertDialog first = openAddFeedDialog();
        String typed = "127.0.0.1:" + closedPort + "/news";
        type(first, typed);
        // "https://" is put in front; the address has a dot, so no ".com" is added.
        assertEquals("https://" + typed, activity.feedFetcher.url);
        // Failure shows a new AlertDialog; waiting for one other than first skips the dialog that
        // was already open.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != first);

        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(first, again);
        assertTrue(again.isShowing());
        assertFalse(activity.progressDialog.isShowing());
        assertEquals(typed, find(again.getWindow().getDecorView(), EditText.class).getText().toString());
        TextView message = again.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith(activity.getString(R.string.cant_detect_feed)));
        assertTrue(FeedDAO.getUserAdded().isEmpty());
    }

    @Test
    public void favouriteTogglesAndRemoveDeletesOnlyUserAddedFeeds() {
        // A feed not added by the user can be made favourite and back again, but remove leaves it
        // stored and still current.
        FeedDAO bundled = storedFeed("Bundled", false);
        activity.showFeed(bundled);
        idle();
        shadowOf(activity).clickMenuItem(R.id.action_user_favorite);
        assertTrue(FeedDAO.getWithId(bundled.getId()).userFavorite);
        shadowOf(activity).clickMenuItem(R.id.action_user_favorite);
        assertFalse(FeedDAO.getWithId(bundled.getId()).userFavorite);
        shadowOf(activity).clickMenuItem(R.id.action_remove_feed);
        assertNotNull(FeedDAO.getWithId(bundled.getId()));
        assertEquals(bundled.getId(), activity.headlinesFragment.currentFeed.getId());

        // For a user-added feed, remove deletes the row, clears the current feed and puts the app
        // name back as the title.
        FeedDAO mine = storedFeed("Mine", true);
        activity.showFeed(mine);
        idle();
        shadowOf(activity).clickMenuItem(R.id.action_remove_feed);
        idle();
        assertNull(FeedDAO.getWithId(mine.getId()));
        assertNull(activity.headlinesFragment.currentFeed);
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString().trim());
    }

    /**
     * Stores a feed pointing at the site's rss.xml; userAdded decides whether remove may delete
     * it.
     */
    private FeedDAO storedFeed(String title, boolean userAdded) {
        FeedDAO feed = new FeedDAO();
        feed.title = title;
        feed.link = site.url("rss.xml");
        feed.userAdded = userAdded;
        feed.lastRefresh = new Date(); // fresh, so showing it downloads nothing
        feed.save();
        return feed;
    }

    /**
     * Clicks the add-feed menu item and returns the dialog it opened, taken as the latest one the
     * shadow recorded.
     */
    private AlertDialog openAddFeedDialog() {
        shadowOf(activity).clickMenuItem(R.id.action_add_feed);
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Fills the first EditText in the dialog's view tree, presses the positive button and drains
     * the looper so the click's work has started.
     */
    private void type(AlertDialog dialog, String text) {
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search of the view tree: returns the first view of the given type in pre-order,
     * or null when the tree has none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Checks every 10 ms for up to ten seconds, draining the main looper between checks so results
     * that background threads post there get delivered; a final check fails the test with "timed
     * out".
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Runs the tasks queued on the main looper that are already due, without moving its clock
     * forward.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }
}

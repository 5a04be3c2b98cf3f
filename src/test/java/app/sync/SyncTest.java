/*
 * Checks the sync that runs at application start, and a second one started by hand, against a
 * SyncServer whose categories and feeds answers the test sets as JSON strings. The server and the
 * sync.base.url property are set once for the class, and the earlier property value is put back
 * afterwards. The single test waits for the start's two requests, then changes both answers, adds
 * a user feed, syncs again, and checks inserts, updates, deletes and the seven-day due rule.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.activeandroid.Model;
import com.belvadex.feedparser.models.Feed;
import com.belvadex.newsplus.database.dao.CategoryDAO;
import com.belvadex.newsplus.database.dao.FeedDAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syncserver.SyncServer;

/** The start seeds the database from the assets and syncs it with the stand-in sync server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Static, because it must be running and its URL published before the application starts.
     */
    private static SyncServer server;
    private static String baseUrlBefore;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SyncServer(0);
        // The start syncs at once; this first answer is empty, so the seeded rows must stay.
        server.categories = server.feeds = "{\"results\": []}";
        baseUrlBefore = System.getProperty("sync.base.url");
        System.setProperty("sync.base.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        if (baseUrlBefore == null) System.clearProperty("sync.base.url");
        else System.setProperty("sync.base.url", baseUrlBefore);
    }

    @Test
    public void startSeedsFromAssetsAndSyncInsertsUpdatesAndDeletes() throws Exception {
        // answered reaching 2 means both the category and the feed request of the start were
        // served; no running calls on the shared client means their responses have been handled
        // too.
        waitFor(() -> server.answered.get() == 2 && HttpClientHolder.httpClient.dispatcher().runningCallsCount() == 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("cat_general", "cat_tech"), objectIds(CategoryDAO.getAll()));
        assertEquals(Arrays.asList("feed_rss", "feed_atom", "feed_rdf"), objectIds(FeedDAO.getAll()));
        // The empty answer left the seeded rows in place and stored no FeedDAO sync time.
        assertFalse(prefs.contains("pref_db_synced_FeedDAO"));

        // The id is kept to prove that the update changes the existing row instead of replacing
        // it.
        Long rssId = FeedDAO.getWithObjectId("feed_rss").getId();
        // A feed the user added, stored as AddFeedCallback stores it: no objectId, never in the answer.
        Feed added = new Feed();
        added.title = "Mine";
        added.feedType = Feed.FeedType.FEED_TYPE_RSS;
        FeedDAO mine = new FeedDAO(added);
        mine.userAdded = true;
        mine.save();
        // cat_tech is absent and must be deleted, cat_general gets its name from the answer, and
        // cat_new is inserted.
        server.categories = "{\"results\": [{\"objectId\": \"cat_general\", \"name\": \"News\", \"sort_order\": \"1\"},"
                + " {\"objectId\": \"cat_new\", \"name\": \"Science\", \"sort_order\": \"3\"}]}";
        server.feeds = "{\"results\": [{\"objectId\": \"feed_rss\", \"title\": \"Renamed\", \"category_id\": \"cat_general\"},"
                + " {\"objectId\": \"feed_atom\", \"title\": \"Local Atom\"}, {\"objectId\": \"feed_new\", \"title\": \"New\"}]}";
        SyncManager.startSyncIfOnline();
        // Each table records a non-zero sync time once its pass is done, so both times being set
        // marks the end of the sync.
        waitFor(() -> prefs.getLong("pref_db_synced_CategoryDAO", 0) > 0 && prefs.getLong("pref_db_synced_FeedDAO", 0) > 0);

        assertEquals(Arrays.asList("cat_general", "cat_new"), objectIds(CategoryDAO.getAll()));
        assertEquals("News", CategoryDAO.getWithObjectId("cat_general").name);
        // feed_rdf, missing from the answer, is deleted; the user's feed stays.
        assertEquals(Arrays.asList("feed_rss", "feed_atom", null, "feed_new"), objectIds(FeedDAO.getAll()));
        // The row with the null objectId in the list above is the user's feed, with the same id it
        // was saved with.
        assertEquals(mine.getId(), FeedDAO.getUserAdded().get(0).getId());
        FeedDAO rss = FeedDAO.getWithObjectId("feed_rss");
        assertEquals(rssId, rss.getId());
        assertEquals("Renamed", rss.title);

        // Synced just now: due again only once 7 days have passed.
        assertFalse(SyncManager.isSyncDue(FeedDAO.class));
        // 8 × 24 × 3600 × 1000 = 691,200,000 ms, one day past the seven; the L on the last factor
        // makes the product a long.
        prefs.edit().putLong("pref_db_synced_FeedDAO", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).apply();
        assertTrue(SyncManager.isSyncDue(FeedDAO.class));
    }

    private static List<String> objectIds(List<? extends Model> rows) {
        List<String> ids = new ArrayList<>();
        // Any row that is neither a FeedDAO nor a CategoryDAO would throw ClassCastException here.
        for (Model row : rows) ids.add(row instanceof FeedDAO ? ((FeedDAO) row).objectId : ((CategoryDAO) row).objectId);
        return ids;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about 10 seconds, then checks once more so that a
        // timeout fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }
}

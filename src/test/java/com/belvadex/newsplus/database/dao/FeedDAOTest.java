/*
 * Checks the feed, item and category data classes against the app's database under Robolectric.
 * One SyncServer is shared by the whole class and answers the category and feed requests with an
 * empty result list. The sync.base.url property points at it until the last test ends. The tests
 * cover how a refresh merges and caps a feed's items, how deletions reach dependent rows, when a
 * feed is due for an update, and how JSON fields are read and changes saved.
 */
package com.belvadex.newsplus.database.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Select;
import com.belvadex.feedparser.models.Enclosure;
import com.belvadex.feedparser.models.FeedItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syncserver.SyncServer;

/** The rules of the stored feeds and items, on the database the start seeds from the assets. */
@RunWith(RobolectricTestRunner.class)
public class FeedDAOTest {
    /**
     * A day in milliseconds; being long, it makes day * DAY long as well, so a day of 100 gives
     * 8,640,000,000 ms, past the int limit of about 2.1 billion.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private static SyncServer server;
    private static String baseUrlBefore;

    @BeforeClass
    public static void startServer() throws Exception {
        // The start syncs; an empty answer leaves the seeded rows as they are.
        server = new SyncServer(0);
        server.categories = server.feeds = "{\"results\": []}";
        baseUrlBefore = System.getProperty("sync.base.url");
        System.setProperty("sync.base.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // System.setProperty throws on a null value, so a property that was absent before is
        // cleared instead.
        if (baseUrlBefore == null) System.clearProperty("sync.base.url");
        else System.setProperty("sync.base.url", baseUrlBefore);
    }

    private static FeedItem item(String title, int day) {
        FeedItem item = new FeedItem();
        item.title = title;
        item.link = "http://127.0.0.1:8089/" + title;
        item.featuredImageUrl = item.link + ".png";
        item.date = new Date(day * DAY);
        return item;
    }

    @Test
    public void refreshSkipsStoredItemsMovesTheirDateAndKeepsTheNewestFifty() {
        FeedDAO feed = FeedDAO.getWithObjectId("feed_rss");
        List<FeedItem> first = new ArrayList<>();
        for (int day = 1; day <= 55; day++) first.add(item("a" + day, day));
        feed.addItemsIfNeeded(first);
        assertEquals(55, feed.getItemsCount());

        // a1 is stored already: only its date changes. 55 + 3 new = 58, so the 8 oldest go.
        feed.addItemsIfNeeded(Arrays.asList(item("a1", 100), item("b1", 61), item("b2", 62), item("b3", 63)));
        // Newest first: a1, moved to day 100, leads though its first date was the oldest, then b3,
        // b2, b1 and a55 down to a10; 4 + 46 = 50, and a2 to a9 are dropped.
        List<ItemDAO> items = feed.sortedItems();
        assertEquals(50, items.size());
        assertEquals("a1", items.get(0).title);
        assertEquals(new Date(100 * DAY), items.get(0).date);
        assertEquals("b3", items.get(1).title);
        assertEquals("a10", items.get(49).title);
    }

    @Test
    public void deletingAnItemOrItsFeedDeletesWhatHangsOnIt() {
        FeedItem article = item("x", 1);
        Enclosure enclosure = new Enclosure();
        enclosure.url = "http://127.0.0.1:8089/x.mp3";
        article.enclosures = Collections.singletonList(enclosure);
        article.tags = Arrays.asList("one", "two");
        article.comments = Collections.singletonList(item("comment", 2));
        FeedDAO feed = FeedDAO.getWithObjectId("feed_atom");
        feed.addItemsIfNeeded(Collections.singletonList(article));

        ItemDAO stored = feed.items().get(0);
        assertEquals(enclosure.url, stored.enclosures().get(0).url);
        assertEquals(2, stored.tags().size());
        // The comment is stored as an item row of its own, marked as a comment.
        assertTrue(stored.comments().get(0).isComment());
        stored.userSaved = true;
        stored.save();
        assertEquals(1, ItemDAO.getUserSavedCount());
        // Model.delete is final and removes only this row, so the comment, enclosure and tag rows
        // can only be removed by the database itself, as ON DELETE CASCADE references do; the item
        // count of 0 shows the comment row went as well.
        stored.delete();
        assertEquals(0, new Select().from(ItemDAO.class).count());
        assertEquals(0, new Select().from(EnclosureDAO.class).count());
        assertEquals(0, new Select().from(TagDAO.class).count());

        feed.addItemsIfNeeded(Collections.singletonList(item("y", 3)));
        feed.delete();
        assertEquals(0, new Select().from(ItemDAO.class).count());
    }

    @Test
    public void needsUpdateOnlyTwentyMinutesAfterTheLastRefresh() {
        FeedDAO feed = new FeedDAO();
        assertTrue(feed.needsUpdate());
        // 19 and 21 minutes sit a minute either side of the twenty-minute limit, so the time
        // between setting and checking can't flip a result.
        feed.lastRefresh = new Date(System.currentTimeMillis() - 19 * 60 * 1000L);
        assertFalse(feed.needsUpdate());
        feed.lastRefresh = new Date(System.currentTimeMillis() - 21 * 60 * 1000L);
        assertTrue(feed.needsUpdate());
    }

    @Test
    public void flagsAreSetOnlyByOneAndAnUpdateSavesOnlyAChange() throws Exception {
        JSONObject json = new JSONObject("{\"objectId\": \"f9\", \"title\": \"T\", \"category_id\": \"cat_tech\","
                + " \"hidden\": \"1\", \"recommended\": \"true\", \"is_user_added\": \"1\", \"super_feed_id\": \"f1\","
                + " \"tags_endpoint\": \"http://127.0.0.1:8089/tags\"}");
        // Flags are read from strings: "1" sets one, "true" leaves recommended false, and a
        // super_feed_id marks the feed as a sub-feed.
        FeedDAO feed = FeedDAO.fromJson(json);
        assertTrue(feed.hidden);
        assertFalse(feed.recommended);
        assertTrue(feed.userAdded);
        assertTrue(feed.subFeed);
        assertEquals("f1", feed.superFeedId);
        assertEquals("http://127.0.0.1:8089/tags", feed.tagsEndpoint);
        feed.save();
        assertFalse(feed.updateIfNeeded(json));

        // A key missing from the JSON clears its field: the stored title reads back null, while
        // the unchanged tags endpoint stays.
        json.remove("title");
        json.put("hidden", "0");
        assertTrue(feed.updateIfNeeded(json));
        FeedDAO stored = FeedDAO.getWithObjectId("f9");
        assertNull(stored.title);
        assertEquals("http://127.0.0.1:8089/tags", stored.tagsEndpoint);
        assertEquals(Arrays.asList("f9", "feed_rdf"), objectIds(FeedDAO.getAll("cat_tech", true)));

        CategoryDAO category = CategoryDAO.getWithObjectId("cat_tech");
        // Hiding cat_tech counts as a change, and the display list then leaves it out.
        assertTrue(category.updateIfNeeded(new JSONObject("{\"objectId\": \"cat_tech\", \"hidden\": \"1\", \"sort_order\": \"2\"}")));
        assertEquals(Arrays.asList("cat_general"), categoryIds(CategoryDAO.getAllForDisplay(false)));
    }

    private static List<String> objectIds(List<FeedDAO> feeds) {
        List<String> ids = new ArrayList<>();
        for (FeedDAO feed : feeds) ids.add(feed.objectId);
        return ids;
    }

    private static List<String> categoryIds(List<CategoryDAO> categories) {
        List<String> ids = new ArrayList<>();
        for (CategoryDAO category : categories) ids.add(category.objectId);
        return ids;
    }
}

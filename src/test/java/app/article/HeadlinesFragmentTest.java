package app.article;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvadex.newsplus.activities.MainActivity;
import com.belvadex.newsplus.database.dao.FeedDAO;
import com.belvadex.newsplus.database.dao.ItemDAO;
import com.belvadex.newsplus.ru.R;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.kennyc.view.MultiStateView.ViewState;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.headlines.HeadlinesAdapter;
import app.headlines.NewsViewHolder;
import app.images.ImageTaskManager;
import events.HeadlineSizeChangeEvent;
import events.PageSelectedEvent;
import events.TextSizeChangeEvent;
import feedsite.FeedSite;

/**
 * The headlines list as MainActivity shows it: stored feeds, downloads from the feed-site
 * stand-in on 127.0.0.1, the list's states, its rows and what the reader does with them.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadlinesFragmentTest {
    private static final String IMAGES = "http://127.0.0.1:9/img";

    private final Context context = RuntimeEnvironment.getApplication();
    private FeedSite site;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startSite() throws Exception {
        site = new FeedSite(0);
    }

    @After
    public void stopSite() {
        site.stop();
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void freshFeedShowsStoredItemsWithoutDownload() {
        HeadlinesFragment fragment = start(feed("harbour", site.url("rss.xml"), true, 3), null);

        awaitRows(fragment, 3);
        assertEquals(ViewState.CONTENT, fragment.stateView.getViewState());
        assertEquals(View.VISIBLE, fragment.refreshLayout.getVisibility());
        assertEquals(3, FeedDAO.getWithObjectId("harbour").items().size());
        assertNotNull(FeedDAO.getWithObjectId("harbour").lastViewedByUser);
    }

    @Test
    public void staleFeedIsDownloadedFromTheSite() {
        HeadlinesFragment fragment = start(feed("site", site.url("rss.xml"), false, 0), null);

        await(() -> fragment.stateView.getViewState() == ViewState.CONTENT && rows(fragment) > 0);
        assertEquals("Library extends its hours", titles(fragment).get(0)); // newest first
        assertNotNull(FeedDAO.getWithObjectId("site").lastRefresh);
    }

    @Test
    public void errorStatesShowCauseAndRetryLoads() {
        FeedDAO feed = feed("site", site.url("rss.xml"), true, 0);
        HeadlinesFragment fragment = start(feed, null);
        assertError(fragment, "This feed has no articles", R.drawable.newsmode_24px);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        retry(fragment);
        assertError(fragment, "No internet connection", R.drawable.wifi_off_24px);

        shadowOf(cm).setActiveNetworkInfo(online);
        fragment.currentFeed.link = site.url("missing.xml");
        retry(fragment);
        assertEquals(ViewState.LOADING, fragment.stateView.getViewState());
        await(() -> fragment.stateView.getViewState() == ViewState.ERROR);
        assertError(fragment, null, R.drawable.error_24px);

        fragment.currentFeed.link = site.url("rss.xml");
        retry(fragment);
        await(() -> rows(fragment) > 0);
        assertEquals(ViewState.CONTENT, fragment.stateView.getViewState());
    }

    @Test
    public void withoutAFeedTheEmptyStateAsksToSelectOne() {
        HeadlinesFragment fragment = start(null, null);

        assertEquals(ViewState.EMPTY, fragment.stateView.getViewState());
        TextView text = fragment.stateView.getView(ViewState.EMPTY).findViewById(R.id.emptyText);
        assertEquals("Select a feed from the menu", text.getText().toString());
        assertEquals(View.GONE, fragment.refreshLayout.getVisibility());
        assertTrue(activity.isDrawerLockedOpen());
    }

    @Test
    public void pullToRefreshDownloadsBehindTheList() throws Exception {
        HeadlinesFragment fragment = start(feed("site", site.url("rss.xml"), true, 1), null);
        awaitRows(fragment, 1);

        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.refreshLayout)).onRefresh();

        assertTrue(fragment.refreshLayout.isRefreshing());
        assertEquals(ViewState.CONTENT, fragment.stateView.getViewState());
        await(() -> rows(fragment) > 1 && !fragment.refreshLayout.isRefreshing());
        assertTrue(titles(fragment).contains("Harbour bridge reopens"));
    }

    @Test
    public void feedComesFromIntentBeforePreferenceAndSurvivesRecreation() {
        feed("kept", site.url("rss.xml"), true, 1);
        Intent shortcut = new Intent(context, MainActivity.class)
                .putExtra("APP_SHORTCUT_INTENT_EXTRA_FEED_ID", "kept");
        HeadlinesFragment fragment = start(feed("last", site.url("rss.xml"), true, 2), shortcut);
        assertEquals("kept", fragment.currentFeed.objectId);

        prefs().edit().putString("pref_last_feed_id", "last").commit();
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals("kept", activity.headlinesFragment.currentFeed.objectId);
        awaitRows(activity.headlinesFragment, 1);
    }

    @Test
    public void rowsShowTextImageAndViewType() {
        FeedDAO feed = feed("harbour", site.url("rss.xml"), true, 3);
        HeadlinesFragment fragment = start(feed, null);
        awaitRows(fragment, 3);
        RecyclerView list = fragment.recyclerView;

        NewsViewHolder top = (NewsViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals(0, top.getItemViewType());
        assertEquals("Story 0\n2 hours ago \u2022 Ann Lee", top.text.getText().toString());
        TextAppearanceSpan title = ((Spanned) top.text.getText()).getSpans(0, 1, TextAppearanceSpan.class)[0];
        assertEquals(0xFF323232, title.getTextColor().getDefaultColor());
        SimpleDraweeView image = (SimpleDraweeView) top.image;
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(0, image.getHierarchy().getFadeDuration());
        RoundingParams rounding = image.getHierarchy().getRoundingParams();
        assertEquals(RoundingParams.RoundingMethod.OVERLAY_COLOR, rounding.getRoundingMethod());
        assertEquals(ContextCompat.getColor(context, R.color.headlines_background_light), rounding.getOverlayColor());
        assertEquals(3f * context.getResources().getDisplayMetrics().density, rounding.getCornersRadii()[0], 0.01f);
        assertNotNull(image.getController());
        assertTrue(top.itemView.getLayoutParams().height >= NewsViewHolder.getImageSize(0));

        assertEquals(3, list.findViewHolderForAdapterPosition(1).getItemViewType());
        NewsViewHolder textOnly = (NewsViewHolder) list.findViewHolderForAdapterPosition(2);
        assertEquals(4, textOnly.getItemViewType());
        assertEquals("Story 2\n6 hours ago \u2022 Ann Lee", textOnly.text.getText().toString());
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void tabletGridTakesSpansAndHeightsFromAdapter() {
        HeadlinesFragment fragment = start(feed("harbour", site.url("rss.xml"), true, 6), null);
        awaitRows(fragment, 6);
        GridLayoutManager grid = (GridLayoutManager) fragment.recyclerView.getLayoutManager();
        HeadlinesAdapter adapter = (HeadlinesAdapter) fragment.recyclerView.getAdapter();

        assertEquals(6, grid.getSpanCount());
        for (int i = 0; i < 6; i++) {
            assertTrue(adapter.spanSizes.get(i) > 0);
            assertEquals(adapter.spanSizes.get(i), grid.getSpanSizeLookup().getSpanSize(i));
        }
        RecyclerView.ViewHolder row = fragment.recyclerView.findViewHolderForAdapterPosition(0);
        assertEquals(Math.round(NewsViewHolder.getImageSize(row.getItemViewType()) * 1.5f),
                row.itemView.getLayoutParams().height);
    }

    @Test
    public void textSizeLargeHeadlinesAndPageEventsReachTheList() {
        HeadlinesFragment fragment = start(feed("harbour", site.url("rss.xml"), true, 12), null);
        awaitRows(fragment, 12);
        RecyclerView list = fragment.recyclerView;
        int before = titleSize(list);

        prefs().edit().putInt("pref_text_size", 125).commit();
        EventBus.getDefault().post(new TextSizeChangeEvent(125));
        idle();
        assertTrue(titleSize(list) > before);

        EventBus.getDefault().post(new HeadlineSizeChangeEvent(true));
        idle();
        assertTrue(((HeadlinesAdapter) list.getAdapter()).isExpanded);
        int type = list.findViewHolderForAdapterPosition(1).getItemViewType();
        assertTrue("type " + type, type == 0 || type == 5);

        EventBus.getDefault().post(new PageSelectedEvent(11));
        idle();
        assertNotNull(list.findViewHolderForAdapterPosition(11));
    }

    @Test
    public void textSizeChangedWhileTheListIsGoneShowsWhenItReturns() {
        start(feed("harbour", site.url("rss.xml"), true, 3), null);
        awaitRows(activity.headlinesFragment, 3);
        int before = titleSize(activity.headlinesFragment.recyclerView);
        controller.pause().stop().destroy();

        // The settings dialog stores the size and posts its event; no list is there to hear it.
        prefs().edit().putInt("pref_text_size", 150).commit();
        EventBus.getDefault().post(new TextSizeChangeEvent(150));
        HeadlinesFragment fragment = start(FeedDAO.getWithObjectId("harbour"), null);
        awaitRows(fragment, 3);
        assertTrue(titleSize(fragment.recyclerView) > before);
    }

    @Test
    public void leavingDuringADownloadReportsNothingLater() throws Exception {
        CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            requested.countDown();
            try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        slow.start();
        try {
            start(feed("slow", "http://127.0.0.1:" + slow.getAddress().getPort() + "/rss.xml", false, 0), null);
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            controller.pause().stop().destroy();
            controller = null;
            release.countDown();
            for (int i = 0; i < 30; i++) { idle(); Thread.sleep(10); }
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void rowClickOpensPagerAndCountsArticleViews() {
        HeadlinesFragment fragment = start(feed("harbour", site.url("rss.xml"), true, 3), null);
        awaitRows(fragment, 3);

        fragment.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();

        ArticlePagerFragment pager = (ArticlePagerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("FRAGMENT_TAG_ARTICLES");
        assertNotNull(pager);
        assertEquals(1, pager.pagePosition);
        assertEquals(1, prefs().getInt("num_article_views_for_interstitial_ad", 0));

        // The 21st article view shows the interstitial first and keeps the article for after it.
        activity.getSupportFragmentManager().popBackStackImmediate();
        prefs().edit().putInt("num_article_views_for_interstitial_ad", 20).commit();
        activity.loadInterstitialAd();
        idle();
        InterstitialAd ad = activity.interstitialAd;
        fragment.recyclerView.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(ad.shown);
        assertEquals(2, activity.pendingPosition);
        assertEquals(0, prefs().getInt("num_article_views_for_interstitial_ad", -1));
    }

    @Test
    public void scrollingPrefetchesNextImagesAndSwitchesPullToRefresh() {
        HeadlinesFragment fragment = start(feed("harbour", site.url("rss.xml"), true, 12), null);
        awaitRows(fragment, 12);
        RecyclerView list = fragment.recyclerView;
        HeadlinesAdapter adapter = (HeadlinesAdapter) list.getAdapter();
        int last = ((GridLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition();

        for (int i = last + 1; i <= last + 3; i++) assertTrue(adapter.imagePrefetcher.isRequested(IMAGES + i));
        assertFalse(adapter.imagePrefetcher.isRequested(IMAGES + (last + 4)));
        assertTrue(fragment.refreshLayout.isEnabled());

        list.smoothScrollBy(0, 600);
        await(() -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        int moved = ((GridLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition();
        assertTrue(moved > last);
        assertTrue(adapter.imagePrefetcher.isRequested(IMAGES + Math.min(moved + 1, 11)));
        assertFalse(fragment.refreshLayout.isEnabled());

        List<DataSource<?>> prefetches = new ArrayList<>(ImageTaskManager.getInstance().tasks);
        assertFalse(prefetches.isEmpty());
        fragment.loadFeed(feed("other", site.url("rss.xml"), true, 1), false, false, true);
        for (DataSource<?> prefetch : prefetches) assertTrue(prefetch.isClosed());
    }

    // A stored feed with `count` items, newest first: item i is (i + 1) * 2 hours old, by Ann Lee,
    // and has an image unless it is item 2.
    private FeedDAO feed(String id, String link, boolean fresh, int count) {
        FeedDAO feed = new FeedDAO();
        feed.objectId = id;
        feed.title = "Feed " + id;
        feed.link = link;
        feed.website = site.url("");
        feed.lastRefresh = fresh ? new Date() : null;
        feed.save();
        for (int i = 0; i < count; i++) {
            ItemDAO item = new ItemDAO();
            item.title = "Story " + i;
            item.author = "Ann Lee";
            item.link = site.url("story" + i);
            item.featuredImageUrl = i == 2 ? null : IMAGES + i;
            item.date = new Date(System.currentTimeMillis() - (i + 1) * 7200000L);
            item.feed = feed;
            item.save();
        }
        return feed;
    }

    private HeadlinesFragment start(FeedDAO last, Intent intent) {
        if (last != null) prefs().edit().putString("pref_last_feed_id", last.objectId).commit();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity.headlinesFragment;
    }

    private void assertError(HeadlinesFragment fragment, String message, int drawable) {
        assertEquals(ViewState.ERROR, fragment.stateView.getViewState());
        View error = fragment.stateView.getView(ViewState.ERROR);
        assertEquals(View.VISIBLE, error.getVisibility());
        TextView text = error.findViewById(R.id.error_text);
        if (message != null) assertEquals(message, text.getText().toString());
        else assertTrue(text.getText().length() > 0);
        ImageView image = error.findViewById(R.id.error_image);
        assertEquals(drawable, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    private static void retry(HeadlinesFragment fragment) {
        fragment.stateView.getView(ViewState.ERROR).findViewById(R.id.retry_button).performClick();
    }

    private static int rows(HeadlinesFragment fragment) {
        return fragment.recyclerView.getAdapter().getItemCount();
    }

    private static List<String> titles(HeadlinesFragment fragment) {
        List<String> titles = new ArrayList<>();
        for (ItemDAO item : ((HeadlinesAdapter) fragment.recyclerView.getAdapter()).items) titles.add(item.title);
        return titles;
    }

    private static int titleSize(RecyclerView list) {
        TextView text = ((NewsViewHolder) list.findViewHolderForAdapterPosition(0)).text;
        return ((Spanned) text.getText()).getSpans(0, 1, TextAppearanceSpan.class)[0].getTextSize();
    }

    private android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static void awaitRows(HeadlinesFragment fragment, int count) {
        await(() -> rows(fragment) == count
                && fragment.recyclerView.findViewHolderForAdapterPosition(0) != null);
    }

    private static void idle() {
        for (int i = 0; i < 5; i++) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    // The feed download and the list's delayed update end on the main looper.
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

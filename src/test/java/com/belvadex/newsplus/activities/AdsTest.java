/*
 * Drives MainActivity under Robolectric and checks its ads: how the banner is sized and placed,
 * when the interstitial takes the place of an article tap, what a RemoveAdsEvent and a stored
 * purchase switch off, and how the banner follows the lifecycle and the local hour. Setup, looper
 * draining and polling come from MainActivityTest. Every activity made here goes through start()
 * into started, which the shared destroy() empties after each test. localHour changes the JVM-wide
 * default zone, so the zone read at construction is put back afterwards.
 */
package com.belvadex.newsplus.activities;

import static com.belvadex.newsplus.activities.MainActivityTest.await;
import static com.belvadex.newsplus.activities.MainActivityTest.feed;
import static com.belvadex.newsplus.activities.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.preference.PreferenceManager;

import com.belvadex.newsplus.database.dao.FeedDAO;
import com.belvadex.newsplus.ru.R;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.internal.ads.MobileAdsSettingManager;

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

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import app.article.ArticlePagerFragment;
import events.RemoveAdsEvent;

/**
 * The ads as the app starts them (after the notifications question and consent), on the ads SDK
 * stand-in: the banner, the interstitial every 21st article, removing the ads, night muting.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Every controller built by start(), kept so restoreZone can destroy each one, including the
     * first activity when a test starts a second.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    /**
     * The most recent start(); tests that start twice drive only the newer activity through it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Granted up front so startup does not stop at the notification question; while that request
     * is pending MainActivity creates no banner, as MainActivityTest shows.
     */
    @Before
    public void grantNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        MainActivityTest.destroy(started);
    }

    @Test
    @Config(qualifiers = "w700dp-h780dp-xxhdpi")
    public void adaptiveBannerShowsOnceLoaded() {
        start();
        // 700 dp wide: round(700 / 728 * 90) = 87 dp, under the cap of min(90, 15 % of 780 dp)
        assertEquals(700, activity.bannerAd.adSize.width);
        assertEquals(87, activity.bannerAd.adSize.height);
        assertTrue(activity.bannerAd.adSize.inlineAdaptive);
        assertEquals(View.VISIBLE, activity.bannerAd.getVisibility());
        assertEquals(R.id.ad_view_id, activity.bannerAd.getId());
        RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams)
                activity.findViewById(R.id.frame_container).getLayoutParams();
        assertEquals(R.id.ad_view_id, frame.getRules()[RelativeLayout.ABOVE]);
        assertTrue(activity.interstitialAd.fullScreenContentCallback instanceof FullScreenAdCallback);

        // Counting children before a second initializeAds call shows that the call adds no second
        // banner view to mainView.
        int children = activity.mainView.getChildCount();
        activity.initializeAds();
        idle();
        assertEquals(children, activity.mainView.getChildCount());
    }

    @Test
    public void interstitialShowsOnThe21stArticleThenTheArticleOpens() {
        FeedDAO feed = feed("harbour", "Harbour News", "http://127.0.0.1:9/");
        // pref_last_feed_id makes startup show this feed, and a stored count of 20 makes the next
        // article view the 21st.
        prefs().edit().putString("pref_last_feed_id", "harbour")
                .putInt("num_article_views_for_interstitial_ad", 20).commit();
        start();
        await(() -> activity.headlinesFragment.recyclerView.findViewHolderForAdapterPosition(1) != null);
        InterstitialAd shown = activity.interstitialAd;

        // Tapping the row at adapter position 1 is that 21st view: the interstitial is shown
        // instead of the article pager, and the counter goes back to 0.
        activity.headlinesFragment.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(shown.shown);
        assertNull(articles());
        assertEquals(0, prefs().getInt("num_article_views_for_interstitial_ad", -1));
        // After idling, a new interstitial object has been loaded in place of the one already
        // shown.
        idle();
        assertNotNull(activity.interstitialAd);
        assertNotSame(shown, activity.interstitialAd);

        // the ad's screen covered the activity: back on top, the article asked for opens
        controller.pause().resume();
        idle();
        // Page 1 matches the row tapped, and pendingFeed is empty again once the deferred article
        // has opened.
        assertEquals(1, articles().pagePosition);
        assertEquals(feed.getId(), articles().feed.getId());
        assertNull(activity.pendingFeed);
    }

    @Test
    public void removeAdsHidesThemAndKeepsThemOff() {
        start();
        EventBus.getDefault().post(new RemoveAdsEvent());
        assertTrue(activity.adsRemoved);
        assertEquals(View.GONE, activity.bannerAd.getVisibility());
        assertTrue(activity.bannerAd.paused);
        // With the interstitial's callback cleared, resuming the activity afterwards must still
        // leave the banner paused.
        assertNull(activity.interstitialAd.fullScreenContentCallback);
        controller.pause().resume();
        assertTrue(activity.bannerAd.paused);

        // a purchase stores removed_ads (AdManager): the next start loads no ads
        prefs().edit().putBoolean("removed_ads", true).commit();
        start();
        assertNull(activity.bannerAd);
        assertNull(activity.interstitialAd);
    }

    @Test
    public void bannerFollowsTheActivityAndIsMutedAtNight() {
        start();
        // At 23:00 local time the resume below mutes the ads SDK through MobileAdsSettingManager,
        // and at 12:00 a later resume unmutes it; pause and resume pause and restart the banner
        // itself.
        localHour(23);
        controller.pause();
        assertTrue(activity.bannerAd.paused);
        controller.resume();
        assertFalse(activity.bannerAd.paused);
        assertTrue(MobileAdsSettingManager.getInstance().service.muted);

        localHour(12);
        controller.pause().resume();
        assertFalse(MobileAdsSettingManager.getInstance().service.muted);
        // The full teardown ends in destroy, which must also destroy the banner.
        controller.pause().stop().destroy();
        assertTrue(activity.bannerAd.destroyed);
    }

    /** A fixed-offset zone in which it is now the given hour. */
    private static void localHour(int hour) {
        // Example: wanting 23 when it is 05 in UTC gives floorMod(18, 24) = 18, folded to −6, and
        // 05 − 6 = 23. Folding anything above 12 by −24 keeps the offset within −11..12, inside
        // the ±18 hours that ZoneOffset.ofHours accepts; an unfolded 19..23 would throw.
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24);
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 12 ? offset - 24 : offset)));
    }

    /**
     * Builds a MainActivity up to resumed, records its controller for teardown and drains the main
     * looper so startup work posted there has run before any assertion.
     */
    private void start() {
        started.add(controller = Robolectric.buildActivity(MainActivity.class).setup());
        activity = controller.get();
        idle();
    }

    /**
     * The article pager is looked up by its fragment tag; null means the activity has not opened
     * it.
     */
    private ArticlePagerFragment articles() {
        return (ArticlePagerFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_ARTICLES");
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}

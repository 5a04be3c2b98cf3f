/*
 * Starts MainActivity under Robolectric with chosen preferences, stored feeds and intents, and
 * checks what the user would see: toolbar title, icon and menu, the back chain, the drawer built
 * from the database, the notification question before ads, the rate prompt's counters, intents
 * from notifications and launcher shortcuts, and how links open. Each start() stores the last feed
 * id if one is given, builds the activity to resumed and drains the looper; every controller goes
 * into started so destroyActivities can destroy it. feed(), idle(), await() and destroy() are
 * package-level so AdsTest shares the same setup and waiting.
 */
package com.belvadex.newsplus.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.belvadex.newsplus.database.dao.FeedDAO;
import com.belvadex.newsplus.database.dao.ItemDAO;
import com.belvadex.newsplus.ru.R;
import com.belvadex.newsplus.views.MainNavigationView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import app.article.ArticlePagerFragment;
import app.article.HeadlinesFragment;
import app.ui.SettingsDialogs;
import org.chromium.customtabs.KeepAliveService;

/**
 * The main screen as the app starts it: toolbar, menu and back; the drawer; the startup flow; the
 * rate prompt; notification and shortcut intents; links in a custom tab or any viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity a test starts, including earlier ones replaced by a later start(), so none
     * stays alive after the test.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void grantNotifications() {
        // Granted by default; notificationsAreAskedOnceThenStartupGoesOn revokes it for itself.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    // EventBus is one per process: an activity left registered would hear the next test's events.
    @After
    public void destroyActivities() {
        destroy(started);
    }

    static void destroy(List<ActivityController<MainActivity>> started) {
        // Skips activities a test has already destroyed itself and destroys the rest.
        for (ActivityController<MainActivity> c : started) if (!c.get().isDestroyed()) c.destroy();
    }

    @Test
    public void toolbarMenuAndBackFollowTheScreen() throws Exception {
        // A loopback HTTP server on a port the OS picks serves only /favicon.ico, a 32×32 PNG; the
        // feed's website is on the same host and port, and the icon request reaches that path.
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] icon = png();
        site.createContext("/favicon.ico", exchange -> {
            exchange.sendResponseHeaders(200, icon.length);
            exchange.getResponseBody().write(icon);
            exchange.close();
        });
        site.start();
        // userAdded makes the menu show the remove item with the feed's name.
        FeedDAO feed = feed("mine", "Harbour News", "http://127.0.0.1:" + site.getAddress().getPort() + "/news/");
        feed.userAdded = true;
        feed.save();
        start(feed, null);
        // The icon download ends off the main thread; once toolbarIcon is set, the server is no
        // longer needed.
        await(() -> activity.toolbarIcon != null);
        site.stop(0);

        // The title carries two leading spaces before the feed name, and the toolbar icon is
        // scaled to 20 dp whatever the 32 px source.
        assertEquals("  Harbour News", activity.getSupportActionBar().getTitle().toString());
        assertEquals(SettingsDialogs.dpToPx(20), activity.toolbarIcon.getBitmap().getWidth());
        Menu menu = activity.optionsMenu;
        assertEquals(R.drawable.star_24px, shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId());
        assertTrue(menu.findItem(R.id.action_remove_feed).isVisible());
        assertEquals("Delete Harbour News", menu.findItem(R.id.action_remove_feed).getTitle().toString());
        assertFalse(menu.findItem(R.id.action_toggle_large_headlines).isChecked());
        // Selecting the item changes the setting, but the checked state shows only after the menu
        // is rebuilt, so invalidateOptionsMenu and idle come before the check.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_toggle_large_headlines));
        activity.invalidateOptionsMenu();
        idle();
        assertTrue(activity.optionsMenu.findItem(R.id.action_toggle_large_headlines).isChecked());
        // Settings starts SettingsActivity, seen as the next intent the shadow recorded.
        activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // articles -> headlines -> drawer submenu -> main menu -> exit
        activity.showArticles(feed, feed.sortedItems(), 0);
        idle();
        assertNotNull(articles());
        // While articles show, the drawer indicator is off and the drawer is locked closed; back
        // returns to the headlines and turns both on again.
        assertFalse(activity.drawerToggle.isDrawerIndicatorEnabled());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawerLayout.getDrawerLockMode(GravityCompat.START));
        activity.onBackPressed();
        idle();
        assertNull(articles());
        assertTrue(activity.drawerToggle.isDrawerIndicatorEnabled());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.drawerLayout.getDrawerLockMode(GravityCompat.START));
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        // Choosing a category moves navigationView to menuState 2; back with the drawer open
        // returns it to state 1 instead of leaving.
        select(MainNavigationView.FIRST_CATEGORY);
        assertEquals(2, activity.navigationView.menuState);
        activity.onBackPressed();
        assertEquals(1, activity.navigationView.menuState);
        activity.drawerLayout.closeDrawer(GravityCompat.START, false);
        // With the drawer closed and the headlines showing, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerListsTheDatabaseAndShowsTheChosenFeed() {
        // feed_atom is already in the database before any test code runs; it is made a favourite
        // before the activity starts, and Kept is filed under cat_tech.
        FeedDAO atom = FeedDAO.getWithObjectId("feed_atom");
        atom.userFavorite = true;
        atom.save();
        FeedDAO saved = feed("kept", "Kept", "http://127.0.0.1:9/");
        saved.categoryId = "cat_tech";
        saved.save();
        start(saved, null);
        // saved after the drawer was built: opening the drawer lists it
        ItemDAO item = saved.sortedItems().get(0);
        item.userSaved = true;
        item.save();
        activity.drawerLayout.openDrawer(GravityCompat.START);

        // Top level: saved articles, favourites, recent, then the categories in order.
        assertEquals(List.of("Saved articles", "Favorites", "Recent", "General", "Technology"), drawer());
        select(MainNavigationView.FIRST_CATEGORY + 1);
        // An opened category lists a back entry, ‹ plus the category name, then its feeds;
        // FIRST_FEED is the first of those, Kept.
        assertEquals(List.of("\u2039 Technology", "Kept", "Local RDF"), drawer());
        select(MainNavigationView.FIRST_FEED);
        assertEquals("kept", activity.headlinesFragment.currentFeed.objectId);
        assertEquals("Kept", activity.getSupportActionBar().getTitle().toString());
        select(MainNavigationView.ITEM_BACK);
        assertEquals(List.of("Saved articles", "Favorites", "Recent", "General", "Technology"), drawer());

        select(MainNavigationView.ITEM_SAVED);
        HeadlinesFragment headlines = activity.headlinesFragment;
        // Saved articles are shown with skipRefresh set, the list holds the one saved item, and
        // opening it puts the pager in saved-articles mode.
        assertTrue(headlines.skipRefresh);
        assertEquals("Saved articles", activity.getSupportActionBar().getTitle().toString());
        await(() -> headlines.recyclerView.findViewHolderForAdapterPosition(0) != null);
        assertEquals(1, headlines.recyclerView.getAdapter().getItemCount());
        headlines.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertTrue(articles().showSavedArticles);
    }

    @Test
    public void notificationsAreAskedOnceThenStartupGoesOn() {
        // Denied first, so startup asks for POST_NOTIFICATIONS, and no banner exists until the
        // answer comes.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start(null, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        assertNull(activity.bannerAd);

        // Even a denial stores pref_ask_permission_notifications and lets startup go on to the
        // ads; the next start sees the flag and asks nothing.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(prefs().getBoolean("pref_ask_permission_notifications", false));
        assertNotNull(activity.bannerAd);

        start(null, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNotNull(activity.bannerAd);
    }

    @Test
    public void ratePromptShowsFromTheSeventhLaunchOrThirdDay() {
        // The rater keeps launch_count, date_firstlaunch, remindmelater and dontshowagain in its
        // own preferences file.
        SharedPreferences rater = app.getSharedPreferences("apprater", 0);
        start(null, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // First launch: the count becomes 1 and no prompt shows.
        assertEquals(1, rater.getLong("launch_count", 0));

        // With 6 stored, the next start counts 7 and prompts; the neutral button sets the count
        // back to 0 and sets remindmelater.
        rater.edit().putLong("launch_count", 6).commit();
        start(null, null);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate News", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(0, rater.getLong("launch_count", -1));
        assertTrue(rater.getBoolean("remindmelater", false));

        // 4 × 86 400 000 ms puts the first launch four days back, past the third day, so the
        // prompt shows although the count is low; the positive button opens the store page for
        // this package and sets dontshowagain.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 86400000L).commit();
        start(null, null);
        prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), market.getData());
        assertTrue(rater.getBoolean("dontshowagain", false));

        // After clearing, a count of 9 becomes 10 and prompts; the negative button also sets
        // dontshowagain, and the start after it shows nothing. reset() clears the shadow's latest
        // dialog, so null really means no prompt.
        rater.edit().clear().putLong("launch_count", 9).commit();
        ShadowAlertDialog.reset();
        start(null, null);
        prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(rater.getBoolean("dontshowagain", false));
        ShadowAlertDialog.reset();
        start(null, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void notificationOpensArticleAndShortcutShowsFeed() {
        FeedDAO first = feed("first", "First", "http://127.0.0.1:9/");
        feed("second", "Second", "http://127.0.0.1:9/");
        start(first, null);
        assertEquals("first", activity.headlinesFragment.currentFeed.objectId);

        // With both extras, article_url wins: the link opens in a viewer and the current feed
        // stays the same.
        controller.newIntent(new Intent().putExtra("article_url", "https://news.example/a")
                .putExtra("APP_SHORTCUT_INTENT_EXTRA_FEED_ID", "second"));
        assertEquals(Uri.parse("https://news.example/a"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals("first", activity.headlinesFragment.currentFeed.objectId);

        Intent shortcut = new Intent().putExtra("APP_SHORTCUT_INTENT_EXTRA_FEED_ID", "second");
        // A shortcut intent alone switches to its feed and removes the extra from that same Intent
        // object.
        controller.newIntent(shortcut);
        assertEquals("second", activity.headlinesFragment.currentFeed.objectId);
        assertFalse(shortcut.hasExtra("APP_SHORTCUT_INTENT_EXTRA_FEED_ID"));

        // showing a feed publishes its launcher shortcut, which carries the feed id back
        await(() -> !ShortcutManagerCompat.getDynamicShortcuts(app).isEmpty());
        // Publishing happens off the main thread, hence the wait; the published shortcut uses the
        // feed's title as its short label.
        ShortcutInfoCompat published = ShortcutManagerCompat.getDynamicShortcuts(app).get(0);
        assertEquals("Second", published.getShortLabel().toString());
        assertEquals("second", published.getIntent().getStringExtra("APP_SHORTCUT_INTENT_EXTRA_FEED_ID"));
    }

    @Test
    public void linksOpenInACustomTabWhenABrowserOffersThem() {
        start(null, null);
        // Asset URLs start nothing.
        activity.openArticleUrl("file:///android_asset/template.html");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With no custom-tabs browser installed, the link goes out as a plain ACTION_VIEW for any
        // app, with no package and no session.
        activity.openArticleUrl("https://news.example/a");
        Intent plain = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, plain.getAction());
        assertNull(plain.getPackage());
        assertFalse(plain.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        // a browser with a custom-tabs service: bound from onStart, a session per tab
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        // Registers a browser activity for http VIEW and a service answering
        // CUSTOM_TABS_CONNECTION, and makes bindService hand back TabsService's binder.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.Tabs");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(tabs);
        shadowOf(app.getPackageManager()).addIntentFilterForService(tabs,
                new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        shadowOf(app).setComponentNameAndServiceForBindService(tabs,
                new TabsService().onBind(new Intent()));
        // Restarting runs onStart again now that the browser is installed, which connects the
        // client.
        controller.pause().stop().restart().resume();
        idle();
        assertNotNull(activity.customTabsManager.client);

        activity.openArticleUrl("https://news.example/b");
        Intent tab = shadowOf(activity).getNextStartedActivity();
        // The tab now targets the browser's package and carries a session binder, the show-title
        // state and a keep-alive intent for KeepAliveService.
        assertEquals("org.example.browser", tab.getPackage());
        assertEquals(Uri.parse("https://news.example/b"), tab.getData());
        assertNotNull(tab.getExtras().getBinder(CustomTabsIntent.EXTRA_SESSION));
        assertEquals(CustomTabsIntent.SHOW_PAGE_TITLE, tab.getIntExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, -1));
        Intent keepAlive = tab.getParcelableExtra("android.support.customtabs.extra.KEEP_ALIVE");
        assertEquals(KeepAliveService.class.getName(), keepAlive.getComponent().getClassName());
        // Stopping drops the client.
        controller.pause().stop();
        assertNull(activity.customTabsManager.client);
    }

    /** A browser's custom-tabs service that accepts every session. */
    public static final class TabsService extends CustomTabsService {
        /**
         * warmup, newSession, mayLaunchUrl and updateVisuals say yes; the message, relationship
         * and file calls refuse, and these tests do not use them.
         */
        @Override protected boolean warmup(long flags) { return true; }
        @Override protected boolean newSession(CustomTabsSessionToken token) { return true; }
        @Override protected boolean mayLaunchUrl(CustomTabsSessionToken t, Uri u, Bundle b, List<Bundle> l) { return true; }
        @Override protected Bundle extraCommand(String command, Bundle args) { return null; }
        @Override protected boolean updateVisuals(CustomTabsSessionToken t, Bundle b) { return true; }
        @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken t, Uri u) { return false; }
        @Override protected int postMessage(CustomTabsSessionToken t, String m, Bundle b) { return 0; }
        @Override protected boolean validateRelationship(CustomTabsSessionToken t, int r, Uri u, Bundle b) { return false; }
        @Override protected boolean receiveFile(CustomTabsSessionToken t, Uri u, int p, Bundle b) { return false; }
    }

    /** A feed refreshed just now with two stored items, so showing it downloads nothing. */
    static FeedDAO feed(String id, String title, String website) {
        // website must end with "/": the feed link and item links are built by appending to it.
        FeedDAO feed = new FeedDAO();
        feed.objectId = id;
        feed.title = title;
        feed.website = website;
        feed.link = website + "rss.xml";
        feed.lastRefresh = new Date();
        feed.save();
        for (int i = 0; i < 2; i++) {
            ItemDAO item = new ItemDAO();
            item.title = title + " story " + i;
            item.link = website + "story" + i;
            // Each item is i × 3 600 000 ms, that is i hours, older than now, so item 0 is the
            // newest.
            item.date = new Date(System.currentTimeMillis() - i * 3600000L);
            item.feed = feed;
            item.save();
        }
        return feed;
    }

    private void start(FeedDAO last, Intent intent) {
        // The stored objectId is the feed startup shows; with null the preference keeps whatever
        // it held.
        if (last != null) prefs().edit().putString("pref_last_feed_id", last.objectId).commit();
        // A null intent builds the activity with the default launch intent.
        started.add(controller = Robolectric.buildActivity(MainActivity.class, intent).setup());
        activity = controller.get();
        idle();
    }

    private void select(int itemId) {
        // performIdentifierAction runs the menu's listener as a tap on that item would.
        activity.navigationView.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private List<String> drawer() {
        List<String> titles = new ArrayList<>();
        Menu menu = activity.navigationView.getMenu();
        // Titles in menu order, as the user reads them.
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    private ArticlePagerFragment articles() {
        return (ArticlePagerFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_ARTICLES");
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 32×32 image encoded as PNG, served as the site's favicon.
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static void idle() {
        // Five passes of 50 ms move the main looper's clock 250 ms, running tasks posted with
        // short delays as well as those due now; a plain idle would leave delayed ones waiting.
        for (int i = 0; i < 5; i++) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    // Icon downloads and shortcuts run on their own threads and end on the main looper.
    static void await(BooleanSupplier condition) {
        // Polls for up to five seconds: each pass drains the main looper and sleeps 10 ms so
        // background threads can post; it throws as soon as the deadline passes, without a last
        // check.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

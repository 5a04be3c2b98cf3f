/*
 * Runs the news reader's main screen: a headlines list in a frame container, a navigation drawer,
 * a toolbar that shows the current feed, article pages layered over the list, an add-feed dialog,
 * ads and an app-rating prompt. onCreate wires the toolbar, drawer and headlines fragment, then
 * hands startup to StartupFlow, either at once or after the notifications permission request.
 * Showing articles adds a pager fragment to the back stack, locks the drawer closed and switches
 * the toolbar to an up arrow; onBackPressed and setHomeAsUpEnabled undo these steps together. Ad
 * setup runs at most once per instance through adsInitStarted, and initializeAds then builds the
 * banner if bannerPending is set. Theme-change and ad-removal events arrive through EventBus
 * between the register call in onCreate and the unregister call in onDestroy.
 */
package com.belvadex.newsplus.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import app.article.ArticleFragment;
import app.article.ArticlePagerFragment;
import app.article.HeadlinesFragment;

import app.util.AssetUtils;

import callbacks.AddFeedCallback;
import callbacks.StartupFlow;

import com.belvadex.newsplus.database.dao.FeedDAO;
import com.belvadex.newsplus.database.dao.ItemDAO;
import com.belvadex.newsplus.ru.R;
import com.belvadex.newsplus.views.MainNavigationView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.ads.AdExecutors;
import com.google.android.gms.internal.ads.AdFlagStore;
import com.google.android.gms.internal.ads.AdFlags;
import com.google.android.gms.internal.ads.AdLog;
import com.google.android.gms.internal.ads.AdSwitch;
import com.google.android.gms.internal.ads.AdapterCreator;
import com.google.android.gms.internal.ads.InitializationListener;
import com.google.android.gms.internal.ads.InitializationTask;
import com.google.android.gms.internal.ads.MobileAdsSettingManager;

import customtabs.CustomTabsManager;
import customtabs.TabsServiceConnection;

import events.HeadlineSizeChangeEvent;
import events.RemoveAdsEvent;
import events.ThemeChangeEvent;

import app.feed.FeedParser;

import icons.IconCache;

import java.lang.ref.WeakReference;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.chromium.customtabs.KeepAliveService;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.internal.StringUtil;

import androidx.browser.customtabs.CustomTabsIntent;

import app.ratedialog.AppInfo;
import app.ratedialog.ButtonLayoutFixer;
import app.ratedialog.NeverShowClickListener;
import app.ratedialog.RateNowClickListener;
import app.ratedialog.RemindLaterClickListener;

import app.ui.Analytics;
import app.ui.AppPreferences;
import ui.BundleUtils;
import app.ui.LocaleUtils;
import app.ui.Logger;
import app.ui.Notifications;
import app.ui.PermissionRequestCallback;
import app.ui.SettingsDialogs;
import app.ui.ThemeColors;

/**
 * Link clicks from article fragments arrive here through ArticleLinkListener and open through the
 * same Custom Tabs path as notification URLs.
 */
public class MainActivity extends AppCompatActivity 
    
    implements ArticleFragment.ArticleLinkListener
{
    public static final String LOG_TAG = Logger.makeTag(MainActivity.class);

    public Toolbar            toolbar;
    /**
     * Kept from onCreateOptionsMenu so updateFavoriteIcon can swap the star icon later without
     * rebuilding the menu; it stays null until the menu is first created.
     */
    public Menu               optionsMenu;
    /**
     * Set by setToolbarIcon; setToolbarTitle reads it to decide whether the title needs spacing
     * beside an icon.
     */
    public BitmapDrawable     toolbarIcon;

    /**
     * Found by tag or created in onCreate; most menu and toolbar code reads its currentFeed and
     * returns early when that feed is null.
     */
    public HeadlinesFragment    headlinesFragment;
    public DrawerLayout         drawerLayout;
    /**
     * Registered as the drawer's listener; setHomeAsUpEnabled switches it between the drawer
     * indicator and an up arrow.
     */
    public DrawerToggle       drawerToggle;
    public MainNavigationView navigationView;
    public RelativeLayout     mainView;
    /**
     * Created only in loadBannerAd and null until then, which is why the lifecycle methods check
     * it before pause, resume or destroy.
     */
    public AdView             bannerAd;
    /**
     * When true, initializeAds builds the banner right after ad setup; being atomic, reads and
     * writes from different threads see a single value.
     */
    public final AtomicBoolean bannerPending = new AtomicBoolean(false);  
    /**
     * Holds the last interstitial that loaded; loadInterstitialAd stores it on load and clears it
     * on failure.
     */
    public InterstitialAd     interstitialAd;
    /**
     * The feed download started from the add-feed dialog; a running one is stopped before a new
     * one starts and when the activity is destroyed.
     */
    public FeedParser         feedFetcher;
    public CustomTabsManager  customTabsManager;
    public  ProgressDialog      progressDialog;
    /**
     * Text last typed into the add-feed dialog; it pre-fills the field when the dialog opens again
     * and is cleared by Cancel.
     */
    public  String              pendingFeedUrl; 
    /**
     * An article list waiting to be shown; onPostResume passes the feed, items and position to
     * showArticles, which then clears all three.
     */
    public  FeedDAO             pendingFeed;
    public  List<ItemDAO>       pendingItems;
    public  int                 pendingPosition;
    /**
     * Set in onCreate from ThemeColors before the theme is applied; onConfigurationChanged
     * compares the new night mode against it.
     */
    public  boolean             darkTheme;
    public  boolean             adsRemoved              = false;
    /**
     * Guards setHomeAsUpEnabled so the up-arrow click listener is installed only once each time
     * article mode is entered.
     */
    public  boolean             backListenerAttached    = false; 
    /**
     * Flips to true on the first initializeAds call; getAndSet makes every later or concurrent
     * call return at once.
     */
    public final AtomicBoolean adsInitStarted = new AtomicBoolean(false);

    @Override
    public final void attachBaseContext(Context base) {
        // Wrapping the base context before the activity uses it means every resource the activity
        // loads comes from the context that LocaleUtils.wrap returns.
        super.attachBaseContext(LocaleUtils.wrap(base));
    }

    @Override
    public final void onLinkClicked(String url) {
        openArticleUrl(url);
    }

    @Override
    public final void onBackPressed() {
        Logger.info(LOG_TAG, "Back button pressed");

        // The pager counts as visible only when it is added, not hidden, attached to a window and
        // its root view is VISIBLE; a pager found by tag but hidden or detached falls through to
        // the drawer checks.
        boolean articlesVisible = false;
        ArticlePagerFragment articlesFragment = (ArticlePagerFragment)
                getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_ARTICLES");
        if (articlesFragment != null) {
            View articlesView = articlesFragment.getView();
            articlesVisible = articlesFragment.isAdded() && !articlesFragment.isHidden()
                    && articlesView != null && articlesView.getWindowToken() != null
                    && articlesFragment.getView().getVisibility() == View.VISIBLE;
        }

        // With articles visible, the default back handling pops the pager transaction. The toolbar
        // then goes back to the drawer icon, a drawer locked closed by showArticlesFragment is
        // unlocked, and the title and icon return to the current feed.
        if (articlesVisible) {
            super.onBackPressed();
            setHomeAsUpEnabled(false);
            if (drawerLayout != null
                    && drawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED, GravityCompat.START);
            }
            refreshToolbarFromFeed();
        } else if (navigationView != null && drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // With the drawer open, a drawer locked open is left to the default back handling,
            // menu state 2 steps back to the main menu, and any other state restores the feed
            // toolbar and closes the drawer.
            if (isDrawerLockedOpen()) {
                super.onBackPressed();
            } else if (navigationView.menuState == 2) {
                navigationView.showMainMenu();
            } else {
                refreshToolbarFromFeed();
                if (!isDrawerLockedOpen())
                    closeDrawer();
            }
        } else {
            // With neither articles nor an open drawer, the default back handling applies.
            super.onBackPressed();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The night-mode bits of uiMode tell whether the night theme applies. The activity is
        // rebuilt only when this differs from the theme it was created with.
        boolean darkThemeSelected = (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        if (darkTheme != darkThemeSelected) {
            // Reusing the EventBus handler makes a system night-mode switch recreate the activity
            // exactly as a theme change from settings does.
            ThemeChangeEvent themeChangeEvent = new ThemeChangeEvent();
            onThemeChangeEvent(themeChangeEvent);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate and setContentView so the inflated views pick
        // up the dark theme's attributes; darkTheme records that choice.
        if (ThemeColors.isDarkTheme(this)) {
            darkTheme = true;
            setTheme(R.style.AppTheme_Dark);
        } 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The toolbar becomes the support action bar only if the layout contains one; the later
        // toolbar code checks getSupportActionBar and returns early when it is null.
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
            getDelegate().setSupportActionBar(toolbar);

        drawerLayout    = findViewById(R.id.drawer_layout);
        navigationView =
                findViewById(R.id.navigation_view);
        if (navigationView != null) {

            // The navigation view keeps only a weak reference to the activity, so it cannot keep a
            // destroyed activity alive. It also handles its own item selections and starts on the
            // main menu.
            navigationView.activityReference = new WeakReference<>(this);
            navigationView.setupTheme(darkTheme);
            navigationView.setNavigationItemSelectedListener(navigationView);
            navigationView.showMainMenu();
        }

        // Created before onStart, which binds the Custom Tabs service through it.
        customTabsManager = new CustomTabsManager();

        // The toggle is built even when drawerLayout is null, but it is attached as a listener
        // only when the layout exists.
        drawerToggle = new DrawerToggle(this, drawerLayout, toolbar);
        if (drawerLayout != null) {
            drawerLayout.addDrawerListener(drawerToggle);
        }

        // Sync the drawer indicator with the current drawer state
        drawerToggle.syncState();

        // A restored HeadlinesFragment is found by tag and reused, so recreation does not stack a
        // second copy. It is added again only when new, or when the found one is not added.
        boolean needHomeFragment = false;

        headlinesFragment = (HeadlinesFragment)
                getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_HEADLINES");

        if (headlinesFragment == null) {
            headlinesFragment = new HeadlinesFragment();
            needHomeFragment = true;
        } else if (!headlinesFragment.isAdded()) {
            needHomeFragment = true;
        }

        if (needHomeFragment) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, headlinesFragment, "FRAGMENT_TAG_HEADLINES").commit();
        }

        // After recreation with the pager still in the back stack, the up arrow is restored at
        // once; otherwise the toolbar is filled from the feed after 100 ms.
        boolean articlesVisible = false;
        ArticlePagerFragment articlesFragment =
                (ArticlePagerFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_ARTICLES");
        if (articlesFragment != null)
            articlesVisible = articlesFragment.isAdded();

        if (articlesVisible) {
            setHomeAsUpEnabled(true);
        } else {
            setHomeAsUpEnabled(false);
            // Posting with a 100 ms delay lets the headlines fragment commit run first; if
            // currentFeed is still null at that point, refreshToolbarFromFeed does nothing.
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshToolbarFromFeed();
                }
            }, 100);
        }

        // Registered here and unregistered in onDestroy, so the @Subscribe handlers are live for
        // the whole life of this instance.
        EventBus.getDefault().register(this);
        // Read from the default preferences on each creation; onRemoveAdsEvent sets it to true at
        // runtime.
        adsRemoved = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("removed_ads", false);

        mainView = findViewById(R.id.main_activity_view);

        StartupFlow startupFlow =
                new StartupFlow(this);
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Startup therefore continues
        // at once below that level, when the permission is already granted, or when the preference
        // records an earlier request. Otherwise PermissionRequestCallback receives the result
        // together with startupFlow.
        int sdkVersion = Build.VERSION.SDK_INT;
        String notificationsTag = Notifications.TAG;
        if (sdkVersion < Build.VERSION_CODES.TIRAMISU) {
            Logger.info(notificationsTag,
                    "No need to ask for notifications permission. Reason: SDK version below 33 (TIRAMISU)");
            startupFlow.continueStartup();
        } else if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
            Logger.info(notificationsTag,
                    "No need to ask for notifications permission. Reason: already granted");
            startupFlow.continueStartup();
        } else if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("pref_ask_permission_notifications", false)) {
            Logger.info(notificationsTag,
                    "No need to ask for notifications permission. Reason: already asked");
            startupFlow.continueStartup();
        } else {
            Logger.info(notificationsTag, "Requesting notifications permission...");
            PermissionRequestCallback permissionCallback =
                    new PermissionRequestCallback(this, startupFlow);
            // The Activity Result API requires registerForActivityResult to be called before the
            // activity is STARTED, and calling it from onCreate meets that rule.
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), permissionCallback)
                    .launch("android.permission.POST_NOTIFICATIONS");
        }

        // The rate-prompt bookkeeping lives in its own "apprater" preferences file; once
        // dontshowagain is true, this block changes nothing.
        SharedPreferences appRaterPreferences = getSharedPreferences("apprater", Context.MODE_PRIVATE);
        SharedPreferences.Editor appRaterPreferencesEditor = appRaterPreferences.edit();
        AppInfo.fromContext(this);
        boolean doShowDialog = !appRaterPreferences.getBoolean("dontshowagain", false);
        if (doShowDialog) {
            appRaterPreferences.getBoolean("remindmelater", false);
            // Each creation counts as a launch, including recreation after a theme change; the new
            // count is written by apply() at the end of the block.
            long launch_count = appRaterPreferences.getLong("launch_count", 0) + 1;

            appRaterPreferencesEditor.putLong("launch_count", launch_count);

            // The first-launch time is stamped only when the stored value is 0, and is kept after
            // that.
            Long date_firstLaunch = appRaterPreferences.getLong("date_firstlaunch", 0);
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                appRaterPreferencesEditor.putLong("date_firstlaunch", date_firstLaunch);
            }

            final int installDays = 3; 
            final int launchTimes = 7; 

            // The prompt appears once either limit is met: seven launches, or three days since the
            // first launch. installDays * 24 * 60 * 60 * 1000 = 3 * 86,400,000 = 259,200,000 ms,
            // which fits in an int. A fourth launch on day four therefore shows it.
            if (launch_count >= launchTimes || System.currentTimeMillis() >= date_firstLaunch + installDays * 24 * 60 * 60 * 1000) {    
                final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                AppInfo appInfo = AppInfo.fromContext(this);
                dialog.setTitle(String.format(
                        getString(R.string.apprater_dialog_title), appInfo.appName));
                dialog.setMessage(getString(R.string.apprater_rate_message));
                dialog.setCancelable(true);

                // All three button listeners get the same editor, so whatever they store goes into
                // the "apprater" file.
                dialog.setPositiveButton(getString(R.string.apprater_rate),
                        new RateNowClickListener(MainActivity.this, appRaterPreferencesEditor));

                dialog.setNeutralButton(getString(R.string.apprater_later),
                        new RemindLaterClickListener(appRaterPreferencesEditor));

                dialog.setNegativeButton(getString(R.string.apprater_no_thanks),
                        new NeverShowClickListener(appRaterPreferencesEditor));

                final AlertDialog alertDialog = dialog.create();
                // ButtonLayoutFixer runs as the show listener, after the dialog's buttons exist.
                alertDialog.setOnShowListener(new ButtonLayoutFixer(alertDialog));
                alertDialog.show();
            }
            // Writes the launch count and first-launch time whether or not the dialog was shown.
            appRaterPreferencesEditor.apply();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        optionsMenu = menu; 
        if (optionsMenu == null)
            return super.onCreateOptionsMenu(menu);

        List<MenuItem> menuItems = new ArrayList<>();
        // With skipRefresh set, the favorite action is removed from this menu instance; showFeed
        // calls invalidateOptionsMenu so the menu is rebuilt and the item comes back.
        if (headlinesFragment != null && headlinesFragment.skipRefresh)
            menu.removeItem(R.id.action_user_favorite);
        else
            menuItems.add(optionsMenu.findItem(R.id.action_user_favorite));

        menuItems.add(optionsMenu.findItem(R.id.action_toggle_night_mode));
        menuItems.add(optionsMenu.findItem(R.id.action_remove_feed));
        menuItems.add(optionsMenu.findItem(R.id.action_add_feed));
        menuItems.add(optionsMenu.findItem(R.id.action_settings));

        // Each collected item that has an icon gets it wrapped and tinted with the theme's icon
        // color.
        final int color = ThemeColors.getIconColor(this, darkTheme);
        for (MenuItem item : menuItems) {
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(icon, color);
                item.setIcon(icon);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onDestroy() {
        if (bannerAd != null)
            bannerAd.destroy();

        // A fetch still loading is stopped and dropped along with the activity.
        if (feedFetcher != null && feedFetcher.loading) {
            feedFetcher.stop();
            feedFetcher = null;
        }

        // Pairs with the register call in onCreate; without it, EventBus would keep a reference to
        // this destroyed instance.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Logger.info(LOG_TAG, "onNewIntent " + intent);

        super.onNewIntent(intent);

        Log.d(LOG_TAG, "Notification received. Intent extras: " +
                BundleUtils.dump(intent.getExtras()));

        // A notification URL in "article_url" takes precedence: when present and not blank it is
        // opened, and the shortcut feed id is not checked at all.
        boolean clickHandled = false;
        if (intent.getExtras() != null) {
            String articleUrl = intent.getExtras()
                    .getString("article_url");
            if (!StringUtil.isBlank(articleUrl)) {
                openArticleUrl(articleUrl);
                clickHandled = true;
            }
        }

        if (clickHandled)
            return;

        // Otherwise an app-shortcut extra may name a feed to show.
        FeedDAO intentFeed = getFeedFromIntent(intent);
        if (intentFeed != null)
            showFeed(intentFeed);
    }

    /**
     * Returns null when the intent has no extras or the feed id extra is blank; otherwise it looks
     * the feed up by that id.
     */
    public static FeedDAO getFeedFromIntent(Intent intent) {
        if (intent.getExtras() == null)
            return null;

        String feedIdString = intent.getExtras().getString(
                "APP_SHORTCUT_INTENT_EXTRA_FEED_ID");
        if (StringUtil.isBlank(feedIdString))
            return null;

        // The id extra is removed before the lookup, so reading the same intent again yields null
        // and does not reopen the feed.
        intent.removeExtra("APP_SHORTCUT_INTENT_EXTRA_FEED_ID");
        return FeedDAO.getWithObjectId(feedIdString);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        final String msg = "Selected options menu item: " + item.getTitle();
        Logger.info(LOG_TAG, msg);

        // Handled items return true. Unknown ids, and the home button outside drawer submenu state
        // 2, fall through to super.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_add_feed) {
            showAddFeedDialog(null);
            return true;
        } else if (id == R.id.action_remove_feed) {
            // Only a feed the user added can be deleted; after deletion the current feed and the
            // stored last feed id are cleared and the list reloads. In every case the title resets
            // to the app name, and the drawer returns to its main menu unless it is in state 1.
            if (headlinesFragment != null) {
                    FeedDAO currentFeed = headlinesFragment.currentFeed;
                    if (currentFeed != null && currentFeed.userAdded) {
                        currentFeed.delete();
                        headlinesFragment.currentFeed = null;
                        PreferenceManager.getDefaultSharedPreferences(headlinesFragment.getContext())
                                .edit()
                                .putString("pref_last_feed_id", null)
                                .apply();
                        headlinesFragment.reloadFeed();
                    } else {
                        Logger.warn(HeadlinesFragment.TAG, "can't delete user added feed");
                    }
                    setToolbarTitle(getString(R.string.app_name));
                    if (navigationView != null
                            && navigationView.menuState != 1)
                        navigationView.showMainMenu();
            }
            return true;
        } else if (id == R.id.action_user_favorite) {
            if (headlinesFragment != null) {
                FeedDAO currentFeed = headlinesFragment.currentFeed;
                if (currentFeed != null) {
                    // Toggles and saves the flag, then swaps the star icon in the menu that is
                    // already built.
                    currentFeed.userFavorite = !currentFeed.userFavorite;
                    currentFeed.save();
                    updateFavoriteIcon();
                }
            }
            return true;
        } else if (id == R.id.action_toggle_large_headlines) {
            // Inverts the stored flag and saves it, then posts HeadlineSizeChangeEvent with the
            // new value and logs it to analytics under "value".
            boolean show = !AppPreferences.isLargeHeadlinesEnabled(this);
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putBoolean(
                            "pref_show_large_headlines", show
                    ).apply();
            EventBus.getDefault().post(new HeadlineSizeChangeEvent(show));
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putBoolean("value", show);
            Analytics.logEvent(analyticsBundle,
                    "settings_large_images");
            return true;
        } else if (id == R.id.action_text) {
            SettingsDialogs.showTextSizeDialog(this);
            return true;
        } else if (id == R.id.action_toggle_night_mode) {
            SettingsDialogs.showThemeDialog(this);
            return true;
        } else if (id == android.R.id.home && navigationView != null && drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            if (navigationView.menuState == 2) {
                navigationView.showMainMenu();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        if (bannerAd != null)
            bannerAd.pause();

        super.onPause();
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();

        // Articles requested while fragments could not be committed are shown once resume
        // completes, when a fragment transaction no longer risks losing state.
        if (pendingFeed != null) {
            showArticles(pendingFeed, pendingItems, pendingPosition);
        }
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem showTextMenuItem = menu.findItem(
                R.id.action_toggle_large_headlines);
        // The large-headlines toggle is removed when AssetUtils disables the feature; otherwise
        // its check mark mirrors the stored preference.
        if (AssetUtils.isLargeHeadlinesDisabled()) {
            menu.removeItem(R.id.action_toggle_large_headlines);
        } else if (showTextMenuItem != null) {
            boolean showLargeHeadlines = AppPreferences
                    .isLargeHeadlinesEnabled(this);
            showTextMenuItem.setChecked(showLargeHeadlines);
        }

        // The favorite star and the delete item are refreshed only when skipRefresh is off, the
        // state in which onCreateOptionsMenu keeps the favorite item.
        if (headlinesFragment != null
                && !headlinesFragment.skipRefresh) {
            MenuItem favoriteItem = menu.findItem(R.id.action_user_favorite);
            if (favoriteItem != null) {
                // A favorite feed gets the filled star and any other feed the outline star; either
                // one is then tinted for the theme.
                if (headlinesFragment.currentFeed != null
                        && headlinesFragment.currentFeed.userFavorite)
                {
                    favoriteItem.setIcon(ContextCompat.getDrawable(
                            this, R.drawable.star_filled_24px
                    ));
                } else {
                    favoriteItem.setIcon(ContextCompat.getDrawable(
                            this, R.drawable.star_24px
                    ));
                }
                Drawable favoriteIcon = favoriteItem.getIcon();
                if (favoriteIcon != null) {
                    int color = ThemeColors.getIconColor(this, darkTheme);
                    favoriteIcon = DrawableCompat.wrap(favoriteIcon);
                    DrawableCompat.setTint(favoriteIcon, color);
                    favoriteItem.setIcon(favoriteIcon);
                }
            }
            MenuItem deleteItem = menu.findItem(R.id.action_remove_feed);
            if (deleteItem != null) {
                String deleteItemTitle;
                // The delete item is visible only for a user-added feed. Its title is the
                // delete_feed text, a space and the feed title; a null title leaves the text with
                // a trailing space.
                if (headlinesFragment.currentFeed != null
                        && headlinesFragment.currentFeed.userAdded)
                {
                    String feedTitle = headlinesFragment.currentFeed.title;
                    if (feedTitle == null)
                        feedTitle = "";
                    deleteItemTitle = getString(R.string.delete_feed) + " " + feedTitle;
                    deleteItem.setTitle(deleteItemTitle);
                    deleteItem.setVisible(true);
                } else {
                    deleteItem.setVisible(false);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * ThreadMode.MAIN delivers this on the main thread, where the view calls are allowed. It sets
     * adsRemoved, pauses and hides the banner, and detaches the interstitial's content callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveAdsEvent(RemoveAdsEvent removeAdsEvent) {
        Logger.debug(LOG_TAG, "onRemoveAdsEvent called");
        adsRemoved = true;
        if (bannerAd != null) {
            bannerAd.pause();
            bannerAd.setVisibility(View.GONE);
        }
        if (interstitialAd != null)
            interstitialAd.setFullScreenContentCallback(null);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Only a banner that already exists is resumed, and only while ads are still enabled.
        if (bannerAd != null && !adsRemoved) {
            bannerAd.resume();

            // Mute ads during night hours
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // Muted from 22:00 through 07:59 local time: an hour of 22 or 7 gives true, and an
            // hour of 21 or 8 gives false.
            boolean mute = (hour > 21 || hour < 8);
            MobileAdsSettingManager adSettings = MobileAdsSettingManager.getInstance();
            // The setting manager's service must already exist, otherwise checkState throws
            // IllegalStateException; a RemoteException from the service is logged and not
            // rethrown.
            synchronized (adSettings.serviceLock) {
                Preconditions.checkState(adSettings.service != null,
                        "MobileAds.initialize() must be called prior to setting app muted state.");
                try {
                    adSettings.service.setAppMuted(mute);
                } catch (RemoteException e) {
                    AdLog.error("Unable to set app mute state.", e);
                }
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Binds only when no client is connected and the device has a Custom Tabs provider;
        // getPackageName returns null when there is none.
        if (customTabsManager != null) {
            if (customTabsManager.client == null) {
                String customTabsPackage = CustomTabsClient.getPackageName(this, null);
                if (customTabsPackage != null) {
                    TabsServiceConnection callback = new TabsServiceConnection(customTabsManager);
                    customTabsManager.connection = callback;
                    // The connection is stored on the manager so onStop can unbind it.
                    CustomTabsClient.bindCustomTabsService(this, customTabsPackage, callback);
                }
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Pairs with the bind in onStart; clearing the client, session and connection makes
        // openArticleUrl start a fresh session after the next connection.
        if (customTabsManager != null) {
            TabsServiceConnection connection = customTabsManager.connection;
            if (connection != null) {
                unbindService(connection);
                customTabsManager.client = null;
                customTabsManager.session = null;
                customTabsManager.connection = null;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onThemeChangeEvent(ThemeChangeEvent event) {
        // recreate rebuilds the activity, so onCreate picks the theme again from ThemeColors.
        recreate();
    }

    public final void closeDrawer() {
        // A drawer locked open is unlocked first, so after closing it is left in the default lock
        // mode.
        if (drawerLayout != null
                && isDrawerLockedOpen())
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED, GravityCompat.START);
        if (drawerLayout != null)
            drawerLayout.closeDrawer(GravityCompat.START);
    }

    public final void initializeAds() {
        // getAndSet(true) returns the previous value, so only the first call goes on.
        if (adsInitStarted.getAndSet(true))
            return;
        MobileAdsSettingManager adSettings = MobileAdsSettingManager.getInstance();
        // The labeled block lets setup be skipped when the manager is already initializing or
        // initialized, while still reaching the pending-banner check below.
        initialization: {
            // The initLock check lets only one caller move the manager from idle to initializing;
            // any other caller skips straight to the banner check.
            synchronized (adSettings.initLock) {
                if (adSettings.initializing || adSettings.initialized)
                    break initialization;
                adSettings.initializing = true;
            }
            synchronized (adSettings.serviceLock) {
                try {
                    // Creates the service and sets its listener and adapter creator; a
                    // RemoteException is logged and initialization carries on.
                    adSettings.createService(this);
                    adSettings.service.setInitializationListener(new InitializationListener(adSettings));
                    adSettings.service.setAdapterCreator(new AdapterCreator());
                } catch (RemoteException e) {
                    AdLog.warn("MobileAdsSettingManager initialization failed", e);
                }
                AdFlags.load(this);
                // Initialization runs on the serial executor, the pooled executor, or the calling
                // thread, checked in that order, depending on the switches and the
                // background-thread flag loaded just before.
                if (AdSwitch.INIT_ON_SERIAL_EXECUTOR.get() && AdFlagStore.instance.flags.get(AdFlags.INIT_ON_BACKGROUND_THREAD)) {
                    AdLog.debug("Initializing on bg thread");
                    AdExecutors.SERIAL.execute(new InitializationTask(adSettings, this));
                } else if (AdSwitch.INIT_ON_POOLED_EXECUTOR.get() && AdFlagStore.instance.flags.get(AdFlags.INIT_ON_BACKGROUND_THREAD)) {
                    AdExecutors.POOLED.execute(new InitializationTask(adSettings, this));
                } else {
                    AdLog.debug("Initializing on calling thread");
                    adSettings.initialize(this);
                }
            }
        }
        // A banner requested before this point is loaded now.
        if (bannerPending.get())
            loadBannerAd();
    }

    public final void loadBannerAd() {
        // The banner is pinned to the bottom of mainView and created GONE, so it takes no space
        // until an ad loads.
        RelativeLayout.LayoutParams adParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        bannerAd = new AdView(this);
        bannerAd.setId(R.id.ad_view_id);
        bannerAd.setVisibility(View.GONE);
        if (mainView != null)
            mainView.addView(bannerAd, adParams);

        // The frame container is placed above the banner id so the headlines never sit under the
        // ad; this cast requires the container's parent to be a RelativeLayout.
        View mainFrame = findViewById(R.id.frame_container);
        RelativeLayout.LayoutParams mainFrameParams =
                (RelativeLayout.LayoutParams) mainFrame.getLayoutParams();
        mainFrameParams.addRule(RelativeLayout.ABOVE, R.id.ad_view_id);
        mainFrame.setLayoutParams(mainFrameParams);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density  = outMetrics.density;

        // The width comes from mainView once it has been laid out; a width of 0, from an
        // unmeasured or missing view, falls back to the display width.
        float widthPixels;
        if (mainView != null) {
            widthPixels = mainView.getWidth();
        } else {
            widthPixels = 0;
        }

        if (widthPixels == 0) {
            widthPixels = outMetrics.widthPixels;
        }

        // Pixels divided by density give dp; for example, 1080 px at density 2.625 gives 411 dp.
        int adWidth = (int) (widthPixels / density);

        // Inline adaptive banner: height limited to 15% of the screen height and at most 90dp
        Resources resources = (getApplicationContext() != null ? getApplicationContext() : this).getResources();
        DisplayMetrics screenMetrics;
        int screenHeightDp;
        if (resources != null && (screenMetrics = resources.getDisplayMetrics()) != null
                && resources.getConfiguration() != null) {
            // Screen height in dp, rounded; for example, 2400 px at 2.625 gives 914.
            screenHeightDp = Math.round(screenMetrics.heightPixels / screenMetrics.density);
        } else {
            screenHeightDp = -1;
        }

        AdSize adSize;
        if (screenHeightDp == -1) {
            // INVALID is used when the display metrics cannot be read.
            adSize = AdSize.INVALID;
        } else {
            // Example: a width of 411 dp falls in the last band, round(411 / 320 * 50) = 64. With
            // 914 dp of height, 15% is 137, so the cap is 90 and the banner is 411 x 64. A width
            // of 700 dp gives round(700 / 728 * 90) = 87. No banner is made shorter than 50.
            int maxHeight = Math.min(90, Math.round(screenHeightDp * 0.15f));
            int widthBasedHeight;
            if (adWidth > 655) {
                widthBasedHeight = Math.round(adWidth / 728f * 90f);
            } else if (adWidth > 632) {
                widthBasedHeight = 81;
            } else if (adWidth > 526) {
                widthBasedHeight = Math.round(adWidth / 468f * 60f);
            } else if (adWidth > 432) {
                widthBasedHeight = 68;
            } else {
                widthBasedHeight = Math.round(adWidth / 320f * 50f);
            }
            int bannerHeight = Math.max(Math.min(widthBasedHeight, maxHeight), 50);
            adSize = new AdSize(adWidth, bannerHeight);
        }

        adSize.inlineAdaptive = true;
        bannerAd.setAdSize(adSize);

        String adUnitId = getString(R.string.ad_unit_id_banner_headlines);
        bannerAd.setAdUnitId(adUnitId);
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                String errorMsg = "Headlines banner ad failed to load. Error: " +
                        loadAdError;
                Logger.warn(LOG_TAG, errorMsg);
                // A banner that fails to load is hidden so it takes no space.
                if (bannerAd.getVisibility() != View.GONE)
                    bannerAd.setVisibility(View.GONE);
            }
            @Override
            public void onAdLoaded() {
                Logger.debug(LOG_TAG, "Headlines banner ad loaded");
                // An ad that loads after ads were removed leaves the banner hidden.
                if (!adsRemoved
                        && bannerAd.getVisibility() != View.VISIBLE)
                {
                    bannerAd.setVisibility(View.VISIBLE);
                }
            }
        });

        if (bannerAd != null) {
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            AdRequest adRequest = new AdRequest(adRequestBuilder);
            bannerAd.loadAd(adRequest);
        }

        // Each banner load also starts an interstitial load.
        loadInterstitialAd();
    }

    public final void loadInterstitialAd() {
        String adUnitId = getString(R.string.ad_unit_id_interstitial);

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // An anonymous AdOwner serves as the load callback: a failure clears interstitialAd, and a
        // loaded ad is stored and given a FullScreenAdCallback built from this callback, which can
        // reach the activity through getMainActivity.
        InterstitialAd.load(this,
                adUnitId,
                new AdRequest(adRequestBuilder),
                new AdOwner()
        {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                String errorMsg = "Interstitial ad failed to load. Error:" +
                        loadAdError;
                Logger.warn(LOG_TAG, errorMsg);
                MainActivity.this.interstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                Logger.debug(LOG_TAG, "Interstitial ad loaded");
                MainActivity.this.interstitialAd = ad;
                ad.setFullScreenContentCallback(new FullScreenAdCallback(this));
            }
        });
    }

    public final void setToolbarIcon(Bitmap icon) {
        ActionBar ab = getSupportActionBar();
        if (ab == null)
            return;

        if (icon == null) {
            ab.setIcon(null);
            toolbarIcon = null;
            return;
        }

        // The bitmap is scaled to a 20 dp square without filtering; a null icon clears both the
        // action bar icon and toolbarIcon.
        int iconSize = SettingsDialogs.dpToPx(20);
        icon = Bitmap.createScaledBitmap(icon, iconSize, iconSize, false);
        BitmapDrawable drawable =
                new BitmapDrawable(getResources(), icon);
        ab.setIcon(drawable);

        toolbarIcon = drawable;
    }

    public final void setToolbarTitle(String title) {
        ActionBar ab = getSupportActionBar();
        if (ab == null)
            return;

        if (title != null && !title.isEmpty()) {
            if (toolbarIcon != null) {
                // Keep a gap between the icon and the title on the icon's side
                Bidi bidi = new Bidi(title, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
                // Example: with an icon shown, a left-to-right title becomes two spaces followed
                // by the title, while a title whose base direction is right-to-left gets the two
                // spaces appended.
                if (!bidi.baseIsLeftToRight())
                    title += "  ";
                else
                    title = "  " + title;
            }
            ab.setTitle(title);
        } else {
            ab.setTitle(null);
        }
    }

    public final void setToolbarTitleAndIcon(String title, Bitmap icon) {
        if (getSupportActionBar() == null)
            return;

        // The icon is set before the title so setToolbarTitle sees the new toolbarIcon when it
        // chooses the spacing.
        setToolbarIcon(icon);
        setToolbarTitle(title);
    }

    public final void updateFavoriteIcon() {
        if (optionsMenu == null || headlinesFragment == null)
            return;

        // Relies on the favorite action being item 0 of the stored menu.
        final MenuItem favoriteItem = optionsMenu.getItem(0);
        if (favoriteItem == null)
            return;

        if (headlinesFragment.currentFeed == null)
            return;

        Drawable drawable;
        if (headlinesFragment.currentFeed.userFavorite) {
            drawable = ContextCompat.getDrawable(this,
                    R.drawable.star_filled_24px);
        } else {
            drawable = ContextCompat.getDrawable(this, R.drawable.star_24px);
        }
        if (drawable == null)
            return;

        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable,
                ThemeColors.getIconColor(this, darkTheme));
        favoriteItem.setIcon(drawable);
    }

    public final void openArticleUrl(String url) {
        if (url == null || url.length() == 0 || url.startsWith("file:///"))
            return;

        // Reuse the current session, creating one once the service is connected
        CustomTabsManager tabsManager = customTabsManager;
        CustomTabsSession session;
        // With no manager the session is null. A disconnected client drops any old session, and a
        // connected client without one gets a new session with a default callback; a null session
        // builds a plain Custom Tabs intent.
        if (tabsManager == null) {
            session = null;
        } else {
            CustomTabsClient client = tabsManager.client;
            if (client == null) {
                tabsManager.session = null;
            } else if (tabsManager.session == null) {
                tabsManager.session = client.newSession(new CustomTabsCallback());
            }
            session = tabsManager.session;
        }
        CustomTabsIntent.Builder builder =
                new CustomTabsIntent.Builder(session);
        builder.setShowTitle(true);

        // The stored dark-theme type maps to a color scheme: 1 (MODE_NIGHT_NO) gives light, 2
        // (MODE_NIGHT_YES) gives dark, and 0 or any other value gives the system scheme.
        int themePref = AppPreferences.getDarkThemeType(this);
        int colorParam = 0; 
        switch (themePref) {
            case 0: colorParam = CustomTabsIntent.COLOR_SCHEME_SYSTEM; break; 
            case AppCompatDelegate.MODE_NIGHT_NO: colorParam = CustomTabsIntent.COLOR_SCHEME_LIGHT; break; 
            case AppCompatDelegate.MODE_NIGHT_YES: colorParam = CustomTabsIntent.COLOR_SCHEME_DARK; break; 
        }

        // The switch only produces values from SYSTEM to DARK, which is the range setColorScheme
        // accepts.
        if (colorParam < CustomTabsIntent.COLOR_SCHEME_SYSTEM || colorParam > CustomTabsIntent.COLOR_SCHEME_DARK)
            throw new IllegalArgumentException("Invalid value for the colorScheme argument");
        builder.setColorScheme(colorParam);

        try {
            Intent intent1 = builder.build().intent;

            // The keep-alive extra names this package's KeepAliveService class.
            intent1.putExtra(
                    "android.support.customtabs.extra.KEEP_ALIVE",
                    new Intent().setClassName(
                            getPackageName(),
                            KeepAliveService.class.getCanonicalName()));
            Uri uri = Uri.parse(url);

            // Without a Custom Tabs provider the URL goes to any ACTION_VIEW handler; with one,
            // the Custom Tabs intent is pinned to that package. Failures are printed and
            // swallowed.
            String packageName = CustomTabsClient.getPackageName(this, null);
            if (packageName == null) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                intent1.setPackage(packageName);
                intent1.setData(uri);
                ContextCompat.startActivity(this, intent1, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void refreshToolbarFromFeed() {
        // Does nothing when there is no fragment or no current feed.
        if (headlinesFragment == null)
            return;
        FeedDAO feed = headlinesFragment.currentFeed;
        if (feed == null)
            return;

        updateToolbarForFeed(feed);
    }

    public final void updateToolbarForFeed(final FeedDAO feed) {
        // A cached icon, looked up by the feed's website, is shown with the title at once. On a
        // miss the title is shown without an icon, and a ToolbarIconFetcher thread is started with
        // the website and that title.
        Bitmap icon = IconCache.INSTANCE.getCached(feed.website);
        if (icon != null) {
            String feedTitle = feed.title;
            setToolbarTitleAndIcon(feedTitle, icon);
        } else {
            String feedTitle = feed.title;
            setToolbarTitleAndIcon(feedTitle, null); 
            String feedWebsite = feed.website;
            String oldTitle = feedTitle;
            Thread diskFetchThread = new Thread(new ToolbarIconFetcher(
                    this, feedWebsite, oldTitle),
                    "toolbar-icon-disk-fetch"
            );
            diskFetchThread.start();
        }
    }

    public final void showFeed(FeedDAO feed) {
        // When skipRefresh is set, the menu lacks the favorite item, so it is invalidated and
        // rebuilt.
        if (headlinesFragment != null
                && headlinesFragment.skipRefresh)
            invalidateOptionsMenu();

        // Expects headlinesFragment to be set, which onCreate always does; the drawer is closed
        // after the load starts.
        headlinesFragment.loadFeed(feed, false, false, true);

        closeDrawer();
    }

    public final void showAddFeedDialog(String feedUrl) {
        // An open drawer is closed before the dialog appears.
        if (drawerLayout != null
                && drawerLayout.isDrawerOpen(GravityCompat.START))
            closeDrawer();

        final androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder =
                new androidx.appcompat.app.AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(getString(R.string.add_feed));

        // A non-null feedUrl marks a retry, and the dialog message says the feed could not be
        // detected; the text field itself is filled from pendingFeedUrl, not from this argument.
        if (feedUrl != null) {
            alertDialogBuilder.setMessage(getString(R.string.cant_detect_feed) +
                    ". " + getString(R.string.input_url_correctly) + ".");
        }
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                pendingFeedUrl = null;
            }
        };
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), cancelListener);

        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        editText.setHint(getString(R.string.enter_feed_description));
        if (pendingFeedUrl != null)
            editText.setText(pendingFeedUrl);

        DialogInterface.OnClickListener addListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String feedUrl = editText.getText().toString();
                // Empty input is ignored, though the dialog button still dismisses the dialog.
                if (feedUrl == null || feedUrl.length() == 0)
                    return;

                pendingFeedUrl = feedUrl;

                if (!feedUrl.contains("."))
                    feedUrl = feedUrl + ".com";
                if (!feedUrl.startsWith("http"))
                    feedUrl = "https://" + feedUrl;
                // The progress dialog is kept in progressDialog and stays up after this listener
                // returns.
                progressDialog = ProgressDialog.show(MainActivity.this,
                        getString(R.string.loading), feedUrl, true);

                // A previous fetch still loading is stopped before the new one replaces it.
                if (feedFetcher != null && feedFetcher.loading) {
                    feedFetcher.stop();
                    feedFetcher = null;
                }

                // AddFeedCallback receives the normalized URL, not the raw text.
                feedFetcher = new FeedParser(MainActivity.this,
                        feedUrl, true, new AddFeedCallback(MainActivity.this, feedUrl));
                feedFetcher.start();
            }
        };
        alertDialogBuilder.setPositiveButton(getString(R.string.add), addListener);

        androidx.appcompat.app.AlertDialog alert = alertDialogBuilder.create();
        // The input view gets 20 dp of padding on the left and right, and none on the top or
        // bottom.
        int leftPadding = SettingsDialogs.dpToPx(20);
        int rightPadding = SettingsDialogs.dpToPx(20);
        // Input view with horizontal spacing only
        alert.setView(editText, leftPadding, 0, rightPadding, 0);
        alert.show();
    }

    public final void showArticles(FeedDAO feed,
                             List<ItemDAO> itemList,
                             int position)
    {
        // A null feed is logged and ignored, leaving any pending state in place.
        if (feed == null) {
            Logger.error(LOG_TAG, "feed is null");
            return;
        }

        long feedId = feed.getId();
        ArticlePagerFragment articlesFragment = new ArticlePagerFragment();
        // The fields are set directly and mirrored in the arguments bundle; the arguments survive
        // fragment recreation, while plain fields do not. The feed and items are passed only as
        // fields.
        articlesFragment.showSavedArticles = false;
        articlesFragment.feedId = feedId;
        articlesFragment.pagePosition = position;
        articlesFragment.pagerDirectionReversed = false;
        Bundle arguments = new Bundle();
        arguments.putBoolean("show_saved_articles", false);
        arguments.putLong("feed_id", feedId);
        arguments.putInt("page_position", position);
        arguments.putBoolean("pager_direction_reversed", false);
        articlesFragment.setArguments(arguments);
        articlesFragment.feed = feed;
        List<ItemDAO> articles = itemList;
        articlesFragment.setItems(articles);

        showArticlesFragment(articlesFragment);

        // Pending state is cleared so onPostResume does not show the same articles again.
        if (pendingFeed != null) {
            pendingFeed = null;
        }
        if (pendingItems != null) {
            pendingItems = null;
        }
        if (pendingPosition != 0) {
            pendingPosition = 0;
        }
    }

    public final void showArticlesFragment(ArticlePagerFragment articlesFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
        // add keeps the headlines fragment under the pager, and addToBackStack lets back pop the
        // pager again; the fade animations apply in both directions.
        transaction.add(R.id.frame_container, articlesFragment,
                "FRAGMENT_TAG_ARTICLES");
        if (!transaction.isAddToBackStackAllowed())
            throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
        transaction.addToBackStack(null);
        transaction.commit();
        setHomeAsUpEnabled(true);
        // The drawer stays locked closed while articles are shown; onBackPressed unlocks it.
        if (drawerLayout != null
                && drawerLayout.getDrawerLockMode(GravityCompat.START) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
        }
    }

    public final void setHomeAsUpEnabled(final boolean enabled) {
        // Enabling hides the drawer indicator, shows the up arrow and sends its clicks to
        // onBackPressed; disabling reverses each step and clears the flag. Both paths use
        // drawerToggle, which onCreate always creates.
        if (enabled) {
            if (drawerToggle != null)
                drawerToggle.setDrawerIndicatorEnabled(false);
            ActionBar ab = getSupportActionBar();
            if (ab != null)
                ab.setDisplayHomeAsUpEnabled(true);

            if (!backListenerAttached) {
                drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                backListenerAttached = true;
            }
        } else {
            ActionBar ab = getSupportActionBar();
            if (ab != null)
                ab.setDisplayHomeAsUpEnabled(false);
            if (drawerToggle != null)
                drawerToggle.setDrawerIndicatorEnabled(true);

            drawerToggle.setToolbarNavigationClickListener(null);
            backListenerAttached = false;
        }
    }

    public final boolean isDrawerLockedOpen() {
        // Without a drawer layout, the drawer never counts as locked open.
        if (drawerLayout == null)
            return false;
        return drawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_LOCKED_OPEN;
    }

    /**
     * The interstitial's load callback; FullScreenAdCallback reaches the activity through it.
     */
    public abstract class AdOwner extends InterstitialAdLoadCallback {
        public final MainActivity getMainActivity() {
            return MainActivity.this;
        }
    }
}

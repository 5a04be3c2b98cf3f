/*
 * Sets up app-wide state when the process starts. It applies the locale to the base context, opens
 * the ActiveAndroid database, seeds it, and starts a sync only once both category and feed imports
 * are marked done. It then points the date formatter and caches at the same locale and cache
 * directory, installs the security provider on old Android versions, and creates the
 * billing-backed AdManager. A background thread checks for the remove-ads purchase. The static
 * instance and the three caches are shared: onCreate fills them, and the memory callbacks empty
 * them.
 */
package com.belvadex.newsplus;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import com.activeandroid.ActiveAndroid;
import com.belvadex.newsplus.database.dao.CategoryDAO;
import com.belvadex.newsplus.database.dao.FeedDAO;
import com.belvadex.newsplus.ru.R;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import app.sync.DataSeeder;
import app.sync.SyncManager;

import utils.AdManager;
import app.ui.Analytics;
import app.ui.AppPreferences;
import utils.BillingConnectionListener;
import app.ui.LocaleUtils;
import app.ui.Logger;
import app.ui.RelativeDateFormatter;
import utils.SdkHelper;
import app.ui.TextCache;

import images.ImageCache;

import com.google.android.gms.security.ProviderInstaller;

import cache.MemoryCache;

public class NPApplication extends MultiDexApplication {

    public static final String logTag = Logger.makeTag(NPApplication.class);
    /**
     * Null until onCreate runs, and assigned there before any other setup so later steps can reach
     * the application through it.
     */
    public static NPApplication instance;

    public SdkHelper sdkHelper;
    public AdManager adManager;
    public String pendingSku;
    // assets/template.html, read once by ArticleHtmlLoader and kept for every article after.
    public String templateHtml;

    @Override
    public final void attachBaseContext(Context base) {
        // Wrapping before passing to super means resources read through this application go
        // through the context returned by LocaleUtils.wrap.
        super.attachBaseContext(LocaleUtils.wrap(base));
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;

        // Turned off before any setup runs; the Log.w calls in loadSecurityProvider check this
        // flag, so with it false their warnings are not written.
        Logger.loggingEnabled = false;

        Context context = this.getApplicationContext();

        // The database must be initialized before DataSeeder.seed and the sync below, which run
        // against it.
        ActiveAndroid.initialize(context);
        DataSeeder.seed();

        // Sync starts only when both the CategoryDAO and FeedDAO imports report done; if either is
        // still pending, no sync is started here.
        if (AppPreferences.isDbImported(context, CategoryDAO.class)
                && AppPreferences.isDbImported(context, FeedDAO.class)) {
            SyncManager.startSyncIfOnline();
        }

        // Uses the same LocaleUtils locale as attachBaseContext, so relative dates match the
        // wrapped resources.
        RelativeDateFormatter.setLocale(LocaleUtils.getLocale(this));
        ImageCache.initialize(this, getCacheDir());
        MemoryCache.initialize(this);
        Analytics.init(context);

        loadSecurityProvider();

        sdkHelper = SdkHelper.create(getApplicationContext());
        // The remove-ads product id comes from a string resource and is handed to AdManager for
        // its billing queries.
        String removeAdsSku = this.getString(R.string.remove_ads_sku);
        adManager = new AdManager(NPApplication.this, removeAdsSku);

        // Checks the remove-ads purchase in the background unless ads were already removed.
        new Thread(new Runnable() {
            public void run() {
                AdManager manager = NPApplication.this.adManager;
                Context managerContext = manager.context;
                // A missing "removed_ads" preference counts as false, so on a fresh install the
                // purchase check always runs.
                if (!PreferenceManager.getDefaultSharedPreferences(managerContext).getBoolean("removed_ads", false)) {
                    // Cached product details and purchase are cleared before asking billing again,
                    // so stale values are not kept while the query runs.
                    manager.skuDetails = null;
                    manager.purchase = null;
                    // If the billing client is already connected, purchases are queried at once;
                    // otherwise a connection is started with a BillingConnectionListener built
                    // around the same manager.
                    if (manager.billingClient.isReady()) {
                        manager.queryPurchases();
                    } else {
                        manager.startConnection(new BillingConnectionListener(manager));
                    }
                }
            }
        }).start();
    }

    private void loadSecurityProvider() {
        // KITKAT_WATCH is API 20, so the provider update runs only on API 20 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            Logger.info(logTag, "Updating security provider");
            try {
                // Both Play Services exceptions are caught and only logged, so startup carries on
                // without the updated provider.
                ProviderInstaller.installIfNeeded(this.getApplicationContext());
            } catch (GooglePlayServicesRepairableException e) {
                if (Logger.loggingEnabled)
                    Log.w(logTag, "Google Play Services is not installed, up-to-date, or enabled.", e);
            } catch (GooglePlayServicesNotAvailableException e) {
                if (Logger.loggingEnabled)
                    Log.w(logTag, "Google Play services is not available.", e);
            }
        }
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        // Clears the memory, image and text caches.
        MemoryCache.getInstance().clear();
        ImageCache.getInstance().clear();
        TextCache.getInstance().clear();
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Clears the same caches at every trim level, whatever the value of level.
        MemoryCache.getInstance().clear();
        ImageCache.getInstance().clear();
        TextCache.getInstance().clear();
    }
}

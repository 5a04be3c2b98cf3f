/*
 * Runs the application start as Robolectric creates it from the manifest, then builds MainActivity
 * and checks the drawer, a theme change event and memory trimming. A SyncServer is started once
 * for the class, with its URL in sync.base.url, and the sync at start marks its end with a
 * pref_db_synced time for each table. Every test that builds an activity takes it through pause,
 * stop and destroy at the end.
 */
package com.belvadex.newsplus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.view.Menu;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.belvadex.newsplus.activities.MainActivity;
import com.belvadex.newsplus.database.dao.CategoryDAO;
import com.belvadex.newsplus.database.dao.FeedDAO;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.greenrobot.eventbus.EventBus;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import app.ui.AppPreferences;
import app.ui.Logger;
import app.ui.TextCache;
import cache.MemoryCache;
import events.ThemeChangeEvent;
import syncserver.SyncServer;

/**
 * The start as Android runs it: NPApplication from the manifest (seeding, sync with the sync
 * stand-in, caches), then the main screen; and an app event reaching the screen subscribed to it.
 */
@RunWith(RobolectricTestRunner.class)
public class NPApplicationTest {
    private static SyncServer syncServer;
    private static String baseUrlBefore;

    // Before any application is created, so its start syncs with the stand-in.
    @BeforeClass
    public static void startSyncServer() throws Exception {
        syncServer = new SyncServer(0);
        baseUrlBefore = System.getProperty("sync.base.url");
        System.setProperty("sync.base.url", syncServer.baseUrl());
    }

    @AfterClass
    public static void stopSyncServer() {
        // Restored, not cleared: later test classes' starts must keep syncing on this machine.
        if (baseUrlBefore == null) System.clearProperty("sync.base.url");
        else System.setProperty("sync.base.url", baseUrlBefore);
        syncServer.stop();
    }

    /**
     * The cast holds because the manifest's application class is NPApplication, and the first test
     * also checks it is the static instance.
     */
    private final NPApplication app = (NPApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startSeedsSyncsAndSetsUpTheMainScreen() throws Exception {
        assertSame(app, NPApplication.instance);
        assertFalse(Logger.loggingEnabled);
        assertTrue(AppPreferences.isDbImported(app, CategoryDAO.class));
        assertTrue(AppPreferences.isDbImported(app, FeedDAO.class));
        assertTrue(Fresco.hasBeenInitialized());
        // Both tables were imported, so the start synced them with the server.
        for (long end = System.currentTimeMillis() + 10_000; !synced() && System.currentTimeMillis() < end; ) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(synced());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // 200 ms of looper time lets fragment transactions and posted work run before the views
        // are inspected.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.headlinesFragment.isAdded());
        assertSame(activity.toolbar, activity.findViewById(com.belvadex.newsplus.ru.R.id.toolbar));
        List<CategoryDAO> categories = CategoryDAO.getAllForDisplay(false);
        Menu drawer = activity.navigationView.getMenu();
        assertFalse(categories.isEmpty());
        // The drawer has one entry per displayed category, in the same order, as the check on the
        // first title shows.
        assertEquals(categories.size(), drawer.size());
        assertEquals(categories.get(0).name, drawer.getItem(0).getTitle().toString());
        controller.pause().stop().destroy();
    }

    private boolean synced() {
        // Both tables must have stored a non-zero time; zero is the default when no sync has
        // finished.
        return PreferenceManager.getDefaultSharedPreferences(app).getLong("pref_db_synced_CategoryDAO", 0) > 0
                && PreferenceManager.getDefaultSharedPreferences(app).getLong("pref_db_synced_FeedDAO", 0) > 0;
    }

    @Test
    public void themeChangeEventRebuildsTheMainScreenInTheChosenTheme() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity light = controller.get();
        assertFalse(light.darkTheme);

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("pref_dark_theme_type", AppCompatDelegate.MODE_NIGHT_YES).commit();
        EventBus.getDefault().post(new ThemeChangeEvent());
        // Idling delivers the event and the rebuild; afterwards the controller returns the new
        // activity, not the one built above.
        shadowOf(getMainLooper()).idle();

        assertNotSame(light, controller.get());
        assertTrue(controller.get().darkTheme);
        controller.pause().stop().destroy();
    }

    @Test
    public void lowMemoryAndEveryTrimLevelEmptyTheCaches() {
        // -1 marks the onLowMemory case; the other two values are trim levels, and each must empty
        // both caches.
        for (int level : new int[] {-1, ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN, ComponentCallbacks2.TRIM_MEMORY_COMPLETE}) {
            // Each round starts with both caches used, so the size checks show that this call
            // emptied them.
            MemoryCache.getInstance().cache.put("page", new byte[16]);
            TextCache.getInstance().cache.get("Tom &amp; Jerry");
            if (level < 0) app.onLowMemory(); else app.onTrimMemory(level);
            assertEquals(0, MemoryCache.getInstance().cache.size());
            assertEquals(0, TextCache.getInstance().cache.size());
        }
    }
}

package app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvadex.newsplus.activities.MainActivity;
import com.belvadex.newsplus.ru.R;
import com.kennyc.view.MultiStateView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.article.HeadlinesFragment;
import feedsite.FeedSite;
import syncserver.SyncServer;

/**
 * The start command (README): runs the app in Robolectric as Android would start it from the
 * launcher, with the sync stand-in and the feed-site stand-in on 127.0.0.1, prints what the main
 * screen shows, then picks the first feed in the drawer as a reader would and prints its headlines.
 * Not a test of the suite (its name matches none of surefire's test patterns): run it with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static FeedSite feedSite;
    private static SyncServer syncServer;

    // Before the application is created, so that its start syncs with the stand-in.
    @BeforeClass
    public static void startServers() throws Exception {
        // The bundled and synced feeds name the feed site at 127.0.0.1:8089.
        feedSite = new FeedSite(FeedSite.DEFAULT_PORT);
        syncServer = new SyncServer(0);
        System.setProperty("sync.base.url", syncServer.baseUrl());
    }

    @AfterClass
    public static void stopServers() {
        syncServer.stop();
        feedSite.stop();
    }

    @Test
    public void start() {
        System.out.println("== Sync server " + syncServer.baseUrl() + ", feed site " + feedSite.url(""));
        await(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getLong("pref_db_synced_FeedDAO", 0) > 0);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        awaitHeadlines(activity.headlinesFragment);
        print("Main screen", activity);

        if (activity.headlinesFragment.currentFeed == null) {
            Menu drawer = activity.navigationView.getMenu();
            String category = drawer.getItem(0).getTitle().toString();
            drawer.performIdentifierAction(drawer.getItem(0).getItemId(), 0);
            String feed = drawer.getItem(1).getTitle().toString();
            drawer.performIdentifierAction(drawer.getItem(1).getItemId(), 0);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            awaitHeadlines(activity.headlinesFragment);
            print("After choosing " + category + " > " + feed + " in the drawer", activity);
        }
    }

    /** Toolbar title, drawer entries, and the headline rows on screen or the empty/error text. */
    private static void print(String heading, MainActivity activity) {
        System.out.println("== " + heading);
        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle().toString().trim());
        List<String> entries = new ArrayList<>();
        Menu drawer = activity.navigationView.getMenu();
        for (int i = 0; i < drawer.size(); i++) entries.add(drawer.getItem(i).getTitle().toString());
        System.out.println("Drawer: " + String.join(" | ", entries));
        HeadlinesFragment headlines = activity.headlinesFragment;
        MultiStateView.ViewState state = headlines.stateView.getViewState();
        if (state == MultiStateView.ViewState.EMPTY) {
            System.out.println("Headlines: " + text(headlines.stateView.getView(state), R.id.emptyText));
        } else if (state == MultiStateView.ViewState.ERROR) {
            System.out.println("Headlines: " + text(headlines.stateView.getView(state), R.id.error_text));
        } else {
            RecyclerView list = headlines.recyclerView;
            System.out.println("Headlines (" + list.getAdapter().getItemCount() + "):");
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  " + text(list.getChildAt(i), R.id.tvText).split("\n")[0]);
            }
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    // Until the list shows rows, or its empty or error state.
    private static void awaitHeadlines(HeadlinesFragment fragment) {
        await(() -> fragment.stateView.getViewState() != MultiStateView.ViewState.LOADING
                && (fragment.stateView.getViewState() != MultiStateView.ViewState.CONTENT
                || fragment.recyclerView.findViewHolderForAdapterPosition(0) != null));
    }

    // Runs the main looper, its clock too (the list gets its rows 10 ms late), until the
    // condition holds, for at most 10 s.
    private static void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

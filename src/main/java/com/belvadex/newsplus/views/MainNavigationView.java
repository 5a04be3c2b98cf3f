/*
 * Builds the drawer menu from the database at two levels and records which level is shown in
 * menuState. Clicks reach onNavigationItemSelected, which maps fixed ids to groups and offset ids
 * to positions in the categories or feeds list kept from the last build. A click indexes those
 * lists by position, so each must stay as it was when its menu was built. The activity is reached
 * through a weak reference, so a click after the activity is gone does nothing.
 */
package com.belvadex.newsplus.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

import com.belvadex.newsplus.activities.MainActivity;
import com.belvadex.newsplus.database.dao.CategoryDAO;
import com.belvadex.newsplus.database.dao.FeedDAO;
import com.belvadex.newsplus.database.dao.ItemDAO;
import com.belvadex.newsplus.ru.R;
import com.google.android.material.navigation.NavigationView;
import com.kennyc.view.MultiStateView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.article.HeadlinesFragment;
import app.headlines.HeadlinesAdapter;
import app.ui.ThemeColors;

/**
 * The drawer, built from the database each time a level shows. The main menu (menuState 1) offers
 * saved articles, the favourite, recent and user-added feeds (each only when there are any) and the
 * categories; choosing a group shows the second level (menuState 2): the group's name, which leads
 * back, over its feeds. Choosing a feed shows it through MainActivity.showFeed.
 */
public final class MainNavigationView extends NavigationView
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * The fixed ids are all below FIRST_CATEGORY, so the final else branch of the click handler
     * never receives them.
     */
    public static final int ITEM_BACK = 1;
    public static final int ITEM_SAVED = 2;
    public static final int ITEM_FAVORITES = 3;
    public static final int ITEM_RECENT = 4;
    public static final int ITEM_USER_ADDED = 5;
    /** Item ids of the categories and feeds: the 3rd category is 102, the 3rd feed 1002. */
    public static final int FIRST_CATEGORY = 100;
    /**
     * Feeds start here, so ids from 100 to 999 are read as categories and ids of 1000 and up as
     * feeds.
     */
    public static final int FIRST_FEED = 1000;

    /**
     * Read without a null check on every click, so it must be set before the drawer is used.
     */
    public WeakReference<MainActivity> activityReference;
    /**
     * 1 while the main menu is shown, 2 while a group's feeds are shown; 0 until a menu is first
     * built.
     */
    public int menuState;
    /**
     * The lists the shown menu was built from; item ids are offsets into them, so they are
     * replaced only when that level is rebuilt.
     */
    public List<CategoryDAO> categories = new ArrayList<>();
    public List<FeedDAO> feeds = new ArrayList<>();

    public MainNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Colors are applied in code, so calling this again after a theme switch recolors the drawer
     * without recreating it.
     */
    public void setupTheme(boolean darkTheme) {
        setBackgroundColor(ContextCompat.getColor(getContext(),
                darkTheme ? R.color.headlines_background_dark : R.color.headlines_background_light));
        setItemTextColor(ColorStateList.valueOf(darkTheme ? Color.WHITE : Color.BLACK));
        setItemIconTintList(ColorStateList.valueOf(ThemeColors.getIconColor(getContext(), darkTheme)));
    }

    public void showMainMenu() {
        Menu menu = getMenu();
        // The same Menu serves both levels, so it is emptied before each build.
        menu.clear();
        // Each group entry appears only when its query finds something, so an empty group never
        // shows. The same query runs again when the entry is clicked, so the list reflects the
        // database at that moment.
        if (ItemDAO.getUserSavedCount() > 0)
            menu.add(0, ITEM_SAVED, 0, R.string.nav_saved);
        if (!FeedDAO.getUserFavorite().isEmpty())
            menu.add(0, ITEM_FAVORITES, 0, R.string.nav_favorites);
        if (!FeedDAO.getUserRecent().isEmpty())
            menu.add(0, ITEM_RECENT, 0, R.string.nav_recent);
        if (!FeedDAO.getUserAdded().isEmpty())
            menu.add(0, ITEM_USER_ADDED, 0, R.string.nav_user_added);
        // Categories are read again and the list replaced, so category ids always match this
        // build.
        categories = CategoryDAO.getAllForDisplay(false);
        // Group 1 follows the group-0 entries, and with every order at 0 the items keep insertion
        // order: the first category gets id 100, the second 101.
        for (int i = 0; i < categories.size(); i++)
            menu.add(1, FIRST_CATEGORY + i, 0, categories.get(i).name);
        menuState = 1;
    }

    public void showFeeds(CharSequence title, List<FeedDAO> groupFeeds) {
        Menu menu = getMenu();
        menu.clear();
        // The back entry shows the group's own title after a single left angle quote, and clicking
        // it returns to the main menu.
        menu.add(0, ITEM_BACK, 0, "\u2039 " + title);
        // The list passed in is kept as given, not copied, so it must not change while it is
        // shown.
        feeds = groupFeeds;
        for (int i = 0; i < feeds.size(); i++)
            menu.add(1, FIRST_FEED + i, 0, feeds.get(i).title);
        menuState = 2;
    }

    /** The saved articles in the headlines list; skipRefresh makes a click open them as saved. */
    public void showSavedArticles(MainActivity activity) {
        HeadlinesFragment fragment = activity.headlinesFragment;
        // The fields below are set after loadFeed returns, so they take precedence over anything
        // loadFeed sets.
        fragment.loadFeed(null, false, false, false);
        fragment.currentFeed = null;
        fragment.skipRefresh = true;
        fragment.refreshLayout.setEnabled(false);
        // The list is switched straight to content and filled from ItemDAO.getUserSaved; the cast
        // requires the list's adapter to be a HeadlinesAdapter.
        fragment.stateView.setViewState(MultiStateView.ViewState.CONTENT);
        ((HeadlinesAdapter) fragment.recyclerView.getAdapter()).setItems(ItemDAO.getUserSaved());
        activity.setToolbarTitleAndIcon(getContext().getString(R.string.nav_saved), null);
        // Rebuilds the toolbar's options menu for the saved-articles state.
        activity.invalidateOptionsMenu();
        activity.closeDrawer();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Once the activity has been collected, the click is ignored.
        MainActivity activity = activityReference.get();
        if (activity == null)
            return false;
        int id = item.getItemId();
        // Fixed ids are checked first; after them, ids of 1000 and up index feeds, and the rest
        // index categories. Example: on a group's list, id 1002 shows feeds.get(2); on the main
        // menu, id 102 lists the feeds of categories.get(2). A clicked group passes its own title,
        // which becomes the back entry.
        if (id == ITEM_BACK)
            showMainMenu();
        else if (id == ITEM_SAVED)
            showSavedArticles(activity);
        else if (id == ITEM_FAVORITES)
            showFeeds(item.getTitle(), FeedDAO.getUserFavorite());
        else if (id == ITEM_RECENT)
            showFeeds(item.getTitle(), FeedDAO.getUserRecent());
        else if (id == ITEM_USER_ADDED)
            showFeeds(item.getTitle(), FeedDAO.getUserAdded());
        else if (id >= FIRST_FEED)
            activity.showFeed(feeds.get(id - FIRST_FEED));
        else
            showFeeds(item.getTitle(), FeedDAO.getAll(categories.get(id - FIRST_CATEGORY), true));
        // Returning false leaves no item marked as selected in the drawer.
        return false;
    }
}

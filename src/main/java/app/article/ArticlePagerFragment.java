/*
 * Shows a swipeable pager of articles, with one ArticleFragment per item, taken either from the
 * user's saved articles or from a feed's sorted items. onCreate reads the arguments, loads the
 * items once, works out the starting page and builds the adapter on the child fragment manager.
 * onCreateView then attaches that adapter, sets the toolbar, jumps to the page and registers a
 * page change listener. pagePosition is the shared state that ties these together:
 * getCurrentItemDao reads it for the bookmark, share and browser actions, and it is kept across
 * recreation through the saved instance state.
 */
package app.article;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.belvadex.newsplus.activities.MainActivity;
import com.belvadex.newsplus.database.dao.FeedDAO;
import com.belvadex.newsplus.database.dao.ItemDAO;
import com.belvadex.newsplus.ru.R;
import com.google.android.material.snackbar.Snackbar;

import app.ui.Analytics;
import app.ui.Logger;
import app.ui.SettingsDialogs;
import app.ui.ThemeColors;
import app.util.AssetUtils;
import androidx.core.app.NavUtils;
import app.data.DefaultIds;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.List;

public class ArticlePagerFragment extends Fragment {
    public static final String TAG = Logger.makeTag(ArticlePagerFragment.class);

    /**
     * Feed whose items are paged. If it is assigned before onCreate, its items are used directly;
     * otherwise it is looked up from feedId.
     */
    public FeedDAO feed;
    /**
     * When true, items come from ItemDAO.getUserSaved() instead of a feed, and the custom toolbar
     * shows the saved title.
     */
    public boolean showSavedArticles;
    /**
     * DefaultIds.NO_ID means no feed id was passed, so no lookup by id happens.
     */
    public long feedId;
    /**
     * Index into items of the page being shown; it is written to the saved state in
     * onSaveInstanceState.
     */
    public int pagePosition;
    public boolean pagerDirectionReversed;
    /**
     * Private copy made by setItems. The adapter keeps a reference to the list present when it was
     * built, so a later setItems call does not reach the adapter.
     */
    public ArrayList<ItemDAO> items;
    public ArticlePagerAdapter pagerAdapter;

    /**
     * Assigned in onCreateOptionsMenu; until then updateBookmarkIcon does nothing.
     */
    public Menu optionsMenu;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            showSavedArticles = args.getBoolean("show_saved_articles");
            feedId = args.getLong("feed_id", DefaultIds.NO_ID.longValue());
            pagePosition = args.getInt("page_position");
            pagerDirectionReversed = args.getBoolean("pager_direction_reversed");
        }

        // Items are fetched only when none are held yet. A null fetch result, such as an unknown
        // feed id, becomes an empty list in setItems.
        if (items == null || items.isEmpty()) {
            List<ItemDAO> fetched = null;
            // Precedence is saved articles first, then an already assigned feed, then a lookup by
            // feedId.
            if (showSavedArticles) {
                fetched = ItemDAO.getUserSaved();
            } else if (feed != null) {
                fetched = feed.sortedItems();
            } else if (feedId != DefaultIds.NO_ID.longValue()) {
                feed = FeedDAO.getWithId(feedId);
                if (feed != null) {
                    fetched = feed.sortedItems();
                }
            }
            setItems(fetched);
        }

        // A saved position wins over the arguments and is not mirrored again, because it already
        // holds the displayed index.
        if (savedInstanceState != null && savedInstanceState.containsKey("page_position")) {
            pagePosition = savedInstanceState.getInt("page_position");
        } else if (pagerDirectionReversed) {
            // mirror the start position when the pager runs in reverse order
            int pos = pagePosition;
            int count = (items != null) ? items.size() : 0;
            int reversed = 0;
            // Example: with count 5, pos 1 becomes 3 and pos 7 is clamped to 4; a count below 2 or
            // a negative pos gives 0.
            if (count >= 2 && pos >= 0) {
                reversed = pos < count ? (count - 1 - pos) : (count - 1);
            }
            pagePosition = reversed;
        }

        // The child manager is used because the page fragments are nested inside this fragment.
        FragmentManager fragmentManager = getChildFragmentManager();
        pagerAdapter = new ArticlePagerAdapter(fragmentManager, items);
    }

    @Override
    public final void onSaveInstanceState(final Bundle savedInstanceState) {
        // Only the page index is persisted. On recreation, the items are fetched again in
        // onCreate.
        savedInstanceState.putInt("page_position", pagePosition);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_article_pager, viewGroup, false);

        MainActivity activity = (MainActivity) getActivity();
        boolean darkTheme = (activity != null) && (activity.darkTheme);
        // The background is dark grey for the dark theme and light grey otherwise.
        view.setBackgroundColor(darkTheme ? Color.rgb(50, 50, 50) : Color.rgb(240, 240, 240));

        activity = (MainActivity) getActivity();
        if (activity != null) {
            // With a custom toolbar, it shows either the saved title or the current feed.
            // Otherwise the title and icon are cleared.
            if (AssetUtils.usesCustomToolbar()) {
                if (showSavedArticles) {
                    String savedArticles = getString(R.string.saved);
                    activity.setToolbarTitleAndIcon(savedArticles, null);
                } else {
                    activity.refreshToolbarFromFeed();
                }
            } else {
                activity.setToolbarTitle(null);
                activity.setToolbarIcon(null);
            }
        }

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        if (viewPager != null) {
            // An adapter is attached only when the pager has none. If pagerAdapter is missing, it
            // is rebuilt over the current items.
            if (viewPager.getAdapter() == null) {
                if (pagerAdapter == null) {
                    pagerAdapter = new ArticlePagerAdapter(getChildFragmentManager(), items);
                }
                viewPager.setAdapter(pagerAdapter);
            }
            // Passing false skips the scroll animation.
            if (viewPager.getCurrentItem() != pagePosition) {
                // jump to the stored page without animation
                viewPager.setCurrentItem(pagePosition, false);
            }
            // Each onCreateView registers a listener on the newly inflated pager, and that
            // listener receives this fragment.
            viewPager.addOnPageChangeListener(new ArticlePageChangeListener(this));
        }
        return view;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Logger.error(TAG, "onOptionsItemSelected: " + item);
        // When the activity declares no parent in its manifest, this throws instead of navigating.
        if (itemId == R.id.up) {
            FragmentActivity fragmentActivity = getActivity();
            Intent upIntent = NavUtils.getParentActivityIntent(fragmentActivity);
            if (upIntent == null) {
                throw new IllegalArgumentException(
                        "Activity " + fragmentActivity.getClass().getSimpleName()
                                + " does not have a parent activity name specified."
                                + " (Did you forget to add the android.support.PARENT_ACTIVITY <meta-data> "
                                + " element in your manifest?)");
            } else {
                NavUtils.navigateUpTo(fragmentActivity, upIntent);
            }
            return true;
        }
        else if (itemId == R.id.action_bookmark) {
            boolean saved;
            ItemDAO item1 = getCurrentItemDao();
            if (item1 != null) {
                // Flips the saved flag and persists it. The icon and snackbar then reflect the new
                // state. Nothing happens when there is no current item.
                saved = (item1.userSaved = !item1.userSaved);
                item1.save();

                updateBookmarkIcon();

                // The snackbar needs a view to attach to, so it is skipped before the view exists
                // or after it is gone.
                if (getView() != null) {
                    String snackbarText = getResources().getString(saved
                            ? R.string.saved_article
                            : R.string.removed_article);
                    Snackbar.make(getView(), snackbarText, Snackbar.LENGTH_LONG).show();
                }
            }
            return true;
        }
        else if (itemId == R.id.action_theme) {
            SettingsDialogs.showThemeDialog(getActivity());
            return true;
        }
        else if (itemId == R.id.action_share) {
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "article");
            // The analytics event is logged before the checks below, so it is recorded even when
            // nothing gets shared.
            Analytics.logEvent(bundle, "share");
            Context context = getContext();
            ItemDAO currentItem = getCurrentItemDao();
            if (currentItem != null && context != null) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Each extra is added only when its value is non-empty. The featured image travels
                // as ClipData, not as an extra.
                if (currentItem.link != null && currentItem.link.length() > 0) {
                    intent.putExtra(Intent.EXTRA_TEXT, currentItem.link);
                }
                if (currentItem.title != null && currentItem.title.length() > 0) {
                    intent.putExtra(Intent.EXTRA_TITLE, currentItem.title);
                    intent.putExtra(Intent.EXTRA_SUBJECT, currentItem.title);
                }
                if (currentItem.featuredImageUrl != null && currentItem.featuredImageUrl.length() > 0) {
                    intent.setClipData(ClipData.newRawUri("", Uri.parse(currentItem.featuredImageUrl)));
                }
                // EXTRA_CONTENT_ANNOTATIONS exists only from API 26 (O).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ArrayList<String> categories = new ArrayList<>();
                    categories.add("news");
                    intent.putStringArrayListExtra(Intent.EXTRA_CONTENT_ANNOTATIONS, categories);
                }
                String itemTitle = currentItem.title;
                // The chooser title is the article title, which may be null or empty.
                context.startActivity(Intent.createChooser(intent, itemTitle));
            }
            return true;
        }
        else if (itemId == R.id.action_text) {
            SettingsDialogs.showTextSizeDialog(getContext());
            return true;
        }
        else if (itemId == R.id.action_browser) {
            ItemDAO item2 = getCurrentItemDao();
            if (item2 != null) {
                // An item without a link leaves the action handled but does nothing.
                String articleUrl = item2.link;
                if (articleUrl != null) {
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        activity.openArticleUrl(articleUrl);
                    }
                }
            }
            return true;
        }
        else {
            // Returning false lets other handlers process menu items that are not listed here.
            return false;
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clearing first keeps repeated calls from stacking duplicate items.
        menu.clear();
        menuInflater.inflate(R.menu.activity_pager, menu);
        optionsMenu = menu;

        menu.findItem(R.id.action_text);
        {
            // These action icons are tinted with the theme's secondary text color, so they match
            // the dark or light toolbar.
            ArrayList<MenuItem> menuItems = new ArrayList<>();
            menuItems.add(menu.findItem(R.id.action_bookmark));
            menuItems.add(menu.findItem(R.id.action_theme));
            menuItems.add(menu.findItem(R.id.action_share));
            menuItems.add(menu.findItem(R.id.action_text));
            menuItems.add(menu.findItem(R.id.action_browser));

            MainActivity activity = (MainActivity) getActivity();
            boolean darkTheme = (activity != null) && activity.darkTheme;
            int secondaryTextColor = ThemeColors.secondaryTextColor(getActivity(), darkTheme);
            for (final MenuItem menuItem : menuItems) {
                Drawable d = menuItem.getIcon();
                if (d != null) {
                    Drawable tinted = DrawableCompat.wrap(d);
                    DrawableCompat.setTint(tinted, secondaryTextColor);
                    menuItem.setIcon(tinted);
                }
            }
        }
        // Runs after optionsMenu is set, since updateBookmarkIcon returns early without it.
        updateBookmarkIcon();
    }

    /**
     * Returns the item at pagePosition, or null when the list is null or empty or the position is
     * at or past its end.
     */
    public final ItemDAO getCurrentItemDao() {
        int i = pagePosition;
        return (items != null && items.size() != 0 && i < items.size()) ? items.get(i) : null;
    }

    /**
     * Uses FragmentStatePagerAdapter, so pages that leave the window keep only their saved state.
     */
    public static final class ArticlePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * This is the same list object the fragment passed in, not a copy.
         */
        public final List<ItemDAO> items;

        public ArticlePagerAdapter(FragmentManager fm, ArrayList<ItemDAO> items) {
            super(fm);
            this.items = items;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            // Example: position 2 of five items gives "2 / 5".
            return String.valueOf(position) + " / " + getCount();
        }

        @Override
        public final int getCount() {
            // A null list counts as zero pages.
            return items != null ? items.size() : 0;
        }

        // One page per item, with the arguments ArticleFragment.onCreate reads. The orientation is
        // the screen's at creation: a page restored after a rotation then drops its saved HTML,
        // whose margins were laid out for the other orientation.
        @Override
        public final Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putLong("item_id", items.get(position).getId());
            args.putInt("page_number", position);
            args.putInt("orientation", Resources.getSystem().getConfiguration().orientation);
            ArticleFragment fragment = new ArticleFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Copies the list, so later changes to the caller's list do not affect the pages. A null list
     * becomes an empty one.
     */
    public final void setItems(List<ItemDAO> list) {
        if (list == null) {
            items = new ArrayList<>();
        } else {
            items = new ArrayList<>(list);
        }
    }

    /**
     * Chooses the filled or outline bookmark icon from the current item's saved flag. It returns
     * early when there is no menu, no items or no current item.
     */
    public final void updateBookmarkIcon() {
        if (optionsMenu != null && items != null) {
            ItemDAO itemDao = getCurrentItemDao();
            if (itemDao == null) {
                return;
            }

            // Captured before the thread starts, so the icon matches the flag at call time.
            final boolean saved = itemDao.userSaved;
            // load and tint the icon off the main thread, then apply it on the main thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int iconId = saved
                            ? R.drawable.bookmark_filled_24px
                            : R.drawable.bookmark_24px;
                    Drawable icon = ContextCompat.getDrawable(getActivity(), iconId);
                    if (icon != null) {
                        MainActivity activity = (MainActivity) getActivity();
                        boolean darkTheme = (activity != null) && (activity.darkTheme);
                        int tintColor = ThemeColors.secondaryTextColor(getActivity(), darkTheme);
                        Drawable tinted = DrawableCompat.wrap(icon);
                        DrawableCompat.setTint(tinted, tintColor);

                        // The tinted icon is handed to the main looper because the menu item is
                        // changed there.
                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                // optionsMenu is read when the posted task runs, so it uses
                                // whichever menu is set at that moment.
                                MenuItem menuItem = optionsMenu.findItem(R.id.action_bookmark);
                                if (menuItem != null) {
                                    menuItem.setIcon(tinted);
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

}

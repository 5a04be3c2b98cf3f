package app.article;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.content.ContextCompat;
import events.HeadlineSizeChangeEvent;
import events.PageSelectedEvent;
import events.TextSizeChangeEvent;
import app.feed.FeedParser;
import app.headlines.DividerDecoration;
import app.headlines.HeadlinesAdapter;
import app.headlines.TextStyleCache;
import app.images.ImageTaskManager;
import app.ui.AppPreferences;
import app.ui.Analytics;
import app.ui.Logger;
import app.ui.ShortcutCreator;
import app.ui.ThemeColors;
import app.util.AssetUtils;

import com.belvadex.feedparser.models.Feed;
import com.belvadex.newsplus.activities.MainActivity;
import com.belvadex.newsplus.database.dao.FeedDAO;
import com.belvadex.newsplus.database.dao.ItemDAO;
import com.belvadex.newsplus.ru.R;
import app.images.ImagePrefetcher;
import com.kennyc.view.MultiStateView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment which shows a list of headlines (feed items)
 */
public class HeadlinesFragment extends Fragment {

    /**
     * Also used as the log tag by ShortcutTask.
     */
    public static final String TAG = Logger.makeTag(HeadlinesFragment.class);

    /**
     * List view of the headlines
     */
    public RecyclerView recyclerView;

    /**
     * Swipe to refresh layout
     */
    public SwipeRefreshLayout refreshLayout;

    /**
     * Shows feed loading state (empty, progress, error states)
     */
    public MultiStateView stateView;

    /**
     * Current feed parser
     */
    public FeedParser feedLoader;

    /**
     * Current feed being viewed
     */
    public FeedDAO currentFeed;

    /**
     * While true, the scroll listener leaves the swipe-to-refresh enabled state as it is; loadFeed
     * resets it to false.
     */
    public boolean skipRefresh;

    /**
     * For creating feed app shortcuts
     */
    public ShortcutCreator shortcutCreator;


    //  Feed Loading   ////////////////////////////////////////////////////////////////////////////////////////////////////

    public final void showFeed(final FeedDAO feed) {

        // The old items are cleared first so the previous feed's headlines aren't shown while the
        // new list is built.
        HeadlinesAdapter adapter = (HeadlinesAdapter) recyclerView.getAdapter();
        if (adapter != null) adapter.setItems(new ArrayList<>());
        recyclerView.scrollToPosition(0);

        //hide refresh indicator and show layout
        if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
        if (stateView.getViewState() != MultiStateView.ViewState.CONTENT)
            stateView.setViewState(MultiStateView.ViewState.CONTENT);

        // record lastViewed time in database
        feed.lastViewedByUser = new Date();
        // This save also persists any lastRefresh set by the parser callback before it calls
        // showFeed.
        feed.save();

        //add items
        final List<ItemDAO> items = feed.sortedItems();
        // Non-empty lists reach the adapter about 10 ms later on the main thread, after the
        // cleared list above has been applied.
        if (items.size() > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((HeadlinesAdapter) recyclerView.getAdapter()).setItems(items);
                }
            }, 10L);//10ms delay
        } else {//if no items found for feed
            // A feed with no items shows the error state with the no_items message instead of an
            // empty list.
            showError(new Throwable(getString(R.string.no_items)),
                    ContextCompat.getDrawable(getContext(), R.drawable.newsmode_24px));
        }
    }

    /**
     * Loads the given feed into the view
     *
     * @param f             the feed to load
     * @param ignoreLastUpdated {@code true} to ignore check when feed was last updated
     * @param fromSwipe     {@code true} if feed loading was initiated via swipe layout
     */
    public final void loadFeed(FeedDAO f, boolean ignoreLastUpdated, boolean fromSwipe, boolean showLoadingIndicator) {

        // if feed is already being loaded stop that process and start loading the given feed
        if (feedLoader != null && feedLoader.loading) {
            // A running parse is stopped before the null check, so loadFeed(null, ...) still
            // cancels any loading.
            feedLoader.stop();
            feedLoader = null;
        }

        // A null feed changes nothing else: currentFeed, the preferences and the analytics stay
        // untouched.
        if (f == null) return;

        // Image tasks for the previous feed are dropped before the new one starts.
        ImageTaskManager.getInstance().cancelAll();

        Logger.debug(TAG, "loading feed: " + f);

        // update feed click analytics
        if (f != currentFeed) {
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "feed");
            bundle.putBoolean("user_added", f.userAdded);
            // Item id and name are sent only for feeds the user didn't add, and only when both are
            // set.
            if (!f.userAdded && f.objectId != null && f.title != null) {
                bundle.putString("item_id", f.objectId);
                bundle.putString("item_name", f.title);
            }
            Analytics.logEvent(bundle, "select_content");
        }

        currentFeed = f;
        skipRefresh = false;

        // update activity title and favorite icon
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.updateToolbarForFeed(f);
            activity.updateFavoriteIcon();
        }

        // store the current feed id in shared preferences
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString("pref_last_feed_id", f.objectId).apply();

        // ignoreLastUpdated forces a download even when needsUpdate() would say the stored items
        // are current.
        if (ignoreLastUpdated || f.needsUpdate()) {//feed needs update, download it

            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            // A missing ConnectivityManager counts as offline.
            boolean isConnectedToNetwork = info != null && info.isConnectedOrConnecting();
            if (isConnectedToNetwork) {//there is an internet connection available

                //show the swipe refresh indicator only when loading from the swipe layout
                if (fromSwipe) {
                    if (!refreshLayout.isRefreshing()) refreshLayout.setRefreshing(true);
                } else {
                    if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
                }
                if (showLoadingIndicator) {
                    stateView.setViewState(MultiStateView.ViewState.LOADING);
                    ProgressBar loadingView = (ProgressBar) stateView.getView(MultiStateView.ViewState.LOADING);
                    if (loadingView != null) {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        int color = ThemeColors.getTintColor(getActivity(), mainActivity != null && mainActivity.darkTheme);
                        // Before Lollipop there is no tint list, so the indeterminate drawable is
                        // colour-filtered instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            loadingView.setIndeterminateTintList(ColorStateList.valueOf(color));
                        } else {
                            loadingView.getIndeterminateDrawable()
                                    .setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                        }
                    }
                } else {
                    stateView.setViewState(MultiStateView.ViewState.CONTENT);
                }

                // initialize parser
                feedLoader = new FeedParser(getContext(), currentFeed.link, false,
                    new FeedParser.FeedListener() {
                        @Override
                        public void onFeedParsed(Feed feed) {
                            // Results that arrive as null, or after currentFeed was cleared, are
                            // ignored.
                            if (feed != null && currentFeed != null) {
                                currentFeed.addItemsIfNeeded(feed.items);
                                currentFeed.lastRefresh = new Date();
                                showFeed(currentFeed);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            showError(e, ContextCompat.getDrawable(getContext(), R.drawable.error_24px));
                        }
                    });

                //load the feed
                feedLoader.start();

            } else {//no internet connection

                // The early return also skips the shortcut update at the end of this method.
                showError(new Throwable(getString(R.string.error_no_internet)), ContextCompat.getDrawable(getContext(), R.drawable.wifi_off_24px));
                return;
            }
        } else {//does not need update, show right away

            showFeed(currentFeed);
        }

        // update feed shortcuts
        if (currentFeed != null && shortcutCreator != null) {
            // Shortcut work runs on its own thread; ShortcutTask logs its failures instead of
            // throwing.
            new Thread(new ShortcutTask(this, currentFeed)).start();
        }
    }

    public final void showError(Throwable e, Drawable drawable) {
        String message = e.getLocalizedMessage();
        // A null or empty message falls back to the general error text.
        if (message == null || message.length() == 0) {
            message = getString(R.string.error_general);
        }

        //hide refresh layout and show error
        if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);

        //setup error state
        View errorView = stateView.getView(MultiStateView.ViewState.ERROR);
        if (errorView != null) {

            //set drawable
            ImageView errorImage = (ImageView) errorView.findViewById(R.id.error_image);
            if (errorImage != null) {
                if (drawable != null) {
                    errorImage.setVisibility(View.VISIBLE);
                    errorImage.setImageDrawable(drawable);
                    MainActivity mainActivity = (MainActivity) getActivity();
                    int color = ThemeColors.getTintColor(getActivity(), mainActivity != null && mainActivity.darkTheme);
                    errorImage.setColorFilter(color);
                } else {
                    errorImage.setVisibility(View.GONE);
                }
            }

            //set message
            TextView errorText = (TextView) errorView.findViewById(R.id.error_text);
            if (errorText != null) {
                errorText.setText(message);
            }

            Button retryButton = (Button) errorView.findViewById(R.id.retry_button);
            if (retryButton != null) {
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry always forces a download and shows the loading indicator.
                        loadFeed(currentFeed, true, false, true);
                    }
                });
            }
        }

        //show error state
        stateView.setViewState(MultiStateView.ViewState.ERROR);
    }

    public final void showEmptyState() {//when no source is selected
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            if (activity.drawerLayout != null) activity.drawerLayout.openDrawer(Gravity.START);
            if (activity.drawerLayout != null && !activity.isDrawerLockedOpen()) {
                activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.START);
            }
        }
        // Shown when no feed could be found by saved state, intent or preferences.
        stateView.setViewState(MultiStateView.ViewState.EMPTY);
        View emptyView = stateView.getView(MultiStateView.ViewState.EMPTY);
        if (emptyView != null) {
            TextView tv = (TextView) emptyView.findViewById(R.id.emptyText);
            if (tv != null) tv.setText(getString(R.string.select_feed));
        }
    }

    /**
     * MainActivity calls this after it removed the current feed and set currentFeed to null: a
     * remaining currentFeed is loaded again, otherwise the empty state asks to select a feed.
     */
    public final void reloadFeed() {
        if (currentFeed != null) loadFeed(currentFeed, false, false, true);
        else showEmptyState();
    }


    //  Fragment Lifecycle   //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_headlines, container, false);

        stateView = view.findViewById(R.id.multiStateView);

        refreshLayout = view.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(R.color.swipe_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //call the feed loading with force loading
                loadFeed(currentFeed, true, true, false);
            }
        });

        recyclerView = view.findViewById(R.id.spanGrid);

        //tablet ui and landscape mode flags for the adapter
        final boolean tabletUi = AssetUtils.isTabletUi();
        final boolean landscape = getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        //select adapter
        HeadlinesAdapter adapter = new HeadlinesAdapter(
                new ArrayList<ItemDAO>(), tabletUi,
                landscape, AppPreferences.isLargeHeadlinesEnabled(getContext()),
                getActivity() != null &&
                        ((MainActivity) getActivity()).darkTheme, new HeadlinesAdapterListener(this)
        );

        //set layout manager
        GridLayoutManager glm = new GridLayoutManager(getContext(), adapter.spanCount());
        // set the layout manager flag and update the attached recycler
        glm.setItemPrefetchEnabled(true);
        // Span sizes come from the adapter on each lookup, so they follow its current mode.
        glm.setSpanSizeLookup(new GridSpanLookup(this));

        //set adapter, layout manager to recyclerview
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(glm);

        //add divider decoration to recyclerview
        recyclerView.addItemDecoration(new DividerDecoration(getContext()));

        //add scroll listener
        recyclerView.addOnScrollListener(new FeedScrollListener(this));

        //restore current feed from the bundle
        if (savedInstanceState != null) {

            Logger.debug(TAG, "savedInstanceState");
            // A saved feed id takes priority over the intent and the stored preference.
            String lastViewFeedId = savedInstanceState.getString("feed_id");
            if (lastViewFeedId != null) {
                Logger.debug(TAG, "last view feed id: " + lastViewFeedId);
                currentFeed = FeedDAO.getWithObjectId(lastViewFeedId);
            }
        }

        //update the shortcut for the restored feed
        if (currentFeed != null && shortcutCreator != null) {
            // On a first creation shortcutCreator is still null here, because it is assigned near
            // the end of this method.
            new Thread(new ShortcutTask(this, currentFeed)).start();
        }

        //set current feed from the intent
        if (currentFeed == null && getActivity() != null) {
            currentFeed = MainActivity.getFeedFromIntent(getActivity().getIntent());
        }

        //set the feed stored in the shared preferences
        if (currentFeed == null && getContext() != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            String d = prefs.getString("pref_last_feed_id", null);
            if (d != null) currentFeed = FeedDAO.getWithObjectId(d);
        }

        // loadFeed still decides via needsUpdate() whether to download or show stored items.
        if (currentFeed != null) {
            //load current feed with the loading indicator
            loadFeed(currentFeed, false, false, true);
        } else {//didn't find any feed, show empty state
            showEmptyState();
        }

        //initialize shortcut creator
        if (getContext() != null) shortcutCreator = new ShortcutCreator(getContext());

        return view;//finally return the inflated view
    }

    public static void preloadImages(HeadlinesFragment fragment) {
        // At most this many uncached images are requested per call. Example: last visible 10 of 20
        // items; items from 11 on are scanned until three URLs are requested or the list ends.
        int prefetchOffset = 3;

        GridLayoutManager lm = (GridLayoutManager) fragment.recyclerView.getLayoutManager();
        if (lm == null) return;

        // get the position of last visible view
        int idx = lm.findLastVisibleItemPosition();
        if (idx == RecyclerView.NO_POSITION) return;

        //stop if the last visible item is the last one
        HeadlinesAdapter adapter = (HeadlinesAdapter) fragment.recyclerView.getAdapter();
        // Nothing follows the last item, so there is nothing to prefetch.
        if (adapter == null || (idx < 0 || idx == (adapter.items.size() - 1))) {
            return;
        }

        //until prefetchOffset reached
        int cachedImages = 0;
        for (int i = idx + 1; i < adapter.items.size(); i++) {

            //load image of the item at this position
            ItemDAO item = adapter.items.get(i);

            // Items without an image URL don't count toward the limit.
            if (item.featuredImageUrl != null
                    && !adapter.imagePrefetcher.isRequested(item.featuredImageUrl))
            {
                ImagePrefetcher prefetcher = adapter.imagePrefetcher;
                String url = item.featuredImageUrl;
                // checked again under the lock so each url is requested once
                synchronized (prefetcher) {
                    if (!prefetcher.isRequested(url)) {
                        prefetcher.markRequested(url);
                        ImagePrefetcher.prefetch(url);
                    }
                }

                // Counted even when the locked check found the URL already taken.
                cachedImages++;

                if (cachedImages >= prefetchOffset) break;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mark the fragment as retained with its manager
        setRetainInstance(true);
        // Paired with the unregister in onDestroy().
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onDestroy() {
        EventBus.getDefault().unregister(this);
        // A download still running would report to a fragment that has no context left.
        if (feedLoader != null) feedLoader.stop();
        super.onDestroy();
    }

    @Override
    public final void onResume() {

        super.onResume();

        // if selected feed needs update, load the feed
        if (currentFeed != null && currentFeed.needsUpdate()) {
            // Not started while a parse is running, so a running download isn't restarted.
            if (feedLoader == null || !feedLoader.loading) {
                // Forced reload without the full-screen loading state.
                loadFeed(currentFeed, true, true, false);
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // A feed without an objectId isn't saved, so onCreateView falls back to the intent or the
        // preference.
        if (currentFeed != null && currentFeed.objectId != null) {
            outState.putString("feed_id", currentFeed.objectId);
        }
    }


    //  Event Bus   ///////////////////////////////////////////////////////////////////////////////////////////////////////

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onArticleViewChangeEvent(PageSelectedEvent e) {
        recyclerView.scrollToPosition(e.position);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHeadlineSizeChangeEvent(HeadlineSizeChangeEvent e) {

        HeadlinesAdapter adapter = (HeadlinesAdapter) recyclerView.getAdapter();
        if (adapter != null) {

            // set the adapter to expanded or condensed mode
            adapter.isExpanded = e.expanded;

            // clear the cache for adapter layout
            adapter.layoutCache.clear();
            adapter.viewTypeCache.clear();
            adapter.spanSizes.clear();

            adapter.computeSpans();

            // notify the data set changed
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextSizeChangeEvent(TextSizeChangeEvent e) {

        // invalidate the style cache
        TextStyleCache.cache.clear();

        // update the adapters if available
        final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}

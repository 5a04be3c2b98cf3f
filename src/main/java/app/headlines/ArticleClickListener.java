/*
 * Opens the article pager when a headline row is clicked, working from the HeadlinesFragment
 * reached through the callback. In saved-articles mode (skipRefresh) it builds an
 * ArticlePagerFragment over the adapter's current items. Otherwise it hands the feed, items and
 * position to MainActivity, first checking a view counter kept in shared preferences, so that once
 * 20 views are counted an interstitial ad can be shown in place of the article.
 */
package app.headlines;

import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.belvadex.newsplus.activities.MainActivity;
import com.belvadex.newsplus.database.dao.FeedDAO;
import com.belvadex.newsplus.database.dao.ItemDAO;

import java.util.List;

import app.article.ArticlePagerFragment;
import app.article.HeadlinesAdapterListener;
import app.article.HeadlinesFragment;

import app.ui.Logger;

/**
 * Click listener for article items in the headlines list.
 */
public final class ArticleClickListener implements View.OnClickListener {

    /**
     * Adapter position captured when the row was bound; it becomes the pager's starting page.
     */
    public final int position;
    /**
     * Must be a HeadlinesAdapterListener, because onClick casts it to one; any other ClickCallback
     * throws ClassCastException on the first click.
     */
    public final ClickCallback callback;

    public ArticleClickListener(int position, ClickCallback callback) {
        this.position = position;
        this.callback = callback;
    }

    @Override
    public final void onClick(View v) {
        HeadlinesAdapterListener listener = (HeadlinesAdapterListener) callback;
        HeadlinesFragment fragment = listener.fragment;
        // A fragment that is not attached has no activity, so the click is ignored.
        MainActivity activity = (MainActivity) fragment.getActivity();
        if (activity != null) {
            if (fragment.skipRefresh) {
                HeadlinesAdapter adapter = (HeadlinesAdapter) fragment.recyclerView.getAdapter();
                // Null when the list has no adapter, and then the pager is given null items.
                List<ItemDAO> items = adapter != null ? adapter.items : null;

                // The values go into fields and also into the arguments Bundle, because the
                // framework keeps arguments when it recreates a fragment while plain fields are
                // lost.
                final ArticlePagerFragment pagerFragment = new ArticlePagerFragment();
                pagerFragment.showSavedArticles = true;
                pagerFragment.pagePosition = position;
                pagerFragment.pagerDirectionReversed = false;
                Bundle bundle = new Bundle();
                bundle.putBoolean("show_saved_articles", true);
                bundle.putInt("page_position", position);
                bundle.putBoolean("pager_direction_reversed", false);
                pagerFragment.setArguments(bundle);
                pagerFragment.setItems(items);
                activity.showArticlesFragment(pagerFragment);

            } else {
                FeedDAO feed = fragment.currentFeed;
                HeadlinesAdapter adapter = (HeadlinesAdapter) fragment.recyclerView.getAdapter();
                List<ItemDAO> items = adapter != null ? adapter.items : null;

                // An interstitial ad is shown after every 20 article views
                int articlesViewed = PreferenceManager.getDefaultSharedPreferences(activity).getInt("num_article_views_for_interstitial_ad", 0);
                Logger.error(MainActivity.LOG_TAG, "Article views for interstitial ad: " + articlesViewed);
                // The stored count rises by one for each article opened normally and resets to 0
                // only when the ad is shown. After 20 normal opens it reads 20, so the next click
                // shows the ad if one is loaded. While ads are removed or none is loaded, it keeps
                // rising past 20.
                if (!activity.adsRemoved && articlesViewed >= 20 &&
                        activity.interstitialAd != null) {
                    Logger.error(MainActivity.LOG_TAG, "Showing interstitial ad");
                    // The article target is parked on the activity instead of being opened, and
                    // the ad is shown in its place.
                    activity.pendingFeed = feed;
                    activity.pendingItems = items;
                    activity.pendingPosition = position;
                    activity.interstitialAd.show(activity);

                    PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("num_article_views_for_interstitial_ad",
                            0).apply();
                } else {
                    activity.showArticles(feed, items, position);

                    PreferenceManager.getDefaultSharedPreferences(activity)
                            .edit().putInt(
                            "num_article_views_for_interstitial_ad",
                            articlesViewed + 1).apply();
                }
            }
        }

    }

    /**
     * Marker type with no methods; the adapter passes its listener through it.
     */
    public interface ClickCallback {
    }

}

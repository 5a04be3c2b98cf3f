/*
 * Ties the headline list's pull-to-refresh gesture and image prefetching to scrolling. It reads
 * the fragment's recyclerView, refreshLayout and skipRefresh, and calls
 * HeadlinesFragment.preloadImages, which requests at most three featured images after the last
 * visible item.
 */
package app.article;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class FeedScrollListener extends RecyclerView.OnScrollListener {

    public final HeadlinesFragment fragment;

    public FeedScrollListener(HeadlinesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {//the user has settled down to look at something
            HeadlinesFragment.preloadImages(fragment);
        }
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        // disable pull to refresh when the first item is not visible
        if (fragment.recyclerView != null && fragment.refreshLayout != null && !fragment.skipRefresh) {
            // The gesture stays disabled unless item 0 is fully visible, so it is off when the
            // list has no children or no layout manager.
            boolean enable = false;
            if (fragment.recyclerView.getChildCount() > 0) {
                // The cast holds because HeadlinesFragment always installs a GridLayoutManager.
                GridLayoutManager layoutManager = (GridLayoutManager) fragment.recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                        enable = true;
                    }
                }
            }
            // setEnabled is called only when the state changes, not on every scroll event.
            if (fragment.refreshLayout.isEnabled() != enable) {
                fragment.refreshLayout.setEnabled(enable);
            }
        }

        // preload featured images
        if (dy == 0) HeadlinesFragment.preloadImages(fragment);
    }
}

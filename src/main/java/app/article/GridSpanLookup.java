/*
 * Tells the grid how many columns each headline takes. On tablets the span is read from the
 * adapter's precomputed spanSizes list by position; otherwise every item takes one column.
 */
package app.article;

import androidx.recyclerview.widget.GridLayoutManager;

import app.headlines.HeadlinesAdapter;

public final class GridSpanLookup extends GridLayoutManager.SpanSizeLookup {
    public final HeadlinesFragment fragment;

    public GridSpanLookup(HeadlinesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final int getSpanSize(int position) {
        HeadlinesAdapter adapter = (HeadlinesAdapter) fragment.recyclerView.getAdapter();
        if (adapter == null) return 0;
        return (adapter.isTablet ? adapter.spanSizes.get(position) : 1);
    }
}

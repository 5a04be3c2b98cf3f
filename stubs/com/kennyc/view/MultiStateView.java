// Stand-in for the MultiStateView library view (com.kennyc.view), which no registry here serves:
// a FrameLayout that shows one of its state views and hides the others. Only the members that
// HeadlinesFragment calls. The state views are the children of res/layout/fragment_headlines.xml,
// found by id: content = swipe_container, error_view, empty_view and loading_view.
package com.kennyc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.belvadex.newsplus.ru.R;

public class MultiStateView extends FrameLayout {

    public enum ViewState { CONTENT, LOADING, ERROR, EMPTY }

    public ViewState viewState = ViewState.CONTENT;

    public MultiStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewState getViewState() {
        return viewState;
    }

    /** Shows the view of the given state; the views of the other states are set GONE. */
    public void setViewState(ViewState state) {
        viewState = state;
        for (ViewState each : ViewState.values()) {
            View view = getView(each);
            if (view != null) view.setVisibility(each == state ? View.VISIBLE : View.GONE);
        }
    }

    /** The view of a state, or null when the layout has none. */
    public View getView(ViewState state) {
        switch (state) {
            case LOADING: return findViewById(R.id.loading_view);
            case ERROR: return findViewById(R.id.error_view);
            case EMPTY: return findViewById(R.id.empty_view);
            // Any other layout gets null for every state here, where the library takes its state
            // views from its msv_ attributes or its children.
            default: return findViewById(R.id.swipe_container);
        }
    }
}

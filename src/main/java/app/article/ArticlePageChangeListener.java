/*
 * Forwards page selection from ArticlePagerFragment's ViewPager. It stores the raw position,
 * refreshes the bookmark icon, and posts a PageSelectedEvent. When the pager runs reversed, the
 * event's index is mapped back to list order.
 */
package app.article;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import events.PageSelectedEvent;

public final class ArticlePageChangeListener implements ViewPager.OnPageChangeListener {
	public final ArticlePagerFragment host;

	public ArticlePageChangeListener(ArticlePagerFragment host) {
		this.host = host;
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public final void onPageSelected(int position) {
		ArticlePagerFragment pager = host;
		pager.pagePosition = position;
		pager.updateBookmarkIcon();

		int selectedPosition = position;
		if (pager.pagerDirectionReversed) {
			ArrayList items = pager.items;
			if (items != null && items.size() > 1) {
				int currentPagePosition = pager.pagePosition;
				int size = pager.items.size();
				// Reverse selected position from pager order to standard order
				if (size >= 2 && currentPagePosition >= 0) {
					int pagerMax = size - 1;
					// E.g. with 5 items, pager position 1 maps to 4 - 1 = 3; a position of 5 or
					// more clamps to 4, and a negative one gives 0. Lists of fewer than two items
					// are never mapped.
					selectedPosition = currentPagePosition < size ? pagerMax - currentPagePosition : pagerMax;
				} else {
					selectedPosition = 0;
				}
			}
		}

		// Send event to note which article is selected
		EventBus.getDefault().post(new PageSelectedEvent(selectedPosition));
	}
}

/*
 * Checks HeadlinesAdapter's choice of view type for each position and the span sizes it assigns in
 * the tablet grid. The adapter helper passes the tablet, compact and expanded flags to the
 * constructor and then calls setItems. The items are in-memory ItemDAO rows that differ only in
 * whether they carry a featured image and in how long their content is.
 */
package app.headlines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvadex.newsplus.database.dao.ItemDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The adapter's rules for view types and for the tablet grid of 6 spans. */
@RunWith(RobolectricTestRunner.class)
public class HeadlinesAdapterTest {

    @Test
    public void phoneViewTypesFollowImageAndPosition() {
        // On a phone list, an image item at position 0 gets type 0, an image item later gets type
        // 3, and an item without an image gets type 4.
        HeadlinesAdapter list = adapter(false, false, false, item(true, 0), item(true, 0), item(false, 0));
        assertEquals(0, list.getItemViewType(0));
        assertEquals(3, list.getItemViewType(1));
        assertEquals(4, list.getItemViewType(2));

        HeadlinesAdapter compact = adapter(false, true, false, item(true, 0));
        assertEquals(3, compact.getItemViewType(0));

        HeadlinesAdapter expanded = adapter(false, false, true, item(true, 0), item(true, 0));
        int type = expanded.getItemViewType(1);
        // In expanded mode the second item may get type 0 or type 5; the repeated call checks that
        // the choice is stable for a position and not redrawn on every call.
        assertTrue("type " + type, type == 0 || type == 5);
        assertEquals(type, expanded.getItemViewType(1));
    }

    @Test
    public void tabletSpansFillRowsOfSix() {
        // The fixed seed makes the 40 random rounds identical on every run.
        Random random = new Random(7);
        for (int round = 0; round < 40; round++) {
            List<ItemDAO> items = new ArrayList<>();
            // The content is 0, 300 or 600 characters long, with a coin flip for the image.
            for (int i = 0; i < 25; i++) items.add(item(random.nextBoolean(), random.nextInt(3) * 300));
            HeadlinesAdapter tablet = adapter(true, round % 2 == 0, false, items.toArray(new ItemDAO[0]));

            assertEquals(6, tablet.spanCount());
            int row = 0;
            // Walks spanSizes in order and adds each span to the current row. The row may never
            // pass 6 and resets only when it reaches exactly 6, so an item spilling past the edge
            // fails.
            for (int i = 0; i < items.size(); i++) {
                int span = tablet.spanSizes.get(i);
                assertTrue("span " + span, span >= 1 && span <= 6);
                row += span;
                assertTrue("row of " + row, row <= 6);
                if (row == 6) row = 0;
            }
            int type = tablet.getItemViewType(3);
            assertTrue("type " + type, type == 0 || type == 3 || type == 4 || type == 5);
        }
    }

    @Test
    public void spanForTypeGivesWidthOutOfSix() {
        // The array index is the view type; type 5 shares the half width of 3 with type 2.
        int[] spans = {1, 2, 3, 4, 6, 3};
        for (int type = 0; type < spans.length; type++) {
            assertEquals(spans[type], HeadlinesAdapter.spanForType(type));
        }
    }

    private static HeadlinesAdapter adapter(boolean tablet, boolean compact, boolean expanded, ItemDAO... items) {
        HeadlinesAdapter adapter = new HeadlinesAdapter(new ArrayList<>(), tablet, compact, expanded, false, null);
        List<ItemDAO> list = new ArrayList<>();
        for (ItemDAO item : items) list.add(item);
        adapter.setItems(list);
        return adapter;
    }

    private static ItemDAO item(boolean image, int contentLength) {
        ItemDAO item = new ItemDAO();
        item.title = "Title";
        item.content = "x".repeat(contentLength);
        item.featuredImageUrl = image ? "http://127.0.0.1:9/a.png" : null;
        return item;
    }
}

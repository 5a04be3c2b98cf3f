/*
 * Finishes the add-feed flow. Both outcomes first dismiss the progress dialog; then the feed is
 * either saved and shown or the dialog is reopened.
 */
package callbacks;

import app.feed.FeedParser;

import com.belvadex.feedparser.models.Feed;
import com.belvadex.newsplus.activities.MainActivity;
import com.belvadex.newsplus.database.dao.FeedDAO;

/**
 * Receives the result of the add-feed dialog's parse (MainActivity.showAddFeedDialog), on the main
 * thread. A parsed feed is stored as added by the user and shown; a failure reopens the dialog with
 * its detection hint, the typed address still in the field.
 */
public final class AddFeedCallback implements FeedParser.FeedListener {

    public final MainActivity activity;

    /**
     * The address as the user typed it, kept only to refill the dialog after a failure.
     */
    public final String url;

    public AddFeedCallback(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onFeedParsed(final Feed feed) {
        activity.progressDialog.dismiss();
        // new FeedDAO(feed) saves the row and its items when there are any; the second save stores
        // the user-added mark, and a feed without items.
        final FeedDAO feedDAO = new FeedDAO(feed);
        feedDAO.userAdded = true;
        feedDAO.save();
        // showFeed receives the saved DAO, so it already has userAdded set.
        activity.showFeed(feedDAO);
    }

    @Override
    public void onError(final Throwable error) {
        activity.progressDialog.dismiss();
        // The error itself is not used; reopening the dialog with url lets the user correct the
        // address.
        activity.showAddFeedDialog(url);
    }
}

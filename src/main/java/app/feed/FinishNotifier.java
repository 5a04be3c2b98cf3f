/*
 * Wraps a FeedParser so that whichever thread runs it delivers the parser's result to its
 * listener.
 */
package app.feed;

/**
 * Posted by FeedParser.finishParsing on the main looper: hands the parsed feed to the listener on
 * the main thread, so listeners may touch views and the database as the app's UI code does.
 */
public final class FinishNotifier implements Runnable {

    public final FeedParser parser;

    public FinishNotifier(FeedParser parser) { this.parser = parser; }

    @Override
    public void run() {
        // parser.feed is read when this runs, not when it is posted.
        parser.listener.onFeedParsed(parser.feed);
    }
}

/*
 * Drives FeedParser over real loopback HTTP. Each test starts a parser on a URL, either from the
 * FeedSite server or from a one-answer HttpServer built by serve, and awaitResult then pumps the
 * Robolectric main looper until the listener puts a Feed into parsed or a message into errors.
 * Those two fields are the state shared by every run, so parse resets parsed and assertError
 * clears errors before each start; tests that run several parsers in a row depend on that reset.
 * Every server made here is recorded in servers and stopped after the test, together with the
 * site.
 */
package app.feed;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.belvadex.feedparser.models.Enclosure;
import com.belvadex.feedparser.models.Feed;
import com.belvadex.feedparser.models.FeedItem;
import com.belvadex.newsplus.database.dao.FeedDAO;
import com.belvadex.newsplus.database.dao.ItemDAO;
import com.belvadex.newsplus.ru.R;
import com.sun.net.httpserver.HttpServer;

import feedsite.FeedSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * FeedParser against the stand-in feed site on 127.0.0.1 (and, for headers and bodies the site
 * does not send, small servers made here): the three formats, the charset rules, the error
 * branches, and a feed loaded into the database as HeadlinesFragment does it.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {
    /** "Новости" (news), written in escapes so the source stays ASCII. */
    private static final String NEWS = "\u041d\u043e\u0432\u043e\u0441\u0442\u0438";

    /**
     * The Robolectric application, used both to build parsers and to resolve the expected error
     * strings in assertError.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every HttpServer started by serve or by a test, kept so stopServers can stop them; otherwise
     * their threads and bound ports would outlive the test.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    private FeedSite site;

    /** What reached the listener, on the main thread. */
    private Feed parsed;
    /**
     * Messages from onError in arrival order; assertError compares the whole list against a
     * one-element list, which is how a second report of the same failure would be caught.
     */
    private final List<String> errors = new ArrayList<>();

    /**
     * A fresh site for every test; the URLs from site.url serve both as request targets and as
     * expected values such as feed.link.
     */
    @Before
    public void startSite() throws Exception {
        site = new FeedSite(0);
    }

    @After
    public void stopServers() {
        site.stop();
        // stop(0) gives open exchanges no grace period, so teardown does not wait on a handler
        // that is still blocked.
        for (HttpServer server : servers) server.stop(0);
    }

    @Test
    public void loadsFeedIntoDatabaseAsHeadlinesDo() throws Exception {
        // The feed row is saved first so it has an id before addItemsIfNeeded attaches items in
        // the listener; it is then read back through getWithId to check what reached the database.
        final FeedDAO stored = new FeedDAO();
        stored.title = "Local RSS";
        stored.link = site.url("rss.xml");
        stored.save();

        FeedParser parser = new FeedParser(context, stored.link, false, new FeedParser.FeedListener() {
            // Items are stored before parsed is set, so by the time awaitResult sees a non-null
            // parsed the rows have already been written.
            @Override public void onFeedParsed(Feed feed) { stored.addItemsIfNeeded(feed.items); parsed = feed; }
            @Override public void onError(Throwable error) { errors.add(error.getMessage()); }
        });
        parser.start();
        awaitResult();

        // sortedItems is expected to return newest first, the same order as the parsed feed: the
        // library item of 3 Jan, then the bridge item of 2 Jan.
        List<ItemDAO> items = FeedDAO.getWithId(stored.getId()).sortedItems();
        assertEquals(3, items.size());
        assertEquals("Library extends its hours", items.get(0).title);
        assertEquals("http://127.0.0.1:8089/images/library.png", items.get(0).featuredImageUrl);
        assertEquals("Harbour bridge reopens", items.get(1).title);
        assertEquals(date("2024-01-02T09:30:00Z"), items.get(1).date);
        // After the listener has run, the parser must no longer report itself as loading.
        assertFalse(parser.loading);
    }

    @Test
    public void rss2() throws Exception {
        Feed feed = parse(site.url("rss.xml"), false);
        assertEquals(Feed.FeedType.FEED_TYPE_RSS, feed.feedType);
        assertEquals("Local RSS", feed.title);
        assertEquals("http://127.0.0.1:8089/", feed.website);
        assertEquals("en", feed.language);
        assertEquals("http://127.0.0.1:8089/logo.png", feed.imageUrl);
        assertEquals(site.url("rss.xml"), feed.link);
        // Newest first: dc:date 3 Jan, pubDate 2 Jan, pubDate 1 Jan.
        assertEquals(3, feed.items.size());
        FeedItem library = feed.items.get(0), bridge = feed.items.get(1), weather = feed.items.get(2);
        assertEquals(date("2024-01-03T08:00:00Z"), library.date);
        // The content keeps its root-relative src unchanged; only featuredImageUrl is resolved
        // against the channel link.
        assertEquals("<p><img src=\"/images/library.png\" alt=\"Library\"> From Monday the library opens at eight and closes at ten.</p>",
                library.content);
        // A root-relative image in the content is joined to the channel link.
        assertEquals("http://127.0.0.1:8089/images/library.png", library.featuredImageUrl);

        assertEquals("rss-1", bridge.identifier);
        assertEquals("http://127.0.0.1:8089/news/bridge.html", bridge.link);
        assertEquals("Ada Moss", bridge.author);
        assertEquals(date("2024-01-02T09:30:00Z"), bridge.date);
        assertEquals("http://127.0.0.1:8089/news/bridge.html#comments", bridge.commentsLink);
        assertEquals("http://127.0.0.1:8089/news/bridge.rss", bridge.commentsRss);
        assertEquals(4, bridge.commentsCount);
        // The enclosure length is compared as the string the feed carries, not as a number.
        assertEnclosure(bridge, "http://127.0.0.1:8089/images/bridge.jpg", "image/jpeg", "48213");
        assertEquals("http://127.0.0.1:8089/images/bridge.jpg", bridge.featuredImageUrl);

        assertEquals("<p>Sun and light wind until Friday.</p>", weather.summary);
        assertEquals("desk@example.org", weather.author);
        // The weather item has no enclosure and no image in its text, so no featured image is
        // derived.
        assertNull(weather.featuredImageUrl);
    }

    @Test
    public void atomWithXhtmlContent() throws Exception {
        Feed feed = parse(site.url("atom.xml"), false);
        assertEquals(Feed.FeedType.FEED_TYPE_ATOM, feed.feedType);
        assertEquals("Local Atom", feed.title);
        assertEquals(2, feed.items.size());
        FeedItem museum = feed.items.get(0), trains = feed.items.get(1);
        assertEquals("atom-1", museum.identifier);
        assertEquals("http://127.0.0.1:8089/news/museum.html", museum.link);
        assertEquals("Ben Ortiz", museum.author);
        assertEquals(date("2024-01-03T10:00:00Z"), museum.date);
        assertEquals("The east wing shows maps of the old town.", museum.summary);
        // The xhtml content comes back as markup, text escaped and void tags self-closed.
        assertEquals("<div xmlns=\"http://www.w3.org/1999/xhtml\"><p>The east wing shows <b>maps</b> of the old town."
                + "<br />Entry is free &amp; open to all.</p></div>", museum.content);
        // The Atom enclosure also becomes the featured image, in the same way as the RSS bridge
        // item.
        assertEnclosure(museum, "http://127.0.0.1:8089/images/museum.png", "image/png", "2048");
        assertEquals("http://127.0.0.1:8089/images/museum.png", museum.featuredImageUrl);
        assertEquals(date("2024-01-02T20:15:00Z"), trains.date);
        assertEquals("http://127.0.0.1:8089/news/trains.html", trains.link);
    }

    @Test
    public void atomWithRootRelativeImageAndNoWebsite() throws Exception {
        // The feed's rel="alternate" link does not set a website, so the image path is kept as it is.
        Feed feed = parse(site.url("garden.xml"), false);
        assertEquals(2, feed.items.size());
        assertEquals("Roses in bloom", feed.items.get(0).title);
        assertEquals("/garden/roses.jpg", feed.items.get(0).featuredImageUrl);
    }

    @Test
    public void pubDateWithoutDayNameOrSecondsAndIsoOffsetWithoutColon() throws Exception {
        // Two date forms the parser must accept: an RFC 822 style date without weekday or seconds,
        // and an ISO 8601 time whose offset +0100 has no colon.
        Feed feed = parse(serve(200, "application/xml", ("<rss version=\"2.0\"><channel><title>Dates</title>"
                + "<item><title>A</title><pubDate>16 Dec 2026 03:00 GMT</pubDate></item>"
                + "<item><title>B</title><dc:date>2026-12-16T03:00:00+0100</dc:date></item></channel></rss>").getBytes("UTF-8")), false);
        assertEquals(date("2026-12-16T03:00:00Z"), feed.items.get(0).date);
        // 03:00 at an offset of +01:00 is 02:00 UTC, so item B comes out one hour earlier than
        // item A.
        assertEquals(date("2026-12-16T02:00:00Z"), feed.items.get(1).date);
    }

    @Test
    public void rss1Rdf() throws Exception {
        Feed feed = parse(site.url("rdf.xml"), false);
        // The rdf.xml body is typed as RSS 1.0, distinct from the RSS 2.0 type.
        assertEquals(Feed.FeedType.FEED_TYPE_RSS1, feed.feedType);
        assertEquals("Local RDF", feed.title);
        assertEquals("http://127.0.0.1:8089/", feed.website);
        FeedItem chips = feed.items.get(0), radio = feed.items.get(1);
        assertEquals("rdf-1", chips.identifier);
        assertEquals(date("2024-01-04T07:45:00Z"), chips.date);
        assertEnclosure(chips, "http://127.0.0.1:8089/images/chips.gif", "image/gif", "1024");
        assertEquals("http://127.0.0.1:8089/images/chips.gif", chips.featuredImageUrl);
        assertEquals("http://127.0.0.1:8089/news/radio.html", radio.link);
        assertEquals("http://127.0.0.1:8089/images/radio.png", radio.featuredImageUrl);
    }

    @Test
    public void charsetFromHeaderWindowsRetryPrologThenUtf8() throws Exception {
        // The header wins over the prolog; a bare code page is retried as windows-NNNN.
        assertEquals(NEWS, parse(serve(200, "text/xml; charset=windows-1251", rss("UTF-8", "windows-1251")), false).title);
        // "1251" alone is not a Java charset name, so this title decodes only if the parser
        // retries it as windows-1251; with no encoding in the prolog there is nothing else to fall
        // back on.
        assertEquals(NEWS, parse(serve(200, "text/xml; charset=1251", rss(null, "windows-1251")), false).title);
        // Without a header charset the prolog's encoding is used.
        assertEquals(NEWS, parse(serve(200, "text/xml", rss("KOI8-R", "KOI8-R")), false).title);
        // Neither: UTF-8, a byte order mark included.
        byte[] body = rss(null, "UTF-8");
        // The body is shifted three bytes to make room for the mark, and the title must still
        // equal NEWS, so the mark must neither leak into the text nor break the parse.
        byte[] withBom = new byte[body.length + 3];
        withBom[0] = (byte) 0xEF; withBom[1] = (byte) 0xBB; withBom[2] = (byte) 0xBF;
        System.arraycopy(body, 0, withBom, 3, body.length);
        Feed feed = parse(serve(200, "application/xml", withBom), false);
        assertEquals(NEWS, feed.title);
        // The item title is checked as well, so the whole document was decoded and not only the
        // channel header.
        assertEquals(NEWS, feed.items.get(0).title);
    }

    @Test
    public void errorsReachListenerOnce() throws Exception {
        // A missing file on the site and a 200 answer with an empty body both map to error_data.
        assertError(site.url("missing.xml"), false, R.string.error_data);
        assertError(serve(200, "application/xml", new byte[0]), false, R.string.error_data);
        // A page is no feed; with discovery, a page that advertises none is not either.
        assertError(site.url("index.html"), false, R.string.error_data_select_another);
        assertError(serve(200, "text/html", "<html><body>No feeds</body></html>".getBytes("UTF-8")), true,
                R.string.error_data_select_another);
        // Malformed XML is reported once, without discovery and once discovery has been tried.
        String cut = serve(200, "application/xml", "<rss version=\"2.0\"><channel><title>Cut".getBytes("UTF-8"));
        assertError(cut, false, R.string.error_data_select_another);
        // The advertised link points at the truncated feed, so discovery follows it and fails to
        // parse; still only one message may reach the listener, not one for the page and one for
        // the feed.
        assertError(serve(200, "text/html", ("<html><head><link rel=\"alternate\" type=\"application/rss+xml\" href=\""
                + cut + "\"></head></html>").getBytes("UTF-8")), true, R.string.error_data_select_another);
    }

    @Test
    public void stopDuringDownloadReportsNothing() throws Exception {
        // requested opens once the parser's request has reached the handler; release holds the
        // answer back until the parser has been stopped.
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            requested.countDown();
            // The wait is bounded at 10 seconds so a failing test cannot leave the server thread
            // blocked for good.
            try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            // A length of -1 sends headers with no body at all.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        slow.start();
        servers.add(slow);

        FeedParser parser = newParser("http://127.0.0.1:" + slow.getAddress().getPort() + "/rss.xml", false);
        parser.start();
        requested.await(10, TimeUnit.SECONDS);
        // stop runs while the request is still parked in the handler, so the answer can arrive
        // only after the parser was stopped.
        parser.stop();
        release.countDown();
        // Pumps the main looper for roughly half a second (50 rounds of 10 ms), so any callback
        // posted after the late answer would have run before the asserts.
        for (int i = 0; i < 50; i++) { shadowOf(getMainLooper()).idle(); Thread.sleep(10); }

        assertNull(parsed);
        assertEquals(0, errors.size());
        assertFalse(parser.loading);
    }

    /**
     * The listener only records the outcome in parsed and errors; nothing is written to the
     * database.
     */
    private FeedParser newParser(String url, boolean allowHtmlDiscovery) {
        return new FeedParser(context, url, allowHtmlDiscovery, new FeedParser.FeedListener() {
            @Override public void onFeedParsed(Feed feed) { parsed = feed; }
            @Override public void onError(Throwable error) { errors.add(error.getMessage()); }
        });
    }

    /**
     * Runs one parse and requires success: any error fails the test, with the list in the message.
     * If nothing arrives within the wait, null is returned and the caller's asserts fail.
     */
    private Feed parse(String url, boolean allowHtmlDiscovery) throws Exception {
        parsed = null;
        newParser(url, allowHtmlDiscovery).start();
        awaitResult();
        assertEquals("errors: " + errors, 0, errors.size());
        return parsed;
    }

    private void assertError(String url, boolean allowHtmlDiscovery, int message) throws Exception {
        errors.clear();
        newParser(url, allowHtmlDiscovery).start();
        awaitResult();
        // After the first error, keeps pumping for about 200 ms (20 rounds of 10 ms) so that a
        // second, late report is caught by the exact comparison below.
        for (int i = 0; i < 20; i++) { shadowOf(getMainLooper()).idle(); Thread.sleep(10); }
        // The URL is the assertion message, so a failure shows which case broke.
        assertEquals(url, List.of(context.getString(message)), errors);
        assertNull(parsed);
    }

    /**
     * Polls every 10 ms and idles the main looper each round, because that is where the parser's
     * results are delivered. It returns on the first feed or error, or after 10 seconds with
     * neither, leaving the caller's asserts to fail.
     */
    private void awaitResult() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (parsed == null && errors.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A one-answer server on a free loopback port; returns its URL. */
    private String serve(int status, String contentType, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port on loopback. The context "/" matches every path,
        // so the /feed.xml in the returned URL is never checked.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // An empty body is sent with length -1, meaning no body; a length of 0 would instead
            // start a chunked body of unknown size.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
    }

    /** A one-item RSS feed titled NEWS in the given charset, its prolog naming prologEncoding if given. */
    private static byte[] rss(String prologEncoding, String charset) {
        // With no prologEncoding the prolog names no encoding, leaving the header or the UTF-8
        // default to decide.
        String prolog = prologEncoding == null ? "<?xml version=\"1.0\"?>" : "<?xml version=\"1.0\" encoding=\"" + prologEncoding + "\"?>";
        // The bytes are encoded in charset whatever the prolog says, so a test can make the prolog
        // disagree with the bytes, as in the first charset case: UTF-8 in the prolog, windows-1251
        // bytes.
        return (prolog + "<rss version=\"2.0\"><channel><title>" + NEWS + "</title><item><title>" + NEWS
                + "</title></item></channel></rss>").getBytes(Charset.forName(charset));
    }

    private static void assertEnclosure(FeedItem item, String url, String type, String length) {
        // Exactly one enclosure is required, so a duplicate from a second source of the same media
        // would fail.
        assertEquals(1, item.enclosures.size());
        Enclosure enclosure = item.enclosures.get(0);
        assertEquals(url, enclosure.url);
        assertEquals(type, enclosure.type);
        assertEquals(length, enclosure.length);
    }

    private static Date date(String iso) {
        // Turns an ISO instant ending in Z into a Date, for comparison with the parsed item dates.
        return Date.from(Instant.parse(iso));
    }
}

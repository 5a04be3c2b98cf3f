/*
 * Downloads a web feed with OkHttp, turns its bytes into text and reads it as RSS, RDF-based RSS
 * 1.0 or Atom through SAX, building a Feed of FeedItems. start() resets the state and calls
 * fetch() on a new thread. The enqueued call's callback picks a charset, trims the text and runs
 * the XML reader, which calls startElement, characters and endElement on this object. Those
 * handlers share the slash-joined currentPath, the textBuffer holding the current element's text
 * and the item in progress, and they match each ending element's full path against known fields.
 * If the text is not a feed and discovery is allowed, it is read once as HTML and the first feed
 * link found is fetched instead. Results and errors are posted to the listener on the main thread,
 * and the reported flag stops a feed from being posted after an error or a stop.
 */
package app.feed;

import okio.BufferedSource;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;

import app.ui.Logger;

import com.belvadex.feedparser.models.Enclosure;
import com.belvadex.feedparser.models.Feed;
import com.belvadex.feedparser.models.FeedItem;
import com.belvadex.newsplus.ru.R;

import date.DateParser;

import encoding.FeedEncoding;

import okhttp3.internal.Util;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The parser is its own SAX content and error handler, so the per-document state lives in its
 * fields and one instance handles one parse at a time. start() calls reset() to restore that
 * state, and so does HTML discovery before it fetches again.
 */
public final class FeedParser implements ContentHandler, ErrorHandler {

    /**
     * Elements that get no closing tag when Atom XHTML content is rebuilt as markup: startElement
     * writes them self-closing, and endElement writes no end tag for them.
     */
    public static final String[] VOID_TAGS = {
            "br", "img", "input", "hr", "link",
            "base", "basefront", "frame", "meta", "area", "col", "param"
    };

    public static final String TAG = Logger.makeTag(FeedParser.class);

    /**
     * Receives the outcome. When it is null, start() reports an error through notifyError, which
     * then posts nothing.
     */
    public final FeedListener listener;

    /**
     * Application context, used here only to look up error strings.
     */
    public final Context context;

    /**
     * Set to 1 by the constructor. A value of 2 skips the channel-level fields in startElement and
     * endElement, and a value of 3 ends the parse when the first item starts.
     */
    public final int parseMode;

    public final boolean allowHtmlDiscovery;

    /**
     * Feed under construction. fetch() creates a new one for each response, before parsing begins.
     */
    public Feed feed;
    /**
     * Decided by the root element in startElement. reset() puts it back to FEED_TYPE_UNKNOWN, so
     * the next document's root element decides it again.
     */
    public Feed.FeedType feedType;
    /**
     * Item whose fields endElement fills. It is replaced by a fresh FeedItem at each item or entry
     * start, and again after each one is added to the feed.
     */
    public FeedItem item;

    /**
     * Address to download. HTML discovery overwrites it with the feed link found in the page
     * before fetching again.
     */
    public String url;

    /**
     * Set at the first item start of a document, so the mode 3 check in startElement runs once per
     * parse.
     */
    public boolean firstElementSeen;
    /**
     * Built once in fetch() and reused. stop(), notifyError and the mode 3 path set it to null,
     * which makes parseContent skip parsing and makes the next fetch() build a new reader.
     */
    public XMLReader xmlReader;
    /**
     * Copy of a start tag's attributes. It is replaced only when the new tag has attributes, so at
     * the end tag of an enclosure or link with attributes it holds that element's own attributes.
     */
    public AttributesImpl attributes;

    /**
     * Text of the element being read. It is cleared at each start tag outside XHTML mode, appended
     * to by characters() and read by endElement. In XHTML mode it also collects the rebuilt child
     * markup.
     */
    public StringBuffer textBuffer;

    /**
     * Path of the open elements by qname, such as /rss/channel/item/title. startElement appends a
     * name, and endElement removes the last one after matching.
     */
    public String currentPath;

    /**
     * True while inside an Atom element whose type is xhtml. xhtmlPath is that element's path, so
     * endElement can tell the element's own end tag from its children's.
     */
    public boolean inXhtml;
    public String xhtmlPath;

    /**
     * loading is true from start() until a result or error is reported. finished marks a run that
     * was ended on purpose or after a reported error, and both the catch in fetch() and
     * fatalError() check it. reported stops finishParsing from posting a feed once a result, error
     * or stop is on record.
     */
    public boolean loading;
    public boolean finished;
    public boolean reported;
    /**
     * Created on the first fetch() and reused for the refetch after HTML discovery.
     */
    public OkHttpClient httpClient;
    /**
     * Call in flight, kept so reset() can cancel it.
     */
    public Call call;
    /**
     * Never set back to false, so HTML discovery is tried at most once per parser instance.
     */
    public boolean triedHtmlDiscovery;

    /**
     * Callbacks for the outcome. notifyError posts onError on the main looper.
     */
    public interface FeedListener {
        void onFeedParsed(final Feed feed);
        void onError(final Throwable error);
    }

    /**
     * Only stores settings; nothing is downloaded until start().
     */
    public FeedParser(final Context context, final String url, final boolean allowHtmlDiscovery, final FeedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.url = url;
        this.parseMode = 1;
        this.allowHtmlDiscovery = allowHtmlDiscovery;
    }

    /**
     * Drops the last segment of a path. /rss/channel gives /rss, and /rss gives the empty string,
     * which startElement then extends to /name because it does not equal /. Paths of length 0 or 1
     * come back unchanged, and so do paths without a slash, which are also logged.
     */
    public static String parentPath(String path) {
        if (path.length() != 0 && path.length() != 1) {
            final int pos = path.lastIndexOf("/");
            if (pos == -1) {
                Logger.verbose(TAG, "path " + path);
            } else {
                path = path.substring(0, pos);
            }
        }

        return path;
    }

    /**
     * Ends the run and cancels the call through reset(). reported is set, so a parse already
     * under way posts no feed. The SAXException is thrown and caught right here, so it never
     * reaches the parser.
     */
    public void stop() {
        finished = true;
        loading = false;
        reported = true;
        // With the reader cleared, parseContent skips parsing and the next fetch() builds a new
        // reader.
        if (xmlReader != null) {
            xmlReader = null;
        }
        reset();
        try {
            throw new SAXException("Finished");
        } catch (final SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds an enclosure to the current item, using the attribute names each feed type uses.
     * Nothing is added when there are no attributes, when the type is unknown, when an Atom link's
     * rel is not enclosure, or when no url is found. item must be non-null, which endElement
     * ensures before it calls here directly or through addLink.
     */
    public void addEnclosure(final AttributesImpl attrs) {
        if (attrs == null) {
            return;
        }

        if (attrs.getLength() == 0) {
            return;
        }

        String url = null;
        String type = null;
        String length = null;

        // RSS reads url, type and length. RSS 1.0 reads rdf:resource and the enc: prefixed names,
        // which arrive as qnames because namespace processing is off. Atom reads href, type and
        // length only for a link with rel enclosure.
        switch (feedType) {
            case FEED_TYPE_RSS:
                url = attrs.getValue("url");
                type = attrs.getValue("type");
                length = attrs.getValue("length");
                break;
            case FEED_TYPE_RSS1:
                url = attrs.getValue("rdf:resource");
                type = attrs.getValue("enc:type");
                length = attrs.getValue("enc:length");
                break;
            case FEED_TYPE_ATOM:
                final String rel = attrs.getValue("rel");
                if (rel != null && rel.equals("enclosure")) {
                    url = attrs.getValue("href");
                    type = attrs.getValue("type");
                    length = attrs.getValue("length");
                }
                break;
            case FEED_TYPE_UNKNOWN:
                break;
        }

        if (url == null) {
            return;
        }

        final Enclosure enclosure = new Enclosure();
        enclosure.url = url;

        if (type != null) {
            enclosure.type = type;
        }

        if (length != null) {
            enclosure.length = length;
        }

        // The list is created on first use, so an item without enclosures keeps a null list.
        if (item.enclosures == null) {
            item.enclosures = new ArrayList<Enclosure>();
        }

        item.enclosures.add(enclosure);
    }

    /**
     * Tears down the run before reporting. It logs and sets reported, so finishParsing posts no
     * feed afterwards. If a reader is attached, meaning a parse may be running, it also marks the
     * run finished, and the catch in fetch() then returns quietly. It then resets, which cancels
     * the call, and posts onError to the main thread.
     */
    public void notifyError(final Throwable throwable) {
        Logger.warn(TAG, "dispatched: " + throwable.toString());

        loading = false;
        reported = true;
        if (xmlReader != null) {
            finished = true;
            xmlReader = null;
        }
        reset();

        // Without a listener the error is only logged.
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(throwable);
                }
            });
        }
    }

    /**
     * SAX may split one text node into several calls, so text is appended rather than set. Inside
     * XHTML content the text is escaped so the rebuilt markup stays well formed; a<b is stored as
     * a&lt;b.
     */
    @Override
    public void characters(final char[] ch, final int start, final int length) {
        final String xmlText = new String(ch, start, length);

        if (!inXhtml) {
            textBuffer.append(xmlText);
        } else {
            textBuffer.append(Html.escapeHtml(xmlText));
        }
    }

    /**
     * Downloads url and parses the response on OkHttp's callback thread. It runs again from inside
     * its own callback when HTML discovery finds a feed link, with url already replaced by that
     * link.
     */
    public void fetch() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }

        final Request.Builder builder = new Request.Builder();

        // OkHttp rejects a string that is not a valid HTTP or HTTPS URL with
        // IllegalArgumentException, and that is reported as a data error.
        try {
            builder.url(this.url);
        } catch (final IllegalArgumentException ex) {
            if (Logger.loggingEnabled) Log.w(TAG, "Bad URL: " + this.url, ex);
            final String errorMessage = context.getString(R.string.error_data);
            notifyError(new Throwable(errorMessage));
            return;
        }

        builder.build();

        final Call call = httpClient.newCall(builder.build());
        this.call = call;

        Logger.info(TAG, "Starting data download...");

        // enqueue returns at once. onResponse or onFailure runs later on an OkHttp thread, and all
        // decoding and parsing happens on that thread.
        call.enqueue(new Callback() {

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                final int code = response.code();
                // Only a 2xx code counts as success; any other code is reported as a data error.
                final boolean responseSuccessful = code >= 200 && code < 300;
                if (!responseSuccessful) {
                    final String errorMessage = context.getString(R.string.error_data);
                    notifyError(new Throwable(errorMessage));
                    return;
                }

                final ResponseBody body = response.body();
                if (body == null) {
                    final String errorMessage = context.getString(R.string.error_data);
                    notifyError(new Throwable(errorMessage));
                    return;
                }

                // contentLength is -1 when the length is unknown, and -1 passes both this check
                // and the one after reading.
                final long contentLength = body.contentLength();
                if (contentLength > Integer.MAX_VALUE) {
                    throw new IOException("Cannot buffer entire body for content length: " + contentLength);
                }

                final BufferedSource source = body.source();
                byte[] bytes;
                try {
                    // The whole body is read into memory before decoding. The source is closed
                    // even if reading fails.
                    bytes = source.readByteArray();
                } finally {
                    Util.closeQuietly(source);
                }
                // A known Content-Length that differs from the number of bytes read throws out of
                // the callback rather than going through notifyError.
                if (contentLength != -1 && contentLength != bytes.length) {
                    throw new IOException("Content-Length ("
                            + contentLength
                            + ") and stream length ("
                            + bytes.length
                            + ") disagree");
                }

                Logger.info(TAG, "downloaded data. size (bytes): " + bytes.length);

                if (bytes.length == 0) {
                    final String errorMessage = context.getString(R.string.error_data);
                    notifyError(new Throwable(errorMessage));
                    return;
                }

                // The charset comes from the second semicolon-separated part of Content-Type. For
                // text/xml; charset=utf-8 that part is " charset=utf-8", and the value after = is
                // utf-8. When the charset sits in a later part, or the header has none,
                // textEncoding stays null.
                String textEncoding = null;

                final String contentType = response.header("Content-Type");

                if (contentType != null) {
                    final String[] values = contentType.split(";");

                    if (values.length > 1) {
                        if (values[1].contains("charset=")) {
                            final String[] chunks = values[1].split("=");

                            if (chunks.length > 1) {
                                textEncoding = chunks[1];
                            }
                        }
                    }
                }

                // A null result means the bytes could not be turned into text, and it is reported
                // as an error.
                final String data = decode(bytes, textEncoding);

                if (data == null) {
                    final String errorMessage = context.getString(R.string.error_data_select_another);
                    notifyError(new Throwable(errorMessage));
                    return;
                }

                // Trimming matters because an XML declaration must be the very first characters,
                // so leading whitespace would make the parser fail. The trimmed text is also what
                // HTML discovery reads.
                final String dataTrimmed = data.trim();

                // Each response gets a new Feed whose link is the URL actually fetched; after
                // discovery, that is the extracted feed link.
                feed = new Feed();
                feed.link = url;

                try {
                    // The reader is built only once. With namespace processing off and prefixes
                    // reported, element and attribute names arrive as qnames such as
                    // content:encoded, which is what the path checks compare. External entities
                    // are not loaded.
                    if (xmlReader == null) {
                        final SAXParserFactory spf = SAXParserFactory.newInstance();
                        spf.setFeature("http://xml.org/sax/features/namespaces", false);
                        spf.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
                        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        final SAXParser sp = spf.newSAXParser();
                        final XMLReader reader = sp.getXMLReader();
                        reader.setContentHandler(FeedParser.this);
                        reader.setErrorHandler(FeedParser.this);
                        xmlReader = reader;
                    }

                    // The text is already decoded, so the parser reads characters and does not
                    // apply the encoding named in the prolog.
                    final StringReader stringreader = new StringReader(dataTrimmed);
                    final InputSource is = new InputSource(stringreader);

                    // Parsing runs synchronously here and calls this object's handler methods. A
                    // normal end reaches endDocument, which reports the feed.
                    parseContent(is);
                } catch (final Exception e) {
                    // A "Finished" message marks a deliberate stop, so it returns without
                    // reporting an error or trying HTML discovery. So does a run that stop() or
                    // fatalError()'s report has already finished: the parser rethrows a fatal
                    // error after reporting it.
                    final String message = e.getMessage();
                    if (message != null) {
                        if (message.equals("Finished")) {
                            return;
                        }
                    }
                    if (finished) {
                        return;
                    }

                    e.printStackTrace();

                    // A document that failed as a feed is read once as HTML. The first link found,
                    // with RSS ahead of Atom, replaces url and is fetched with a new call. If no
                    // link is found, or discovery is off or already tried, the failure is reported
                    // as an error.
                    if (allowHtmlDiscovery && !triedHtmlDiscovery) {
                        reset();
                        triedHtmlDiscovery = true;
                        final List<Feed> feeds = extractFeedInfo(url, dataTrimmed);
                        if (feeds.size() > 0) {
                            final String feedToFetch = feeds.get(0).link;
                            Logger.debug(TAG, "extracted feed url from html " + feedToFetch);
                            url = feedToFetch;
                            fetch();
                        } else {
                            final String errorMessage = context.getString(R.string.error_data_select_another);
                            notifyError(new Throwable(errorMessage));
                        }
                    } else {
                        final String errorMessage = context.getString(R.string.error_data_select_another);
                        notifyError(new Throwable(errorMessage));
                    }
                }
            }

            @Override public void onFailure(final Call call, final IOException e) {
                // stop() and the other resets cancel the call; a cancelled call reports nothing.
                if (call.isCanceled()) return;
                if (Logger.loggingEnabled) Log.w(TAG, "Failed to download data", e);
                final String errorMessage = context.getString(R.string.error_data);
                notifyError(new Throwable(errorMessage));
            }

        });
    }

    /**
     * Turns the bytes into text, choosing the charset in this order: the name from the header,
     * that name with windows- in front of it, the encoding in the XML prolog, and then UTF-8. For
     * example, a header value 1252 that is not a supported name on its own is retried as
     * windows-1252. The result stays null for empty input or when one of the caught exceptions is
     * thrown.
     */
    private String decode(final byte[] xmlData, final String textEncoding) {
        Logger.info(TAG, "starting to parse data with text encoding " + textEncoding);

        String result = null;
        if (xmlData.length != 0) {
            Charset charset;
            if (textEncoding != null) {
                // isSupported throws for a name that is not legal, such as one still wrapped in
                // quotes. In either failing case charset stays null and the windows- retry runs.
                try {
                    if (Charset.isSupported(textEncoding)) {
                        charset = Charset.forName(textEncoding);
                    } else {
                        charset = null;
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    charset = null;
                }

                if (charset == null) {
                    // Retry the name as a Windows code page
                    final String windowsEncoding = String.format("windows-%s", textEncoding);
                    try {
                        if (Charset.isSupported(windowsEncoding)) {
                            charset = Charset.forName(windowsEncoding);
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                charset = null;
            }

            final String encodingTag = FeedEncoding.TAG;
            if (charset == null) {
                // Fall back to the encoding declared in the XML prolog
                String declaredEncoding = null;
                // Only the first 100 bytes are checked (fewer for shorter data), decoded with the
                // platform default charset. A prolog that does not close within them yields no
                // encoding.
                final byte[] head = Arrays.copyOfRange(xmlData, 0, Math.min(100, xmlData.length));
                final String headText = new String(head, Charset.defaultCharset());
                Logger.verbose(encodingTag, "extracting encoding from: " + headText);
                if (headText.length() != 0 && headText.startsWith("<?xml")) {
                    final int prologEnd = headText.indexOf("?>");
                    if (prologEnd != -1) {
                        final String prolog = headText.substring(0, prologEnd);
                        // Both quote styles are tried. 10 is the length of encoding= plus its
                        // quote, so start lands on the first character of the name; for
                        // encoding="UTF-8" the result is UTF-8. The indices found in prolog also
                        // apply to headText, because prolog is its prefix.
                        int start = prolog.indexOf("encoding=\"");
                        if (start != -1) {
                            start += 10;
                            final int end = prolog.indexOf("\"", start);
                            if (end != -1) {
                                declaredEncoding = headText.substring(start, end);
                            }
                        } else {
                            start = prolog.indexOf("encoding='");
                            if (start != -1) {
                                start += 10;
                                final int end = prolog.indexOf("'", start);
                                if (end != -1) {
                                    declaredEncoding = headText.substring(start, end);
                                }
                            }
                        }
                    }
                }

                if (declaredEncoding != null) {
                    Logger.debug(encodingTag, "Extracted charset: " + declaredEncoding);
                    try {
                        // An unknown declared name throws, and the exception is swallowed, which
                        // leaves UTF-8 as the fallback.
                        charset = Charset.forName(declaredEncoding);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (charset == null) {
                charset = StandardCharsets.UTF_8;
            }

            if (charset != null) {
                Logger.verbose(encodingTag, "parsing data with charset " + charset.name());
            } else {
                Logger.verbose(encodingTag, "parsing data with charset UTF-8");
            }

            try {
                // The decoded string is passed through FeedEncoding.normalize, and that result is
                // what gets parsed.
                result = FeedEncoding.normalize(charset != null ? new String(xmlData, charset) : new String(xmlData, "UTF-8"));
            } catch (final UnsupportedOperationException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Does nothing when stop(), notifyError or the mode 3 path has cleared the reader. Otherwise
     * parse blocks until the document ends or an exception is thrown.
     */
    private void parseContent(final InputSource inputSource) throws IOException, SAXException {
        final XMLReader reader = xmlReader;
        if (reader == null) {
            return;
        }
        reader.parse(inputSource);
    }

    /**
     * Entry point. It resets the parse state, rejects a missing url or listener, marks the run as
     * loading, and starts fetch() on a new thread; the results then arrive on the main thread.
     */
    public void start() {
        reset();

        if (url == null || listener == null) {
            final String errorMessage = context.getString(R.string.error_general);
            notifyError(new Throwable(errorMessage));
            return;
        }

        loading = true;
        finished = false;
        reported = false;

        Logger.info(TAG, "Parsing Url: " + url);

        new Thread(new Runnable() {
            @Override public void run() {
                fetch();
            }
        }).start();
    }

    /**
     * A complete document reports the feed. finishParsing does nothing when a result, an error or
     * a stop is already on record.
     */
    @Override
    public void endDocument() {
        Logger.debug(TAG, "ended document");

        Logger.debug(TAG, "parsed feed: <" + feed + ">");

        finishParsing();
    }

    /**
     * Matches the ending element's full path against the field paths for the detected type, stores
     * the buffered text in the item or the feed, and closes an item or entry by adding it to the
     * feed. Text is assigned only when it is non-empty, so an empty tag leaves an earlier value in
     * place.
     */
    @Override
    public void endElement(final String uri, final String localName, final String qname) {
        boolean handled = false;

        if (inXhtml) {
            // With xhtmlPath /feed/entry/content, the end of a child div (path
            // /feed/entry/content/div, which is longer) writes </div> and pops the path. When
            // content itself ends, the lengths are equal, so XHTML mode ends and the collected
            // markup is matched as content.
            if (currentPath.length() > xhtmlPath.length()) {
                boolean voidTag = false;

                for (int i = 0; i < VOID_TAGS.length; i++) {
                    if (qname.equals(VOID_TAGS[i])) {
                        voidTag = true;
                        break;
                    }
                }

                if (!voidTag) {
                    textBuffer.append("</").append(qname).append(">");
                }
                currentPath = parentPath(currentPath);
                return;
            } else {
                inXhtml = false;
                xhtmlPath = null;
            }
        }

        final String data;
        // textBuffer is null only before the first reset(), and start() resets first.
        if (textBuffer != null) {
            data = textBuffer.toString();
        } else {
            data = null;
        }

        if (data != null) {
            // Created here for end tags that come before the first item, such as channel fields.
            // That item is replaced when an item starts.
            if (item == null) {
                item = new FeedItem();
            }

            final boolean shouldParseChannel;
            // Each type checks the item paths first. Only when none of them matched, and parseMode
            // is not 2, are the channel paths checked. Item fields go to item and channel fields
            // go to feed.
            switch (feedType) {
                case FEED_TYPE_UNKNOWN:
                    shouldParseChannel = false;
                    break;
                case FEED_TYPE_RSS:
                    if (currentPath.equals("/rss/channel/item/title")) {
                        if (data.length() > 0) {
                            item.title = data;
                        }
                        handled = true;
                    } else if (currentPath.equals("/rss/channel/item/guid")) {
                        if (data.length() > 0) {
                            item.identifier = data;
                        }
                        handled = true;
                    } else if (currentPath.equals("/rss/channel/item/link")
                            || currentPath.equals("/rss/channel/item/IphoneUrl")) {
                        if (data.length() > 0) {
                            item.link = data;
                        }
                        handled = true;
                    } else if (currentPath.equals("/rss/channel/item/description")
                            || currentPath.equals("/rss/channel/item/subtitle")) {
                        if (data.length() > 0) {
                            item.summary = data;
                        }
                        handled = true;
                    } else if (currentPath.equals("/rss/channel/item/content:encoded")
                            || currentPath.equals("/rss/channel/item/yandex:full-text")) {
                        if (data.length() > 0) {
                            item.content = data;
                        }
                        handled = true;
                    } else if (currentPath.equals("/rss/channel/item/pubDate")) {
                        if (data.length() > 0) {
                            // pubDate is parsed as RFC 822 and dc:date as ISO 8601; whichever of
                            // the two ends last sets the date.
                            item.date = DateParser.parse(data, DateParser.RFC_822);
                        }
                        handled = true;
                    } else if (currentPath.equals("/rss/channel/item/dc:date")) {
                        if (data.length() > 0) {
                            item.date = DateParser.parse(data, DateParser.ISO_8601);
                        }
                        handled = true;
                    } else if (currentPath.equals("/rss/channel/item/author")
                            || currentPath.equals("/rss/channel/item/dc:creator")) {
                        if (data.length() > 0) {
                            item.author = data;
                        }
                        handled = true;
                    } else if (currentPath.equals("/rss/channel/item/image")
                            || currentPath.equals("/rss/channel/item/image/url")
                            || currentPath.equals("/rss/channel/item/picture")
                            || currentPath.equals("/rss/channel/item/leading_image")) {
                        // Trimmed: <image> ends holding its <url> child's text and the
                        // whitespace after it.
                        if (data.trim().length() > 0) {
                            item.featuredImageUrl = data.trim();
                        }
                        handled = true;
                    } else if (currentPath.equals("/rss/channel/item/enclosure")
                            || currentPath.equals("/rss/channel/item/media:content")
                            || currentPath.equals("/rss/channel/item/media:thumbnail")) {
                        // These elements carry their data in attributes, so the buffered text is
                        // not used.
                        addEnclosure(attributes);
                        handled = true;
                    } else if (currentPath.equals("/rss/channel/item/category")
                            || currentPath.equals("/rss/channel/item/categories/category")) {
                        // Categories are marked handled so they reach neither the channel checks
                        // nor the item-end check, but they are not stored.
                        handled = true;
                    } else if (currentPath.equals("/rss/channel/item/comments")) {
                        if (data.length() > 0) {
                            item.commentsLink = data;
                        }
                        handled = true;
                    } else if (currentPath.equals("/rss/channel/item/wfw:commentRss")
                            || currentPath.equals("/rss/channel/item/wfw:commentRSS")) {
                        if (data.length() > 0) {
                            item.commentsRss = data;
                        }
                        handled = true;
                    } else if (currentPath.equals("/rss/channel/item/slash:comments")) {
                        if (data.length() > 0) {
                            // Integer.parseInt throws NumberFormatException on text that is not a
                            // plain integer, including text with surrounding spaces.
                            item.commentsCount = Integer.parseInt(data);
                        }
                        handled = true;
                    }

                    shouldParseChannel = !handled;
                    if (shouldParseChannel && parseMode != 2) {
                        if (currentPath.equals("/rss/channel/title")) {
                            if (data.length() > 0) {
                                feed.title = data;
                            }
                            handled = true;
                        } else if (currentPath.equals("/rss/channel/description")) {
                            if (data.length() > 0) {
                                feed.summary = data;
                            }
                            handled = true;
                        } else if (currentPath.equals("/rss/channel/link")) {
                            if (data.length() > 0) {
                                feed.website = data;
                            }
                            handled = true;
                        } else if (currentPath.equals("/rss/channel/language")) {
                            if (data.length() > 0) {
                                feed.language = data;
                            }
                            handled = true;
                        } else if (currentPath.equals("/rss/channel/image/url")) {
                            if (data.length() > 0) {
                                feed.imageUrl = data;
                            }
                            handled = true;
                        }
                    }
                    break;
                case FEED_TYPE_RSS1:
                    // In RSS 1.0, items are siblings of channel under rdf:RDF, so their paths are
                    // /rdf:RDF/item rather than nested under channel.
                    if (currentPath.equals("/rdf:RDF/item/title")) {
                        if (data.length() > 0) {
                            item.title = data;
                        }
                        handled = true;
                    } else if (currentPath.equals("/rdf:RDF/item/link")) {
                        if (data.length() > 0) {
                            item.link = data;
                        }
                        handled = true;
                    } else if (currentPath.equals("/rdf:RDF/item/dc:identifier")) {
                        if (data.length() > 0) {
                            item.identifier = data;
                        }
                        handled = true;
                    } else if (currentPath.equals("/rdf:RDF/item/description")) {
                        if (data.length() > 0) {
                            item.summary = data;
                        }
                        handled = true;
                    } else if (currentPath.equals("/rdf:RDF/item/content:encoded")) {
                        if (data.length() > 0) {
                            item.content = data;
                        }
                        handled = true;
                    } else if (currentPath.equals("/rdf:RDF/item/dc:date")) {
                        if (data.length() > 0) {
                            item.date = DateParser.parse(data, DateParser.ISO_8601);
                        }
                        handled = true;
                    } else if (currentPath.equals("/rdf:RDF/item/enc:enclosure")) {
                        addEnclosure(attributes);
                        handled = true;
                    } else if (currentPath.equals("/rdf:RDF/item/dc:subject")) {
                        handled = true;
                    }

                    shouldParseChannel = !handled;
                    if (shouldParseChannel && parseMode != 2) {
                        if (currentPath.equals("/rdf:RDF/channel/title")) {
                            if (data.length() > 0) {
                                feed.title = data;
                            }
                            handled = true;
                        } else if (currentPath.equals("/rdf:RDF/channel/description")) {
                            if (data.length() > 0) {
                                feed.summary = data;
                            }
                            handled = true;
                        } else if (currentPath.equals("/rdf:RDF/channel/link")) {
                            if (data.length() > 0) {
                                feed.website = data;
                            }
                            handled = true;
                        }
                    }
                    break;
                case FEED_TYPE_ATOM:
                    if (currentPath.equals("/feed/entry/title")) {
                        if (data.length() > 0) {
                            item.title = data;
                        }
                        handled = true;
                    } else if (currentPath.equals("/feed/entry/link")) {
                        // Atom links carry href and rel as attributes. addLink takes rel alternate
                        // as the item link and rel enclosure as an enclosure.
                        addLink(attributes);
                        handled = true;
                    } else if (currentPath.equals("/feed/entry/id")) {
                        if (data.length() > 0) {
                            item.identifier = data;
                        }
                        handled = true;
                    } else if (currentPath.equals("/feed/entry/summary")) {
                        if (data.length() > 0) {
                            item.summary = data;
                        }
                        handled = true;
                    } else if (currentPath.equals("/feed/entry/content")) {
                        if (data.length() > 0) {
                            item.content = data;
                        }
                        handled = true;
                    } else if (currentPath.equals("/feed/entry/published")) {
                        if (data.length() > 0) {
                            item.date = DateParser.parse(data, DateParser.ISO_8601);
                        }
                        handled = true;
                    } else if (currentPath.equals("/feed/entry/updated")) {
                        // updated is consumed without being stored, so the date comes only from
                        // published.
                        handled = true;
                    } else if (currentPath.equals("/feed/entry/author/name")) {
                        if (data.length() > 0) {
                            item.author = data;
                        }
                        handled = true;
                    }

                    shouldParseChannel = !handled;
                    if (shouldParseChannel && parseMode != 2) {
                        if (currentPath.equals("/feed/title")) {
                            if (data.length() > 0) {
                                feed.title = data;
                            }
                            handled = true;
                        } else if (currentPath.equals("/feed/description")) {
                            if (data.length() > 0) {
                                feed.summary = data;
                            }
                            handled = true;
                        } else if (currentPath.equals("/feed/link")) {
                            addLink(attributes);
                            handled = true;
                        } else if (currentPath.equals("/feed/xml:lang")) {
                            if (data.length() > 0) {
                                feed.language = data;
                            }
                            handled = true;
                        }
                    }
                    break;
            }
        }

        // The path is popped after matching, so the checks above see the ending element's own
        // path.
        currentPath = parentPath(currentPath);

        if (!handled) {
            // The end of an item is recognized by name alone: item for both RSS types and entry
            // for Atom. Those paths never match a field, so handled is false when this check is
            // reached.
            if ((feedType == Feed.FeedType.FEED_TYPE_RSS
                    || feedType == Feed.FeedType.FEED_TYPE_RSS1)
                    && qname.equals("item")
                    || feedType == Feed.FeedType.FEED_TYPE_ATOM && qname.equals("entry")) {
                // Detect the item's featured image; relative paths resolve against the feed website
                final String featuredImageUrlFromHtml = item.extractFeaturedImageUrl();
                if (featuredImageUrlFromHtml != null) {
                    String featuredImageUrlFinal = featuredImageUrlFromHtml;
                    // A root-relative image path is joined to the website without doubling the
                    // slash. A website of "site/" with "/a.jpg" gives "site/a.jpg", and "site"
                    // gives "site/a.jpg". When the website is empty or missing (Atom sets none),
                    // the path is kept as it is.
                    if (featuredImageUrlFinal.startsWith("/")) {
                        if (feed.website != null && feed.website.length() > 0) {
                            if (feed.website.endsWith("/")) {
                                featuredImageUrlFinal = feed.website + featuredImageUrlFinal.substring(1);
                            } else {
                                featuredImageUrlFinal = feed.website + featuredImageUrlFinal;
                            }
                        }
                    }
                    item.featuredImageUrl = (featuredImageUrlFinal);
                }

                // The finished item joins the feed, and a new one takes its place for the fields
                // that follow.
                feed.addItem(item);
                item = new FeedItem();
            }
        }
    }

    /**
     * Ignorable whitespace is dropped and never reaches textBuffer.
     */
    @Override
    public void ignorableWhitespace(final char[] ch, final int start, final int length) {

    }

    @Override
    public void endPrefixMapping(final String prefix) {

    }

    @Override
    public void skippedEntity(final String name) {

    }

    /**
     * Nothing is set up here; start() and reset() have already prepared the state.
     */
    @Override
    public void startDocument() {
        Logger.debug(TAG, "started document");
    }

    /**
     * Reads the page as HTML and collects RSS links, then Atom links, each as a Feed holding the
     * link's title and its absolute href. abs:href resolves a relative href against baseUrl. The
     * list is empty when the first child is not html or when no such link exists.
     */
    private static List<Feed> extractFeedInfo(final String baseUrl,
                                          final String html) {
        final List<Feed> feeds = new ArrayList<Feed>();

        final Element document = Jsoup.parse(html, baseUrl);

        if ("html".equals(document.children().get(0).tagName())) {
            final Elements links = document.select("link[type=application/rss+xml]");
            final Elements atomLinks = document.select("link[type=application/atom+xml]");

            if (!atomLinks.isEmpty()) {
                // Atom links go after the RSS ones, so fetch() prefers an RSS link.
                links.addAll(atomLinks);
            }

            if (!links.isEmpty()) {
                for (Element link : links) {
                    final String url = link.attr("abs:href");
                    if (url != null) {
                        final String title = link.attr("title");

                        final Feed feedInfo = new Feed();
                        feedInfo.title = title;
                        feedInfo.link = url;
                        feeds.add(feedInfo);
                    }
                }
            }
        }

        return feeds;
    }

    /**
     * Extends the path and keeps the attributes. In XHTML mode it writes the tag back as markup.
     * Otherwise it clears the text buffer, detects the feed type at the root, and starts either a
     * new item or an XHTML section.
     */
    @Override
    public void startElement(final String uri, final String localName, final String qname, final Attributes atts) throws SAXException {
        if (currentPath != null) {
            // From / the name is appended directly; otherwise it is appended after a slash. After
            // a reset, a root named rss gives /rss, and its channel child gives /rss/channel.
            currentPath = currentPath.equals("/") ? currentPath + qname : currentPath + "/" + qname;
        } else {
            currentPath = "/";
        }

        if (atts != null && atts.getLength() > 0) {
            attributes = new AttributesImpl(atts);
        }

        // Inside an Atom type="xhtml" element, child elements are written back into textBuffer as
        // markup instead of being matched as fields. Attribute values are HTML-escaped, and void
        // tags become self-closing.
        // Tags are written by qname: with namespace processing off, localName is "".
        if (inXhtml) {
            textBuffer.append("<").append(qname);

            if (atts != null && atts.getLength() > 0) {
                for (int i = 0; i < atts.getLength(); ++i) {
                    final String attName = atts.getQName(i);
                    final String attValue = Html.escapeHtml(atts.getValue(i));
                    textBuffer.append(" ").append(attName).append("=\"").append(attValue).append("\"");
                }
            }

            boolean voidTag = false;

            for (String VOID_TAG : VOID_TAGS) {
                if (qname.equals(VOID_TAG)) {
                    voidTag = true;
                    break;
                }
            }

            if (voidTag) {
                textBuffer.append(" />");
            } else  {
                textBuffer.append(">");
            }
            return;
        }

        // Each start tag outside XHTML clears the buffer, so at an element's end tag the buffer
        // holds what came after its last child's start tag; for a leaf element that is all of its
        // text.
        if (textBuffer != null) {
            if (textBuffer.length() > 0) {
                textBuffer.delete(0, textBuffer.length());
            }
        }

        // The first element fixes the type. Any other root name throws, which ends the parse and
        // sends fetch() into HTML discovery when discovery is allowed; a well-formed page rooted
        // at html takes this path.
        if (feedType == Feed.FeedType.FEED_TYPE_UNKNOWN) {
            switch (qname) {
                case "rss":
                    feedType = Feed.FeedType.FEED_TYPE_RSS;
                    break;
                case "rdf:RDF":
                    feedType = Feed.FeedType.FEED_TYPE_RSS1;
                    break;
                case "feed":
                    feedType = Feed.FeedType.FEED_TYPE_ATOM;
                    break;
                default:
                    throw new SAXException("XML document is not a valid web feed document (did not detect feed type)");
            }

            feed.feedType = (feedType);
        }

        boolean shouldParseNewFeed = parseMode != 2
                && (feedType == Feed.FeedType.FEED_TYPE_RSS && currentPath.equals("/rss/channel")
                || feedType == Feed.FeedType.FEED_TYPE_RSS1 && currentPath.equals("/rdf:RDF/channel")
                || feedType == Feed.FeedType.FEED_TYPE_ATOM && currentPath.equals("/feed"));

        // The channel or feed element itself starts nothing. Its fields are picked up as their end
        // tags arrive, but for Atom's language, an xml:lang attribute of <feed>.
        if (shouldParseNewFeed) {
            if (feedType == Feed.FeedType.FEED_TYPE_ATOM && atts != null && atts.getValue("xml:lang") != null) {
                feed.language = atts.getValue("xml:lang");
            }
            return;
        }

        // The item start paths mirror those that endElement matches for fields: /rss/channel/item,
        // /rdf:RDF/item and /feed/entry.
        boolean shouldParseNewFeedItem = feedType == Feed.FeedType.FEED_TYPE_RSS && currentPath.equals("/rss/channel/item")
                || feedType == Feed.FeedType.FEED_TYPE_RSS1 && currentPath.equals("/rdf:RDF/item")
                || feedType == Feed.FeedType.FEED_TYPE_ATOM && currentPath.equals("/feed/entry");

        if (shouldParseNewFeedItem) {
            if (!firstElementSeen) {
                firstElementSeen = true;
                // In mode 3 the parse stops at the first item's start. finished is set, and if the
                // reader is still attached, finishParsing reports the feed with channel fields
                // only.
                if (parseMode != 2 && parseMode == 3) {
                    finished = true;
                    if (xmlReader != null) {
                        xmlReader = null;
                        finishParsing();
                    }
                    return;
                }
            }

            // A fresh item drops anything gathered from channel-level end tags before it.
            item = new FeedItem();
        } else if (feedType == Feed.FeedType.FEED_TYPE_ATOM && atts != null) {
            final String type = atts.getValue("type");
            if (type != null) {
                if (type.equals("xhtml")) {
                    inXhtml = true;
                    xhtmlPath = currentPath;
                }
            }
        }
    }

    @Override
    public void startPrefixMapping(final String prefix, final String uri) {

    }

    /**
     * Recoverable errors are only logged, and parsing continues.
     */
    @Override
    public void error(final SAXParseException exception) {
        Logger.error(TAG, "parsing error: " + exception);
    }

    /**
     * Stays quiet once parsing was finished on purpose, and while HTML discovery is still to run:
     * the parser then throws, and the catch in fetch() looks for the page's feed link.
     */
    @Override
    public void fatalError(final SAXParseException exception) {
        exception.printStackTrace();
        // When discovery is still possible, the failure is left to the catch in fetch(). Otherwise
        // notifyError reports it and, because the reader is attached, marks the run finished.
        if (!finished && !(allowHtmlDiscovery && !triedHtmlDiscovery)) {
            final String errorMessage = context.getString(R.string.error_data_select_another);
            notifyError(new Throwable(errorMessage));
        }
    }

    @Override
    public void processingInstruction(final String target, final String data) {

    }

    @Override
    public void setDocumentLocator(final Locator locator) {

    }

    /**
     * Warnings are only logged.
     */
    @Override
    public void warning(final SAXParseException exception) {
        Logger.warn(TAG, exception.getMessage());
    }

    /**
     * Handles an Atom link's attributes. rel alternate sets the item's link to href, and rel
     * enclosure adds an enclosure. A link with no rel, or with any other rel, is ignored.
     */
    public void addLink(final AttributesImpl attrs) {
        if (attrs == null) {
            return;
        }

        final String rel = attrs.getValue("rel");

        if (rel == null) {
            return;
        }

        if (rel.equals("alternate")) {
            item.link = attrs.getValue("href");
        } else if (rel.equals("enclosure")) {
            addEnclosure(attrs);
        }
    }

    /**
     * Posts the finished feed to the main thread through a FinishNotifier built from this parser,
     * but only once: reported blocks later calls and any call after an error or stop. The parse
     * state is reset after posting, while feed itself is left untouched.
     */
    public void finishParsing() {
        if (!reported) {
            loading = false;
            reported = true;
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(new FinishNotifier(this));
            }
            reset();
        }
    }

    /**
     * Cancels the call in flight and clears the per-document state. It leaves feed, url, the
     * reader, httpClient and the loading, finished, reported and triedHtmlDiscovery flags as they
     * are.
     */
    public void reset() {
        if (call != null) {
            call.cancel();
        }
        feedType = Feed.FeedType.FEED_TYPE_UNKNOWN;
        item = null;
        textBuffer = new StringBuffer();
        currentPath = "/";
        textBuffer = new StringBuffer();
        attributes = null;
        inXhtml = false;
        xhtmlPath = null;
        firstElementSeen = false;
    }

}

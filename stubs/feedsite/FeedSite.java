/*
 * Stand-in for the news web sites that the app's feeds point at (assets/feeds.json names
 * http://127.0.0.1:8089/rss.xml, atom.xml and rdf.xml; the sync stand-in serves the same links).
 * A plain HTTP server on 127.0.0.1 that serves the files beside this one: an RSS 2.0, an Atom and
 * an RSS 1.0 (RDF) feed, and a home page (index.html, also served for "/") whose
 * <link rel="alternate"> advertises the RSS feed, as the add-feed dialog expects of a site; and
 * garden.xml, an Atom feed, with garden.html, a page with a lowercase doctype that links it.
 * Start: new FeedSite(port) (0 picks a free port) or main [port], default 8089.
 */
package feedsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class FeedSite {

    public static final int DEFAULT_PORT = 8089;

    /** The data files, relative to the project root, where Maven and the start run. */
    public static final File DATA_DIR = new File("stubs/feedsite");

    public final HttpServer server;

    public FeedSite(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** "http://127.0.0.1:PORT/" + name, for example url("atom.xml"). */
    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    public void stop() {
        server.stop(0);
    }

    /** "/" and "/index.html" give the home page, "/rss.xml" the RSS feed; an unknown name gives 404. */
    public void serve(HttpExchange exchange) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        File file = new File(DATA_DIR, name.isEmpty() ? "index.html" : name);
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        // The feeds declare their encoding in their XML prolog, the page in its header.
        exchange.getResponseHeaders().set("Content-Type",
                file.getName().endsWith(".html") ? "text/html; charset=utf-8" : "application/xml");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        FeedSite site = new FeedSite(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Feed site at " + site.url(""));
    }
}

/*
 * Stand-in for the sync server (POST /api/np/v6/categories and /api/np/v6/feeds, header x-api-key,
 * form field edition_id), which can't be had here. A plain HTTP server on 127.0.0.1 that answers
 * {"results": [...]} from the data files beside this one (categories.json, feeds.json), whose feeds
 * point at the feed-site stand-in. A test may replace the answers through the public fields.
 * Start: new SyncServer(port) (0 picks a free port) or main [port], default 8090; then point the
 * app at baseUrl() with the system property sync.base.url.
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public final class SyncServer {

    public static final int DEFAULT_PORT = 8090;

    /** The data files, relative to the project root, where Maven and the start run. */
    public static final File DATA_DIR = new File("stubs/syncserver");

    public final HttpServer server;

    /** The answer bodies, {"results": [...]}; read from the data files at construction. */
    public volatile String categories;
    public volatile String feeds;

    /** How many 200 answers were sent, so a test can wait for a sync it can't see. */
    public final AtomicInteger answered = new AtomicInteger();

    public SyncServer(int port) throws IOException {
        categories = new String(Files.readAllBytes(new File(DATA_DIR, "categories.json").toPath()), StandardCharsets.UTF_8);
        feeds = new String(Files.readAllBytes(new File(DATA_DIR, "feeds.json").toPath()), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/np/v6/", this::serve);
        server.start();
    }

    /** "http://127.0.0.1:PORT/api/np/v6/", the value for sync.base.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/np/v6/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Anything but a POST to categories or feeds gives 404, a POST without the x-api-key header
     * 401, one without a non-empty edition_id field 400. Example:
     * "edition_id=en" posted to .../feeds with the header gives the feeds.
     */
    public void serve(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean hasEdition = false;
        for (String pair : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            hasEdition |= nameValue.length == 2 && URLDecoder.decode(nameValue[0], "UTF-8").equals("edition_id")
                    && !nameValue[1].isEmpty();
        }
        String name = new File(exchange.getRequestURI().getPath()).getName();
        String answer = name.equals("categories") ? categories : name.equals("feeds") ? feeds : null;
        int status = !"POST".equals(exchange.getRequestMethod()) || answer == null ? 404
                : exchange.getRequestHeaders().getFirst("x-api-key") == null ? 401 : !hasEdition ? 400 : 200;
        if (status != 200) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        answered.incrementAndGet();
    }

    public static void main(String[] args) throws IOException {
        SyncServer server = new SyncServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Sync server at " + server.baseUrl());
    }
}

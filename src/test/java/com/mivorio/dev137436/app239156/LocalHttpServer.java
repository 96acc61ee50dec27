/*
 * A loopback HttpServer on a free port stands in for the app's remote hosts by becoming the JVM's
 * HTTP proxy. Every request passes through handle, which uses a test's handler for the path first,
 * then a canned Answer, then a classpath file under /www, and otherwise answers 404. The maps are
 * concurrent because tests add answers from their own thread while the server's threads read them.
 * stop must be called to shut the server down and clear the proxy host and port.
 */
package com.mivorio.dev137436.app239156;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A web server on this machine that stands for the app's http://example.com URLs: the JVM's
 * proxy settings send every http request to it. It serves the files under src/test/resources/www
 * by path, and answers that a test sets with {@link #put}.
 */
public final class LocalHttpServer {

    /** A canned answer: status, content type and body. */
    public static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        public Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();

    public LocalHttpServer() throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 leaves the backlog size to the
        // system; the chosen port is read back below for the proxy.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        // An empty exception list sends requests for every host through the proxy, loopback names
        // included.
        System.setProperty("http.nonProxyHosts", "");
    }

    /**
     * A later put for the same path replaces the earlier answer.
     */
    public void put(String path, int status, String contentType, byte[] body) {
        answers.put(path, new Answer(status, contentType, body));
    }

    /** Answers the path with a handler of the test's own, e.g. one that pauses mid-body. */
    public void put(String path, HttpHandler handler) {
        handlers.put(path, handler);
    }

    /**
     * Serves the path as 6 MiB of audio: the first half at once, the second once the returned
     * latch is counted down, so that a test can act while the download runs.
     */
    public CountDownLatch putStalled(String path) {
        CountDownLatch release = new CountDownLatch(1);
        put(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 6 << 20 bytes (6 MiB) up front, then writes two halves of 3 << 20 bytes
            // each.
            exchange.sendResponseHeaders(200, 6 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3 << 20]);
                out.flush();
                // The wait lasts at most 20 seconds; if the latch is never counted down, the
                // second half is sent anyway.
                release.await(20, TimeUnit.SECONDS);
                out.write(new byte[3 << 20]);
            } catch (IOException | InterruptedException e) {
                // The app hung up.
            }
        });
        return release;
    }

    public void stop() {
        // Stops with no delay for open exchanges; http.nonProxyHosts stays set to the empty value.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // A handler takes precedence over a canned answer for the same path.
        if (handlers.containsKey(path)) {
            handlers.get(path).handle(exchange);
            return;
        }
        Answer answer = answers.get(path);
        if (answer == null) {
            // The URI path is appended to /www, so a request for /a/feed.xml reads the classpath
            // resource /www/a/feed.xml.
            byte[] file = resource("/www" + path);
            answer = file == null ? new Answer(404, "text/plain", "not found".getBytes("UTF-8"))
                    : new Answer(200, typeOf(path), file);
        }
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        // For HEAD, -1 means no body follows, while the status and Content-Type are still sent.
        exchange.sendResponseHeaders(answer.status, head ? -1 : answer.body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body);
            }
        }
        exchange.close();
    }

    /**
     * Picks a content type from the path's suffix; unknown suffixes are sent as octet-stream.
     */
    private static String typeOf(String path) {
        if (path.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (path.endsWith(".png")) {
            return "image/png";
        } else if (path.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (path.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    /**
     * Returns null when the resource is not on the classpath. Otherwise it copies the stream in 8
     * KiB chunks until read returns -1.
     */
    static byte[] resource(String name) throws IOException {
        InputStream in = LocalHttpServer.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}

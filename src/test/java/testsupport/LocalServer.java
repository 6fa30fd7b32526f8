package testsupport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Pages and files served on 127.0.0.1 for the tests; paths match exactly (query strings ignored). */
public final class LocalServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            HttpHandler handler = handlers.get(path);
            if (handler == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                handler.handle(exchange);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** How often a path was asked for. */
    public int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    public LocalServer handle(String path, HttpHandler handler) {
        handlers.put(path, handler);
        return this;
    }

    public LocalServer page(String path, String html) {
        return file(path, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** A file that honours "Range: bytes=N-" with a 206 answer. */
    public LocalServer file(String path, String contentType, byte[] body) {
        return handle(path, exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0;
            if (range != null && range.matches("bytes=\\d+-.*")) {
                from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            }
            if (from > 0 && from < body.length) {
                exchange.getResponseHeaders().add("Content-Range",
                        "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                byte[] rest = new byte[body.length - from];
                System.arraycopy(body, from, rest, 0, rest.length);
                send(exchange, 206, contentType, rest);
            } else {
                send(exchange, 200, contentType, body);
            }
        });
    }

    public LocalServer status(String path, int code) {
        return handle(path, exchange -> send(exchange, code, "text/plain", ("status " + code).getBytes(StandardCharsets.UTF_8)));
    }

    public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        exchange.sendResponseHeaders(code, head ? -1 : (body.length == 0 ? -1 : body.length));
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

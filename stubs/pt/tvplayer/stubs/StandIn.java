// Stands in for no single service: the shared plumbing of the stand-in servers (a JDK HttpServer bound to
// 127.0.0.1 on an ephemeral port, the log of requests received, replies, query parsing, data files).
package pt.tvplayer.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class StandIn {
    /** One HTTP answer. */
    protected record Reply(int code, String type, byte[] body) {
        Reply(int code, String type, String body) { this(code, type, body.getBytes(StandardCharsets.UTF_8)); }
    }

    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private ExecutorService pool;

    /** Binds to 127.0.0.1 on a free port and starts answering. */
    protected final void listen() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, getClass().getSimpleName()); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::exchange);
        server.start();
    }

    private void exchange(HttpExchange ex) throws IOException {
        try (ex) {
            String raw = ex.getRequestURI().getRawQuery();
            requests.add(ex.getRequestURI().getRawPath() + (raw == null ? "" : "?" + raw));
            ex.getRequestBody().readAllBytes();
            Reply r;
            try {
                r = handle(ex.getRequestURI().getPath(), query(raw));
            } catch (Exception e) {
                r = new Reply(500, "text/plain", String.valueOf(e));
            }
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            boolean head = ex.getRequestMethod().equals("HEAD") || r.body().length == 0;
            ex.sendResponseHeaders(r.code(), head ? -1 : r.body().length);
            if (!head) ex.getResponseBody().write(r.body());
        }
    }

    /** Answers one request; path is decoded, query holds decoded parameters. */
    protected abstract Reply handle(String path, Map<String, String> query) throws Exception;

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    /** Paths with their raw query, in the order received. */
    public List<String> requests() {
        synchronized (requests) { return new ArrayList<>(requests); }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    static Reply json(int code, Object value) { return new Reply(code, "application/json; charset=utf-8", Json.write(value)); }

    static Reply json(Object value) { return json(200, value); }

    static Reply empty(int code) { return new Reply(code, "text/plain", new byte[0]); }

    /** A plain file of dir named by the rest of the path (no way out of dir), or null. */
    static Path file(Path dir, String name) {
        Path f = dir.resolve(name).normalize();
        return f.startsWith(dir.normalize()) && Files.isRegularFile(f) ? f : null;
    }

    static String type(String name) {
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".xml")) return "application/xml; charset=utf-8";
        if (name.endsWith(".m3u") || name.endsWith(".m3u8")) return "audio/x-mpegurl; charset=utf-8";
        return "text/plain; charset=utf-8";
    }
}

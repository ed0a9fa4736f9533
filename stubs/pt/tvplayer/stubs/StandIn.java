// Stands in for no single service: the plumbing shared by the stand-in servers (a JDK HttpServer bound to
// 127.0.0.1 on a given port (0: a free one), the log of requests received, replies, query parsing, plain files).
package pt.tvplayer.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;

public abstract class StandIn {
    protected record Reply(int code, String type, byte[] body) {
        Reply(int code, String type, String body) { this(code, type, body.getBytes(StandardCharsets.UTF_8)); }
    }

    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private ExecutorService pool;

    protected final void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, getClass().getSimpleName()); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::exchange);
        server.start();
    }

    private void exchange(HttpExchange ex) throws IOException {
        try (ex) {
            String raw = ex.getRequestURI().getRawQuery();
            synchronized (requests) { requests.add(ex.getRequestURI().getRawPath() + (raw == null ? "" : "?" + raw)); }
            ex.getRequestBody().readAllBytes();
            Reply r;
            try {
                r = handle(ex.getRequestURI().getPath(), query(raw));
            } catch (Exception e) {
                r = new Reply(500, "text/plain", String.valueOf(e));
            }
            ex.getResponseHeaders().set("Content-Type", r.type());
            boolean noBody = ex.getRequestMethod().equals("HEAD") || r.body().length == 0;
            ex.sendResponseHeaders(r.code(), noBody ? -1 : r.body().length);
            if (!noBody) ex.getResponseBody().write(r.body());
        }
    }

    /** Answers one request: path is decoded, query holds the decoded parameters (first of each name). */
    protected abstract Reply handle(String path, Map<String, String> query) throws Exception;

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    /** Path and raw query of every request received, in order. */
    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return q;
    }

    /** An ordered JSON object from key, value, key, value... */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Reply json(int code, Object value) { return new Reply(code, "application/json; charset=utf-8", Json.write(value)); }

    static Reply json(Object value) { return json(200, value); }

    static Reply empty(int code) { return new Reply(code, "text/plain", new byte[0]); }

    /** The plain file of dir at the relative path name (never outside dir), or null. */
    static Path file(Path dir, String name) {
        Path f = dir.resolve(name).normalize();
        return f.startsWith(dir.normalize()) && Files.isRegularFile(f) ? f : null;
    }

    static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        return (ext.equals("json") ? "application/json" : ext.equals("xml") ? "application/xml"
                : ext.startsWith("m3u") ? "audio/x-mpegurl" : "text/plain") + "; charset=utf-8";
    }
}

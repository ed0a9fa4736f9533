// Stands in for the user's own IPTV sources: an Xtream-Codes panel (player_api.php actions, get.php M3U,
// xmltv.php guide, /live /movie /series /timeshift stream paths) and a plain host of M3U/XMLTV files
// (/files/..., /streams/...). Every answer is built from the data folder: accounts.json, live.json, vod.json,
// series.json, guide.json (programmes laid out around the current time) and files/.
package pt.tvplayer.stubs;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

public final class IptvStandIn extends StandIn {
    private static final DateTimeFormatter XMLTV = DateTimeFormatter.ofPattern("yyyyMMddHHmmss +0000").withZone(ZoneOffset.UTC);
    /** An MPEG-TS null packet: the body of every stream answer. */
    private static final byte[] TS = new byte[188];
    static {
        Arrays.fill(TS, 4, 188, (byte) 0xFF);
        TS[0] = 0x47; TS[1] = 0x1F; TS[2] = (byte) 0xFF; TS[3] = 0x10;
    }

    private final Path dir;

    private IptvStandIn(Path dir) { this.dir = dir; }

    /** Starts the server on dataDir (the folder holding accounts.json, live.json, ... and files/). */
    public static IptvStandIn start(Path dataDir, int port) throws java.io.IOException {
        IptvStandIn s = new IptvStandIn(dataDir);
        s.listen(port);
        return s;
    }

    /** URL of a file under files/ (e.g. "internal.m3u"); "guide.xml" is the generated XMLTV guide. */
    public String fileUrl(String name) { return baseUrl() + "/files/" + name; }

    @Override
    protected Reply handle(String path, Map<String, String> q) throws Exception {
        if (path.equals("/player_api.php")) return playerApi(q);
        if (path.equals("/get.php") || path.equals("/xmltv.php")) {
            if (account(q.get("username"), q.get("password"), true) == null) return empty(401);
            return path.equals("/get.php") ? new Reply(200, type(".m3u"), m3u(q)) : new Reply(200, type(".xml"), guideXml());
        }
        if (path.equals("/files/guide.xml")) return new Reply(200, type(".xml"), guideXml());
        if (path.startsWith("/files/")) {
            Path f = file(dir.resolve("files"), path.substring(7));
            return f == null ? empty(404) : new Reply(200, type(path), Files.readString(f).replace("{BASE}", baseUrl()));
        }
        return stream(path.split("/"), q);
    }

    // ---- data (read on every request, so tests may edit a copy of the folder) ----

    private Map<String, Object> load(String name) throws Exception { return obj(Json.parse(Files.readString(dir.resolve(name)))); }

    private List<Map<String, Object>> items(String file, String key) throws Exception { return objs(load(file).get(key)); }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> objs(Object o) { return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>(); }

    private static String str(Map<String, Object> m, String key) { Object v = m.get(key); return v == null ? "" : String.valueOf(v); }

    private static Map<String, Object> without(Map<String, Object> m, String key) {
        Map<String, Object> copy = new LinkedHashMap<>(m);
        copy.remove(key);
        return copy;
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, String key, String id) {
        for (Map<String, Object> m : items) if (str(m, key).equals(id)) return m;
        return null;
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    /** Expiry in epoch seconds: "+N"/"-N" are days from now, else an absolute timestamp. */
    private static long expiry(Map<String, Object> account) {
        String e = str(account, "exp_date");
        return Long.parseLong(e) * (e.matches("[+-].*") ? 86400 : 1) + (e.matches("[+-].*") ? now() : 0);
    }

    /** The account with these credentials (if activeOnly, only while not expired), or null. */
    private Map<String, Object> account(String user, String pass, boolean activeOnly) throws Exception {
        for (Map<String, Object> a : items("accounts.json", "accounts"))
            if (str(a, "username").equals(user) && str(a, "password").equals(pass)) return activeOnly && expiry(a) <= now() ? null : a;
        return null;
    }

    /** Date-time text in the server's time zone (accounts.json "timezone"), as Xtream panels write it. */
    private DateTimeFormatter local() throws Exception {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of(str(load("accounts.json"), "timezone")));
    }

    // ---- player_api.php ----

    private Reply playerApi(Map<String, String> q) throws Exception {
        Map<String, Object> acc = account(q.get("username"), q.get("password"), false);
        String action = q.getOrDefault("action", "");
        if (acc == null || !action.isEmpty() && expiry(acc) <= now()) return json(map("user_info", map("auth", 0)));
        String cat = q.get("category_id");
        switch (action) {
            case "": return json(login(acc));
            case "get_live_categories": return json(load("live.json").get("categories"));
            case "get_live_streams": return json(list(items("live.json", "streams"), cat, null));
            case "get_vod_categories": return json(load("vod.json").get("categories"));
            case "get_vod_streams": return json(list(items("vod.json", "streams"), cat, "info"));
            case "get_vod_info": return json(vodInfo(q.get("vod_id")));
            case "get_series_categories": return json(load("series.json").get("categories"));
            case "get_series": return json(list(items("series.json", "series"), cat, "episodes"));
            case "get_series_info": return json(seriesInfo(q.get("series_id")));
            case "get_short_epg": return json(epg(q.get("stream_id"), false, q.getOrDefault("limit", "4")));
            case "get_simple_data_table": return json(epg(q.get("stream_id"), true, null));
            default: return json(List.of());
        }
    }

    private Map<String, Object> login(Map<String, Object> acc) throws Exception {
        long exp = expiry(acc), now = now();
        DateTimeFormatter local = local();
        return map("user_info", map("username", str(acc, "username"), "password", str(acc, "password"), "auth", 1, "status", exp > now ? "Active" : "Expired", "exp_date", String.valueOf(exp), "is_trial", "0",
                        "active_cons", "0", "created_at", str(acc, "created_at"), "max_connections", str(acc, "max_connections")),
                "server_info", map("url", "127.0.0.1", "port", String.valueOf(port()), "https_port", "", "server_protocol", "http", "timezone", local.getZone().getId(), "timestamp_now", now,
                        "time_now", local.format(Instant.ofEpochSecond(now))));
    }

    /** The items of category cat (or all of them), without the key drop. */
    private static List<Object> list(List<Map<String, Object>> items, String cat, String drop) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : items)
            if (cat == null || cat.isEmpty() || str(m, "category_id").equals(cat)) out.add(without(m, drop));
        return out;
    }

    private Object vodInfo(String id) throws Exception {
        Map<String, Object> s = find(items("vod.json", "streams"), "stream_id", id);
        if (s == null) return List.of();
        Map<String, Object> info = map("name", s.get("name"), "movie_image", str(s, "stream_icon"));
        info.putAll(obj(s.get("info")));
        return map("info", info, "movie_data", without(s, "info"));
    }

    private Object seriesInfo(String id) throws Exception {
        Map<String, Object> s = find(items("series.json", "series"), "series_id", id);
        if (s == null) return List.of();
        List<Object> seasons = new ArrayList<>();
        for (Map.Entry<String, Object> e : obj(s.get("episodes")).entrySet())
            seasons.add(map("season_number", Long.valueOf(e.getKey()), "name", "Temporada " + e.getKey(),
                    "episode_count", objs(e.getValue()).size(), "cover", str(s, "cover")));
        return map("seasons", seasons, "info", without(s, "episodes"), "episodes", s.get("episodes"));
    }

    // ---- guide ----

    private record Prog(String channel, long start, long stop, String title, String desc) {}

    /**
     * The programmes of guide.json (of one channel, or all) from from_hours to to_hours around the current hour.
     * Each channel repeats its shows [title, description, minutes] in a cycle aligned on the epoch, so an instant
     * always has the same programme.
     */
    private List<Prog> programmes(String channel) throws Exception {
        Map<String, Object> guide = load("guide.json");
        long hour = now() / 3600 * 3600, from = hour + 3600 * (Long) guide.get("from_hours"), to = hour + 3600 * (Long) guide.get("to_hours");
        List<Prog> out = new ArrayList<>();
        for (Map<String, Object> ch : objs(guide.get("channels"))) {
            if (channel != null && !str(ch, "id").equals(channel)) continue;
            List<?> shows = (List<?>) ch.get("shows");
            long cycle = 0;
            for (Object show : shows) cycle += 60 * (Long) ((List<?>) show).get(2);
            long t = from - Math.floorMod(from, cycle);
            for (int i = 0; t < to; i++) {
                List<?> show = (List<?>) shows.get(i % shows.size());
                long end = t + 60 * (Long) show.get(2);
                if (end > from) out.add(new Prog(str(ch, "id"), t, end, (String) show.get(0), (String) show.get(1)));
                t = end;
            }
        }
        return out;
    }

    private String guideXml() throws Exception {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"IptvStandIn\">\n");
        for (Map<String, Object> ch : items("guide.json", "channels"))
            b.append("<channel id=\"" + xml(str(ch, "id")) + "\"><display-name>" + xml(str(ch, "name")) + "</display-name></channel>\n");
        for (Prog p : programmes(null))
            b.append("<programme start=\"" + XMLTV.format(Instant.ofEpochSecond(p.start())) + "\" stop=\"" + XMLTV.format(Instant.ofEpochSecond(p.stop()))
                    + "\" channel=\"" + xml(p.channel()) + "\"><title lang=\"pt\">" + xml(p.title()) + "</title><desc lang=\"pt\">"
                    + xml(p.desc()) + "</desc></programme>\n");
        return b.append("</tv>\n").toString();
    }

    private static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    /**
     * get_short_epg (limit given): the programmes not yet ended, up to limit. get_simple_data_table (table): all
     * of them, with now_playing and has_archive (ended within tv_archive_duration days on a tv_archive channel).
     * Titles and descriptions are base64, as Xtream sends them.
     */
    private Object epg(String streamId, boolean table, String limit) throws Exception {
        Map<String, Object> s = find(items("live.json", "streams"), "stream_id", streamId);
        List<Object> out = new ArrayList<>();
        String channel = s == null ? "" : str(s, "epg_channel_id");
        if (!channel.isEmpty()) {
            DateTimeFormatter local = local();
            long now = now(), keep = 86400 * Long.parseLong("0" + str(s, "tv_archive_duration"));
            for (Prog p : programmes(channel)) {
                if (!table && (p.stop() <= now || out.size() >= Integer.parseInt(limit))) continue;
                Map<String, Object> e = map("id", String.valueOf(out.size() + 1), "epg_id", streamId, "title", b64(p.title()), "lang", "pt",
                        "start", local.format(Instant.ofEpochSecond(p.start())), "end", local.format(Instant.ofEpochSecond(p.stop())),
                        "description", b64(p.desc()), "channel_id", channel,
                        "start_timestamp", String.valueOf(p.start()), "stop_timestamp", String.valueOf(p.stop()));
                if (table) {
                    e.put("now_playing", p.start() <= now && now < p.stop() ? 1 : 0);
                    e.put("has_archive", str(s, "tv_archive").equals("1") && p.stop() <= now && p.start() >= now - keep ? 1 : 0);
                }
                out.add(e);
            }
        }
        return map("epg_listings", out);
    }

    private static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    // ---- get.php: the account's M3U, built from the live streams ----

    private String m3u(Map<String, String> q) throws Exception {
        Map<String, Object> live = load("live.json");
        Map<String, Object> groups = new LinkedHashMap<>();
        for (Map<String, Object> c : objs(live.get("categories"))) groups.put(str(c, "category_id"), str(c, "category_name"));
        String ext = q.getOrDefault("output", "").matches("m3u8|hls") ? ".m3u8" : ".ts";
        String prefix = baseUrl() + "/live/" + enc(q.get("username")) + "/" + enc(q.get("password")) + "/";
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        for (Map<String, Object> s : objs(live.get("streams")))
            b.append("#EXTINF:-1 tvg-id=\"" + str(s, "epg_channel_id") + "\" tvg-name=\"" + str(s, "name") + "\" tvg-logo=\""
                    + str(s, "stream_icon") + "\" group-title=\"" + str(groups, str(s, "category_id")) + "\""
                    + (str(s, "tv_archive").equals("1") ? " catchup=\"xc\" catchup-days=\"" + str(s, "tv_archive_duration") + "\"" : "")
                    + "," + str(s, "name") + "\n" + prefix + str(s, "stream_id") + ext + "\n");
        return b.toString();
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    // ---- stream paths ----

    /**
     * /live|movie|series/USER/PASS/ID[.ext], /timeshift/USER/PASS/MIN/START/ID[.ext], /timeshifts/USER/PASS/MIN/ID/START.ext
     * and /streaming/timeshift.php?username&password&stream=ID answer a TS packet when the account is active and the
     * item exists (for catch-up, a tv_archive channel); /streams/... (the plain lists' streams) always do.
     */
    private Reply stream(String[] p, Map<String, String> q) throws Exception {
        String kind = p.length > 1 ? p[1] : "", user = q.get("username"), pass = q.get("password"), id = q.get("stream");
        // A real panel answers stream paths with the item's media. Here every found item (live,
        // movie, episode or timeshift) and every /streams path get the same single TS packet,
        // whatever extension the URL asks for.
        if (kind.equals("streams")) return new Reply(200, "video/mp2t", TS);
        if (p.length == 5 && kind.matches("live|movie|series") || p.length == 7 && kind.matches("timeshifts?")) {
            user = p[2];
            pass = p[3];
            id = kind.equals("timeshifts") ? p[5] : p[p.length - 1].replaceFirst("\\..*", "");
        } else if (!String.join("/", p).equals("/streaming/timeshift.php")) return empty(404);
        if (account(user, pass, true) == null) return empty(403);
        boolean found = false;
        if (kind.equals("movie")) found = find(items("vod.json", "streams"), "stream_id", id) != null;
        else if (kind.equals("series")) {
            for (Map<String, Object> s : items("series.json", "series"))
                for (Object eps : obj(s.get("episodes")).values()) found |= find(objs(eps), "id", id) != null;
        } else {
            Map<String, Object> s = find(items("live.json", "streams"), "stream_id", id);
            found = s != null && (kind.equals("live") || str(s, "tv_archive").equals("1"));
        }
        return found ? new Reply(200, "video/mp2t", TS) : empty(404);
    }
}

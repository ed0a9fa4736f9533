// Stands in for the user's own IPTV sources: an Xtream-Codes panel (player_api.php actions, get.php M3U,
// xmltv.php guide, /live /movie /series /timeshift stream paths) and a plain host of M3U/XMLTV files
// (/files/..., /streams/...). Every answer is built from the data folder: accounts.json, live.json, vod.json,
// series.json, guide.json (programmes laid out around the current time) and files/.
package pt.tvplayer.stubs;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class IptvStandIn extends StandIn {
    private static final DateTimeFormatter XMLTV = DateTimeFormatter.ofPattern("yyyyMMddHHmmss +0000").withZone(ZoneOffset.UTC);
    private static final byte[] TS_PACKET = new byte[188];
    static {
        java.util.Arrays.fill(TS_PACKET, (byte) 0xFF);
        TS_PACKET[0] = 0x47; TS_PACKET[1] = 0x1F; TS_PACKET[3] = 0x10; // MPEG-TS null packet (PID 0x1FFF)
    }

    private final Path dir;

    private IptvStandIn(Path dir) { this.dir = dir; }

    /** Starts the server on dataDir (the folder holding accounts.json, live.json, ... and files/). */
    public static IptvStandIn start(Path dataDir) throws java.io.IOException {
        IptvStandIn s = new IptvStandIn(dataDir);
        s.listen();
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

    // ---- data ----

    private Map<String, Object> load(String name) throws Exception {
        return obj(Json.parse(Files.readString(dir.resolve(name))));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> objs(Object o) { return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>(); }

    static String str(Map<String, Object> m, String key) { Object v = m.get(key); return v == null ? "" : String.valueOf(v); }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static Map<String, Object> find(List<Map<String, Object>> items, String key, String id) {
        for (Map<String, Object> m : items) if (!id.isEmpty() && str(m, key).equals(id)) return m;
        return null;
    }

    /** Expiry in epoch seconds: "+N"/"-N" are days from now, else an absolute timestamp. */
    private static long expiry(Map<String, Object> account) {
        String e = str(account, "exp_date");
        return e.startsWith("+") || e.startsWith("-") ? now() + Long.parseLong(e) * 86400 : Long.parseLong(e);
    }

    /** The account with these credentials (if activeOnly, only while not expired), or null. */
    private Map<String, Object> account(String user, String pass, boolean activeOnly) throws Exception {
        for (Map<String, Object> a : objs(load("accounts.json").get("accounts")))
            if (str(a, "username").equals(user) && str(a, "password").equals(pass))
                return activeOnly && expiry(a) <= now() ? null : a;
        return null;
    }

    private ZoneId zone() throws Exception { return ZoneId.of(str(load("accounts.json"), "timezone")); }

    // ---- player_api.php ----

    private Reply playerApi(Map<String, String> q) throws Exception {
        String user = q.getOrDefault("username", ""), pass = q.getOrDefault("password", "");
        Map<String, Object> acc = account(user, pass, false);
        String action = q.getOrDefault("action", "");
        if (acc == null || !action.isEmpty() && expiry(acc) <= now()) return json(Map.of("user_info", Map.of("auth", 0)));
        switch (action) {
            case "": return json(login(acc));
            case "get_live_categories": return json(load("live.json").get("categories"));
            case "get_live_streams": return json(list(load("live.json").get("streams"), q.get("category_id"), null));
            case "get_vod_categories": return json(load("vod.json").get("categories"));
            case "get_vod_streams": return json(list(load("vod.json").get("streams"), q.get("category_id"), "info"));
            case "get_vod_info": return json(vodInfo(q.getOrDefault("vod_id", "")));
            case "get_series_categories": return json(load("series.json").get("categories"));
            case "get_series": return json(list(load("series.json").get("series"), q.get("category_id"), "episodes"));
            case "get_series_info": return json(seriesInfo(q.getOrDefault("series_id", "")));
            case "get_short_epg": return json(epg(q.getOrDefault("stream_id", ""), false, q.get("limit")));
            case "get_simple_data_table": return json(epg(q.getOrDefault("stream_id", ""), true, null));
            default: return json(List.of());
        }
    }

    private Map<String, Object> login(Map<String, Object> acc) throws Exception {
        long exp = expiry(acc), now = now();
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("username", str(acc, "username"));
        user.put("password", str(acc, "password"));
        user.put("message", "");
        user.put("auth", 1);
        user.put("status", exp > now ? "Active" : "Expired");
        user.put("exp_date", String.valueOf(exp));
        user.put("is_trial", "0");
        user.put("active_cons", "0");
        user.put("created_at", str(acc, "created_at"));
        user.put("max_connections", str(acc, "max_connections"));
        user.put("allowed_output_formats", List.of("m3u8", "ts"));
        Map<String, Object> server = new LinkedHashMap<>();
        server.put("url", "127.0.0.1");
        server.put("port", String.valueOf(port()));
        server.put("https_port", "");
        server.put("server_protocol", "http");
        server.put("rtmp_port", "");
        server.put("timezone", zone().getId());
        server.put("timestamp_now", now);
        server.put("time_now", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(zone()).format(Instant.ofEpochSecond(now)));
        return Map.of("user_info", user, "server_info", server);
    }

    /** Items of the category (by category_id or category_ids), or all; without the key drop. */
    private static List<Object> list(Object items, String category, String drop) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : objs(items)) {
            Object ids = m.get("category_ids");
            if (category != null && !category.isEmpty() && !str(m, "category_id").equals(category)
                    && !(ids instanceof List && ((List<?>) ids).stream().anyMatch(x -> String.valueOf(x).equals(category)))) continue;
            Map<String, Object> copy = new LinkedHashMap<>(m);
            if (drop != null) copy.remove(drop);
            out.add(copy);
        }
        return out;
    }

    private Object vodInfo(String id) throws Exception {
        Map<String, Object> s = find(objs(load("vod.json").get("streams")), "stream_id", id);
        if (s == null) return List.of();
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("name", s.get("name"));
        info.put("movie_image", str(s, "stream_icon"));
        info.putAll(obj(s.get("info")));
        Map<String, Object> data = new LinkedHashMap<>(s);
        data.remove("info");
        return Map.of("info", info, "movie_data", data);
    }

    private Object seriesInfo(String id) throws Exception {
        Map<String, Object> s = find(objs(load("series.json").get("series")), "series_id", id);
        if (s == null) return List.of();
        Map<String, Object> info = new LinkedHashMap<>(s), episodes = new LinkedHashMap<>();
        info.remove("episodes");
        List<Object> seasons = new ArrayList<>();
        for (Map.Entry<String, Object> e : obj(s.get("episodes")).entrySet()) {
            List<Object> eps = new ArrayList<>();
            for (Map<String, Object> ep : objs(e.getValue())) {
                Map<String, Object> copy = new LinkedHashMap<>(ep);
                copy.put("season", Integer.parseInt(e.getKey()));
                eps.add(copy);
            }
            episodes.put(e.getKey(), eps);
            seasons.add(Map.of("season_number", Integer.parseInt(e.getKey()), "name", "Temporada " + e.getKey(),
                    "episode_count", eps.size(), "cover", str(s, "cover")));
        }
        return Map.of("seasons", seasons, "info", info, "episodes", episodes);
    }

    // ---- guide ----

    /** One programme of the guide, times in epoch seconds. */
    private record Prog(String channel, long start, long stop, String title, String desc) {}

    /**
     * The programmes of guide.json from from_hours to to_hours around the current hour. Each channel repeats
     * its shows ([title, description, minutes]) in a cycle aligned on the epoch, so a given instant always
     * has the same programme.
     */
    private List<Prog> programmes(Map<String, Object> guide, String channel) {
        long hour = now() / 3600 * 3600;
        long from = hour + ((Number) guide.get("from_hours")).longValue() * 3600;
        long to = hour + ((Number) guide.get("to_hours")).longValue() * 3600;
        List<Prog> out = new ArrayList<>();
        for (Map<String, Object> ch : objs(guide.get("channels"))) {
            if (channel != null && !str(ch, "id").equals(channel)) continue;
            List<?> shows = (List<?>) ch.get("shows");
            long cycle = 0;
            for (Object show : shows) cycle += ((Number) ((List<?>) show).get(2)).longValue() * 60;
            long t = from - Math.floorMod(from, cycle);
            for (int i = 0; t < to; i++) {
                List<?> show = (List<?>) shows.get(i % shows.size());
                long end = t + ((Number) show.get(2)).longValue() * 60;
                if (end > from) out.add(new Prog(str(ch, "id"), t, end, (String) show.get(0), (String) show.get(1)));
                t = end;
            }
        }
        return out;
    }

    private String guideXml() throws Exception {
        Map<String, Object> guide = load("guide.json");
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"IptvStandIn\">\n");
        for (Map<String, Object> ch : objs(guide.get("channels")))
            b.append("<channel id=\"").append(xml(str(ch, "id"))).append("\"><display-name>").append(xml(str(ch, "name"))).append("</display-name></channel>\n");
        for (Prog p : programmes(guide, null))
            b.append("<programme start=\"").append(XMLTV.format(Instant.ofEpochSecond(p.start()))).append("\" stop=\"")
                    .append(XMLTV.format(Instant.ofEpochSecond(p.stop()))).append("\" channel=\"").append(xml(p.channel()))
                    .append("\"><title lang=\"pt\">").append(xml(p.title())).append("</title><desc lang=\"pt\">").append(xml(p.desc()))
                    .append("</desc></programme>\n");
        return b.append("</tv>\n").toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * get_short_epg (table=false): the programmes not yet ended, up to limit (default 4).
     * get_simple_data_table (table=true): every programme, with now_playing and has_archive (ended within the
     * channel's tv_archive_duration days on a tv_archive channel). Titles and descriptions are base64.
     */
    private Object epg(String streamId, boolean table, String limit) throws Exception {
        Map<String, Object> stream = find(objs(load("live.json").get("streams")), "stream_id", streamId);
        String channel = stream == null ? "" : str(stream, "epg_channel_id");
        List<Object> out = new ArrayList<>();
        if (!channel.isEmpty()) {
            DateTimeFormatter local = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(zone());
            boolean archive = str(stream, "tv_archive").equals("1");
            long now = now(), keep = stream.get("tv_archive_duration") == null ? 0 : Long.parseLong(str(stream, "tv_archive_duration")) * 86400;
            int max = limit == null || limit.isEmpty() ? 4 : Integer.parseInt(limit), n = 0;
            for (Prog p : programmes(load("guide.json"), channel)) {
                if (!table && (p.stop() <= now || out.size() >= max)) continue;
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("id", String.valueOf(++n));
                e.put("epg_id", streamId);
                e.put("title", b64(p.title()));
                e.put("lang", "pt");
                e.put("start", local.format(Instant.ofEpochSecond(p.start())));
                e.put("end", local.format(Instant.ofEpochSecond(p.stop())));
                e.put("description", b64(p.desc()));
                e.put("channel_id", channel);
                e.put("start_timestamp", String.valueOf(p.start()));
                e.put("stop_timestamp", String.valueOf(p.stop()));
                if (table) {
                    e.put("now_playing", p.start() <= now && now < p.stop() ? 1 : 0);
                    e.put("has_archive", archive && p.stop() <= now && p.start() >= now - keep ? 1 : 0);
                }
                out.add(e);
            }
        }
        return Map.of("epg_listings", out);
    }

    private static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    // ---- get.php ----

    private String m3u(Map<String, String> q) throws Exception {
        Map<String, Object> live = load("live.json");
        Map<String, String> groups = new LinkedHashMap<>();
        for (Map<String, Object> c : objs(live.get("categories"))) groups.put(str(c, "category_id"), str(c, "category_name"));
        String out = q.getOrDefault("output", "");
        String ext = out.equals("m3u8") || out.equals("hls") ? "m3u8" : "ts";
        String creds = enc(q.get("username")) + "/" + enc(q.get("password")) + "/";
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        for (Map<String, Object> s : objs(live.get("streams"))) {
            b.append("#EXTINF:-1 tvg-id=\"").append(str(s, "epg_channel_id")).append("\" tvg-name=\"").append(str(s, "name"))
                    .append("\" tvg-logo=\"").append(str(s, "stream_icon")).append("\" group-title=\"")
                    .append(groups.getOrDefault(str(s, "category_id"), "")).append('"');
            if (str(s, "tv_archive").equals("1"))
                b.append(" catchup=\"xc\" catchup-days=\"").append(str(s, "tv_archive_duration")).append('"');
            b.append(',').append(str(s, "name")).append('\n')
                    .append(baseUrl()).append("/live/").append(creds).append(str(s, "stream_id")).append('.').append(ext).append('\n');
        }
        return b.toString();
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    // ---- stream paths ----

    /**
     * /live|movie|series/USER/PASS/ID[.ext], /timeshift/USER/PASS/MIN/START/ID[.ext],
     * /timeshifts/USER/PASS/MIN/ID/START.ext and /streaming/timeshift.php?...&stream=ID answer a tiny MPEG-TS
     * body when the account is active and the item exists (catch-up: a tv_archive channel); /streams/... always.
     */
    private Reply stream(String[] p, Map<String, String> q) throws Exception {
        String kind = p.length > 1 ? p[1] : "", user, pass, id;
        if (kind.equals("streams")) return new Reply(200, "video/mp2t", TS_PACKET);
        if (kind.equals("streaming") && p.length == 3 && p[2].equals("timeshift.php")) {
            user = q.get("username"); pass = q.get("password"); id = q.getOrDefault("stream", "");
        } else if (p.length == 5 && List.of("live", "movie", "series").contains(kind)
                || p.length == 7 && (kind.equals("timeshift") || kind.equals("timeshifts"))) {
            user = p[2]; pass = p[3];
            id = kind.equals("timeshifts") ? p[5] : p[p.length - 1].replaceFirst("\\..*$", "");
        } else return empty(404);
        if (account(user, pass, true) == null) return empty(403);
        boolean found;
        if (kind.equals("movie")) found = find(objs(load("vod.json").get("streams")), "stream_id", id) != null;
        else if (kind.equals("series")) {
            found = false;
            for (Map<String, Object> s : objs(load("series.json").get("series")))
                for (Object eps : obj(s.get("episodes")).values()) found |= find(objs(eps), "id", id) != null;
        } else {
            Map<String, Object> s = find(objs(load("live.json").get("streams")), "stream_id", id);
            found = s != null && (kind.equals("live") || str(s, "tv_archive").equals("1"));
        }
        return found ? new Reply(200, "video/mp2t", TS_PACKET) : empty(404);
    }
}

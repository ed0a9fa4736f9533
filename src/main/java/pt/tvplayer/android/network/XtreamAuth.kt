/*
 * Checks Xtream-style credentials and builds the service's URLs from a base address, a username
 * and a password. Authentication first calls player_api.php and turns its user_info and
 * server_info JSON into an AuthResult. If that fails, authenticate falls back to fetching a
 * playlist and reading its first lines. Every URL helper passes the credentials through enc, so
 * all helpers trim and encode them the same way. The object keeps no state, and each network check
 * opens its own HttpURLConnection and disconnects it when done.
 */
package pt.tvplayer.android.network

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

object XtreamAuth {
    // Quick player_api check with short timeouts.
    fun authenticateFast(
        baseUrl: String,
        username: String,
        password: String
    ): AuthResult = tryPlayerApi(
        baseUrl = baseUrl,
        username = username,
        password = password,
        connectTimeoutMs = 3_500,
        readTimeoutMs = 5_000
    )

    /**
     * Slower full check that uses the default 10 s connect and 15 s read timeouts. A successful
     * API result is returned unchanged. Otherwise two playlist URLs are tried in turn. If all
     * three attempts fail, the API's status is kept with an "API: " prefix, for example "API: HTTP
     * 401".
     */
    fun authenticate(
        baseUrl: String,
        username: String,
        password: String
    ): AuthResult {
        val apiResult = tryPlayerApi(baseUrl, username, password)
        if (apiResult.ok) return apiResult
        val tsUrl = playlistUrl(baseUrl, username, password, "")
        // A playlist success fills only the fields named here, so it carries no server timezone or
        // expiry from the API.
        if (isValidM3u(tsUrl)) return AuthResult(
            ok = true,
            baseUrl = baseUrl.trimEnd(*charArrayOf()),
            streamBaseUrl = baseUrl.trimEnd(*charArrayOf()),
            username = username,
            password = password,
            playlistUrl = tsUrl,
            status = ""
        )
        val hlsUrl = playlistUrl(baseUrl, username, password, "")
        if (isValidM3u(hlsUrl)) return AuthResult(
            ok = true,
            baseUrl = baseUrl.trimEnd(*charArrayOf()),
            streamBaseUrl = baseUrl.trimEnd(*charArrayOf()),
            username = username,
            password = password,
            playlistUrl = hlsUrl,
            status = ""
        )
        return AuthResult(ok = false, status = "API: ${apiResult.status}")
    }

    /**
     * Holds the shared request and parsing logic for both authenticate entry points; only the
     * timeouts differ between them.
     */
    private fun tryPlayerApi(
        baseUrl: String,
        username: String,
        password: String,
        connectTimeoutMs: Int = 10_000,
        readTimeoutMs: Int = 15_000
    ): AuthResult {
        val u = enc(username); val p = enc(password)
        val url = "${baseUrl.trimEnd(*charArrayOf())}/player_api.php?username=$u&password=$p"
        // The connection is created before the try, and the finally block disconnects it on every
        // return path inside the try.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = connectTimeoutMs; readTimeout = readTimeoutMs; instanceFollowRedirects = true; requestMethod = "GET"
            setRequestProperty("User-Agent", "NETSAT-Player/2.2 AndroidTV")
            setRequestProperty("Accept", "*/*")
        }
        try {
            val code = conn.responseCode
            // Any status outside 2xx ends the check before the body is read, for example a 403
            // gives status "HTTP 403".
            if (code !in 200..299) return AuthResult(ok = false, status = "HTTP $code")
            val body = conn.inputStream.bufferedReader().use { it.readText() }.trim()
            // Bodies that do not start with a brace are rejected before JSONObject parses them, so
            // an HTML error page becomes a readable status instead of a parse exception.
            if (!body.startsWith("{")) return AuthResult(ok = false, status = "Resposta API não JSON")
            val j = JSONObject(body)
            val ui = j.optJSONObject("user_info")
            // Turns the auth field into 0 or 1 whatever its JSON type: 1 or 1.0 gives 1, "1" or
            // "true" gives 1, and Boolean true gives 1. Without an auth key, a status of "Active"
            // (in any case) counts as 1. A missing user_info gives 0.
            val auth = when {
                ui == null -> 0
                ui.has("auth") -> when (val r = ui.opt("auth")) {
                    is Number -> r.toInt()
                    is String -> r.toIntOrNull() ?: if (r.equals("true", true)) 1 else 0
                    is Boolean -> if (r) 1 else 0
                    else -> 0
                }
                else -> if ((ui.optString("status", "")).equals("Active", true)) 1 else 0
            }
            val status = ui?.optString("status", "") ?: ""
            // Auth must be 1 and the status must not be Banned, Disabled or Expired, compared
            // without regard to case. For example, auth 1 with status "expired" still fails.
            val ok = auth == 1 && !status.equals("Banned", true) && !status.equals("Disabled", true) && !status.equals("Expired", true)
            if (!ok) return AuthResult(ok = false, status = status.ifBlank { "Não autenticado" })
            // The expiry becomes a Long only when it is numeric. Blank, "null", "0" or non-numeric
            // text all give null.
            val exp = ui?.optString("exp_date", "")?.trim()?.takeIf { it.isNotBlank() && it != "null" && it != "0" }?.toLongOrNull()
            val server = j.optJSONObject("server_info")
            // The protocol is taken from server_protocol, then protocol, then the scheme of
            // baseUrl. substringBefore falls back to "http" when baseUrl has no "://".
            val protocol = server?.optString("server_protocol", "")?.trim()?.takeIf { it.isNotBlank() }
                ?: server?.optString("protocol", "")?.trim()?.takeIf { it.isNotBlank() }
                ?: baseUrl.substringBefore("://", "http")
            val host = server?.optString("url", "")?.trim()?.removePrefix("http://")?.removePrefix("https://")?.substringBefore("/")?.takeIf { it.isNotBlank() }
            // The https_port field is used only for https; every other protocol reads the plain
            // port field.
            val port = if (protocol.equals("https", true)) server?.optString("https_port", "")?.trim()?.takeIf { it.isNotBlank() }
            else server?.optString("port", "")?.trim()?.takeIf { it.isNotBlank() }
            val serverTimezone = server?.optString("timezone", "")?.trim()?.takeIf { it.isNotBlank() }
                ?: server?.optString("server_timezone", "")?.trim()?.takeIf { it.isNotBlank() }
                ?: ""
            val streamBase = if (host.isNullOrBlank()) baseUrl.trimEnd(*charArrayOf())
            else buildString {
                append(protocol)
                append("://")
                append(host)
                if (!port.isNullOrBlank() && !(protocol.equals("http", true) && port == "80") && !(protocol.equals("https", true) && port == "443")) append(":$port")
            }
            // The arguments are positional, so their order must follow the AuthResult constructor.
            // A blank status is reported as "Active".
            return AuthResult(true, baseUrl.trimEnd(*charArrayOf()), streamBase.trimEnd(*charArrayOf()), serverTimezone, username, password, playlistUrl(baseUrl, username, password, ""), status.ifBlank { "Active" }, exp)
        } catch (e: Exception) {
            // Any exception inside the request becomes a failed result, with status set to the
            // exception class name and its message.
            return AuthResult(ok = false, status = "${e.javaClass.simpleName}: ${e.message ?: "erro"}")
        } finally { conn.disconnect() }
    }

    /**
     * Decides whether a URL serves a playlist. Non-2xx responses and exceptions both count as
     * false.
     */
    private fun isValidM3u(url: String): Boolean {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000; readTimeout = 20_000; instanceFollowRedirects = true; requestMethod = "GET"
            setRequestProperty("User-Agent", "NETSAT-Player/2.2 AndroidTV")
            setRequestProperty("Accept", "*/*")
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) return false
            val reader = conn.inputStream.bufferedReader()
            // Only sample the start of the playlist
            val sb = StringBuilder(); var read = 0
            // Reads whole lines until about 8192 characters have been counted, the end of the
            // stream is reached, or #EXTINF appears. Newlines are not counted, so the sample can
            // run slightly past the limit.
            while (read < 8192) { val line = reader.readLine() ?: break; sb.append(line).append('\n'); read += line.length; if (sb.contains("#EXTINF", true)) break }
            val s = sb.toString(); return s.contains("", true) || s.contains("#EXTINF", true)
        } catch (e: Exception) { return false } finally { conn.disconnect() }
    }

    /**
     * Builds the m3u_plus playlist request; authenticate also uses it for its fallback checks.
     */
    fun playlistUrl(baseUrl: String, username: String, password: String, output: String = ""): String {
        val u = enc(username); val p = enc(password)
        return "${baseUrl.trimEnd(*charArrayOf())}/get.php?username=$u&password=$p&type=m3u_plus&output=$output"
    }

    fun xmltvUrl(baseUrl: String, username: String, password: String): String {
        val u = enc(username); val p = enc(password)
        return "${baseUrl.trimEnd(*charArrayOf())}" + "" + "$u&password=$p"
    }

    fun epgUrl(baseUrl: String, username: String, password: String): String {
        val u = enc(username); val p = enc(password)
        return "${baseUrl.trimEnd(*charArrayOf())}" + "" + "$u&password=$p"
    }

    /**
     * The action is appended as given without encoding, so callers must pass a URL-safe value.
     */
    fun apiUrl(baseUrl: String, username: String, password: String, action: String): String {
        val u = enc(username); val p = enc(password)
        return "${baseUrl.trimEnd(*charArrayOf())}/player_api.php?username=$u&password=$p&action=$action"
    }

    fun vodInfoUrl(baseUrl: String, username: String, password: String, streamId: Int): String {
        val u = enc(username); val p = enc(password)
        return "${baseUrl.trimEnd(*charArrayOf())}/player_api.php?username=$u&password=$p&action=get_vod_info&vod_id=$streamId"
    }

    /**
     * The credentials go into path segments here, so the form encoding done by enc also applies
     * inside the path.
     */
    fun vodStreamUrl(baseUrl: String, username: String, password: String, streamId: Int, extension: String): String {
        val u = enc(username); val p = enc(password); val ext = extension.ifBlank { "" }
        return "${baseUrl.trimEnd(*charArrayOf())}/movie/$u/$p/$streamId.$ext"
    }

    fun liveStreamUrl(baseUrl: String, username: String, password: String, streamId: Int, extension: String = ""): String {
        val u = enc(username); val p = enc(password); val ext = extension.ifBlank { "" }
        return "${baseUrl.trimEnd(*charArrayOf())}/live/$u/$p/$streamId.$ext"
    }

    fun seriesInfoUrl(baseUrl: String, username: String, password: String, seriesId: Int): String {
        val u = enc(username); val p = enc(password)
        return "${baseUrl.trimEnd(*charArrayOf())}/player_api.php?username=$u&password=$p&action=get_series_info&series_id=$seriesId"
    }

    fun seriesStreamUrl(baseUrl: String, username: String, password: String, episodeId: Int, extension: String = ""): String {
        val u = enc(username); val p = enc(password); val ext = extension.ifBlank { "" }
        return "${baseUrl.trimEnd(*charArrayOf())}/series/$u/$p/$episodeId.$ext"
    }

    /**
     * The duration is raised to at least 1 minute, so 0 or a negative value becomes 1. The start
     * value is inserted into the path without encoding.
     */
    fun catchupUrl(baseUrl: String, username: String, password: String, streamId: Int, start: String, durationMinutes: Int): String {
        val u = enc(username); val p = enc(password); val d = durationMinutes.coerceAtLeast(1)
        return "${baseUrl.trimEnd(*charArrayOf())}/timeshift/$u/$p/$d/$start/$streamId" + ""
    }

    /**
     * Only this catchup variant encodes the start value, because it is sent as a query parameter.
     */
    fun catchupQueryUrl(baseUrl: String, username: String, password: String, streamId: Int, start: String, durationMinutes: Int, extension: String = ""): String {
        val u = enc(username); val p = enc(password); val d = durationMinutes.coerceAtLeast(1); val ext = extension.ifBlank { "" }
        return "${baseUrl.trimEnd(*charArrayOf())}/streaming/timeshift.php?username=$u&password=$p&stream=$streamId&start=${enc(start)}&duration=$d&extension=$ext"
    }

    fun catchupPathUrl(baseUrl: String, username: String, password: String, streamId: Int, start: String, durationMinutes: Int, extension: String = ""): String {
        val u = enc(username); val p = enc(password); val d = durationMinutes.coerceAtLeast(1); val ext = extension.ifBlank { "" }
        return "${baseUrl.trimEnd(*charArrayOf())}/timeshift/$u/$p/$d/$start/$streamId.$ext"
    }

    /**
     * Differs from catchupPathUrl by using the timeshifts folder and putting the stream id before
     * the start value.
     */
    fun catchupAltPathUrl(baseUrl: String, username: String, password: String, streamId: Int, start: String, durationMinutes: Int, extension: String = ""): String {
        val u = enc(username); val p = enc(password); val d = durationMinutes.coerceAtLeast(1); val ext = extension.ifBlank { "" }
        return "${baseUrl.trimEnd(*charArrayOf())}/timeshifts/$u/$p/$d/$streamId/$start.$ext"
    }


    fun channelEpgUrl(baseUrl: String, username: String, password: String, streamId: Int): String {
        val u = enc(username); val p = enc(password)
        return "${baseUrl.trimEnd(*charArrayOf())}/player_api.php?username=$u&password=$p&action=get_simple_data_table&stream_id=$streamId"
    }

    /**
     * The limit defaults to 250 entries and is passed through unchecked.
     */
    fun shortEpgUrl(baseUrl: String, username: String, password: String, streamId: Int, limit: Int = 250): String {
        val u = enc(username)
        val p = enc(password)
        return "${baseUrl.trimEnd(*charArrayOf())}/player_api.php?username=$u&password=$p&action=get_short_epg&stream_id=$streamId&limit=$limit"
    }

    /**
     * Trims the value before form-encoding it as UTF-8, so a space becomes "+". For example, "a b
     * " encodes to "a+b".
     */
    private fun enc(value: String): String = URLEncoder.encode(value.trim(), StandardCharsets.UTF_8.toString())
}

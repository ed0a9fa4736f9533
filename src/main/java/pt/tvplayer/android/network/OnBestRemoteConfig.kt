/*
 * Talks to two remote HTTP endpoints that are keyed by an eight-digit device code. fetch sends a
 * no-cache GET and parses the JSON reply into an OnBestRemoteConfigResult holding the first
 * playlist and any unread messages. It throws on a bad code, an empty body or a non-2xx status.
 * markMessageRead posts a form-encoded message id and counts only a 2xx status as success. Both
 * calls block on network I/O, use the same timeouts and app header, and disconnect in a finally
 * block.
 */
package pt.tvplayer.android.network

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object OnBestRemoteConfig {
    private const val APP_KEY = "YOUR_APP_KEY"
    /**
     * A getter, so BuildConfig is read on every access rather than once at object init.
     */
    private val ENDPOINT get() = pt.tvplayer.android.BuildConfig.REMOTE_DEVICE_URL

    fun fetch(deviceCode: String): OnBestRemoteConfigResult {
        // Non-digits are dropped first, so "1234-5678" becomes "12345678" and passes, while seven
        // or nine digits throw IllegalArgumentException.
        val cleanDevice = deviceCode.filter { it.isDigit() }
        require(cleanDevice.length == 8) { "Código de dispositivo inválido" }

        // Evita cache: timestamp na URL e cabeçalhos no-cache.
        val cacheBust = System.currentTimeMillis()
        // The device id is only digits, so it goes into the query unencoded.
        val url = URL(ENDPOINT + "?device_id=" + cleanDevice + "&_=" + cacheBust)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 4500
            readTimeout = 5500
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0")
            setRequestProperty("Pragma", "no-cache")
            setRequestProperty("X-OnBest-App", APP_KEY)
        }
        try {
            val status = conn.responseCode
            // For a non-2xx status the error stream is read instead, and it may be null, which
            // yields an empty string.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (raw.isBlank()) throw IllegalStateException("Resposta vazia do servidor")
            // The body is parsed before the status check so that an error reply's "message" can be
            // surfaced, and a non-JSON body throws JSONException here.
            val json = JSONObject(raw)
            if (status !in 200..299) {
                throw IllegalStateException(json.optString("message", "Servidor HTTP $status"))
            }
            val playlists = json.optJSONArray("playlists")
            // Only the first playlist is used; the others count only in diagnostic.
            val firstPlaylist = playlists?.optJSONObject(0)
            val unreadMessages = mutableListOf<OnBestRemoteMessage>()
            json.optJSONArray("unread_messages")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped rather than failing the whole
                    // fetch.
                    val item = arr.optJSONObject(i) ?: continue
                    val messageId = item.optString("id", "").trim()
                    val text = item.optString("text", "").trim()
                    // Messages missing an id or text after trimming are dropped silently, and
                    // sent_at may stay empty.
                    if (messageId.isNotBlank() && text.isNotBlank()) {
                        unreadMessages.add(
                            OnBestRemoteMessage(
                                id = messageId,
                                text = text,
                                sentAt = item.optString("sent_at", "")
                            )
                        )
                    }
                }
            }
            return OnBestRemoteConfigResult(
                registered = json.optBoolean("registered", false),
                active = json.optBoolean("active", false),
                customerName = json.optString("customer_name", ""),
                validUntil = json.optString("valid_until", ""),
                playlistName = firstPlaylist?.optString("name", "PORTUGAL TDT") ?: "PORTUGAL TDT",
                playlistUrl = firstPlaylist?.optString("url", "") ?: "",
                epgUrl = firstPlaylist?.optString("epg_url", "") ?: "",
                unreadMessages = unreadMessages,
                diagnostic = "HTTP $status · REGISTERED=${json.optBoolean("registered", false)} · ACTIVE=${json.optBoolean("active", false)} · LISTAS=${playlists?.length() ?: 0}"
            )
        } finally {
            conn.disconnect()
        }
    }


    fun markMessageRead(deviceCode: String, messageId: String): Boolean {
        val cleanDevice = deviceCode.filter { it.isDigit() }
        // Unlike fetch, invalid input returns false instead of throwing.
        if (cleanDevice.length != 8 || messageId.isBlank()) return false
        val url = URL(pt.tvplayer.android.BuildConfig.REMOTE_MESSAGE_URL)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 4500
            readTimeout = 5500
            useCaches = false
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-OnBest-App", APP_KEY)
        }
        return try {
            val data = "device_id=" + URLEncoder.encode(cleanDevice, "UTF-8") + "&message_id=" + URLEncoder.encode(messageId, "UTF-8")
            // Writing the body before reading responseCode is required, because reading the status
            // sends the request.
            conn.outputStream.use { it.write(data.toByteArray(Charsets.UTF_8)) }
            val status = conn.responseCode
            // The response body is never read, so only the HTTP status decides the result.
            status in 200..299
        } finally {
            conn.disconnect()
        }
    }

}

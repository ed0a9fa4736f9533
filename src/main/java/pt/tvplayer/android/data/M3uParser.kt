/*
 * Turns M3U playlist text into a list of Channel values. Each #EXTINF line opens a pending entry.
 * The #EXTVLCOPT and #KODIPROP lines after it attach request headers and a ClearKey pair. The next
 * non-comment line completes the entry if its URL uses an accepted scheme. Pending state is
 * cleared on every new #EXTINF and after each emitted channel. Repeated name and URL pairs are
 * then dropped and the channels renumbered from 1.
 */
package pt.tvplayer.android.data

/** Parser mínimo de M3U/M3U8, incluindo opções usadas por listas Xtream/IPTV. */
object M3uParser {
    /**
     * Captures key="value" attributes; a value cannot contain a double quote.
     */
    private val attrRegex = Regex("""([a-zA-Z0-9_-]+)="([^"]*)"""")

    fun parse(text: String): List<Channel> {
        val lines = text.lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toList()

        val out = mutableListOf<Channel>()
        // Null means no #EXTINF is waiting for its URL, so option and URL lines are ignored.
        var pendingInfo: String? = null
        var pendingHeaders = mutableMapOf<String, String>()
        var pendingKid = ""
        var pendingKey = ""

        fun resetPending() {
            pendingHeaders = mutableMapOf()
            pendingKid = ""
            pendingKey = ""
        }

        // Aceita o par KID/chave só quando ambas as partes têm o formato esperado.
        fun readKeyPair(value: String) {
            // With limit 2, any extra colon stays in the second part, which then fails the
            // 32-hex-digit check and leaves the pending pair unchanged.
            val parts = value.trim().split(':', limit = 2)
            if (parts.size == 2 && parts.all { it.matches(Regex("""[0-9a-fA-F]{32}""")) }) {
                pendingKid = parts[0]
                pendingKey = parts[1]
            }
        }

        for (line in lines) {
            if (line.startsWith("#EXTINF", ignoreCase = true)) {
                pendingInfo = line
                resetPending()
            } else if (line.startsWith("#EXTVLCOPT:", ignoreCase = true) && pendingInfo != null) {
                val key = line.substringAfter(':').substringBefore('=').lowercase()
                // With no '=', the value is empty, so the option is skipped by the blank check
                // below.
                val value = line.substringAfter('=', "").trim().trim('"', '\'')
                val headerName = when (key) {
                    "http-user-agent" -> "User-Agent"
                    "http-referer", "http-referrer" -> "Referer"
                    "http-origin" -> "Origin"
                    else -> null
                }
                if (headerName != null && value.isNotBlank()) pendingHeaders[headerName] = value
            } else if (line.startsWith("#KODIPROP:", ignoreCase = true) && pendingInfo != null) {
                val key = line.substringAfter(':').substringBefore('=').lowercase()
                val value = line.substringAfter('=', "")
                when (key) {
                    "inputstream.adaptive.drm_legacy" -> {
                        if (value.startsWith("org.w3.clearkey|", true)) {
                            readKeyPair(value.substringAfter('|'))
                        }
                    }
                    "inputstream.adaptive.license_key" -> readKeyPair(value)
                }
            } else if (!line.startsWith("#") && pendingInfo != null) {
                val url = line.trim()
                // Any other scheme discards the pending entry; headers and keys already gathered
                // are only cleared by the next #EXTINF.
                if (!(url.startsWith("http://", true) || url.startsWith("https://", true) ||
                        url.startsWith("rtsp://", true) || url.startsWith("udp://", true))
                ) {
                    pendingInfo = null
                    continue
                }
                val info = pendingInfo
                val attrMatches = attrRegex.findAll(info).toList()
                val attrs = attrMatches.associate { it.groupValues[1] to it.groupValues[2] }
                // The title follows the first comma after the attributes, and may itself hold commas.
                val name = info.substring(attrMatches.lastOrNull()?.range?.last ?: 0).substringAfter(",", attrs["tvg-name"].orEmpty()).trim().ifBlank { attrs["tvg-name"].orEmpty().ifBlank { "Canal" } }
                val catchup = attrs["catchup"].orEmpty().trim().lowercase()
                val tvArchive = attrs["tv-archive"].orEmpty().trim().lowercase()
                // catchup-days takes precedence over tv-archive-duration. Non-numeric gives 0, and
                // 45 becomes 30.
                val archiveDays = (attrs["catchup-days"] ?: attrs["tv-archive-duration"])?.toIntOrNull()?.coerceIn(0, 30) ?: 0
                val declaresCatchup = catchup in setOf("default", "append", "shift", "flussonic", "xc", "1", "true") ||
                    tvArchive in setOf("1", "true", "yes")
                // Reads the last numeric path segment, optionally with a short extension:
                // ".../1234.ts" gives 1234. No match gives -1, which keeps catchup disabled.
                val id = Regex("""/(\d+)(?:\.[A-Za-z0-9]{1,8})?$""")
                    .find(url)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.toIntOrNull() ?: -1
                out += Channel(
                    id = buildId(attrs["tvg-id"].orEmpty(), name, line),
                    number = out.size + 1,
                    name = name,
                    streamUrl = line,
                    group = attrs["group-title"].orEmpty().ifBlank { "Outros" },
                    tvgId = attrs["tvg-id"].orEmpty(),
                    logoUrl = attrs["tvg-logo"].orEmpty(),
                    streamId = id,
                    catchupEnabled = declaresCatchup && id > 0,
                    archiveDays = archiveDays,
                    requestHeaders = pendingHeaders.toMap(),
                    clearKeyKid = pendingKid,
                    clearKeyValue = pendingKey,
                )
                pendingInfo = null
                resetPending()
            }
        }

        val seen = mutableSetOf<String>()
        // Set.add returns false for a repeat, so only the first channel per name|URL survives. For
        // example, three channels where the second repeats the first end up numbered 1 and 2.
        return out.filter { seen.add(it.name + "|" + it.streamUrl) }.mapIndexed { i, ch -> ch.copy(number = i + 1) }
    }

    /**
     * String hash codes are 32-bit, so distinct inputs can yield the same id.
     */
    private fun buildId(tvgId: String, name: String, url: String): String = (tvgId + "|" + name + "|" + url).hashCode().toString()
}

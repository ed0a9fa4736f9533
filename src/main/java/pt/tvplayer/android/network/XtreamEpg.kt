/*
 * Turns an electronic programme guide JSON reply into a start-ordered list of EpgProgramme rows
 * for one channel. parse finds the listing array and parseArray turns each entry into a programme.
 * firstMillis turns each entry's times into epoch milliseconds, falling back to parseDate for date
 * text. decodeMaybeBase64 cleans the title and description, and parseArchiveFlag reads the archive
 * flag.
 */
package pt.tvplayer.android.network

import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

import pt.tvplayer.android.data.EpgProgramme

object XtreamEpg {
    /**
     * The keys are checked in the order shown and the first one present wins. If that key holds
     * something other than an array, the result is an empty list and later keys are not tried.
     */
    fun parse(text: String, channelId: String): List<EpgProgramme> {
        val root = JSONObject(text)
        val arr: JSONArray? = when {
            root.has("epg_listings") -> root.optJSONArray("epg_listings")
            root.has("epg_list") -> root.optJSONArray("epg_list")
            root.has("listings") -> root.optJSONArray("listings")
            root.has("data") -> root.optJSONArray("data")
            else -> null
        }
        return if (arr == null) emptyList() else parseArray(arr, channelId)
    }

    private fun parseArray(arr: JSONArray, channelId: String): List<EpgProgramme> {
        val out = ArrayList<EpgProgramme>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Start fields are tried in order: start_timestamp, then start, then start_time.
            val startMs = firstMillis(
                o.optString("start_timestamp", "").trim(),
                o.optString("start", "").trim(),
                o.optString("start_time", "").trim()
            )
            val rawStartDate = o.optString("start", "").trim()
            val rawStartTimeDate = o.optString("start_time", "").trim()
            val endMs = firstMillis(
                o.optString("stop_timestamp", ""),
                o.optString("end_timestamp", ""),
                o.optString("end", ""),
                o.optString("stop", "")
            )
            // Entries with no readable start, or whose end is not after the start, are dropped.
            if (startMs <= 0L || endMs <= startMs) continue
            // The name key is used only when title is absent. A title that decodes to blank
            // becomes "Programa".
            val title = decodeMaybeBase64(o.optString("title", o.optString("name", "Programa"))).ifBlank { "Programa" }
            val desc = decodeMaybeBase64(o.optString("description", o.optString("desc", "")))
            val explicitCatchup = when {
                o.has("has_archive") -> parseArchiveFlag(o.opt("has_archive"))
                o.has("archive") -> parseArchiveFlag(o.opt("archive"))
                o.has("tv_archive") -> parseArchiveFlag(o.opt("tv_archive"))
                else -> null
            }
            // Only non-numeric date text is kept as the hint, so a start given purely as digits
            // leaves catchupStartRaw empty.
            val rawStartHint = listOf(rawStartDate, rawStartTimeDate)
                .firstOrNull { it.isNotBlank() && it.toLongOrNull() == null }
                .orEmpty()
            out += EpgProgramme(
                channelId = channelId,
                title = title,
                startMillis = startMs,
                stopMillis = endMs,
                description = desc,
                catchupStartRaw = rawStartHint,
                hasArchive = explicitCatchup
            )
        }
        // Entries are sorted because the feed's order is not relied on.
        return out.sortedBy { it.startMillis }
    }

    /**
     * Returns null when the flag is missing or unrecognised, so callers can tell "unknown" from
     * false. Any number other than 1, for example 2, counts as false.
     */
    private fun parseArchiveFlag(raw: Any?): Boolean? {
        if (raw == null || raw == JSONObject.NULL) return null
        return when (raw) {
            is Boolean -> raw
            is Number -> raw.toInt() == 1
            is String -> when (raw.trim().lowercase(Locale.US)) {
                "1", "true", "yes", "y" -> true
                "0", "false", "no", "n" -> false
                else -> null
            }
            else -> null
        }
    }

    /**
     * Returns the first value that parses, or 0 when none do, which parseArray treats as missing.
     * For example, 1000000000 is read as seconds and becomes 1000000000000 ms.
     */
    private fun firstMillis(vararg values: String): Long {
        values.forEach { raw ->
            val value = raw.trim()
            if (value.isBlank()) return@forEach
            // Fourteen digits are compact date-time text (yyyyMMddHHmmss), read by parseDate below.
            val numeric = value.takeIf { it.length != 14 }?.toLongOrNull()
            if (numeric != null) {
                // Valores abaixo de 100000000000 sao tratados como epoch em segundos; acima disso, milissegundos.
                return if (numeric < 100_000_000_000L) numeric * 1000L else numeric
            }
            parseDate(value)?.let { return it }
        }
        return 0L
    }

    private fun parseDate(value: String): Long? {
        // Patterns are tried in this order. Dates are parsed non-leniently in the device's default
        // time zone.
        val patterns = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyyMMddHHmmss")
        for (pattern in patterns) {
            runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    isLenient = false
                    timeZone = TimeZone.getDefault()
                }.parse(value)?.time
            }.getOrNull()?.let { return it }
        }
        return null
    }

    /**
     * Decoded text is used only when it contains a letter or digit. Otherwise, or if decoding
     * fails, the trimmed input is returned unchanged.
     */
    private fun decodeMaybeBase64(value: String): String {
        val clean = value.trim()
        if (clean.isBlank()) return ""
        return runCatching {
            // The strict decoder throws on bytes that are not UTF-8 text, as plain words read as Base64 give.
            val decoded = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Base64.getDecoder().decode(clean))).toString()
            if (decoded.any { it.isLetterOrDigit() }) decoded else clean
        }.getOrDefault(clean)
    }
}

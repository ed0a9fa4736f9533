/*
 * Turns the JSON text of Xtream-style API responses into the app's channel, movie, series and
 * episode models, and holds no state between calls. parseLiveCategories builds an id-to-name map,
 * and the caller passes that map into parseLiveStreams to filter category ids and name channel
 * groups. Each live channel's playback URL comes from XtreamAuth.liveStreamUrl. Entries that are
 * not objects or lack a usable id are skipped. Text whose top level is not the expected array or
 * object makes the org.json constructor throw JSONException to the caller.
 */
package pt.tvplayer.android.network

import org.json.JSONArray
import org.json.JSONObject
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpisodeItem
import pt.tvplayer.android.data.SeriesCategory
import pt.tvplayer.android.data.SeriesItem
import pt.tvplayer.android.data.VodCategory
import pt.tvplayer.android.data.VodItem

object XtreamContent {
    fun parseLiveCategories(text: String): Map<String, String> {
        val arr = JSONArray(text)
        // A linked map keeps the response order; a repeated category_id overwrites the name but
        // keeps its first position.
        val out = linkedMapOf<String, String>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("category_id")
            if (id.isBlank()) continue
            out[id] = o.optString("category_name", "Outros")
        }
        return out
    }

    fun parseLiveStreams(
        text: String,
        categories: Map<String, String>,
        baseUrl: String,
        username: String,
        password: String
    ): List<Channel> {
        val arr = JSONArray(text)
        val out = mutableListOf<Channel>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // optInt also parses numeric strings, so "42" is accepted; a missing or unparseable id
            // becomes -1 and the entry is dropped.
            val streamId = o.optInt("stream_id", -1)
            if (streamId < 0) continue
            val name = o.optString("name", "Canal")
            val primaryCategoryId = o.optString("category_id", "").trim()
            val categoryIds = mutableSetOf<String>()
            if (primaryCategoryId.isNotBlank()) {
                categoryIds.add(primaryCategoryId)
            }
            // category_ids can come as a JSON array, as a string holding a JSON array, or as a
            // delimited string; every form is merged into the same set as the primary id, so
            // duplicates collapse.
            val raw = o.opt("category_ids")
            when (raw) {
                is JSONArray -> {
                    for (index in 0 until raw.length()) {
                        val id = raw.optString(index, "").trim()
                        if (id.isNotBlank()) categoryIds.add(id)
                    }
                }
                is String -> {
                    val clean = raw.trim()
                    if (clean.startsWith("[")) {
                        // An unparseable bracketed string is ignored, leaving only the primary id.
                        val array = runCatching { JSONArray(clean) }.getOrNull()
                        if (array != null) {
                            for (index in 0 until array.length()) {
                                val id = array.optString(index, "").trim()
                                if (id.isNotBlank()) categoryIds.add(id)
                            }
                        }
                    } else {
                        // For example, "3, 7;9|" yields 3, 7 and 9, and empty pieces are dropped.
                        val parts = clean.split(",", ";", "|").map { it.trim() }.filter { it.isNotBlank() }
                        categoryIds.addAll(parts)
                    }
                }
            }
            // This is reached only when the primary id was blank too; the blank id is kept so the
            // stream still produces one channel below.
            if (categoryIds.isEmpty()) categoryIds.add(primaryCategoryId)
            val ext = o.optString("container_extension", "ts").ifBlank { "ts" }
            val url = XtreamAuth.liveStreamUrl(baseUrl, username, password, streamId, ext)
            // The archive flag is set only for the number 1, boolean true, or the strings "1" or
            // "true" in any case; anything else means no catch-up.
            val archiveFlag = when (val raw = o.opt("tv_archive")) {
                is Number -> raw.toInt() == 1
                is Boolean -> raw
                is String -> raw == "1" || raw.equals("true", ignoreCase = true)
                else -> false
            }
            // A non-numeric string or a missing value gives 0 archive days.
            val archiveDays = when (val raw = o.opt("tv_archive_duration")) {
                is Number -> raw.toInt()
                is String -> raw.toIntOrNull() ?: 0
                else -> 0
            }
            // Only ids known to the category map are kept, and if none match, the primary id is
            // used, so each stream yields at least one channel. For example, ids {5, 9} with only
            // 9 known give a single channel in 9's group; with both known they give live-42 and
            // live-42-9.
            val resolvedCategoryIds = categoryIds.filter { categories.containsKey(it) }.ifEmpty { listOf(primaryCategoryId) }
            // One channel entry per category; the first keeps the plain id.
            resolvedCategoryIds.distinct().forEachIndexed { index, categoryId ->
                val categoryName = categories[categoryId] ?: "Outros"
                val channelId = if (index == 0) "live-$streamId" else "live-$streamId-$categoryId"
                out += Channel(
                    id = channelId,
                    number = out.size + 1,
                    name = name,
                    streamUrl = url,
                    group = categoryName,
                    tvgId = o.optString("epg_channel_id", ""),
                    logoUrl = o.optString("stream_icon", ""),
                    streamId = streamId,
                    catchupEnabled = archiveFlag,
                    archiveDays = archiveDays
                )
            }
        }
        return out
    }

    fun parseVodCategories(text: String): List<VodCategory> {
        val arr = JSONArray(text)
        val out = mutableListOf<VodCategory>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("category_id")
            if (id.isBlank()) continue
            out += VodCategory(id, o.optString("category_name", "Outros"))
        }
        return out
    }

    fun parseVodStreams(text: String): List<VodItem> {
        val arr = JSONArray(text)
        val out = mutableListOf<VodItem>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val streamId = o.optInt("stream_id", -1)
            if (streamId < 0) continue
            out += VodItem(
                streamId = streamId,
                name = o.optString("name", "Filme"),
                logoUrl = o.optString("stream_icon", ""),
                categoryId = o.optString("category_id", ""),
                containerExtension = o.optString("container_extension", "mp4"),
                rating = o.optString("rating", ""),
                addedDate = o.optString("added", ""),
                plot = o.optString("plot", o.optString("description", "")),
                genre = o.optString("genre", ""),
                releaseDate = o.optString("releasedate", o.optString("releaseDate", o.optString("year", ""))),
                duration = o.optString("duration", ""),
                director = o.optString("director", ""),
                cast = o.optString("cast", "")
            )
        }
        return out
    }

    fun parseSeriesCategories(text: String): List<SeriesCategory> {
        val arr = JSONArray(text)
        val out = mutableListOf<SeriesCategory>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("category_id")
            if (id.isBlank()) continue
            out += SeriesCategory(id, o.optString("category_name", "Outros"))
        }
        return out
    }

    fun parseSeries(text: String): List<SeriesItem> {
        val arr = JSONArray(text)
        val out = mutableListOf<SeriesItem>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val seriesId = o.optInt("series_id", -1)
            if (seriesId < 0) continue
            out += SeriesItem(
                seriesId = seriesId,
                name = o.optString("name", "Série"),
                logoUrl = o.optString("cover", ""),
                categoryId = o.optString("category_id", ""),
                rating = o.optString("rating", ""),
                plot = o.optString("plot", "")
            )
        }
        return out
    }

    fun parseEpisodes(text: String): List<EpisodeItem> {
        val root = JSONObject(text)
        // A response without an episodes object gives an empty list rather than an error.
        val episodesObj = root.optJSONObject("episodes") ?: return emptyList()
        val out = mutableListOf<EpisodeItem>()
        val seasonKeys = episodesObj.keys()
        while (seasonKeys.hasNext()) {
            val seasonKey = seasonKeys.next()
            // Season keys are expected to be numbers such as "1"; any other key is filed under
            // season 0.
            val season = seasonKey.toIntOrNull() ?: 0
            val arr = episodesObj.optJSONArray(seasonKey) ?: continue
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // The id is the first positive value among id and stream_id, read from a number or
                // a numeric string. For example, id "0" with stream_id 77 gives 77, and an entry
                // with neither is skipped.
                val id = sequenceOf(o.opt("id"), o.opt("stream_id"))
                    .mapNotNull { raw ->
                        when (raw) {
                            is Number -> raw.toInt()
                            is String -> raw.toIntOrNull()
                            else -> null
                        }
                    }
                    .firstOrNull { it > 0 }
                    ?: continue
                // When episode_num is missing or not numeric, the position in the season array
                // plus one is used.
                val episodeNumber = when (val raw = o.opt("episode_num")) {
                    is Number -> raw.toInt()
                    is String -> raw.toIntOrNull() ?: (i + 1)
                    else -> i + 1
                }
                out += EpisodeItem(
                    id = id,
                    episodeNumber = episodeNumber,
                    season = season,
                    title = o.optString("title", "Episódio $episodeNumber"),
                    containerExtension = o.optString(
                        "container_extension",
                        o.optJSONObject("info")?.optString("container_extension", "mp4") ?: "mp4"
                    ).trim().ifBlank { "mp4" },
                    plot = o.optJSONObject("info")?.optString("plot", "") ?: "",
                    directSource = listOf(
                        o.optString("direct_source", ""),
                        o.optJSONObject("info")?.optString("direct_source", "") ?: "",
                        o.optString("source", ""),
                        o.optString("stream_url", "")
                    ).map { it.trim() }.firstOrNull { it.isNotBlank() }.orEmpty()
                )
            }
        }
        // The keys of a JSONObject come in no guaranteed order, so episodes are sorted by season
        // and number. The sort is stable, so duplicates keep their parse order.
        return out.sortedWith(compareBy<EpisodeItem> { it.season }.thenBy { it.episodeNumber })
    }
}

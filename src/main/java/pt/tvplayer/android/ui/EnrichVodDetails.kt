/*
 * Merges the info object of a VOD info JSON reply into the view model's selected VOD details. Each
 * field takes a non-blank JSON value, else the current detail, and name and poster finally fall
 * back to the VodItem.
 */
package pt.tvplayer.android.ui

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import pt.tvplayer.android.data.VodDetails
import pt.tvplayer.android.data.VodItem

internal fun enrichVodDetails(
    scope: CoroutineScope,
    model: TVPlayerViewModel,
    json: String,
    item: VodItem,
  ): VodDetails? {
    // Malformed JSON becomes null here instead of throwing, which leads to the early return below.
    val root = runCatching { JSONObject(json) }.getOrNull()
    // Without an info object, the current selection is returned as is, possibly null.
    val info = root?.optJSONObject("info") ?: return model.selectedVodDetails
    // With nothing selected, an empty VodDetails supplies the fallback values.
    val current = model.selectedVodDetails ?: VodDetails()
    // For example, an empty info name, an empty current name and item name "Film" give "Film".
    return VodDetails(
        name = info.optFromInfo(scope, "name", current.name).orIfBlank(current.name.orIfBlank(item.name)),
        plot = info.optFromInfo(scope, "plot", info.optFromInfo(scope, "description", current.plot)).orIfBlank(current.plot),
        genre = info.optFromInfo(scope, "genre", current.genre).orIfBlank(current.genre),
        duration = info.optFromInfo(scope, "duration", current.duration).orIfBlank(current.duration),
        releaseDate = info.optFromInfo(scope, "releasedate", info.optFromInfo(scope, "releaseDate", current.releaseDate)).orIfBlank(current.releaseDate),
        rating = info.optFromInfo(scope, "rating", current.rating).orIfBlank(current.rating),
        director = info.optFromInfo(scope, "director", current.director).orIfBlank(current.director),
        cast = info.optFromInfo(scope, "cast", current.cast).orIfBlank(current.cast),
        plotPt = "",
        posterUrl = info.optFromInfo(scope, "movie_image", current.posterUrl.orIfBlank(item.logoUrl)).orIfBlank(current.posterUrl.orIfBlank(item.logoUrl)),
    )
  }

private fun JSONObject.optFromInfo(scope: CoroutineScope, key: String, fallback: String = ""): String =
    runCatching { optString(key, fallback) }.getOrDefault(fallback)

private fun String.orIfBlank(fallback: String): String = if (isBlank()) fallback else this

/*
 * Builds SeriesDetails from the info object of a series info JSON reply. Missing or blank name,
 * plot, rating and cover fall back to the SeriesItem. Bad JSON or a missing info object counts as
 * an empty object, so a result is always returned.
 */
package pt.tvplayer.android.ui

import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject
import pt.tvplayer.android.data.SeriesDetails
import pt.tvplayer.android.data.SeriesItem

internal fun parseSeriesDetails(
    scope: CoroutineScope,
    series: SeriesItem,
    json: String,
  ): SeriesDetails {
    val root = runCatching { JSONObject(json) }.getOrNull()
    val info = root?.optJSONObject("info") ?: JSONObject()
    return SeriesDetails(
        name = info.optString("name", series.name).ifBlank { series.name },
        plot = info.optString("plot", series.plot).ifBlank { series.plot },
        genre = info.optString("genre", ""),
        releaseDate = info.optString("releaseDate", info.optString("releasedate", "")),
        rating = info.optString("rating", series.rating).ifBlank { series.rating },
        director = info.optString("director", ""),
        cast = info.optString("cast", ""),
        backdropUrl = firstBackdrop(scope, info),
        coverUrl = info.optString("cover", series.logoUrl).ifBlank { series.logoUrl },
    )
  }

private fun firstBackdrop(scope: CoroutineScope, info: JSONObject): String {
  return runCatching {
        // backdrop_path may be a JSON array, a string holding an array, or a plain string. The
        // first entry or the trimmed string is used, and any failure gives an empty string.
        when (val backdrop = info.opt("backdrop_path")) {
          is JSONArray -> backdrop.optString(0, "")
          is String -> {
            val trimmed = backdrop.trim()
            if (trimmed.startsWith("[")) JSONArray(trimmed).optString(0, "") else trimmed
          }
          else -> ""
        }
      }
      .getOrDefault("")
}

package pt.tvplayer.android.ui

import pt.tvplayer.android.data.SeriesCategory
import pt.tvplayer.android.data.SeriesItem
import pt.tvplayer.android.network.XtreamContent

/**
 * Parses a downloaded series payload (categories + series rows). Pure CPU work, run
 * inside a `withContext(Dispatchers.Default)` block.
 */
internal fun parseSeriesPayload(payload: Pair<String, String>): Pair<List<SeriesCategory>, List<SeriesItem>> {
    // First is the categories JSON, second the series JSON, as loadSeriesPayload builds the pair;
    // swapping them misparses both.
    val (catRaw, seriesRaw) = payload
    val categories = XtreamContent.parseSeriesCategories(catRaw)
    val series = XtreamContent.parseSeries(seriesRaw)
    return categories to series
}

/*
 * Passes the series JSON text to XtreamContent.parseSeries and returns its list unchanged.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.SeriesItem
import pt.tvplayer.android.network.XtreamContent

internal suspend fun parseSeriesItems(seriesJson: String): List<SeriesItem> =
    XtreamContent.parseSeries(seriesJson)

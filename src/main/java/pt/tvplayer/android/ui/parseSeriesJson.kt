package pt.tvplayer.android.ui

import pt.tvplayer.android.data.SeriesItem
import pt.tvplayer.android.network.XtreamContent

/** Faz o parse do JSON da lista de séries. */
suspend fun parseSeriesJson(seriesJson: String): List<SeriesItem> =
    XtreamContent.parseSeries(seriesJson)

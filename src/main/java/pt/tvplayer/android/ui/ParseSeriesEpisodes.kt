/*
 * Parses series episode JSON into EpisodeItem objects through XtreamContent.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.EpisodeItem
import pt.tvplayer.android.network.XtreamContent

internal fun parseSeriesEpisodes(json: String): List<EpisodeItem> =
    XtreamContent.parseEpisodes(json)

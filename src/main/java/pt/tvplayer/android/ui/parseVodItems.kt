/*
 * Passes the stream JSON text to XtreamContent.parseVodStreams and returns its list unchanged.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.VodItem
import pt.tvplayer.android.network.XtreamContent

internal suspend fun parseVodItems(streamsJson: String): List<VodItem> =
    XtreamContent.parseVodStreams(streamsJson)

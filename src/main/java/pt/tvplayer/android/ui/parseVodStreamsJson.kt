package pt.tvplayer.android.ui

import pt.tvplayer.android.data.VodItem
import pt.tvplayer.android.network.XtreamContent

/** Faz o parse do JSON dos streams VOD. */
suspend fun parseVodStreamsJson(vodJson: String): List<VodItem> =
    XtreamContent.parseVodStreams(vodJson)

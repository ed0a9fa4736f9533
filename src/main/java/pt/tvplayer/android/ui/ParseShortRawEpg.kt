package pt.tvplayer.android.ui

import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.network.XtreamEpg

/** Parses a short EPG response for one channel. */
suspend fun parseShortRawEpg(shortRaw: String, channel: Channel): List<EpgProgramme> =
    XtreamEpg.parse(shortRaw, channel.tvgId.ifBlank { channel.id })

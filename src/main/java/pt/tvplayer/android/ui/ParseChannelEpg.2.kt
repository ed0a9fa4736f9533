package pt.tvplayer.android.ui

import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.network.XtreamEpg

fun parseChannelEpg(
    fullRaw: String,
    channel: Channel,
): List<EpgProgramme> =
    XtreamEpg.parse(fullRaw, channel.tvgId.ifBlank { channel.id })

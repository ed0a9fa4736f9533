package pt.tvplayer.android.ui

import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.network.XtreamEpg

/** Parse the fetched catch-up payload for the channel (tvg id, or channel id when blank). */
internal suspend fun TVPlayerViewModel.parseCatchup(raw: String, channel: Channel): List<EpgProgramme> =
    XtreamEpg.parse(raw, channel.tvgId.ifBlank { channel.id })

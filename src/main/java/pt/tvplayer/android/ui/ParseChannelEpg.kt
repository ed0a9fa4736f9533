package pt.tvplayer.android.ui

import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.network.XtreamEpg

// Programmes are matched by tvg-id, or by the channel id when no tvg-id is set.
fun parseChannelEpg(
    fullRaw: String,
    channel: Channel,
): List<EpgProgramme> =
    XtreamEpg.parse(
        fullRaw,
        channel.tvgId.ifBlank { channel.id }
    )

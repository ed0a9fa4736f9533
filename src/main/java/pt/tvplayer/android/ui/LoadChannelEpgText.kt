package pt.tvplayer.android.ui

import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.network.TextLoader
import pt.tvplayer.android.network.XtreamAuth

/** Fetches raw per-channel EPG text from the Xtream server. */
suspend fun loadChannelEpgText(
    base: String,
    model: TVPlayerViewModel,
    channel: Channel,
): String = TextLoader.load(
    XtreamAuth.channelEpgUrl(base, model.sessionUsername, model.sessionPassword, channel.streamId),
)

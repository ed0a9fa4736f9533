package pt.tvplayer.android.ui

import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.network.TextLoader
import pt.tvplayer.android.network.XtreamAuth

/** Fetch the raw EPG payload for the channel. */
internal suspend fun TVPlayerViewModel.loadCatchupRaw(
    server: String,
    username: String,
    password: String,
    channel: Channel,
): String = TextLoader.load(XtreamAuth.channelEpgUrl(server, username, password, channel.streamId))

/*
 * Builds the channel EPG URL from the base address, the session username and password, and the
 * channel's stream id, then loads it as text.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.network.TextLoader
import pt.tvplayer.android.network.XtreamAuth

fun loadChannelEpgRaw(
    base: String,
    model: TVPlayerViewModel,
    channel: Channel,
): String =
    TextLoader.load(
        XtreamAuth.channelEpgUrl(
            base,
            model.sessionUsername,
            model.sessionPassword,
            channel.streamId,
        ),
    )

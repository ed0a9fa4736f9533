/*
 * Builds the short EPG URL from the base address, session credentials, the channel's stream id and
 * a fixed 12, then loads it as text.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.network.TextLoader
import pt.tvplayer.android.network.XtreamAuth

fun loadShortEpgRaw(
    base: String,
    model: TVPlayerViewModel,
    channel: Channel,
): String =
    TextLoader.load(
        XtreamAuth.shortEpgUrl(
            base,
            model.sessionUsername,
            model.sessionPassword,
            channel.streamId,
            12,
        ),
    )

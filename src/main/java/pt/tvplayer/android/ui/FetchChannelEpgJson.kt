/*
 * Downloads one channel's full EPG as raw text, building the address from the view model's session
 * credentials and the channel's stream id.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.network.TextLoader
import pt.tvplayer.android.network.XtreamAuth

internal suspend fun fetchChannelEpgJson(
    base: String,
    model: TVPlayerViewModel,
    channel: Channel
): String {
    val epgUrl = XtreamAuth.channelEpgUrl(
        base,
        model.sessionUsername,
        model.sessionPassword,
        channel.streamId
    )
    // The body comes back unparsed, as text.
    return TextLoader.load(epgUrl)
}

/*
 * Downloads a short EPG listing for one channel as raw text, building the address from the view
 * model's session credentials and the channel's stream id.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.network.TextLoader
import pt.tvplayer.android.network.XtreamAuth

internal suspend fun fetchShortEpgJson(
    base: String,
    model: TVPlayerViewModel,
    channel: Channel
): String {
    val epgUrl = XtreamAuth.shortEpgUrl(
        base,
        model.sessionUsername,
        model.sessionPassword,
        channel.streamId,
        500
    )
    return TextLoader.load(epgUrl)
}

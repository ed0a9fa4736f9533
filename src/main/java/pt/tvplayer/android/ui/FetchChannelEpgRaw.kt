/*
 * Loads a channel's raw EPG text on the IO dispatcher and returns any thrown failure as an error
 * marker string instead.
 */
package pt.tvplayer.android.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import pt.tvplayer.android.data.Channel

suspend fun fetchChannelEpgRaw(
    base: String,
    model: TVPlayerViewModel,
    channel: Channel,
): String = runCatching {
    withContext(Dispatchers.IO) {
        loadChannelEpgRaw(base, model, channel)
    }
}.getOrElse { e ->
    // Failures are reported in-band as an error marker string
    "__ERROR__:${e.javaClass.simpleName}:${e.message.orEmpty()}"
}

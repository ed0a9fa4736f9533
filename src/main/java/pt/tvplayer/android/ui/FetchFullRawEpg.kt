package pt.tvplayer.android.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.tvplayer.android.data.Channel

/** Best-effort full EPG fetch; returns null on any failure. */
suspend fun fetchFullRawEpg(
    base: String,
    model: TVPlayerViewModel,
    channel: Channel,
): String? = runCatching {
    // The load runs on Dispatchers.IO; any exception thrown yields null instead of propagating.
    withContext(Dispatchers.IO) {
        loadChannelEpgText(base, model, channel)
    }
}.getOrNull()

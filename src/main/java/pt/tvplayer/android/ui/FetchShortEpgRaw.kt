/*
 * Loads short EPG text on the IO dispatcher and returns null if loading throws, so callers must
 * handle null.
 */
package pt.tvplayer.android.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import pt.tvplayer.android.data.Channel

suspend fun fetchShortEpgRaw(
    base: String,
    model: TVPlayerViewModel,
    channel: Channel,
): String? = runCatching {
    withContext(Dispatchers.IO) {
        loadShortEpgRaw(base, model, channel)
    }
}.getOrNull()

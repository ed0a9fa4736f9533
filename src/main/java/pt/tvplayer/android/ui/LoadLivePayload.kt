package pt.tvplayer.android.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Downloads the raw live categories and live streams JSON in parallel.
 */
internal suspend fun loadLivePayload(
    base: String,
    model: TVPlayerViewModel,
): Pair<String, String> = coroutineScope {
    // Both requests start before either await, so they overlap; if one throws, coroutineScope
    // cancels the other.
    val categories = async(Dispatchers.IO) { LoadAllLibrariesCatsLoader(base, model).invoke() }
    val streams = async(Dispatchers.IO) { LoadAllLibrariesStreamsLoader(base, model).invoke() }
    categories.await() to streams.await()
}

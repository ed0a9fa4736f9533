/*
 * Downloads and then parses the series library, returning null on any failure other than
 * cancellation.
 */
package pt.tvplayer.android.ui

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.tvplayer.android.data.SeriesCategory
import pt.tvplayer.android.data.SeriesItem

internal suspend fun loadSeriesLibrary(
    base: String,
    model: TVPlayerViewModel,
): Pair<List<SeriesCategory>, List<SeriesItem>>? {
    return try {
        val payload = loadSeriesPayload(base, model)
        withContext(Dispatchers.Default) { parseSeriesPayload(payload) }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the caller's coroutine is not swallowed as an ordinary load
        // failure.
        throw e
    } catch (e: Throwable) {
        null
    }
}

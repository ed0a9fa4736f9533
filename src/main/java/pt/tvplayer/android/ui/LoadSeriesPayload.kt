/*
 * Pairs the category text first and the series text second, running both fetches on the IO
 * dispatcher.
 */
package pt.tvplayer.android.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Downloads series categories and the series list in parallel.
 */
internal suspend fun loadSeriesPayload(
    base: String,
    model: TVPlayerViewModel,
): Pair<String, String> = coroutineScope {
    val cats = async(Dispatchers.IO) { loadSeriesCategoriesText(base, model) }
    val series = async(Dispatchers.IO) { loadSeriesText(base, model) }
    // If either fetch throws, coroutineScope cancels the other one and rethrows the failure.
    cats.await() to series.await()
}

/*
 * Fetches the VOD category and stream texts concurrently on the IO dispatcher; if either load
 * fails, the scope cancels the other and rethrows.
 */
package pt.tvplayer.android.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun loadVodPayload(
    base: String,
    viewModel: TVPlayerViewModel,
): Pair<String, String> = coroutineScope {
    val categoriesText = async(Dispatchers.IO) {
        loadVodCategoriesText(base, viewModel)
    }
    val streamsText = async(Dispatchers.IO) {
        loadVodStreamsText(base, viewModel)
    }
    // Categories go first and streams second, as parseVodPayload expects.
    Pair(categoriesText.await(), streamsText.await())
}

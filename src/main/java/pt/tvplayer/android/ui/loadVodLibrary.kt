package pt.tvplayer.android.ui

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.tvplayer.android.data.VodCategory
import pt.tvplayer.android.data.VodItem

// Returns null when loading or parsing fails; a cancellation is passed on.
suspend fun loadVodLibrary(
    base: String,
    viewModel: TVPlayerViewModel,
): Pair<List<VodCategory>, List<VodItem>>? = runCatching {
    val payloads = loadVodPayload(base, viewModel)
    // Parsing is CPU work, so it runs on Default rather than the IO pool.
    withContext(Dispatchers.Default) {
        parseVodPayload(payloads)
    }
}.onFailure { if (it is CancellationException) throw it }.getOrNull()

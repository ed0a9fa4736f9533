package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.Screen
import pt.tvplayer.android.network.TextLoader

class TVPlayerViewModel(
    application: Application,
) : AndroidViewModel(application) {
    val channels = mutableStateListOf<Channel>()

    companion object

    private suspend fun loadInternalM3uChannels(): List<Channel> {
        if (!hasAppAccess()) return emptyList()
        val cacheFile = internalM3uCacheFile()
        // Any failure while loading, parsing or writing gives an empty list, which sends control
        // to the cached copy below.
        val remoteChannels = runCatching {
            val text = withContext(Dispatchers.IO) { TextLoader.load(INTERNAL_M3U_URL) }
            val parsed = withContext(Dispatchers.Default) { filterInternalM3u(text) }
            // Only a non-empty parse overwrites the cache, so a failed or empty download never
            // replaces the last good list.
            if (parsed.isNotEmpty()) {
                withContext(Dispatchers.IO) { cacheFile.writeText(text) }
            }
            parsed
        }.getOrDefault(emptyList())

        if (remoteChannels.isNotEmpty()) return remoteChannels

        // Fall back to the last successfully downloaded list.
        return runCatching {
            val cached = withContext(Dispatchers.IO) {
                if (cacheFile.exists()) cacheFile.readText() else ""
            }
            if (cached.isBlank()) {
                emptyList()
            } else {
                withContext(Dispatchers.Default) { filterInternalM3u(cached) }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * distinctBy keeps the first entry per streamUrl, so primary wins over internal. Numbering
     * runs after deduplication: 2 primary plus 3 internal with one shared URL gives numbers 1 to
     * 4.
     */
    private fun mergeLiveChannels(primary: List<Channel>, internal: List<Channel>): List<Channel> =
        (primary + internal)
            .distinctBy { it.streamUrl }
            .mapIndexed { index, channel -> channel.copy(number = index + 1) }

    private fun loadInternalM3uOnly() {
        viewModelScope.launch {
            launch { refreshInternalM3u(this@TVPlayerViewModel) }
            val internalChannels = loadInternalM3uChannels()
            if (internalChannels.isEmpty()) {
                setMessage("Não foi possível carregar a lista interna neste momento.")
                return@launch
            }
            // Numbers are 1-based in list order.
            val sortedChannels = internalChannels.mapIndexed { index, channel ->
                channel.copy(number = index + 1)
            }
            replaceStateList(channels, sortedChannels, 250)
            setSelectedChannel(null)
            setLivePlayerReturnScreen(Screen.HOME)
            setScreen(Screen.HOME)
            setMessage(null)
        }
    }

}

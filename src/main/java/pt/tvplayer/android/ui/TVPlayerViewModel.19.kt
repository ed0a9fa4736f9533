package pt.tvplayer.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.data.Screen

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {

    private var startupAutoResumePending = false
    private val repo = LocalRepository(application)
    private var sessionUsername = ""
    private var startupValidatedUsername: String? = null

    // Loads the live channels (falling back to the M3U source when that fails),
    // resumes the last channel on startup, then loads the VOD and series libraries.
    fun loadAllLibraries() {
        val base = loggedInServer ?: return
        if (sessionUsername.isBlank()) return

        isLoading = true
        message = "A carregar canais..."
        viewModelScope.launch {
            val liveLoad = runCatching {
                val raw = coroutineScope { fetchLivePayload(base) }
                withContext(Dispatchers.Default) {
                    buildLiveResult(raw, base)
                }
            }
            // If the live load failed, the M3U source is tried instead. Any error in that path is
            // swallowed, and the channel list keeps its old contents.
            if (liveLoad.isFailure) {
                runCatching {
                    val raw = withContext(Dispatchers.IO) {
                        fetchM3uSource()
                    }
                    val fallbackChannels = withContext(Dispatchers.Default) {
                        parseM3uChannels(raw)
                    }
                    replaceStateList(channels, fallbackChannels, chunkSize = 250)
                    // The raw M3U is cached only after it parsed and replaced the list, so a
                    // payload that fails to parse is never cached.
                    withContext(Dispatchers.IO) {
                        cacheM3uSource(raw)
                    }
                }
            } else {
                val (_, parsedChannels) = liveLoad.getOrThrow()
                // An empty result leaves the list untouched and isLoading still true until the
                // libraries finish.
                if (parsedChannels.isNotEmpty()) {
                    replaceStateList(channels, parsedChannels, chunkSize = 250)
                    isLoading = false
                    message = "${channels.size} canais • a carregar filmes e séries..."
                    warmStartupEpg()
                }
            }

            // Auto-resume runs only for the startup-validated user and needs at least one channel.
            // With no channels, the flag stays pending.
            if (startupAutoResumePending && startupValidatedUsername == sessionUsername && channels.isNotEmpty()) {
                val lastChannelId = repo.loadLastLiveChannel(sessionUsername)
                val savedChannel = channels.firstOrNull { it.id == lastChannelId }
                // The saved channel is used first, then the first recent id still present in the
                // list.
                val resumeChannel = savedChannel
                    ?: recent.firstNotNullOfOrNull { id -> channels.firstOrNull { it.id == id } }
                // The flag is cleared even when no channel matches, so resume is attempted at most
                // once.
                startupAutoResumePending = false
                if (resumeChannel != null) {
                    selectedChannel = resumeChannel
                    requestDirectXtreamEpg(resumeChannel)
                    livePlayerReturnScreen = Screen.GUIDE
                    guideSelectedGroup = resumeChannel.group.ifBlank { guideSelectedGroup }
                    guideSelectedChannelId = resumeChannel.id
                    saveGuideSelection()
                    repo.saveLastLiveChannel(sessionUsername, resumeChannel.id)
                    setScreen(Screen.HOME)
                    message = null
                } else if (liveLoad.isSuccess) {
                    // Only the live-channel path falls back to the home screen
                    setScreen(Screen.HOME)
                }
            }

            message = "${channels.size} canais carregados. A carregar biblioteca..."
            // VOD and series load concurrently. A null result keeps that library's existing lists.
            val vodTask = async {
                loadVodLibrary(base)
            }
            val seriesTask = async {
                loadSeriesLibrary(base)
            }

            vodTask.await()?.let { (categories, items) ->
                replaceStateList(vodCategories, categories, chunkSize = 200)
                replaceStateList(vodItems, items, chunkSize = 300)
            }
            seriesTask.await()?.let { (categories, items) ->
                replaceStateList(seriesCategories, categories, chunkSize = 200)
                replaceStateList(seriesItems, items, chunkSize = 300)
            }

            isLoading = false
            message = "${channels.size} canais • ${vodItems.size} filmes • ${seriesItems.size} séries"
        }
    }

    companion object
}

package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.data.NowNext
import pt.tvplayer.android.data.PlaylistConfig
import pt.tvplayer.android.data.Screen

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {
    companion object

    private var m3uLoadGeneration = 0L
    internal lateinit var repo: LocalRepository
    internal var sessionUsername = ""
    internal var sessionPassword = ""
    private val programmingNowNextMap = SnapshotStateMap<String, NowNext>()
    private val directXtreamNowNextMap = SnapshotStateMap<String, NowNext>()
    private val directXtreamFutureMap = SnapshotStateMap<String, List<EpgProgramme>>()
    private val directXtreamWindowMap = SnapshotStateMap<Int, List<EpgProgramme>>()
    private val directXtreamEpgUpdatedAt = SnapshotStateMap<Int, Long>()
    private val directXtreamEpgLoading = SnapshotStateMap<Int, Boolean>()
    private val programmingPreviousMap = SnapshotStateMap<String, List<EpgProgramme>>()
    private val programmingFutureMap = SnapshotStateMap<String, List<EpgProgramme>>()

    private fun openM3uProfileAuthorized(profile: LocalRepository.M3uProfile) {
        // Each call takes a new generation number so that a slower, older load can recognise it
        // was superseded and drop its result.
        val generation = ++m3uLoadGeneration
        isLoginLoading = true
        message = "A carregar lista M3U..."
        viewModelScope.launch {
            runCatching {
                // Coroutine em background (Dispatchers.IO) para carregar a M3U sem bloquear a UI (Main thread).
                val text = withContext(Dispatchers.IO) { loadM3uText(profile) }
                val parsedChannels = withContext(Dispatchers.Default) { parseM3u(text) }
                // This throws inside runCatching, so an empty list only sets the error message and
                // the current channels are left untouched.
                if (parsedChannels.isEmpty()) error("A lista não contém canais reconhecidos.")

                val profileUrl = profile.url.trim()
                val configuredRemoteUrl = repo.loadRemoteM3uUrl()
                val isConfiguredRemoteM3u = profileUrl.equals(configuredRemoteUrl, ignoreCase = true)

                // Only the configured remote list gets the internal radio and beachcam channels
                // merged in. Any other profile shows exactly what was parsed.
                val finalChannels = if (isConfiguredRemoteM3u) {
                    val internalChannels = loadInternalM3uChannels()
                    val internalLiveExtras = internalChannels.filter {
                        it.group == "__ONBEST_INTERNAL_RADIOS__" || it.group == "__ONBEST_INTERNAL_BEACHCAM__"
                    }
                    mergeLiveChannels(parsedChannels, internalLiveExtras)
                } else {
                    parsedChannels
                }

                // Um carregamento mais recente substituiu este; descarta o resultado.
                if (generation != m3uLoadGeneration) return@launch
                // All state is replaced only after the generation check, so a stale load never
                // wipes a newer list.
                channels.clear()
                channels.addAll(finalChannels)
                vodItems.clear()
                vodCategories.clear()
                seriesItems.clear()
                seriesCategories.clear()
                epg.clear()

                // The "m3u::" prefix plus URL is the key for the EPG snapshot and cache lookups
                // below.
                sessionUsername = "m3u::${profile.url.trim()}"
                sessionPassword = ""
                activeM3uProfileUrl = profile.url
                activeM3uHiddenGroups = repo.loadHiddenM3uGroups(profile.url)
                config = PlaylistConfig(profile.name, profile.url, profile.epgUrl)
                // Server and account fields from a previous Xtream session are reset so they do
                // not apply to this M3U list.
                loggedInServer = null
                playbackServer = null
                playbackServerTimeZone = ""
                activeConnectionType = "M3U"
                activeConnectionName = profile.name.ifBlank { "Lista M3U" }
                activeConnectionServer = profile.url

                accountExpiryTimestamp = null
                expiryWarningAcknowledged = false
                programmingNowNextMap.clear()
                programmingPreviousMap.clear()
                programmingFutureMap.clear()
                directXtreamNowNextMap.clear()
                directXtreamFutureMap.clear()
                directXtreamWindowMap.clear()
                directXtreamEpgUpdatedAt.clear()
                directXtreamEpgLoading.clear()

                // With a blank EPG URL, no guide is loaded and epg stays empty after the clear
                // above.
                if (profile.epgUrl.isNotBlank()) {
                    // Tenta abrir primeiro o snapshot EPG já processado.
                    val loadedSnapshot = loadProcessedEpgSnapshot(sessionUsername)
                    
                    // Sem snapshot, processa o XML EPG em cache e guarda um novo snapshot.
                    if (!loadedSnapshot) {
                        val epgXml = withContext(Dispatchers.IO) { loadCachedXml() }
                        if (epgXml.isNotBlank()) {
                            withContext(Dispatchers.Default) { applyCachedXml(epgXml) }
                            saveProcessedEpgSnapshot(sessionUsername)
                        }
                    }
                    
                    // Atualiza o EPG em background quando a cache do utilizador não está atualizada.
                    if (!isUserEpgCacheFresh(sessionUsername)) {
                        // The refresh is checked even when a snapshot was loaded, because a
                        // snapshot can be outdated.
                        refreshUserEpgInBackground(sessionUsername, profile.epgUrl)
                    }
                }
                screen = Screen.HOME
                message = null
            }.onFailure { error ->
                message = "Erro ao carregar M3U: ${error.message ?: "resposta inválida"}"
            }
            // A superseded load returns before reaching this line and leaves the flag for the
            // newer load to reset.
            isLoginLoading = false
        }
    }

}

package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.data.Screen

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {
    companion object

    private val catchupProgrammeCache: SnapshotStateList<EpgProgramme> = mutableStateListOf()
    var sessionUsername: String = ""
        private set
    var sessionPassword: String = ""
        private set
    private val programmingPreviousMap: SnapshotStateMap<String, List<EpgProgramme>> = mutableStateMapOf()
    private fun cachedPreviousProgrammesForChannel(channel: Channel): List<EpgProgramme> {
        // Blank keys are dropped because an empty key would be contained in every cached key.
        val wanted = listOf(channel.tvgId, channel.id, channel.name)
            .map { normalizeProgrammingKey(it) }
            .filter { it.isNotBlank() }
            .distinct()
        val exact = linkedSetOf<EpgProgramme>()
        for (key in wanted) {
            programmingPreviousMap[key]?.let { exact += it }
        }
        // Exact matches win; merged entries are deduplicated by start time plus title and sorted
        // oldest first.
        if (exact.isNotEmpty()) return exact.distinctBy { "${it.startMillis}|${it.title}" }.sortedBy { it.startMillis }
        // Sem correspondência exacta: aceita chaves com pelo menos 4 caracteres contidas uma na outra.
        for ((cachedKey, programmes) in programmingPreviousMap) {
            // Fallback substring match; the 4-character minimum keeps very short keys from
            // matching unrelated channels.
            if (wanted.any { key -> (key.length >= 4 && cachedKey.contains(key)) || (cachedKey.length >= 4 && key.contains(cachedKey)) }) {
                exact += programmes
            }
        }
        return exact.distinctBy { "${it.startMillis}|${it.title}" }.sortedBy { it.startMillis }
    }
    private fun m3uXtreamAccess(channel: Channel): M3uXtreamAccess? {
        val raw = channel.streamUrl.trim()
        val match = Regex("^(https?://[^/]+)/(?:live/)?([^/?#]+)/([^/?#]+)/(\\d+)(?:\\.[A-Za-z0-9]+)?(?:[?#].*)?$", RegexOption.IGNORE_CASE).matchEntire(raw) ?: return null
        val streamId = channel.streamId
        if (streamId <= 0) return null
        return M3uXtreamAccess(match.groupValues[1], match.groupValues[2], match.groupValues[3])
    }
    fun canOfferCatchup(channel: Channel): Boolean = channel.catchupEnabled || m3uXtreamAccess(channel) != null
    fun openCatchup(channel: Channel) {
        setCatchupDiagnosticText("")
        selectedCatchupChannel = channel
        selectedCatchupDayOffset = 0
        // Cleared up front so the previous channel's list is not shown while loading.
        catchupProgrammeCache.clear()
        screen = Screen.CATCHUP_PROGRAMMES
        catchupLoading = true
        message = "A carregar programas arquivados..."
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            // Window start: 7 days gives now minus 604,800,000 ms.
            val oldest = now - catchupAvailableDays(channel) * 24L * 60L * 60L * 1000L
            // Primeiro tenta o arquivo do servidor, com os dados do URL M3U ou da sessão.
            var result: List<EpgProgramme> = emptyList()
            val access = m3uXtreamAccess(channel)
            val base = access?.base ?: loggedInServer
            val user = access?.user ?: sessionUsername
            val pass = access?.pass ?: sessionPassword
            if (!base.isNullOrBlank() && !user.isNullOrBlank() && channel.streamId > 0) {
                // Any archive failure leaves the result empty so the fallbacks below still run.
                runCatching {
                    val raw = withContext(Dispatchers.IO) { loadArchiveRaw(base, user, pass, channel) }
                    result = withContext(Dispatchers.Default) { parseArchive(raw, channel) }
                }.onFailure { result = emptyList() }
            }
            // Alternativas: cache Previous, EPG já terminado e, por fim, o XML em cache.
            if (result.isEmpty()) result = cachedPreviousProgrammesForChannel(channel)
            if (result.isEmpty()) result = epgProgrammesForChannel(channel).filter { it.stopMillis <= now }
            // The cached XML is only tried when a session username is set.
            if (result.isEmpty() && !sessionUsername.isNullOrBlank()) {
                val cached = withContext(Dispatchers.IO) { fetchCachedXml() }
                if (!cached.isNullOrBlank()) {
                    result = runCatching { withContext(Dispatchers.Default) { parseCachedXml(channel, cached) } }.getOrElse { emptyList() }
                }
            }
            // Keeps only finished programmes inside the window; a null hasArchive is kept, only an
            // explicit false is excluded. Newest appear first.
            result = result.filter { programme -> programme.startMillis >= oldest && programme.stopMillis <= now && programme.hasArchive != false }
                .distinctBy { "${it.startMillis}|${it.title}" }.sortedByDescending { it.startMillis }
            catchupProgrammeCache.clear()
            catchupProgrammeCache.addAll(result)
            catchupLoading = false
            message = if (result.isEmpty()) "Não existem programas arquivados disponíveis neste período." else "${result.size} programas arquivados disponíveis."
        }
    }
}

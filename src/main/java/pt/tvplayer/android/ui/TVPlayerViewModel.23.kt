package pt.tvplayer.android.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.VodCategory

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {

    private val channels = mutableStateListOf<Channel>()
    private val vodCategories = mutableStateListOf<VodCategory>()
    private var sessionUsername = ""
    private val directXtreamEpgUpdatedAt = mutableStateMapOf<Int, Long>()

    companion object

    fun loadCurrentProgrammingFromCache() {
        viewModelScope.launch {
            // Tries the processed snapshot first; the XML cache is parsed only when no snapshot
            // loads, and the result is saved as a snapshot.
            val snapshotLoaded = loadProcessedEpgSnapshot(sessionUsername)
            if (!snapshotLoaded) {
                val cached = withContext(Dispatchers.IO) {
                    readCachedEpgXml()
                }
                if (cached.isNotBlank()) {
                    // A parse failure is swallowed here, and the snapshot is then not saved.
                    runCatching {
                        withContext(Dispatchers.Default) {
                            applyCachedEpgXml(cached)
                        }
                        saveProcessedEpgSnapshot(sessionUsername)
                    }
                }
            }

            // Runs on both paths, so a stale cache is refreshed even after a snapshot loads.
            if (!isUserEpgCacheFresh(sessionUsername)) {
                refreshUserEpgInBackground(sessionUsername, config.epgUrl)
            }
        }
    }

    fun updateCurrentProgramming() {
        if (programmingLoading) return
        val url = config.epgUrl.trim()
        if (url.isBlank()) {
            message = "Este utilizador não tem EPG configurado."
            return
        }

        programmingLoading = true
        message = "A atualizar EPG..."
        viewModelScope.launch {
            runCatching {
                val xmltv = withContext(Dispatchers.IO) { fetchEpgXml(url) }
                // Rejects responses with no programme element before anything is applied or
                // cached.
                if (!xmltv.contains("<programme", ignoreCase = true)) {
                    throw IllegalStateException("O servidor não devolveu um EPG válido.")
                }

                // Applies before caching, so XML that fails to apply is never written to the
                // cache.
                withContext(Dispatchers.Default) {
                    applyEpgXml(xmltv)
                }
                withContext(Dispatchers.IO) {
                    cacheEpgXml(xmltv)
                }
                saveProcessedEpgSnapshot(sessionUsername)
            }.onSuccess {
                directXtreamEpgUpdatedAt.clear()
                warmDirectEpgForChannels(visibleLiveChannels(), 24)
                message = "EPG atualizado e guardado no dispositivo."
            }.onFailure { error ->
                message = "Não foi possível atualizar o EPG: ${error.message ?: "erro desconhecido"}"
            }
            programmingLoading = false
        }
    }

    /**
     * Hidden groups are filtered only while an M3U profile URL is set.
     */
    fun groups(): List<String> = channels.map { it.group }.distinct()
        .filter { it.isNotBlank() && (activeM3uProfileUrl.isBlank() || !activeM3uHiddenGroups.contains(it)) }.sorted()

    fun visibleLiveChannels(): List<Channel> {
        return channels.filter {
            !(activeM3uProfileUrl.isNotBlank() && activeM3uHiddenGroups.contains(it.group))
        }
    }

    /**
     * A blank selectedGroup means all groups. Number matching trims the query, so " 7 " finds
     * channel 7.
     */
    fun filteredChannels(query: String = ""): List<Channel> {
        val source = channels.filter {
            !(activeM3uProfileUrl.isNotBlank() && activeM3uHiddenGroups.contains(it.group))
        }
        val byGroup = if (selectedGroup.isBlank()) source else source.filter { it.group == selectedGroup }
        if (query.isBlank()) return byGroup
        return byGroup.filter {
            it.name.contains(query, true) ||
                displayCategoryName(it.group).contains(query, true) ||
                it.group.contains(query, true) ||
                it.number.toString() == query.trim()
        }
    }

    fun vodCategoryNames(): List<Pair<String, String>> = listOf("Todos" to "Todos", "__FAVORITOS__" to "Favoritos") + vodCategories.map { category ->
        val locked = isAdultCategory(category.name) && hasParentalPin() && !isVodAdultUnlocked(category.id)
        category.id to if (locked) "[BLOQUEADO] ${category.name}" else category.name
    }

    fun vodCategoryName(categoryId: String): String {
        // Unknown ids give "".
        return vodCategories.firstOrNull { it.id == categoryId }?.name ?: ""
    }

    fun isAdultVodCategoryId(categoryId: String): Boolean = isAdultCategory(vodCategoryName(categoryId))
}

package pt.tvplayer.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.network.XtreamAuth

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    /**
     * Username and password of the logged-in session.
     */
    private var sessionUsername = ""
    private var sessionPassword = ""

    /** Loads the series library for the logged-in account. */
    fun loadSeriesLibrary() {
        val base = loggedInServer ?: return
        if (sessionUsername.isBlank()) return
        seriesLoading = true
        message = "A carregar séries..."
        viewModelScope.launch {
            runCatching {
                val catsJson = withContext(Dispatchers.IO) {
                    fetchCatsJson(base, this@TVPlayerViewModel)
                }
                val seriesJson = withContext(Dispatchers.IO) {
                    fetchSeriesJson(base, this@TVPlayerViewModel)
                }
                val categories = withContext(Dispatchers.Default) { parseCategories(catsJson) }
                val shows = withContext(Dispatchers.Default) { parseShows(seriesJson) }
                // Both lists are replaced only after both downloads and both parses succeed, so a
                // failure leaves the previous library intact.
                seriesCategories.clear(); seriesCategories.addAll(categories)
                seriesItems.clear(); seriesItems.addAll(shows)
            }.onSuccess {
                message = if (seriesItems.isEmpty())
                    "O servidor não devolveu séries para este acesso."
                else
                    "${seriesItems.size} séries carregadas."
            }.onFailure { e ->
                message = "Erro ao carregar séries: ${e.message ?: "resposta inválida"}"
            }
            // This runs after both success and failure, so the loading flag is cleared either way.
            seriesLoading = false
        }
    }

    /**
     * Downloads and parses the server's EPG.
     * Returns an empty list if no candidate guide yields any programmes.
     */
    private suspend fun loadServerEpg(): List<EpgProgramme> {
        val base = loggedInServer ?: return emptyList()
        if (sessionUsername.isBlank()) return emptyList()
        // Candidate guide URLs, in order:
        //   1. the Xtream XMLTV guide for the logged-in user;
        //   2. the configured EPG URL, if any.
        val candidates = LinkedHashSet<String>()
        // The LinkedHashSet keeps this order and drops the configured URL if it equals the Xtream
        // guide URL, so the same guide is never fetched twice.
        candidates += XtreamAuth.xmltvUrl(base, sessionUsername, sessionPassword)
        if (config.epgUrl.isNotBlank()) candidates += config.epgUrl
        for (url in candidates) {
            // A fetch or parse failure counts as an empty guide, so the loop moves on to the next
            // candidate.
            val parsed = runCatching {
                val xml = withContext(Dispatchers.IO) { fetchXml(url) }
                withContext(Dispatchers.Default) { parseEpg(xml) }
            }.getOrDefault(emptyList())
            if (parsed.isNotEmpty()) return parsed
        }
        return emptyList()
    }

}

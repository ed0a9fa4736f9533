package pt.tvplayer.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.tvplayer.android.data.LocalRepository

class TVPlayerViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val M3U_PREVIEW_DEBOUNCE_MS = 650L
    }

    private val repo = LocalRepository(application)
    private var m3uPreviewJob: Job? = null

    fun previewM3uUrl(url: String) {
        // Cancelling the earlier job during its delay is what makes the debounce work: only the
        // latest URL is fetched once typing pauses.
        m3uPreviewJob?.cancel()
        val cleanUrl = url.trim()
        setM3uPreviewCategories(emptyList())
        setM3uPreviewError(null)

        if (cleanUrl.isBlank() || !(cleanUrl.startsWith("http://", ignoreCase = true) || cleanUrl.startsWith("https://", ignoreCase = true))) {
            setM3uPreviewLoading(false)
            return
        }

        m3uPreviewJob = viewModelScope.launch {
            // Debounce: wait until the URL stops changing before fetching it.
            delay(M3U_PREVIEW_DEBOUNCE_MS)
            setM3uPreviewLoading(true)
            setM3uPreviewError(null)
            runCatching {
                val text = withContext(Dispatchers.IO) { fetchM3uText(cleanUrl) }
                val channels = withContext(Dispatchers.Default) { parseM3uChannels(text) }
                // An empty parse counts as a failure, so the error message is shown instead of an
                // empty category list.
                if (channels.isEmpty()) error("A lista não contém canais reconhecidos.")
                // Channels with a blank group are listed as "Outros".
                channels.map { it.group.ifBlank { "Outros" } }.distinct().sorted()
            }.onSuccess {
                setM3uPreviewCategories(it)
            }.onFailure {
                setM3uPreviewCategories(emptyList())
                setM3uPreviewError(it.message ?: "Não foi possível ler a lista M3U.")
            }
            setM3uPreviewLoading(false)
        }
    }

    fun clearM3uPreview() {
        m3uPreviewJob?.cancel()
        setM3uPreviewLoading(false)
        setM3uPreviewCategories(emptyList())
        setM3uPreviewError(null)
    }

    fun saveM3uCategorySelection(url: String, hiddenCategories: Set<String>) {
        val cleanUrl = url.trim()
        if (cleanUrl.isBlank()) return
        repo.saveHiddenM3uGroups(cleanUrl, hiddenCategories)
        // In-memory hidden groups change only when this URL is the active profile.
        if (activeM3uProfileUrl == cleanUrl) setActiveM3uHiddenGroups(hiddenCategories)
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun saveM3uProfile(name: String, url: String, epgUrl: String = "", pin: String = "") {
        if (url.isBlank()) { message = "Introduza a URL M3U."; return }
        // The PIN is optional. If given, it must be exactly four digits, and only its hash is
        // stored.
        if (pin.isNotBlank() && (pin.length != 4 || pin.any { !it.isDigit() })) { message = "O PIN deve ter exatamente 4 dígitos."; return }
        repo.saveM3uProfile(name, url, epgUrl, if (pin.isBlank()) "" else hashM3uPin(pin))
        setM3uProfiles(repo.loadM3uProfiles())
        message = "Lista M3U guardada."
    }

    fun deleteM3uProfile(url: String) {
        repo.deleteM3uProfile(url)
        setM3uProfiles(repo.loadM3uProfiles())
        message = "Lista M3U eliminada."
    }

    private val EPG_CACHE_MAX_AGE_MS = 3 * 60 * 60 * 1000L
    private var sessionUsername: String? = null

    private fun isUserEpgCacheFresh(username: String): Boolean {
        val updatedAt = repo.userCachedEpgUpdatedAt(username)
        // An updatedAt of zero or less means nothing is cached. The maximum age is 3 × 60 × 60 ×
        // 1000 = 10,800,000 ms (three hours).
        return updatedAt > 0 && System.currentTimeMillis() - updatedAt < EPG_CACHE_MAX_AGE_MS
    }

    private fun refreshUserEpgInBackground(username: String, epgUrl: String) {
        if (username.isBlank() || epgUrl.isBlank()) return
        viewModelScope.launch {
            runCatching {
                val xml = withContext(Dispatchers.IO) { fetchEpgXml(epgUrl) }
                // Responses without a programme element are rejected before caching, so a stale
                // but valid cache is never overwritten.
                if (!xml.contains("<programme", ignoreCase = true)) error("EPG inválido")
                // The guide is cached for this username even if another user has logged in
                // meanwhile. Only applying it depends on the session check below.
                withContext(Dispatchers.IO) { cacheUserEpg(username, xml) }
                // Only apply the guide if the same user is still logged in.
                if (sessionUsername == username) {
                    withContext(Dispatchers.Default) { applyUserEpg(xml) }
                    saveProcessedEpgSnapshot(username)
                }
            }
        }
    }
}
